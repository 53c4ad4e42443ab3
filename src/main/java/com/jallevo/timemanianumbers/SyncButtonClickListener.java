/*
 * Drives the sync button in the user archive's action bar through two states kept in the
 * fragment's selectionMode flag. With a loaded, non-empty device list, the first press enters
 * selection mode, in which row taps select columns. The next press builds a SelectedSyncTask; if
 * columns are selected, it offers a dialog to cancel, clear the selection through
 * SyncClearClickListener, or sync it through SyncSelectedClickListener, and otherwise it leaves
 * selection mode. The button icon is animated to match each state.
 */
package com.jallevo.timemanianumbers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.MessageHelper;
import com.jallevo.educatednumbers.UserArchiveHelper;

class SyncButtonClickListener implements View.OnClickListener {

    /**
     * Kept so the dialog listeners can animate this button's icon.
     */
    final ImageButton button;
    final UserArchiveFragment fragment;

    SyncButtonClickListener(UserArchiveFragment userArchiveFragment, ImageButton button) {
        this.fragment = userArchiveFragment;
        this.button = button;
    }

    @Override
    public void onClick(View v) {

        // A null sync state or device list is reported as needing a status check; an empty device
        // list stops with a no-devices message.
        if(fragment.syncState != null && fragment.syncState.getDevices()!=null) {

            if (fragment.syncState.getDevices().isEmpty()) {
                MessageHelper.show(fragment.getActivity(), fragment.getResources().getString(R.string.syncCheckStatusNoDeices));
                return;
            }
            if (!fragment.selectionMode) {
                DialogHelper.animateButton(button, fragment.getResources().getDrawable(R.drawable.device_sync_active), 500, true);
                fragment.selectionMode = true;

            } else {

                // A fresh task is built on each press in selection mode, since an AsyncTask can be
                // executed only once; the clear and sync listeners use this instance.
                fragment.syncState.selectedSyncTask = new UserArchiveHelper.SelectedSyncTask(fragment.getActivity(),
                        (ListView) fragment.rootView.findViewById(R.id.user_archive_list_main_layout), MainActivityFragment.appState, "jallevo.timemanianumbers.db", "https://lottery.example", MainActivityFragment.getUserToken(), MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList());

                if (fragment.syncState.getSelectedColumns() != null && !fragment.syncState.getSelectedColumns().isEmpty()) {

                    AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity()).create();

                    alertDialog.setTitle(fragment.getResources().getString(R.string.syncSelectedColumns));

                    // The positive button carries the Cancel label and only dismisses, so nothing
                    // is cleared or synced.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, fragment.getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, fragment.getResources().getString(R.string.clearSelectedTwoLines), new SyncClearClickListener(this));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, fragment.getResources().getString(R.string.syncSelected), new SyncSelectedClickListener(this));

                    alertDialog.show();

                    // The buttons are styled after show(), because AlertDialog returns them only
                    // once the dialog has been shown.
                    DialogHelper.styleButtons(new Button[]{
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE),
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL),
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    });


                } else {
                    fragment.selectionMode = false;
                    // Leaving selection mode picks the pending icon when some columns are still
                    // counted as selected, otherwise the plain sync icon.
                    DialogHelper.animateButton(button, fragment.getResources().getDrawable(fragment.syncState != null && fragment.syncState.getSelectedCount() > 0 ? R.drawable.device_sync_pend : R.drawable.device_sync), 500, true);
                    MessageHelper.show(fragment.getActivity(), fragment.getResources().getString(R.string.syncNonthingSelected));
                }
            }
        } else MessageHelper.show(fragment.getActivity(), fragment.getResources().getString(R.string.syncCheckStatus));
    }
}
