/*
 * Robolectric tests of the dashboard's conversation list, run against the seeded test server. Each
 * test opens the dashboard through startDashboard, acts on list rows or intents, and reads the
 * result through rows, which lays the list out and renders each child as a string. Results that
 * arrive from background tasks are awaited with waitFor. The seeded list holds one conversation,
 * the rating row at index 1, then a second conversation, so tests that touch the second
 * conversation use child 2.
 */
package com.soltalio.anonymoustexting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.soltalio.anonymoustexting.Activities.ConvosActivity;
import com.soltalio.anonymoustexting.Activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConversationListTest extends ServerTestBase {
    /** A phone book with two contacts. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns come from the caller's projection, and each row holds just one value, the
            // display name.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The lookup key is the query URI's last path segment, the phone number; only two
            // numbers map to names, so any other number gives an empty cursor.
            String name = Map.of("+15550200002", "Alice", "+15550200009", "Bob").get(uri.getLastPathSegment());
            if (name != null) {
                cursor.addRow(new Object[]{name});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded; the other overrides are no-ops because
            // the test only queries.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void tappingARowOrNewMessageOpensTheConversationAndOutOfCreditsOpensBuy() throws Exception {
        DashboardActivity activity = startDashboard().get();
        ListView list = activity.findViewById(R.id.listview);
        // Called for its side effect: rows lays the list out, which creates the child views that
        // getChildAt needs below.
        rows(list);

        // Child 2 is the second conversation, just past the rating row; the click goes to the
        // row's front view, the part the swipe test moves.
        list.getChildAt(2).findViewById(R.id.front).performClick();
        // nextStarted skips any permission-request intents the dashboard fires first and waits for
        // the real screen start.
        Intent open = nextStarted(activity);
        assertEquals(ConvosActivity.class.getName(), open.getComponent().getClassName());
        // p carries the dashboard's shown number, o the other party, and OtherName the label the
        // row displays, here the number formatted as +1 555-020-0002.
        assertEquals("+15550100001", open.getStringExtra("p"));
        assertEquals("+15550200002", open.getStringExtra("o"));
        assertEquals("+1 555-020-0002", open.getStringExtra("OtherName"));

        activity.findViewById(R.id.btnSendFirstMessage).performClick();
        Intent first = nextStarted(activity);
        assertEquals("+15550100001", first.getStringExtra("p"));
        // The first-message button opens a blank conversation: the shown number is passed, but no
        // other party.
        assertFalse(first.hasExtra("o"));

        // Answering RESULT_OK, as ConvosActivity does when a send finds no credits, makes the
        // dashboard open the fragment tagged 515, the same one the buy-credits button opens in
        // CreditsTest.
        shadowOf(activity).receiveResult(first, Activity.RESULT_OK, null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("515") != null);
    }

    /**
     * Feeds the list a drag by hand: DOWN at x 300, MOVEs through 290, 250, 180 and 100, then UP,
     * all 5 px below the row's top so every event hits that row; all events share one time stamp.
     */
    private static void swipeLeft(ListView list, View row) {
        long time = SystemClock.uptimeMillis();
        float y = row.getTop() + 5;
        for (float x : new float[]{300, 290, 250, 180, 100}) {
            int action = x == 300 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        }
        // The UP is sent on its own at the last MOVE's x of 100, so the gesture ends where the
        // drag stopped.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /**
     * Clicks the row's delete button, then confirms by pressing the positive button of the newest
     * AlertDialog, so the delete dialog must be the last one shown.
     */
    private static void deleteAndConfirm(View row) {
        row.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void swipedRowBelowTheRatingRowIsDeletedOnServerAndList() throws Exception {
        DashboardActivity activity = startDashboard().get();
        ListView list = activity.findViewById(R.id.listview);
        rows(list);

        View row = list.getChildAt(2);
        swipeLeft(list, row);
        // A negative translation shows the swipe moved the row's front view left before delete is
        // pressed.
        assertTrue(row.findViewById(R.id.front).getTranslationX() < 0);
        deleteAndConfirm(row);
        // Deletion is asynchronous, so the list is polled until only the first conversation and
        // the rating row remain; then the server's stored messages must no longer contain the
        // deleted party's number.
        waitFor(() -> rows(list).equals(Arrays.asList("+1 555-020-0001: Here is the place.", "rating")));
        assertFalse(server.state.getJSONArray("messages").toString().contains("+15550200002"));

        // Child 0 is deleted without a swipe; View.performClick does not check visibility, so the
        // button works on an unswiped row too.
        deleteAndConfirm(list.getChildAt(0));
        // With no conversation left the dashboard switches to its empty state, even though the
        // rating row was still listed.
        waitFor(() -> activity.findViewById(R.id.layoutNoConvos).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.listview_layout).getVisibility());
    }

    /**
     * Builds the intent the dashboard gets for a new message: p is the receiving number, o the
     * sender, text the body; ActivityController.newIntent delivers it through onNewIntent.
     */
    private static Intent incoming(String p, String o, String text) {
        return new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra("p", p).putExtra("o", o).putExtra("text", text);
    }

    @Test
    public void incomingMessagesMergeForTheShownNumberOnly() throws Exception {
        ActivityController<DashboardActivity> controller = startDashboard();
        ListView list = controller.get().findViewById(R.id.listview);

        // Three intents: a new text in an existing conversation, one from a party not yet listed,
        // and one addressed to a different user number.
        controller.newIntent(incoming("+15550100001", "+15550200002", "Hello again"));
        controller.newIntent(incoming("+15550100001", "+15550200009", "Hi, new here"));
        controller.newIntent(incoming("+15550100002", "+15550200001", "Not for this number"));
        // The existing conversation is updated in place at index 2 with its new text, the new
        // party is appended at the end, and the message for +15550100002 is not listed at all.
        assertEquals(Arrays.asList("+1 555-020-0001: Here is the place.", "rating",
                "+1 555-020-0002: Hello again", "+1 555-020-0009: Hi, new here"), rows(list));
    }

    @Test
    public void contactNamesShowOnceReadContactsIsGranted() throws Exception {
        // Registers the two-name provider under ContactsContract.AUTHORITY, so contact queries
        // made during the test reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Android asks for the rationale first: the Snackbar shows it under the app's theme.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        ActivityController<DashboardActivity> controller = startDashboard();
        DashboardActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listview);
        // Before the grant the row keeps the formatted number, although the provider already has a
        // name for it.
        assertEquals("+1 555-020-0002: Guess who.", rows(list).get(2));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not answer the permission request by itself, so the test grants it on
        // the shadow and calls the callback by hand with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.newIntent(incoming("+15550100001", "+15550200009", "It's me"));
        // A message arriving after the grant is named at once: the new party lands at index 3
        // under its contact name.
        assertEquals("Bob: It's me", rows(list).get(3));

        // Rows already listed get their names after a pause and resume makes the dashboard reload;
        // waitFor covers that background load.
        controller.pause().resume();
        waitFor(() -> rows(list).contains("Alice: Guess who."));
    }
}
