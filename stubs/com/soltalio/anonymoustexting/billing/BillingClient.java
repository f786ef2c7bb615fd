// Stand-in for Google Play billing: no store is reached, and a launched flow answers unpaid. Only a
// test's own call to setTestPurchase makes the next flow answer with a purchase of that token.
package com.soltalio.anonymoustexting.billing;

import android.app.Activity;
import android.util.Log;

public class BillingClient {
    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private static String testPurchaseToken = null;

    public static void setTestPurchase(String token) {
        testPurchaseToken = token;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int quantity, PurchaseListener listener, String userId) {
        Log.d("BillingClient", "launch " + sku + " x" + quantity + " for user " + userId);
        String token = testPurchaseToken;
        testPurchaseToken = null;
        if (token == null) {
            listener.onPurchaseFinished(new BillingResult(false, "unpaid: no billing service here"), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(true, "purchased"), new Purchase(sku, token));
        }
    }

    public void launchSubscriptionFlow(Activity activity, String sku, int quantity, PurchaseListener listener, String userId) {
        launchPurchaseFlow(activity, sku, quantity, listener, userId);
    }

    public void consume(Purchase purchase) {
        Log.d("BillingClient", "consumed " + purchase.getToken());
    }
}
