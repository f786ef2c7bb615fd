/*
 * Plain value holder for one earn-credits row: the constructor sets every field and the getters
 * only read them back, with no setters, so changing a row means building a new item.
 */
package com.soltalio.anonymoustexting.models;

import android.view.View;

/**
 * One way to earn credits: its title, whether it is done, and its action button.
 */
public class CreditItem {
    private String title;
    private boolean completed;
    private boolean actionEnabled;
    private String actionText;
    /**
     * Listener handed to the row's action button; the constructor accepts null, since nothing here
     * checks it.
     */
    private View.OnClickListener actionListener;

    public CreditItem(String title, boolean completed, boolean actionEnabled, String actionText,
                      View.OnClickListener actionListener) {
        this.title = title;
        this.completed = completed;
        this.actionEnabled = actionEnabled;
        this.actionText = actionText;
        this.actionListener = actionListener;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isActionEnabled() {
        return actionEnabled;
    }

    public String getActionText() {
        return actionText;
    }

    public View.OnClickListener getActionListener() {
        return actionListener;
    }
}
