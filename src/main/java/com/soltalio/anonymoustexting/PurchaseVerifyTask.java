/*
 * Set the activity and purchase before calling execute. doInBackground posts the sku and token.
 * onPostExecute then runs on the main thread, updates the credits label and consumes the purchase
 * through the dashboard's billing client. A missing answer or a non-ok status leaves the purchase
 * unconsumed.
 */
package com.soltalio.anonymoustexting;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.soltalio.anonymoustexting.Activities.DashboardActivity;
import com.soltalio.anonymoustexting.Misc.AppUtils;
import com.soltalio.anonymoustexting.billing.Purchase;
import com.soltalio.app.HttpMethod;

import org.json.JSONObject;

/**
 * Has the server verify a purchase, given as sku then token, and add its credits. The new credit
 * count is shown and the purchase is consumed only once the server has taken it.
 */
public class PurchaseVerifyTask extends AsyncTask<String, Void, JSONObject> {
    private Activity activity;
    private Purchase purchase;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        // params[0] is the sku and params[1] the token; fewer than two throws
        // ArrayIndexOutOfBoundsException.
        return AppUtils.request(activity, HttpMethod.POST, "https://api.messaging.example/purchase/verify",
                "sku", params[0], "token", params[1]);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (response == null) {
            Toast.makeText(activity, activity.getString(R.string.MSG_ERR_NO_SERVER_RESPONSE), Toast.LENGTH_SHORT).show();
        } else if (response.optString("status").equals("ok")) {
            // The activity must be a DashboardActivity, or this cast throws ClassCastException.
            DashboardActivity dashboard = (DashboardActivity) activity;
            dashboard.setCredits(response.optInt("credits"));
            dashboard.getBillingHelper().consume(purchase);
        } else {
            AppUtils.showResponseError(activity, response);
        }
    }
}
