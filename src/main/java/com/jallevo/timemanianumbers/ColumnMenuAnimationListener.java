/*
 * Carries a long-pressed row's view, item and list from ColumnLongClickListener to the end of the
 * row's flash animation, then shows the column's popup menu anchored to that row.
 * ColumnMenuItemClickListener reads these fields back to act on the chosen entry.
 */
package com.jallevo.timemanianumbers;

import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.jallevo.educatednumbers.DrawItem;
import com.jallevo.educatednumbers.MenuHelper;
import com.jallevo.educatednumbers.UserArchiveHelper;

class ColumnMenuAnimationListener implements Animation.AnimationListener {

    /**
     * Read by ColumnMenuItemClickListener; longClickListener is its route to the owning fragment.
     */
    final View itemView;
    final DrawItem item;
    final AdapterView listView;
    final ColumnLongClickListener longClickListener;

    ColumnMenuAnimationListener(ColumnLongClickListener longClickListener, View itemView, DrawItem item, AdapterView listView) {
        this.longClickListener = longClickListener;
        this.itemView = itemView;
        this.item = item;
        this.listView = listView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // Runs only at animation end, so the menu appears after the flash; MenuHelper adds its
        // shared entries to the menu.
        PopupMenu popup = UserArchiveHelper.createPopupMenu(longClickListener.fragment.getActivity(), MainActivityFragment.appState, itemView);
        MenuHelper.addMenuItems(longClickListener.fragment.getActivity(), popup.getMenu());

        // The item listener gets this object to reach the row's item, list and fragment.
        popup.setOnMenuItemClickListener(new ColumnMenuItemClickListener(this));
        popup.show();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
