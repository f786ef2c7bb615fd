/*
 * Formats numbers for display with the platform formatter and the country of the device locale;
 * ConvosActivity uses it for titles.
 */
package com.soltalio.anonymoustexting.Helpers;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public class DisplayNames {
    /**
     * The number formatted for the user's country, the number itself when it can't be formatted,
     * and null for null.
     */
    public static String getDisplayName(String number) {
        if (number == null) {
            return null;
        }
        // The country comes from the device locale, not from the number.
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }
}
