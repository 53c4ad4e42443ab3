/*
 * Creates the filters-window popup through PurchaseHelper and shows its purchase view only while
 * the saved user level, defaulting to 1, is below 4.
 */
package com.jallevo.educatednumbers;

import android.content.Context;
import android.view.View;

import com.jallevo.timemanianumbers.R;

public class FilterPopups {

    public static PurchaseHelper.Popup createPurchasePopup(Context context) {
        PurchaseHelper.Popup popup = PurchaseHelper.createPopup(context, R.layout.filters_window);
        popup.view.findViewById(R.id.filtersWindowPurchase).setVisibility(
                PrefsUtil.getPreferences(context).getInt("savedUserLevel", 1) < 4 ? View.VISIBLE : View.GONE);
        return popup;
    }
}
