/*
 * Tints a drawable by color filter, mutating it first so others sharing its resource stay
 * untinted.
 */
package com.jallevo.educatednumbers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

    public static void tint(Drawable drawable, int color) {
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
