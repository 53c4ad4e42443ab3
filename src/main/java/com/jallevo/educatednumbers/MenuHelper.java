/*
 * Adds the column couples and triplets items to the options menu and gives the navigation drawer
 * its first two entries parsed as HTML.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.text.Html;
import android.view.Menu;

import com.jallevo.timemanianumbers.R;

public class MenuHelper {

    public static void addMenuItems(Activity activity, Menu menu) {
        menu.add(Menu.NONE, R.id.action_UserArchiveColumnCouples, Menu.NONE, activity.getString(R.string.columnCouplesMenu));
        menu.add(Menu.NONE, R.id.action_UserArchiveColumnTriplets, Menu.NONE, activity.getString(R.string.columnTripletsMenu));
    }

    public static CharSequence[] getDrawItems(Activity activity) {
        String[] navItems = activity.getResources().getStringArray(R.array.nav_drawer_items);
        // Only the first two entries are used, so nav_drawer_items must hold at least two.
        return new CharSequence[]{Html.fromHtml(navItems[0]), Html.fromHtml(navItems[1])};
    }
}
