// Stand-in for the analytics service: events and screens are only written to the Android log.
package com.soltalio.app;

import android.app.Activity;
import android.util.Log;

public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void onStart(Activity activity) {
        Log.d("AnalyticsTracker", "start " + activity);
    }

    public void onStop(Activity activity) {
        Log.d("AnalyticsTracker", "stop " + activity);
    }

    public void trackEvent(String event) {
        Log.d("AnalyticsTracker", "event " + event);
    }

    public void ignoreEvent(String event) {
        Log.d("AnalyticsTracker", "screen " + event);
    }
}
