/*
 * JUnit fixture for the Robolectric tests: before each test a new MessagingServer is built from
 * the seed file with port 0 and its URL is published as the api.host system property, and after
 * each test the server is stopped and the property cleared, so server state never carries over
 * between tests. The static helpers pump the main looper until a condition holds, catch the next
 * started activity, open the dashboard, and render list rows to strings.
 */
package com.soltalio.anonymoustexting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltalio.anonymoustexting.Activities.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.MessagingServer;

/**
 * Starts the stand-in messaging server from its data file for each test and points the app at it.
 */
public abstract class ServerTestBase {
    /**
     * Replaced before every test, so a test may edit server.state freely before it builds an
     * activity.
     */
    protected MessagingServer server;

    @Before
    public void startServer() throws Exception {
        server = new MessagingServer(new File("stubs/server/seed.json"), 0);
        // The URL goes into api.host, so the property must be set before any activity that talks
        // to the server is built.
        System.setProperty("api.host", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("api.host");
    }

    /** Runs the main looper, so that background tasks deliver their results, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean holds = condition.getAsBoolean();
        // At most 300 rounds, each idling the main looper by 20 ms and sleeping 10 ms of real time
        // so background threads progress: about 3 s of real time before the assertion fails.
        for (int i = 0; i < 300 && !holds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
            holds = condition.getAsBoolean();
        }
        assertTrue("timed out", holds);
    }

    /** Waits for the next activity that this one starts, past permission requests. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Drains queued start intents, discarding permission requests, until a real one or
            // none is left; discarded intents are gone for later calls.
            do {
                next[0] = shadowOf(activity).getNextStartedActivity();
            } while (next[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
            return next[0] != null;
        });
        return next[0];
    }

    /** Opens the dashboard and waits until its list is loaded. */
    public static ActivityController<DashboardActivity> startDashboard() throws InterruptedException {
        // setup runs create, start, resume and visible.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        View listLayout = controller.get().findViewById(R.id.listview_layout);
        // The list layout turning visible marks the end of loading; a dashboard that redirects
        // elsewhere never shows it and times out here.
        waitFor(() -> listLayout.getVisibility() == View.VISIBLE);
        return controller;
    }

    /** Lays the list out on a 320 px wide screen, as wide as Robolectric's display. */
    public static ListView layOut(ListView list) {
        // EXACTLY specs force 320 x 2000 px; only rows that fit in those 2000 px become child
        // views.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list;
    }

    /** The laid out rows: "name: text" for a conversation, "rating" for the rating row. */
    public static List<String> rows(ListView list) {
        layOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.lblPhoneNo);
            // A row without lblPhoneNo is taken to be the rating row.
            rows.add(name == null ? "rating"
                    : name.getText() + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.lblMsg)).getText());
        }
        return rows;
    }
}
