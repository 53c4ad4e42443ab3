/*
 * Shows a message as a long toast on the given activity.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.widget.Toast;

public class MessageHelper {

    public static void show(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
