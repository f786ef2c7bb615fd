/*
 * Robolectric tests of the ways to get credits: buying a package through BillingClient, where the
 * server adds credits only for a verified purchase, the earn-credits dialog with its rate-the-app
 * row, the rating row in the conversation list, and converting a saved referral. Purchase steps
 * are checked in the log lines BillingClient writes, gathered by billingLog, and server effects in
 * server.state.
 */
package com.soltalio.anonymoustexting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soltalio.anonymoustexting.Activities.DashboardActivity;
import com.soltalio.anonymoustexting.Misc.SessionPrefs;
import com.soltalio.anonymoustexting.billing.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends ServerTestBase {
    /**
     * Joins every message ShadowLog captured during this test, one per line, so steps of the
     * purchase flow can be found by substring.
     */
    private static String billingLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append(item.msg).append('\n');
        }
        return log.toString();
    }

    @Test
    public void buyListsPackagesAndOnlyAVerifiedPurchaseAddsCredits() throws Exception {
        DashboardActivity activity = startDashboard().get();
        // The purchase is launched for the UserID in this preference file, so it is written with
        // commit, synchronously, before the buy screen opens.
        activity.getSharedPreferences("PrivateTexting-Preference", Context.MODE_PRIVATE).edit().putString("UserID", "user-1").commit();
        activity.findViewById(R.id.btn_buy_credits).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("515") != null);
        Fragment buy = activity.getSupportFragmentManager().findFragmentByTag("515");
        ListView list = buy.getView().findViewById(R.id.listview);
        // Nine package rows; row 2 is the 10 credits package at $2.99.
        assertEquals(9, list.getCount());
        // getView is called on the adapter directly, so the row need not be laid out or visible.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Package of 10 credits $2.99", ((TextView) row.findViewById(R.id.lblItemDesc)).getText() + " "
                + ((TextView) row.findViewById(R.id.lblCost)).getText());

        // Without a test purchase the flow launches for user-1 but the purchase comes back unpaid,
        // and no credits are added.
        list.performItemClick(row, 2, 2);
        assertTrue(billingLog().contains("launch 10_credits_1 x1 for user user-1"));
        assertTrue(billingLog().contains("Error purchases: unpaid"));

        // setTestPurchase makes the next purchase succeed with token-1; the server verifies it and
        // adds 10 credits to the seeded 2, giving 12, and the token is then consumed.
        BillingClient.setTestPurchase("token-1");
        list.performItemClick(row, 2, 2);
        TextView credits = activity.findViewById(R.id.lblCredits);
        waitFor(() -> credits.getText().toString().equals("12 credits"));
        assertEquals(12, server.state.getJSONObject("account").getInt("credits"));
        assertTrue(billingLog().contains("consumed token-1"));
    }

    /**
     * showEarnCredits rebuilds the dialog, so each call reads a fresh row 0, the Rate the app row.
     */
    private static Button earnAction(DashboardActivity activity) {
        activity.showEarnCredits();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Rate the app", ((TextView) row.findViewById(R.id.lblMoreTitle)).getText().toString());
        return row.findViewById(R.id.btnMoreAction);
    }

    @Test
    public void earnListRatesTheAppOnceThenShowsCompleted() throws Exception {
        DashboardActivity activity = startDashboard().get();
        activity.findViewById(R.id.btn_earn_credits).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        Button rate = earnAction(activity);
        assertEquals("RATE", rate.getText().toString());
        rate.performClick();
        // Tapping RATE opens the store page for this app's package.
        assertEquals("market://details?id=com.soltalio.anonymoustexting", nextStarted(activity).getDataString());

        // Reopening the list after rating shows the row as completed, with its button disabled.
        Button done = earnAction(activity);
        assertEquals("COMPLETED!", done.getText().toString());
        assertFalse(done.isEnabled());
    }

    @Test
    public void ratingRowShowsUntilTheUserAnswers() throws Exception {
        ActivityController<DashboardActivity> controller = startDashboard();
        ListView list = controller.get().findViewById(R.id.listview);
        assertEquals("rating", rows(list).get(1));

        // Child 1 of the rating row is clicked twice, and the store page intent must follow.
        View yes = ((android.view.ViewGroup) list.getChildAt(1)).getChildAt(1);
        yes.performClick();
        yes.performClick();
        assertEquals("market://details?id=com.soltalio.anonymoustexting", nextStarted(controller.get()).getDataString());

        controller.pause().resume();
        // After a pause and resume the list reloads without the rating row, leaving two rows.
        waitFor(() -> rows(list).size() == 2 && !rows(list).contains("rating"));
    }

    @Test
    public void savedReferralIsConvertedOnceThenKept() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A saved referral is sent when the dashboard next starts; once converted, the stored id
        // is cleared and user_credits for user-friend becomes 3.
        SessionPrefs.saveReferral(app, "REF-1001", "user-1");
        startDashboard();
        waitFor(() -> SessionPrefs.getReferralId(app).isEmpty());
        assertEquals(3, server.state.getJSONObject("user_credits").getInt("user-friend"));

        // Saving the same referral again does not convert it a second time: after the dashboard
        // has loaded, the id is still stored.
        SessionPrefs.saveReferral(app, "REF-1001", "user-1");
        startDashboard();
        assertEquals("REF-1001", SessionPrefs.getReferralId(app));
    }
}
