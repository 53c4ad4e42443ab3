/*
 * Fills the help view from the help string with the version name substituted, then renders it as
 * HTML with tappable links.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;

public class HelpScreen {

    public static void populate(Activity activity, View rootView) {
        TextView help = (TextView) rootView.findViewById(R.id.helpText);
        // MessageFormat runs before HTML parsing, so single quotes and braces in the help string
        // follow MessageFormat quoting rules.
        help.setText(Html.fromHtml(MessageFormat.format(activity.getString(R.string.helpContent), PrefsUtil.getVersionName(activity))));
        help.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
