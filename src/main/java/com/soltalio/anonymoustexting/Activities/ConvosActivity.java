/*
 * Shows one conversation as a list of Message objects that the adapter and several background
 * tasks share. When the other party is known at start, LoadTask fetches the thread and replaces
 * the list, then starts MediaTask to download each message's media into the cache. The send button
 * builds a Message and hands it to startSendMessage, which lists it as pending before the server
 * answers; startDeleteMessage removes one. The messages list itself only changes on the main
 * thread, in click handlers, onPreExecute, onPostExecute or onProgressUpdate, and each change is
 * followed by notifyDataSetChanged.
 */
package com.soltalio.anonymoustexting.Activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.soltalio.anonymoustexting.Helpers.DisplayNames;
import com.soltalio.anonymoustexting.Misc.AppUtils;
import com.soltalio.anonymoustexting.R;
import com.soltalio.anonymoustexting.adapters.Message;
import com.soltalio.anonymoustexting.adapters.MessageAdapter;
import com.soltalio.anonymoustexting.adapters.MessageParser;
import com.soltalio.app.ApiRequest;
import com.soltalio.app.HttpMethod;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One conversation of our number (extra p) with another party (extra o, absent for a new
 * message, whose recipient is then typed). A send refused for lack of credits ends the screen with
 * RESULT_OK, so that the dashboard opens the buy screen.
 */
public class ConvosActivity extends AppCompatActivity {
    /**
     * Owned by this activity and handed to the adapter by reference, so every add, remove or clear
     * here needs a notifyDataSetChanged afterwards.
     */
    private final ArrayList<Message> messages = new ArrayList<>();
    private MessageAdapter adapter;
    private String pkNumber;
    /**
     * Null until the recipient is known. It is set from extra o, or from the To field at the first
     * send.
     */
    private String otherNumber;
    private EditText toText;
    private EditText messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convos);
        // The image loader is a process-wide singleton, so init runs only the first time and
        // reopening this screen does not initialise it again.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        Bundle extras = getIntent().getExtras();
        pkNumber = extras.getString("p");
        otherNumber = extras.getString("o");
        String otherName = extras.getString("OtherName");
        // The title falls back from the passed name, to the formatted number, to "New message"
        // when there is no other party yet.
        setTitle(otherName != null ? otherName : otherNumber != null ? DisplayNames.getDisplayName(otherNumber) : "New message");

        toText = findViewById(R.id.txtTo);
        toText.setVisibility(otherNumber == null ? View.VISIBLE : View.GONE);
        messageText = findViewById(R.id.txtMessage);
        adapter = new MessageAdapter(this, messages);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);
        findViewById(R.id.btnSend).setOnClickListener(v -> {
            String text = messageText.getText().toString().trim();
            // With no other party, the recipient comes from the To field. The trimmed text and the
            // recipient must both be non-empty, or the tap does nothing.
            String to = otherNumber != null ? otherNumber : toText.getText().toString().trim();
            if (text.isEmpty() || to.isEmpty()) {
                return;
            }
            // Fixing otherNumber at the first send makes later sends from this screen go to the
            // same party, now that the To field is hidden.
            otherNumber = to;
            toText.setVisibility(View.GONE);
            messageText.setText("");
            Message message = new Message();
            message.setAddress(to);
            message.setText(text);
            message.setCreatedAt(new Date());
            startSendMessage(message);
        });

        // A new message has no thread to load, so the list starts empty.
        if (otherNumber != null) {
            new LoadTask().execute();
        }
    }

    /**
     * Sends the message, new or failed before: it shows as pending, then takes the state the
     * server gives it, or failed when the send fails.
     */
    public void startSendMessage(final Message message) {
        message.setState("pending");
        // A resend of a message that is already listed is not added a second time.
        if (!messages.contains(message)) {
            messages.add(message);
        }
        adapter.notifyDataSetChanged();
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // The conversation is addressed by our number and the message's recipient.
                String url = String.format("https://api.messaging.example/convos/%s/%s/send", pkNumber, message.getAddress());
                // A message the server already holds (a resend) goes with its id; a new one with none.
                return AppUtils.request(ConvosActivity.this, HttpMethod.POST, url, "text", message.getText(), "id", message.getId());
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // no_credits is checked before anything else. The screen ends at once with
                // RESULT_OK, and the message is never moved out of pending.
                if (response != null && response.optString("status").equals("no_credits")) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // A null answer and an answer without a message object both mark the message
                // failed. Only the second case shows a server error.
                JSONObject sent = response == null ? null : response.optJSONObject("message");
                if (sent != null) {
                    // Storing the server's id makes a later resend carry it, and makes a delete go
                    // to the server rather than only the list.
                    message.setId(sent.optString("id"));
                    message.setState(sent.optString("state"));
                } else {
                    message.setState("failed");
                    if (response != null) {
                        AppUtils.showResponseError(ConvosActivity.this, response);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Deletes the message from the server, then from the list. One the server never took only
     * leaves the list.
     */
    public void startDeleteMessage(final Message message) {
        // No id means the server never confirmed the message (still pending, or failed before an
        // id came), so only the local row is removed.
        if (TextUtils.isEmpty(message.getId())) {
            messages.remove(message);
            adapter.notifyDataSetChanged();
            return;
        }
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return AppUtils.request(ConvosActivity.this, HttpMethod.POST, String.format("https://api.messaging.example/messages/%s/delete", message.getId()));
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                if (response == null) {
                    Toast.makeText(ConvosActivity.this, getString(R.string.MSG_ERR_NO_SERVER_RESPONSE), Toast.LENGTH_SHORT).show();
                } else if (response.optString("status").equals("ok")) {
                    messages.remove(message);
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtils.showResponseError(ConvosActivity.this, response);
                }
            }
        }.execute();
    }

    private class LoadTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            return AppUtils.request(ConvosActivity.this, HttpMethod.GET, String.format("https://api.messaging.example/convos/%s/%s", pkNumber, otherNumber));
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            if (response == null) {
                Toast.makeText(ConvosActivity.this, getString(R.string.MSG_ERR_NO_SERVER_RESPONSE), Toast.LENGTH_SHORT).show();
            } else if (response.optString("status").equals("ok")) {
                // The parser is told whether it may look numbers up in the contacts, which needs
                // READ_CONTACTS.
                boolean lookupNumber = ContextCompat.checkSelfPermission(ConvosActivity.this,
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                List<Message> loaded = MessageParser.parseMessages(response.optJSONArray("messages"), lookupNumber);
                // The list is cleared even when the parser returns null, so a reload never keeps
                // old rows.
                messages.clear();
                if (loaded != null) {
                    messages.addAll(loaded);
                }
                adapter.notifyDataSetChanged();
                // Media fetching starts only after a successful load, because it walks the freshly
                // loaded list.
                new MediaTask().execute();
            } else {
                AppUtils.showResponseError(ConvosActivity.this, response);
            }
        }
    }

    /**
     * Fetches the messages' media into the cache, replacing each path with the local file's, and
     * counts in mediaCount the images that are ready to show.
     */
    private class MediaTask extends AsyncTask<Void, Void, Void> {
        /**
         * A snapshot taken on the main thread in onPreExecute, so doInBackground never iterates
         * the shared messages list.
         */
        private final List<Message> withMedia = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            for (Message message : messages) {
                if (message.hasMedia()) {
                    message.setShowProgress(true);
                    withMedia.add(message);
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (Message message : withMedia) {
                List<String> paths = message.getMediaPaths();
                // Example: a message with two paths whose second download fails. The first path
                // becomes the local file Uri and mediaCount is 1. The break leaves the second path
                // remote and moves on to the next message.
                for (int i = 0; i < paths.size(); i++) {
                    ApiRequest request = new ApiRequest(paths.get(i));
                    // Files are named by message id and index, so loading the same thread again
                    // writes to the same cache files.
                    File file = new File(getCacheDir(), "media-" + message.getId() + "-" + i);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        request.execute(HttpMethod.GET, ConvosActivity.this);
                        out.write(request.getBytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    // The path is replaced only after the bytes are written, so an item whose
                    // download failed keeps its remote path.
                    paths.set(i, Uri.fromFile(file).toString());
                    message.setMediaCount(i + 1);
                    // Each finished file refreshes the list at once, rather than after the whole
                    // batch.
                    publishProgress();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Progress is cleared for every message, including those whose downloads stopped
            // early.
            for (Message message : withMedia) {
                message.setShowProgress(false);
            }
            adapter.notifyDataSetChanged();
        }
    }
}
