/*
 * Robolectric tests of the dashboard against the seeded test server: what one load shows (title,
 * number spinner, credits, low-credit warning, newest message per contact), server errors and no
 * response, switching numbers, the show_expired setting, and the claim flow for accounts without
 * numbers. Server data is edited in server.state before an activity is built, because the
 * dashboard reads it while loading. numbers renders the spinner as space-separated entries with a
 * star on the selected one, e.g. "*+15550100001 +15550100002 +15550100003".
 */
package com.soltalio.anonymoustexting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.soltalio.anonymoustexting.Activities.ClaimNumberActivity;
import com.soltalio.anonymoustexting.Activities.ConvosActivity;
import com.soltalio.anonymoustexting.Activities.DashboardActivity;
import com.soltalio.anonymoustexting.Activities.SettingsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends ServerTestBase {
    private static String numbers(DashboardActivity activity) {
        Spinner spinner = activity.findViewById(R.id.spnNumbers);
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            numbers.append(i == spinner.getSelectedItemPosition() ? "*" : "").append(spinner.getItemAtPosition(i)).append(' ');
        }
        return numbers.toString().trim();
    }

    @Test
    public void loadShowsNumbersCreditsAndNewestMessagePerContact() throws Exception {
        // The seed is changed before startDashboard, because the rows are built from the data the
        // dashboard reads on load.
        server.state.getJSONArray("messages").getJSONObject(5).remove("media");
        DashboardActivity activity = startDashboard().get();

        // The title is the selected number formatted as +1 555-010-0001.
        assertEquals("+1 555-010-0001", activity.getTitle().toString());
        assertEquals(Arrays.asList("+1 555-020-0001: Here is the place.", "rating", "+1 555-020-0002: Guess who."),
                rows(activity.findViewById(R.id.listview)));
        assertEquals("*+15550100001 +15550100002 +15550100003", numbers(activity));
        assertEquals("2 credits", ((TextView) activity.findViewById(R.id.lblCredits)).getText().toString());
        // With 2 credits the low-credit warning shows; at 3 it is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_layout).getVisibility());

        server.state.getJSONObject("account").put("credits", 3);
        assertEquals(View.GONE, startDashboard().get().findViewById(R.id.warning_layout).getVisibility());
    }

    @Test
    public void serverErrorAndNoAnswerAreShown() throws Exception {
        // A maintenance text in the server state must reach the user as a toast.
        server.state.put("maintenance", "Down for maintenance");
        Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor(() -> "Down for maintenance".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped, the app's no-response string is shown instead.
        server.stop();
        Robolectric.buildActivity(DashboardActivity.class).setup();
        String noAnswer = RuntimeEnvironment.getApplication().getString(R.string.MSG_ERR_NO_SERVER_RESPONSE);
        waitFor(() -> noAnswer.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickingNumbersListsTheirConversationsOrOpensABlankOne() throws Exception {
        ActivityController<DashboardActivity> controller = startDashboard();
        DashboardActivity activity = controller.get();
        Spinner spinner = activity.findViewById(R.id.spnNumbers);
        ListView list = activity.findViewById(R.id.listview);

        // Selecting the second number reloads the list for it and retitles the screen.
        spinner.setSelection(1);
        waitFor(() -> rows(list).equals(Arrays.asList("+1 555-020-0003: Your code is 4821.", "rating")));
        assertEquals("+1 555-010-0002", activity.getTitle().toString());
        assertTrue(activity.hasNumber("+15550100002"));

        // The third number has no conversations, so picking it opens a blank ConvosActivity for
        // that number instead of listing.
        spinner.setSelection(2);
        Intent blank = nextStarted(activity);
        assertEquals(ConvosActivity.class.getName(), blank.getComponent().getClassName());
        assertEquals("+15550100003", blank.getStringExtra("p"));
        assertFalse(blank.hasExtra("o"));

        // After coming back, the dashboard shows its empty state for that number and does not
        // start the blank screen a second time.
        controller.pause().resume();
        waitFor(() -> activity.findViewById(R.id.layoutNoConvos).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsTurnOffExpiredNumbers() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreferenceCompat) fragment.findPreference("show_expired")).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("show_expired", true));

        assertEquals("*+15550100001 +15550100002", numbers(startDashboard().get()));
    }

    @Test
    public void userWithoutNumberClaimsOne() throws Exception {
        // No numbers and never claimed: the dashboard starts ClaimNumberActivity and finishes
        // itself.
        server.state.getJSONObject("account").put("numbers", new JSONArray()).put("has_claimed", false);
        DashboardActivity first = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent claim = nextStarted(first);
        assertTrue(first.isFinishing());
        assertEquals(ClaimNumberActivity.class.getName(), claim.getComponent().getClassName());

        // The claim intent is reused to start the claim screen; Claim gets +15550100009 from the
        // server and returns to the dashboard.
        ClaimNumberActivity claimActivity = Robolectric.buildActivity(ClaimNumberActivity.class, claim).setup().get();
        claimActivity.findViewById(R.id.btnClaim).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStarted(claimActivity).getComponent().getClassName());
        assertTrue(claimActivity.isFinishing());
        assertEquals("*+15550100009", numbers(startDashboard().get()));

        // Claimed once, now without numbers: screen 514 leads to the claim screen too.
        server.state.getJSONObject("account").put("numbers", new JSONArray());
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(ClaimNumberActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
