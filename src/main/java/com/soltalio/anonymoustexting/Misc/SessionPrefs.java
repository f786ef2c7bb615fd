/*
 * Static accessors over one private SharedPreferences file. DashboardActivity reads the stored
 * referral at each start and acts on it while the id is non-empty.
 */
package com.soltalio.anonymoustexting.Misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved referral, kept in the app's private preferences. An empty referral id means none.
 */
public class SessionPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("PrivateTexting-Preference", Context.MODE_PRIVATE);
    }

    public static void saveReferral(Context context, String referralId, String userId) {
        // Both keys go in one edit, so they are saved together. apply writes in the background.
        prefs(context).edit().putString("ReferralID", referralId).putString("ReferralUserID", userId).apply();
    }

    public static String getReferralId(Context context) {
        return prefs(context).getString("ReferralID", "");
    }

    public static String getReferralUserId(Context context) {
        return prefs(context).getString("ReferralUserID", "");
    }
}
