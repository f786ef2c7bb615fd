/*
 * Reports a referral conversion to the server on a background thread. When the reply's status is
 * "ok", it overwrites the stored referral with empty values.
 */
package com.soltalio.anonymoustexting.Misc;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.soltalio.app.ApiRequest;
import com.soltalio.app.HttpMethod;

import org.json.JSONObject;

public class ReferralConvertTask extends AsyncTask<String, Void, Void> {
    private Context context;

    public ReferralConvertTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Callers must pass the referral id and then the user id. Fewer than two arguments throws
        // here, before the try block, so the crash logger never sees that failure.
        String id = params[0], userId = params[1];

        ApiRequest request = new ApiRequest("https://api.service.example/referral/convert");
        request.addParam("referral_id", id);
        request.addParam("user_id", userId);

        try {
            request.execute(HttpMethod.POST, context);

            JSONObject resp = request.getJson();
            String status = resp.optString("status");

            // Any other status, including a missing one, leaves the stored referral unchanged.
            if (status.equals("ok")) {
                //Clear data
                SessionPrefs.saveReferral(context, "", "");
            }
        }
        catch (Exception e) {
            // Network, parsing and null-reply failures all end up here and are only logged. The
            // task still finishes normally with a null result.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return null;
    }
}
