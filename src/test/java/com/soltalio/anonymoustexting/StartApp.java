/*
 * Opens the dashboard against the test server and prints its title, its credits, each spinner
 * number with the selected one marked as shown, and each list row as name, date and text, or a
 * fixed line for the rating row. It asserts nothing itself, so it fails only when loading times
 * out.
 */
package com.soltalio.anonymoustexting;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltalio.anonymoustexting.Activities.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would (README: mvn -q test -Dtest=StartApp): the stand-in server runs,
 * DashboardActivity opens under Robolectric, and what the dashboard shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends ServerTestBase {
    @Test
    public void openDashboard() throws Exception {
        DashboardActivity activity = startDashboard().get();
        Spinner numbers = activity.findViewById(R.id.spnNumbers);
        ListView list = activity.findViewById(R.id.listview);
        // Laid out first, so the list's rows exist as child views to print.
        layOut(list);
        System.out.println("Title:   " + activity.getTitle());
        System.out.println("Credits: " + ((TextView) activity.findViewById(R.id.lblCredits)).getText());
        for (int i = 0; i < numbers.getCount(); i++) {
            System.out.println("Number:  " + numbers.getItemAtPosition(i) + (i == numbers.getSelectedItemPosition() ? " (shown)" : ""));
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.lblPhoneNo);
            // A row without lblPhoneNo is the rating row, printed as its fixed text.
            System.out.println(name == null ? "Row:     [rating request: Do you enjoy the app?]" : "Row:     " + name.getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.lblDate)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.lblMsg)).getText());
        }
    }
}
