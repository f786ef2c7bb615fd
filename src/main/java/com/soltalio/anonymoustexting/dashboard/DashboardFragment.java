/*
 * Shows the conversation list for the currently selected phone number and keeps it in step with
 * the server, incoming messages and swipe-to-delete. Each resume calls loadConvos, which clears
 * the list and starts either DashboardLoadTask, when no number is selected or the activity no
 * longer lists it, or FetchConvosTask. Their onPostExecute methods fill convos, set convosLoaded
 * and merge any messages queued in pendingConvos meanwhile. Deletion runs from the onDelete
 * confirmation to DeleteConvoTask, then listView.dismissItem, then swipeListener.onDismiss, which
 * finally removes the entry from convos. The tasks share progressDialog, convos and
 * selectedNumber, and each task field is cleared when its result arrives or in onPause so that the
 * next load can start a new task.
 */
package com.soltalio.anonymoustexting.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.soltalio.anonymoustexting.Activities.ClaimNumberActivity;
import com.soltalio.anonymoustexting.Activities.ConvosActivity;
import com.soltalio.anonymoustexting.Activities.DashboardActivity;
import com.soltalio.anonymoustexting.Helpers.DisplayNames;
import com.soltalio.anonymoustexting.Helpers.NumberFormatter;
import com.soltalio.anonymoustexting.Library.SwipeListView.SwipeListView;
import com.soltalio.anonymoustexting.Library.SwipeListView.SwipeListener;
import com.soltalio.anonymoustexting.Misc.AppUtils;
import com.soltalio.anonymoustexting.R;
import com.soltalio.anonymoustexting.adapters.ConversationAdapter;
import com.soltalio.anonymoustexting.adapters.Message;
import com.soltalio.anonymoustexting.adapters.MessageParser;
import com.soltalio.app.AnalyticsTracker;
import com.soltalio.app.ApiRequest;
import com.soltalio.app.HttpMethod;
import com.soltalio.app.RatingPrompt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.mediavrog.ruli.RuleEngine;
import net.mediavrog.irr.IrrLayout;
import net.mediavrog.irr.IrrAdapterDecorator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ConversationAdapter.OnDeleteListener so that the adapter's delete button is routed to
 * onDelete, which asks for confirmation before any request is made.
 */
public class DashboardFragment extends Fragment implements ConversationAdapter.OnDeleteListener {
    private View rootView;
    private SwipeListView listView;
    private LinearLayout listViewLayout;
    private LinearLayout noConvosLayout;
    private LinearLayout warningLayout;
    private ProgressDialog progressDialog = null;
    private ConversationAdapter convoAdapter;
    //the currently displayed conversation list
    private List<Message> convos;

    /**
     * Position in convos that is waiting for delete confirmation, or -1 when none is waiting;
     * onDelete sets it and the dialog's yes button hands it to DeleteConvoTask.
     */
    private int pendingDeletePos = -1;
    /**
     * Credit count from the last successful dashboard response; a value below 3 makes the buy/earn
     * warning layout visible.
     */
    private int credits = 0;

    //if the conversation list is currently loaded
    private boolean convosLoaded;

    //incoming messages received before the conversation list is loaded
    private List<Message> pendingConvos;

    /**
     * A non-null task field means that task is still running, so loadConvos and onDelete start no
     * second one; the field is set back to null in the task's onPostExecute or when onPause
     * cancels it.
     */
    private DashboardLoadTask dashboardTask;
    private FetchConvosTask fetchTask;
    private DeleteConvoTask deleteTask;
    /**
     * Null until a number is chosen, in which case a full dashboard load adopts the server's
     * last_number; it is sent as the "p" extra to ConvosActivity and used to build the fetch and
     * delete request addresses.
     */
    private String selectedNumber;
    //if the blank conversation was already opened for the selected number
    private boolean blankConvoOpened;

    /**
     * Recomputed in onStart and onRequestPermissionsResult; decides how MessageParser builds
     * display names and whether handleIncomingMessage tries NumberFormatter first.
     */
    private boolean hasContactPermission;

    private Button sendFirstMessageButton;
    private Button buyCreditsButton;
    private Button earnCreditsButton;
    /**
     * Positions reported by SwipeListView are used directly as indexes into convos.
     */
    private SwipeListener swipeListener = new SwipeListener() {
        @Override
        public void onClickFrontView(int pos) {
            // A click position outside convos is logged to Crashlytics and ignored, so convos.get
            // never throws IndexOutOfBoundsException here.
            if (pos >= convos.size()) {
                Crashlytics.log("Clicking out of bounds conversation, pos=" + String.valueOf(pos) + " size=" + String.valueOf(convos.size()));
                Log.d("DashboardFragment", "onClickFrontView: Skipping click");
                return;
            }
            String address = convos.get(pos).getAddress();
            String otherName = convos.get(pos).getDisplayName();
            openConvo(address, otherName);
        }

        @Override
        public void onClickBackView(int pos) {
            listView.closeItem(pos);
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            for (int pos : reverseSortedPositions) {
                convos.remove(pos);
            }
            if (convos.isEmpty()) {
                listViewLayout.setVisibility(View.GONE);
                noConvosLayout.setVisibility(View.VISIBLE);
            } else {
                convoAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onStartOpen(int pos, int action, boolean right) {
        }

        @Override
        public void onStartClose(int pos, boolean right) {
        }

        @Override
        public void onScroll(int pos, float offset) {

        }

        @Override
        public void onOpened(int pos, boolean toRight) {

        }

        @Override
        public void onClosed(int pos, boolean fromRight) {

        }

        @Override
        public void onListChanged() {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AnalyticsTracker.getInstance().onStart(getActivity());
        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        initLists();
        initViews();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dashboardTask != null && dashboardTask.getStatus() != AsyncTask.Status.FINISHED) {
            dashboardTask.cancel(true);
            dashboardTask = null;
        }
        if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        if (deleteTask != null && deleteTask.getStatus() != AsyncTask.Status.FINISHED) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        hasContactPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        Log.d("DashboardFragment", "contact permission = " + String.valueOf(hasContactPermission));
        if (!hasContactPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                // The rationale stays up until the user acts on it. Request code 1 is the code
                // checked in onRequestPermissionsResult.
                Snackbar.make(rootView, R.string.permission_contact_rationale, Snackbar.LENGTH_INDEFINITE).
                        setAction(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS},
                                        1);
                            }
                        }).
                        show();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        loadConvos();
        RuleEngine engine = ((DashboardActivity) getActivity()).getRuleEngine();
        if(engine != null) {
            engine.evaluate();
        }
    }

    @Override
    public void onDestroy() {
        AnalyticsTracker.getInstance().onStop(getActivity());
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Both lists are created once per view. Later code clears and refills convos instead of
     * replacing it, because the adapter keeps this very instance.
     */
    public void initLists() {
        convos = new ArrayList<>();
        pendingConvos = new ArrayList<Message>();
    }

    /**
     * Looks up the layouts and buttons, wires the click handlers, and builds the swipe list and
     * its adapter chain together with the shared progress dialog.
     */
    public void initViews() {
        listViewLayout = rootView.findViewById(R.id.listview_layout);
        warningLayout = rootView.findViewById(R.id.warning_layout);
        listView = rootView.findViewById(R.id.listview);
        noConvosLayout = rootView.findViewById(R.id.layoutNoConvos);

        sendFirstMessageButton = rootView.findViewById(R.id.btnSendFirstMessage);
        buyCreditsButton = rootView.findViewById(R.id.btn_buy_credits);
        buyCreditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the warning's buy and earn buttons are tracked and then handed to the
                // host activity.
                AnalyticsTracker.getInstance().trackEvent("Click warning buy");
                ((DashboardActivity) getActivity()).openScreen(515, true, null, 512);
            }
        });
        earnCreditsButton = rootView.findViewById(R.id.btn_earn_credits);
        earnCreditsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackEvent("Click warning earn");
                ((DashboardActivity) getActivity()).showEarnCredits();
            }
        });

        //setup send first message button
        sendFirstMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("New message button click");
                // Starts a new conversation with only the "p" extra and the same request code,
                // 4099, that openConvo uses, so onActivityResult handles both the same way.
                Intent intent = new Intent(getActivity(), ConvosActivity.class);
                Bundle extras = new Bundle();
                extras.putString("p", selectedNumber);
                intent.putExtras(extras);
                startActivityForResult(intent, 4099);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        // The activity's rule engine and rating prompt are attached to an inflated IrrLayout,
        // which IrrAdapterDecorator shows alongside the conversation rows.
        RuleEngine engine = ((DashboardActivity) getActivity()).getRuleEngine();
        RatingPrompt action = ((DashboardActivity) getActivity()).getRatingPrompt();

        IrrLayout irrLayout = (IrrLayout) LayoutInflater.from(getActivity()).inflate(R.layout.irr_layout, null, false);
        irrLayout.setRuleEngine(engine);
        irrLayout.setOnUserActionListener(action);
        irrLayout.setOnUserDecisionListener(action);

        // Only left swipes are allowed. The offset is the screen width minus the delete-button
        // width; for example, a 1080 px screen with a 200 px button gives 880.
        listView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		listView.setOffsetLeft(width - (int) getResources().getDimension(R.dimen.dashboard_btn_delete_width));

        // The adapter given to the list is the IrrAdapterDecorator wrapper, but changes to convos are announced
        // through convoAdapter.
        convoAdapter = new ConversationAdapter(getActivity(), convos, this);
        IrrAdapterDecorator ruleAdapter = new IrrAdapterDecorator(convoAdapter, 1, irrLayout, engine);
        listView.setAdapter(ruleAdapter);
        listView.setSwipeListViewListener(swipeListener);

        // A single dialog is shared by loading and deleting. It cannot be dismissed by the user;
        // each task's onPostExecute cancels it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /**
     * Resets all load state before starting a task. The tasks only append to convos, so clearing
     * it first prevents duplicates, and with convosLoaded false, incoming messages are queued
     * until the task finishes.
     */
    public void loadConvos() {
        AnalyticsTracker.getInstance().ignoreEvent("Dashboard");
        convosLoaded = false;

        pendingConvos.clear();
        convos.clear();


        String title;
        progressDialog.setMessage(getActivity().getString(R.string.MSG_LOADING));
        // The loading dialog stays up until the started task, or one still running from before,
        // cancels it in onPostExecute.
        progressDialog.show();

        listViewLayout.setVisibility(View.GONE);
        noConvosLayout.setVisibility(View.GONE);
        // Closes any row that was left swiped open, since the rows are about to change.
        listView.closeAllItems();

        //if currently no selected number, load the dashboard
        if (selectedNumber == null) {
            // If a dashboard task is still running, none is added; the running one fills the list
            // that was just cleared.
            if (dashboardTask == null) {
                dashboardTask = new DashboardLoadTask();
                dashboardTask.execute(false);
            }
            title = getString(R.string.NAV_TITLE_DASHBOARD);
        } else {
            // A selected number that the activity still lists is fetched directly. Otherwise the
            // dashboard is reloaded with refreshOnly true, which updates credits and numbers but
            // leaves convos empty and keeps selectedNumber.
            if (((DashboardActivity) getActivity()).hasNumber(selectedNumber)) {
                if (fetchTask == null) {
                    fetchTask = new FetchConvosTask();
                    fetchTask.execute();
                }
            } else {
                if (dashboardTask == null) {
                    dashboardTask = new DashboardLoadTask();
                    dashboardTask.execute(true);
                }
            }
            // The title is set right away; a full dashboard load may later replace it with the
            // display name of last_number.
            title = DisplayNames.getDisplayName(selectedNumber);
        }
        getActivity().setTitle(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4099 && resultCode == Activity.RESULT_OK) {
            ((DashboardActivity) getActivity()).openScreen(515, true, null, 512);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("DashboardFragment", "onRequestPermissionsResult");

        if (requestCode == 1 && grantResults.length > 0) {
            hasContactPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            Log.d("DashboardFragment", "contact permission change to " + String.valueOf(hasContactPermission));
        }
    }


    /**
     * Only stores the number, so that a blank conversation may open for it once. Nothing reloads
     * until the next loadConvos call.
     */
    public void setSelectedNumber(String number) {
        selectedNumber = number;
        blankConvoOpened = false;
    }

    /**
     * Opens ConvosActivity for a number, always with "p"; "o" and "OtherName" are added only when
     * non-null, so openConvo(null, null) opens a blank conversation.
     */
    public void openConvo(String contact, String otherName) {
        Intent intent = new Intent(getActivity(), ConvosActivity.class);
        Bundle extras = new Bundle();
        extras.putString("p", selectedNumber);
        if (contact != null) {
            extras.putString("o", contact);
        }
        if (otherName != null) {
            extras.putString("OtherName", otherName);
        }
        intent.putExtras(extras);
        startActivityForResult(intent, 4099);
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Ignores messages unless a number is selected and the message's "p" equals it exactly. The
     * display name comes from NumberFormatter when contacts may be read, and from DisplayNames
     * when that gives null or permission is missing. The resulting Message is marked received and
     * stamped with the current time.
     */
    public void handleIncomingMessage(Intent intent) {
        //only handle incoming messages if we have the same number open
        Bundle extras = intent.getExtras();
        String pkNumber = extras.getString("p");
        String opponentNumber = extras.getString("o");
        String newMessage = extras.getString("text");
        if (TextUtils.isEmpty(selectedNumber) || !pkNumber.equals(selectedNumber)) {
            return;
        }
        String displayName = null;
        if (hasContactPermission) {
            displayName = NumberFormatter.formatNumber(opponentNumber);
        }
        if (displayName == null) {
            displayName = DisplayNames.getDisplayName(opponentNumber);
        }

        Message message = new Message();
        message.setAddress(opponentNumber);
        message.setDisplayName(displayName);
        message.setText(newMessage);
        message.setReceived(true);
        message.setCreatedAt(new Date());

        // Before the list has loaded, messages are queued and merged by whichever task finishes
        // the load; a later loadConvos discards the queue when it clears it.
        if (convosLoaded) {
            mergeConvo(message);
        } else {
            pendingConvos.add(message);
        }
    }

    /**
     * Matches by address. Each matching entry gets the new text and time in place, keeping its row
     * position, and an unknown address is appended at the end. For example, with rows [A, B], a
     * message from B updates the second row, while one from C adds a third.
     */
    private void mergeConvo(Message convo) {
        boolean exists = false;
        for (Message c : convos) {
            if (c.getAddress().equals(convo.getAddress())) {
                c.setText(convo.getText());
                c.setCreatedAt(convo.getCreatedAt());
                exists = true;
            }
        }
        if (!exists) {
            convos.add(convo);
        }
        // convoAdapter is notified rather than the decorator set on the list, since it is the
        // adapter that holds convos.
        convoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDelete(int position) {
        pendingDeletePos = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.MSG_TITLE_CONFIRMATION)).setMessage(getString(R.string.MSG_DEL_CONVOS))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        progressDialog.setMessage(getActivity().getString(R.string.MSG_PLEASEWAIT));
                        progressDialog.show();
                        if (deleteTask == null) {
                            deleteTask = new DeleteConvoTask();
                            deleteTask.execute(pendingDeletePos);
                            pendingDeletePos = -1;
                        }
                    }
                }).setNegativeButton(android.R.string.no, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    //======================== AsyncTasks =========================

    //dashboard load task
    private class DashboardLoadTask extends AsyncTask<Boolean, Void, JSONObject> {
        /**
         * True when the selected number should stay as it is and convos should not be filled; only
         * credits, numbers and pending messages are handled.
         */
        private boolean refreshOnly;

        @Override
        protected JSONObject doInBackground(Boolean... refreshOnly) {
            // The argument passed to execute is kept so that onPostExecute can read it.
            this.refreshOnly = refreshOnly[0];
            ApiRequest request = new ApiRequest("https://api.messaging.example/dashboard");
            try {
                request.execute(HttpMethod.GET, getActivity());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // A task cancelled while its request ran returns null here.
            if (isCancelled()) {
                return null;
            }

            return request.getJson();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // When the activity is finishing, everything is skipped, including cancelling the
            // dialog and clearing dashboardTask.
            if (getActivity().isFinishing()) {
                return;
            }

            progressDialog.cancel();
            dashboardTask = null;

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // show_expired defaults to true, so expired numbers are listed unless the preference
            // has been turned off.
            Boolean hideExpired = !pref.getBoolean("show_expired", true);
            Log.d("DashboardFragment", "onPostExecute: hideExpired: " + hideExpired);
            if (response == null) {
                Log.d("DashboardFragment", getString(R.string.MSG_ERR_NO_SERVER_RESPONSE));
                Toast.makeText(getActivity(), getString(R.string.MSG_ERR_NO_SERVER_RESPONSE), Toast.LENGTH_SHORT).show();
            } else {
                // Any status other than "ok" is passed to AppUtils.showResponseError, and no lists
                // or flags change.
                if (response.optString("status").equals("ok")) {
                    //extract data from JSON Response
                    credits = response.optInt("credits");
                    JSONArray jnumbers = response.optJSONArray("numbers");
                    JSONArray jconvos = response.optJSONArray("convos");
                    JSONArray jexpired = response.optJSONArray("expired");
                    List<String> expiredNumbers = new ArrayList<>();

                    //if numbers is empty
                    if (jnumbers.length() == 0) {
                        //check if user has claimed a number
                        if (!response.optBoolean("has_claimed", false)) {
                            Intent claimIntent = new Intent(getActivity(), ClaimNumberActivity.class);
                            startActivity(claimIntent);
                            getActivity().finish();
                        } else {
                            ((DashboardActivity) getActivity()).openScreen(514, true, null, 512);
                        }
                        return;
                    }

                    //get all expired numbers
                    if (jexpired != null) {
                        for (int i = 0; i < jexpired.length(); i++) {
                            expiredNumbers.add(jexpired.optString(i));
                        }
                    }


                    //show warning if credit is low

                    if (credits < 3) {
                        warningLayout.setVisibility(View.VISIBLE);
                    } else {
                        warningLayout.setVisibility(View.GONE);
                    }

                    // A full load adopts the server's last_number as the selected number and fills
                    // convos from the parsed list; a null parse result adds nothing.
                    if (!refreshOnly) {
                        selectedNumber = response.optString("last_number");
                        ArrayList<Message> convoList = MessageParser.parseMessages(jconvos, hasContactPermission);
                        if (convoList != null) {
                            for (Message c : convoList) {
                                convos.add(c);
                            }
                        }
                        convoAdapter.notifyDataSetChanged();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listViewLayout.setVisibility(View.VISIBLE);
                            }
                        });

                        //set the title to the selected number
                        final String title = DisplayNames.getDisplayName(selectedNumber);
                        if (title != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().setTitle(title);
                                }
                            });
                        }
                    }
                    // The list is complete at this point, so queued incoming messages are merged
                    // into it and the queue is emptied.
                    convosLoaded = true;
                    for (Message c : pendingConvos) {
                        mergeConvo(c);
                    }
                    pendingConvos.clear();

                    if (convos.isEmpty()) {
                        noConvosLayout.setVisibility(View.VISIBLE);
                    }


                    // idx is the position of the selected number among the visible numbers, not
                    // among all of them, and is -1 if it is hidden or absent; the comparison
                    // ignores case. For example, with numbers [A, B, C], B expired and hidden, and
                    // C selected, the visible list is [A, C] and idx is 1.
                    int idx = -1;
                    int currentIndex = 0;
                    ArrayList<String> visibleNumbers = new ArrayList<>();
                    //collect the numbers to show
                    if (jnumbers.length() > 0) {
                        for (int i = 0; i < jnumbers.length(); i++) {
                            String number = jnumbers.optString(i);
                            //skip if number is expired
                            if (hideExpired && expiredNumbers.contains(number)) {
                                Log.d("DashboardFragment", "onPostExecute: skipping expired number: " + number);
                                continue;
                            }
                            if (selectedNumber.equalsIgnoreCase(number)) {
                                idx = currentIndex;
                            }
                            visibleNumbers.add(number);
                            currentIndex++;
                        }
                    }
                    //pass credits and numbers to the activity
                    ((DashboardActivity) getActivity()).updateNumbers(credits, visibleNumbers, idx);

                } else {
                    //handle error code
                    AppUtils.showResponseError(getActivity(), response);
                }
            }
        }
    }

    //fetch convos
    private class FetchConvosTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... pkNumbers) {
            ApiRequest request = new ApiRequest(String.format("https://api.messaging.example/convos/%s", selectedNumber));

            if (isCancelled()) return null;
            try {
                request.execute(HttpMethod.GET, getActivity());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (isCancelled()) {
                return null;
            }

            return request.getJson();

        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (getActivity().isFinishing()) {
                return;
            }
            progressDialog.cancel();
            fetchTask = null;
            if (response == null) {
                Log.d("DashboardFragment", getString(R.string.MSG_ERR_NO_SERVER_RESPONSE));
                Toast.makeText(getActivity(), getString(R.string.MSG_ERR_NO_SERVER_RESPONSE), Toast.LENGTH_SHORT).show();
            } else {
                //check if request was success
                if (response.optString("status").equals("ok")) {

                    //extract data from JSON Response
                    ArrayList<Message> convoList = MessageParser.parseMessages(response.optJSONArray("convos"), hasContactPermission);
                    if (convoList != null) {
                        for (Message c : convoList) {
                            convos.add(c);
                        }
                    }

                    //update dashboard items
                    convoAdapter.notifyDataSetChanged();
                    listViewLayout.setVisibility(View.VISIBLE);
                    // From here on, handleIncomingMessage merges messages directly instead of
                    // queueing them, and the messages queued so far are merged next.
                    convosLoaded = true;

                    for (Message c : pendingConvos) {
                        mergeConvo(c);
                    }
                    pendingConvos.clear();

                    // A number with no conversations opens a blank conversation directly, with no
                    // "o" or "OtherName" extras, once per selection. Coming back shows the
                    // empty state.
                    if (convos.isEmpty()) {
                        noConvosLayout.setVisibility(View.VISIBLE);
                        if (!blankConvoOpened) {
                            blankConvoOpened = true;
                            openConvo(null, null);
                        }
                    }
                } else {
                    //handle error code
                    AppUtils.showResponseError(getActivity(), response);
                }
            }
        }
    }

    //delete conversation task
    private class DeleteConvoTask extends AsyncTask<Integer, Void, JSONObject> {
        /**
         * convoPos indexes convos. cancelledEarly marks a position that was invalid, so that the
         * null result shows no error toast.
         */
        private int convoPos = -1;
        private boolean cancelledEarly = false;

        @Override
        protected JSONObject doInBackground(Integer... position) {
            // The delete work happens in deleteConvo; its null or JSON result goes to
            // onDeleteResult.
            return deleteConvo(position);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            onDeleteResult(response);
        }

        /**
         * On success, convos is left as it is here; dismissItem animates the row away, and
         * swipeListener.onDismiss then removes the entry. A null result shows a toast only when a
         * request was actually tried.
         */
        protected void onDeleteResult(JSONObject response) {
            if (getActivity().isFinishing()) {
                return;
            }

            progressDialog.cancel();
            deleteTask = null;
            if (response == null) {
                if (!cancelledEarly) {
                    Log.d("DashboardFragment", getString(R.string.MSG_ERR_NO_SERVER_RESPONSE));
                    Toast.makeText(getActivity(), getString(R.string.MSG_ERR_NO_SERVER_RESPONSE), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (response.optString("status").equals("ok")) {
                    AnalyticsTracker.getInstance().trackEvent("Delete conversation");
                    listView.dismissItem(convoPos);
                } else {
                    AppUtils.showResponseError(getActivity(), response);
                }
            }
        }

        /**
         * A position of -1 or one past the end of convos sets cancelledEarly and returns null
         * without a request. Otherwise the opponent's address is read from convos at that moment
         * and posted along with selectedNumber.
         */
        protected JSONObject deleteConvo(Integer... params) {
            if (params.length > 0) {
                convoPos = params[0];
            }
            if (convoPos != -1 && convoPos < convos.size()) {
                String opponent = convos.get(convoPos).getAddress();
                ApiRequest request = new ApiRequest(String.format("https://api.messaging.example/convos/%s/%s/delete",
                        selectedNumber, opponent));
                if (isCancelled()) return null;
                try {
                    request.execute(HttpMethod.POST, getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // A task cancelled during the request returns null instead of its JSON.
                if (isCancelled()) {
                    return null;
                }

                return request.getJson();
            } else {
                cancelledEarly = true;
                return null;
            }
        }

    }
}
