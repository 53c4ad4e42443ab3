package com.jallevo.educatednumbers;

import android.content.Context;
import android.view.View;

import com.jallevo.timemanianumbers.R;

public class FilterPopups {

    /**
     * The statistics window (layout he_filters_window): DetailsDialog fills filtersWindowTitle and
     * filtersWindowContent and shows the dialog. Its purchase button shows below level 4.
     */
    public static PurchaseHelper.Popup createPurchasePopup(Context context) {
        PurchaseHelper.Popup popup = PurchaseHelper.createPopup(context, R.layout.he_filters_window);
        popup.view.findViewById(R.id.filtersWindowPurchase).setVisibility(
                PrefsUtil.getPreferences(context).getInt("savedUserLevel", 1) < 4 ? View.VISIBLE : View.GONE);
        return popup;
    }
}
