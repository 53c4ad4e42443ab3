/*
 * Handles a long press on a row of the user archive list. A row whose custom name is empty flashes
 * and then, through ColumnMenuAnimationListener, opens the column's popup menu. Any other row is
 * toggled in or out of the fragment's selected draw ids.
 */
package com.jallevo.timemanianumbers;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.jallevo.educatednumbers.DrawItem;
import com.jallevo.educatednumbers.UserArchiveHelper;

import java.util.ArrayList;

class ColumnLongClickListener implements AdapterView.OnItemLongClickListener {

    final UserArchiveFragment fragment;

    ColumnLongClickListener(UserArchiveFragment userArchiveFragment) {
        this.fragment = userArchiveFragment;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int i, long l) {

        final DrawItem item = (DrawItem) adapterView.getItemAtPosition(i);

        // Rows with no custom name get the menu; named rows are only toggled in the selection
        // list.
        if(item.getCustomName().length() == 0) {

            // Fades to half opacity and back once, 140 ms each way, and the popup opens when the
            // flash ends.
            AlphaAnimation alphaAnim = new AlphaAnimation(1, 0.5f);
            alphaAnim.setDuration(140);
            alphaAnim.setRepeatMode(Animation.REVERSE);
            alphaAnim.setRepeatCount(1);

            alphaAnim.setAnimationListener(new ColumnMenuAnimationListener(this, view, item, adapterView));

            // Flashes the whole row when its numbers block is hidden, otherwise just the numbers
            // block.
            LinearLayout columnNumbers = (LinearLayout) view.findViewById(R.id.userArchiveColumnNumbers);
            if (columnNumbers.getVisibility() == View.GONE) {
                view.startAnimation(alphaAnim);
            } else {
                columnNumbers.startAnimation(alphaAnim);
            }

        } else {
            ArrayList<String> selectedDrawIds = fragment.pageParams.selectedDrawIds;
            UserArchiveHelper.toggleColumn(adapterView, view, i, selectedDrawIds);
            fragment.pageParams.selectedDrawIds = selectedDrawIds;
        }

        // Returning true consumes the long press, so the row's normal click does not also fire.
        return true;
    }
}
