/*
 * Converts stored yyyy-MM-dd draw dates to the device locale's medium date style and returns the
 * input unchanged when it does not parse.
 */
package com.jallevo.educatednumbers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatter {

    // A stored draw date (yyyy-MM-dd) in the user's format.
    public static String formatDate(String drawDate) {
        try {
            // Parsing uses a fixed US locale, so the stored form reads the same on every device.
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(drawDate));
        } catch (ParseException e) {
            return drawDate;
        }
    }
}
