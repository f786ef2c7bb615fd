/*
 * Looks up contact names for numbers through the phone-lookup content provider, using a static
 * context that DashboardActivity sets at start.
 */
package com.soltalio.anonymoustexting.Helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class NumberFormatter {
    /**
     * Holds the application context, so this static field never keeps an activity alive.
     */
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * The name of the phone contact with this number, or null when there is none. Needs
     * READ_CONTACTS.
     */
    public static String formatNumber(String number) {
        // Before init, and for a null or empty number, the lookup is skipped and null is returned.
        if (context == null || number == null || number.isEmpty()) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Only the first matching contact's name is used, and try-with-resources closes the
            // cursor.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
