/*
 * Robolectric tests of ConvosActivity, the conversation screen, against the seeded test server.
 * open starts the screen for the first user number with an optional other party, send fills the To
 * and message fields and clicks Send, and messages renders the laid-out list into one string per
 * row, so a whole conversation can be compared with a single list equality. Sends, fetched images,
 * resends and deletes finish on background tasks, so their checks go through waitFor; server
 * effects are read back from server.state.
 */
package com.soltalio.anonymoustexting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.soltalio.anonymoustexting.Activities.ConvosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConvosTest extends ServerTestBase {
    private static ConvosActivity open(String o) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConvosActivity.class).putExtra("p", "+15550100001");
        // A null o leaves the extra out entirely, which is the blank form the dashboard's
        // first-message button also starts.
        return Robolectric.buildActivity(ConvosActivity.class, o == null ? intent : intent.putExtra("o", o)).setup().get();
    }

    private static ListView list(ConvosActivity activity) {
        // layOut forces a 320 x 2000 px layout, so the rows exist as child views before they are
        // read.
        return layOut(activity.findViewById(R.id.listview));
    }

    /** Each message row as "in|out text [status]", or "image" for a shown image. */
    private static List<String> messages(ConvosActivity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.lblMsg);
            TextView status = row.findViewById(R.id.lblStatus);
            // Child 1 of linearMsg is taken as the image view; the cast throws if the row layout
            // puts any other view there.
            ImageView image = (ImageView) ((android.view.ViewGroup) row.findViewById(R.id.linearMsg)).getChildAt(1);
            // View type 0 reads as incoming, any other as outgoing; a row counts as "image" only
            // when the image view is visible and has a drawable, otherwise its text is used, and
            // the status is appended only when its label is visible, e.g. "out Yes, see you at
            // eight. [Delivered]".
            rows.add((list.getAdapter().getItemViewType(i) == 0 ? "in " : "out ")
                    + (image.getVisibility() == View.VISIBLE && image.getDrawable() != null ? "image" : text.getText())
                    + (status.getVisibility() == View.VISIBLE ? " [" + status.getText() + "]" : ""));
        }
        return rows;
    }

    /**
     * A null to empties the To field, since TextView.setText(null) sets empty text.
     */
    private static void send(ConvosActivity activity, String to, String text) {
        ((TextView) activity.findViewById(R.id.txtTo)).setText(to);
        ((TextView) activity.findViewById(R.id.txtMessage)).setText(text);
        activity.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void conversationListsTextAndFetchedImages() throws Exception {
        ConvosActivity activity = open("+15550200001");
        // The seeded conversation with +15550200001 holds two texts and an image; the image row
        // reads "in image" only once its picture has been fetched and set, hence the wait.
        waitFor(() -> messages(activity).equals(Arrays.asList("in Are we still on for Friday?",
                "out Yes, see you at eight. [Delivered]", "in image")));
        // Row 1 is the outgoing delivered message; its status label must be drawn in green_color.
        assertEquals(activity.getColor(R.color.green_color),
                ((TextView) list(activity).getChildAt(1).findViewById(R.id.lblStatus)).getCurrentTextColor());
    }

    @Test
    public void typedMessageIsSentAndAnEmptyOneIsNot() throws Exception {
        ConvosActivity activity = open(null);
        send(activity, "+15550200005", "   ");
        // Whitespace-only text is not sent: no row appears, not even a Sending one.
        assertTrue(messages(activity).isEmpty());

        send(activity, "+15550200005", "Hello there");
        // The outgoing row appears at once as Sending..., before the server answers, and turns
        // Delivered once it does.
        assertEquals(Arrays.asList("out Hello there [Sending...]"), messages(activity));
        waitFor(() -> messages(activity).equals(Arrays.asList("out Hello there [Delivered]")));
        assertTrue(server.state.getJSONArray("messages").toString().contains("Hello there"));
        // The seeded account starts with 2 credits, as DashboardTest shows, so one send leaves 1.
        assertEquals(1, server.state.getJSONObject("account").getInt("credits"));
    }

    /**
     * Opens the warning dialog of a failed row and picks a list item; the test below shows item 0
     * resends the message and item 1 deletes it.
     */
    private static void chooseForRow(ConvosActivity activity, int row, int choice) {
        list(activity).getChildAt(row).findViewById(R.id.btnWarning).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
    }

    @Test
    public void failedMessagesAreResentOrDeleted() throws Exception {
        ConvosActivity activity = open("+15550200002");
        waitFor(() -> messages(activity).equals(Arrays.asList("in Who is this?",
                "out An old friend. [Not Delivered]", "out Guess who. [Not Delivered]")));

        // Both choices are made before any wait, so row 2 is still at index 2 when its dialog
        // opens; afterwards the resent row shows Delivered and the deleted one is gone.
        chooseForRow(activity, 1, 0);
        chooseForRow(activity, 2, 1);
        waitFor(() -> messages(activity).equals(Arrays.asList("in Who is this?", "out An old friend. [Delivered]")));
        // The deleted text must be gone from the server's stored messages too, not just from the
        // list.
        String stored = server.state.getJSONArray("messages").toString();
        assertFalse(stored.contains("Guess who."));

        ConvosActivity invalid = open(null);
        // A two-digit To number cannot be delivered: the row stays as Not Delivered instead of
        // being dropped.
        send(invalid, "12", "To nobody");
        waitFor(() -> messages(invalid).equals(Arrays.asList("out To nobody [Not Delivered]")));
    }

    @Test
    public void longPressedImageIsSavedOnlyWithStoragePermission() throws Exception {
        ConvosActivity activity = open("+15550200001");
        waitFor(() -> messages(activity).contains("in image"));
        // Row 2's image view, the same child 1 of linearMsg that messages reads.
        View image = ((android.view.ViewGroup) list(activity).getChildAt(2).findViewById(R.id.linearMsg)).getChildAt(1);
        // Saved images go under the external Pictures folder, which must not exist until the
        // permission is granted.
        File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);

        // ContextMenuBuilder lets the test build the image's context menu directly and fire its
        // first item without a long-press gesture.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        image.createContextMenu(menu);
        menu.performItemAction(menu.getItem(0), 0);
        // Without WRITE_EXTERNAL_STORAGE the item only requests it, with request code 3, and
        // nothing is written.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(pictures.exists());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the same item writes the file at once, with no wait needed before listing
        // the folder.
        menu.performItemAction(menu.getItem(0), 0);
        String[] saved = pictures.list();
        assertNotNull(saved);
        // The file name is the other party's number without its plus, then two numeric parts, then
        // .png.
        assertTrue(saved[0].matches("15550200001-\\d+-\\d+\\.png"));
    }

    @Test
    public void sendWithoutCreditsEndsTheScreenWithResultOk() throws Exception {
        // The seeded account is set to 0 credits before the screen opens, so its first send finds
        // no credits.
        server.state.getJSONObject("account").put("credits", 0);
        ConvosActivity activity = open("+15550200001");
        send(activity, null, "One more");
        // The screen finishes itself with RESULT_OK, the answer the dashboard meets by opening the
        // buy fragment in ConversationListTest.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
