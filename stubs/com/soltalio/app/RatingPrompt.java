// Stand-in for the app's rating prompt: it takes the rating request's answers, opens the store page
// for a rating or a mail to support for feedback, and records the final answer so that the request
// is not shown again.
package com.soltalio.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.mediavrog.irr.IrrLayout;

public class RatingPrompt implements IrrLayout.OnUserActionListener, IrrLayout.OnUserDecisionListener {
    private final SharedPreferences prefs;

    public RatingPrompt(Context context) {
        prefs = context.getSharedPreferences("RatingPrompt", Context.MODE_PRIVATE);
    }

    public boolean hasAnswered() {
        return prefs.contains("answer");
    }

    public boolean isRated() {
        return "rated".equals(prefs.getString("answer", null));
    }

    @Override
    public void onUserDecision(Context context, boolean enjoysApp) {
        AnalyticsTracker.getInstance().trackEvent(enjoysApp ? "Rating: enjoys app" : "Rating: does not enjoy app");
    }

    @Override
    public void onRate(Context context) {
        prefs.edit().putString("answer", "rated").apply();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }

    @Override
    public void onFeedback(Context context) {
        prefs.edit().putString("answer", "feedback").apply();
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example")));
    }

    @Override
    public void onDismiss(Context context) {
        prefs.edit().putString("answer", "dismissed").apply();
    }
}
