package com.jallevo.educatednumbers;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * Titles of the action bar: a main text followed by a smaller or coloured part.
 */
public class TextStyler {

    /**
     * "title word suffix" with the suffix in the given colour; only the title when the suffix is
     * empty.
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

    /**
     * "title label value" (or the label part on its own line): the label part scaled by
     * relativeSize, the value bold when boldValue is set, and coloured when color is an Integer.
     */
    public static Spanned styleTitle(String title, String label, String value, Object color,
                                     boolean boldValue, boolean newLine, Float relativeSize) {
        String part = value == null || value.length() == 0 ? "" : label + " " + value;
        if (part.length() == 0) {
            return new SpannableString(title);
        }
        SpannableString span = new SpannableString(title + (newLine ? "\n" : " ") + part);
        int start = span.length() - part.length();
        if (relativeSize != null) {
            span.setSpan(new RelativeSizeSpan(relativeSize), start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (boldValue) {
            span.setSpan(new StyleSpan(Typeface.BOLD), span.length() - value.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (color instanceof Integer) {
            span.setSpan(new ForegroundColorSpan((Integer) color), start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
