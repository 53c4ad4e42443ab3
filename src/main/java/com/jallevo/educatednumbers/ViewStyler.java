/*
 * Fills the privacy policy view with its HTML string rendered by Html.fromHtml, and sets
 * LinkMovementMethod so the links in it respond to taps.
 */
package com.jallevo.educatednumbers;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

public class ViewStyler {

    public static void applyStyle(View view) {
        TextView policy = (TextView) view.findViewById(R.id.privacyPolicyText);
        policy.setText(Html.fromHtml(view.getContext().getString(R.string.privacyPolicyContent)));
        policy.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
