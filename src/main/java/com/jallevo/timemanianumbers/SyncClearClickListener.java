/*
 * Clear button of the sync dialog: empties the column selection through the SelectedSyncTask built
 * just before the dialog opened, leaves selection mode and animates the sync button back to its
 * pending or plain icon.
 */
package com.jallevo.timemanianumbers;

import android.content.DialogInterface;

import com.jallevo.educatednumbers.DialogHelper;

class SyncClearClickListener implements DialogInterface.OnClickListener {

    final SyncButtonClickListener syncButtonListener;

    SyncClearClickListener(SyncButtonClickListener syncButtonListener) {
        this.syncButtonListener = syncButtonListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // selectedSyncTask is set by SyncButtonClickListener before this dialog is shown.
        syncButtonListener.fragment.syncState.selectedSyncTask.clearSelection();
        syncButtonListener.fragment.selectionMode = false;
        DialogHelper.animateButton(syncButtonListener.button, syncButtonListener.fragment.getResources().getDrawable(syncButtonListener.fragment.syncState != null && syncButtonListener.fragment.syncState.getSelectedCount() > 0 ? R.drawable.device_sync_pend : R.drawable.device_sync), 500, true);
    }
}
