/*
 * Sync button of the sync dialog: starts the SelectedSyncTask built when the dialog opened, leaves
 * selection mode and resets the sync button icon.
 */
package com.jallevo.timemanianumbers;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.jallevo.educatednumbers.DialogHelper;

class SyncSelectedClickListener implements DialogInterface.OnClickListener {

    final SyncButtonClickListener syncButtonListener;

    SyncSelectedClickListener(SyncButtonClickListener syncButtonListener) {
        this.syncButtonListener = syncButtonListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Runs on the thread pool rather than the serial executor, so it does not wait behind
        // other tasks.
        syncButtonListener.fragment.syncState.selectedSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        syncButtonListener.fragment.selectionMode = false;
        // The icon is chosen from the selected count right after the task starts, before the task
        // finishes.
        DialogHelper.animateButton(syncButtonListener.button, syncButtonListener.fragment.getResources().getDrawable(syncButtonListener.fragment.syncState != null && syncButtonListener.fragment.syncState.getSelectedCount() > 0 ? R.drawable.device_sync_pend : R.drawable.device_sync), 500, true);
    }
}
