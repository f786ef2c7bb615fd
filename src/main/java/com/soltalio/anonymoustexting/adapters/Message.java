/*
 * Holds one text message, built either empty through the no-argument constructor and setters or
 * from a server JSON object. The JSON constructor fills the address, creation date, text, received
 * flag, state, id and media paths. Display name, file, progress flag, media count and the flagged
 * flag keep their defaults until a setter changes them. Media paths and media count are kept
 * apart: hasMedia looks only at the paths, while mediaCount is a number callers set themselves.
 */
package com.soltalio.anonymoustexting.adapters;

import com.soltalio.anonymoustexting.Misc.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    private String address = null;
    private Date createdAt;
    private String text;
    private boolean received = false;
    private String state = null;
    private String id;
    private String displayName = null;
    /**
     * Initialised at declaration so addMedia and getMediaPaths never see null; every message
     * starts with no media.
     */
    private ArrayList<String> mediaPaths = new ArrayList<String>();
    private File file;
    private boolean showProgress = false;
    /**
     * Independent of mediaPaths.size(). It stays 0 unless setMediaCount is called, since the JSON
     * constructor never sets it.
     */
    private int mediaCount = 0;
    private boolean flagged = false;

    public Message() {
        this.text = null;
        this.createdAt = null;
        this.id = null;
    }

    public Message(JSONObject json) {
        // optString never returns null, so a parsed message always has non-null address, text,
        // state and id, even when the server omits those keys.
        this.address = json.optString("other");
        this.createdAt = AppUtils.parseUtcDate(json.optString("created_at"));

        this.text = json.optString("text");
        // A missing is_recv leaves the message marked as not received.
        this.received = json.optBoolean("is_recv", false);
        this.state = json.optString("state");
        this.id = json.optString("id");

        JSONArray mediaArray = json.optJSONArray("media");
        // A JSONException partway through keeps the paths already added. A message without a
        // media array has no media.
        try {
            //Add the media to this message
            if(mediaArray != null && mediaArray.length() > 0) {
                for (int i = 0; i < mediaArray.length(); i++) {
                    this.mediaPaths.add(mediaArray.getString(i));
                }
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAddress() {
        return this.address;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public String getText() {
        return this.text;
    }

    public boolean isReceived() {
        return this.received;
    }

    public String getState() {
        return this.state;
    }

    public String getId() {
        return this.id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Returns a boxed Boolean that is never null here. It is true once any path has been parsed or
     * added.
     */
    public Boolean hasMedia() {
        return mediaPaths.size() > 0;
    }

    /**
     * Returns the live list, so adding to it has the same effect as calling addMedia.
     */
    public ArrayList<String> getMediaPaths() {
        return mediaPaths;
    }

    public File getFile() {
        return this.file;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void addMedia(String id) {
        this.mediaPaths.add(id);
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
