/*
 * Helpers shared by the screens. request wraps ApiRequest so that background tasks get either a
 * JSON answer or null, and showResponseError turns a failed answer into a toast. The class also
 * parses UTC dates and converts dp to px.
 */
package com.soltalio.anonymoustexting.Misc;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.soltalio.app.ApiRequest;
import com.soltalio.app.HttpMethod;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {
    /**
     * Parses the server's "yyyy-MM-dd HH:mm:ss" times, which are UTC. Anything else gives null.
     */
    public static Date parseUtcDate(String date) {
        // SimpleDateFormat is not thread-safe, so a new one is made per call rather than shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Shows the error text of a server answer whose status is not "ok".
     */
    public static void showResponseError(Context context, JSONObject response) {
        Toast.makeText(context, response.optString("error", "Unknown server error"), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends a request with the given name, value pairs as params. Its JSON answer, or null when no
     * answer came.
     */
    public static JSONObject request(Context context, HttpMethod method, String url, String... params) {
        ApiRequest request = new ApiRequest(url);
        // Params go in pairs, and an odd last name with no value is skipped. Example: ("text",
        // "hi", "id") sends only text=hi.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        try {
            request.execute(method, context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return request.getJson();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, so no context is needed. Example: 16 dp at density 2.0
        // gives 32 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
