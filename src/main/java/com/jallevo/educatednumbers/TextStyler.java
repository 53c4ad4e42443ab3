/*
 * Builds styled title text for text views: each overload returns the bare title when its value
 * part is empty, and otherwise appends the value after the title with spans over the appended
 * part.
 */
package com.jallevo.educatednumbers;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

public class TextStyler {

    /**
     * The suffix is turned into text with toString, and a null or empty suffix gives the bare
     * title. Only the suffix is colored. For example, title "Draw", word "No." and suffix 42 give
     * "Draw No. 42", with the span over the last 2 characters.
     */
    public static SpannableString styleTitle(String title, String word, Object suffix, int color) {
        String tail = suffix == null ? "" : suffix.toString();
        if (tail.length() == 0) {
            return new SpannableString(title);
        }
        SpannableString span = new SpannableString(title + " " + word + " " + tail);
        span.setSpan(new ForegroundColorSpan(color), span.length() - tail.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public static Spanned styleTitle(String title, String label, String value, Object color,
                                     boolean boldValue, boolean newLine, Float relativeSize) {
        if (value == null || value.length() == 0) {
            return new SpannableString(title);
        }
        SpannableString span = new SpannableString(title + (newLine ? "\n" : " ") + label + " " + value);
        // The separator is one character whether it is "\n" or " ", so start skips it. Size and
        // color cover "label value", and bold covers only the value. For example, "Abc L 7" gives
        // start 4, end 7 and bold 6..7. The color is applied only when it is passed as an Integer.
        int start = title.length() + 1, end = span.length();
        if (relativeSize != null) {
            span.setSpan(new RelativeSizeSpan(relativeSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (boldValue) {
            span.setSpan(new StyleSpan(Typeface.BOLD), end - value.length(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (color instanceof Integer) {
            span.setSpan(new ForegroundColorSpan((Integer) color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
