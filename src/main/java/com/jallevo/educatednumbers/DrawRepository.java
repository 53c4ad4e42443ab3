/*
 * Backs up, restores and deletes the local data and fills the data info screen. A backup copies
 * the drawsnumbers, drawsjokers and userarchive tables into a separate SQLite file in the app's
 * files directory, or its external one when configured and available; a restore copies them back
 * after a confirmation dialog, and a delete clears only userarchive. The static fields, set by
 * setup and by every constructor call, decide the backup file's place and which database the
 * static info methods open. Each change ends by re-enabling buttons from what is now stored and
 * redrawing the info text.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

public class DrawRepository {

    /**
     * File name stem; the backup file is this name plus ".backup.db".
     */
    static String backupName = "timemanianumbers";
    /**
     * Prefers the external files directory when the device provides one.
     */
    static boolean externalBackup;
    /**
     * Optional subfolder under the chosen directory.
     */
    static String backupFolder;
    /**
     * Database of the last repository constructed; showLocalInfo and showInfo open this one, so a
     * repository must be built first.
     */
    static String activeDbName;

    final Activity activity;
    final String dbName;
    final AppState appState;
    final View rootView;

    public static class DrawData {
        /**
         * These defaults stand when no draw is stored and are sent to the server as they are.
         */
        public String lastDrawId = "0";
        public String lastDrawDate = "";
    }

    public DrawRepository(Activity activity, String dbName, AppState appState, View rootView, boolean userColumns) {
        this.activity = activity;
        this.dbName = dbName;
        this.appState = appState;
        this.rootView = rootView;
        activeDbName = dbName;
    }

    public static void setup(String packageName, boolean external, Object folder) {
        backupName = packageName;
        externalBackup = external;
        backupFolder = folder == null ? null : folder.toString();
    }

    static File backupFile(Context context) {
        // GetExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used then.
        File dir = externalBackup && context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        if (backupFolder != null) dir = new File(dir, backupFolder);
        // Creates the folders each call; the file itself is only made by a backup.
        dir.mkdirs();
        return new File(dir, backupName + ".backup.db");
    }

    public static DrawData getLastDrawData(SQLiteDatabase db, AppState appState) {
        DrawData data = new DrawData();
        Cursor c = db.rawQuery("select draw_id, draw_date from drawsnumbers order by draw_id desc limit 1", null);
        if (c.moveToFirst()) {
            data.lastDrawId = c.getString(0);
            data.lastDrawDate = c.getString(1);
        }
        c.close();
        return data;
    }

    public static void setupUpdateButton(Activity activity, Button button, View rootView) {
        // The button state follows the usrChooseStats preference, on when unset.
        button.setEnabled(PrefsUtil.getPreferences(activity).getBoolean("usrChooseStats", true));
    }

    /**
     * Shows local figures at once, then asks the server for draws after the last local one and
     * appends either their count or the no-internet text.
     */
    public static void showInfo(final Activity activity, final View rootView, final String url, final Object userToken) {
        final DrawData last = showLocalInfo(activity, rootView);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return ServerClient.fetchNewDraws(activity, url, String.valueOf(userToken), last.lastDrawId, null, last.lastDrawDate, false);
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                // No answer, or no JsonRespDrawData array in it, counts as no connection.
                JSONArray draws = answer == null ? null : answer.optJSONArray("JsonRespDrawData");
                ((TextView) rootView.findViewById(R.id.dataInfoText)).append("\n" + (draws == null ? activity.getString(R.string.noInternetTitle)
                        : MessageFormat.format(activity.getString(R.string.infoServer), String.valueOf(draws.length()))));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static DrawData showLocalInfo(Activity activity, View rootView) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, null, activeDbName);
        DrawData last = getLastDrawData(db, null);
        File backup = backupFile(activity);
        ((TextView) rootView.findViewById(R.id.dataInfoText)).setText(MessageFormat.format(activity.getString(R.string.infoText),
                count(db, "select count(distinct draw_id) from drawsnumbers"), last.lastDrawId, last.lastDrawDate, count(db, "select count(*) from userarchive"),
                backup.exists() ? DateFormat.getDateTimeInstance().format(new Date(backup.lastModified())) : activity.getString(R.string.infoNoBackup)));
        db.close();
        return last;
    }

    static String count(SQLiteDatabase db, String sql) {
        // Used only with aggregate queries, which always return one row.
        return DrawLoader.column(db, sql).get(0);
    }

    public static void restore(Activity activity, AppState appState, String dbName, View rootView,
                               boolean userColumns, Object drawItems, Object drawerList) {
        File backup = backupFile(activity);
        // The confirmation is only offered when a backup file exists.
        if (backup.exists()) confirm(activity, appState, dbName, rootView, drawItems, drawerList, backup);
        else Toast.makeText(activity, R.string.infoNoBackup, Toast.LENGTH_LONG).show();
    }

    public static void deleteArchive(Activity activity, AppState appState, String dbName, View rootView,
                                     boolean userColumns, Object drawItems, Object drawerList) {
        confirm(activity, appState, dbName, rootView, drawItems, drawerList, null);
    }

    /**
     * A null backup means delete the user archive; otherwise restore from that file.
     */
    static void confirm(final Activity activity, final AppState appState, final String dbName, final View rootView, final Object drawItems,
                        final Object drawerList, final File backup) {
        new AlertDialog.Builder(activity).setTitle(backup == null ? R.string.btnDeleteUserArchive : R.string.btnRestore)
                .setMessage(backup == null ? R.string.deleteArchiveMsg : R.string.restoreMsg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
                        if (backup == null) {
                            db.execSQL("delete from userarchive");
                            // The in-memory selection is emptied together with the table.
                            UserArchiveHelper.selected.clear();
                        } else {
                            // Read-only, so restoring leaves the backup file as it was.
                            SQLiteDatabase from = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                            copyTables(from, db);
                            from.close();
                        }
                        db.close();
                        Toast.makeText(activity, backup == null ? R.string.deleteArchiveDone : R.string.restoreDone, Toast.LENGTH_LONG).show();
                        // The new repository also resets activeDbName before the buttons and info
                        // are redrawn.
                        new DrawRepository(activity, dbName, appState, rootView, false).refreshButtons((Button) rootView.findViewById(R.id.btnBackup),
                                (Button) rootView.findViewById(R.id.btnRestore), (Button) rootView.findViewById(R.id.btnDeleteUserArchive));
                        UserArchiveHelper.updateDrawer(activity, appState, dbName, drawItems, drawerList);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    static void copyTables(SQLiteDatabase from, SQLiteDatabase to) {
        // DbSetup.createTables runs on the target before any delete, including a newly made backup
        // file.
        DbSetup.createTables(to);
        to.beginTransaction();
        try {
            // Every table is wiped and refilled inside one transaction, so a failure rolls the
            // target back to its old contents.
            for (String table : new String[]{"drawsnumbers", "drawsjokers", "userarchive"}) {
                to.execSQL("delete from " + table);
                Cursor rows = from.rawQuery("select * from " + table, null);
                while (rows.moveToNext()) {
                    ContentValues values = new ContentValues();
                    // Columns are copied by name, so both databases need matching column names.
                    DatabaseUtils.cursorRowToContentValues(rows, values);
                    to.insert(table, null, values);
                }
                rows.close();
            }
            to.setTransactionSuccessful();
        } finally {
            to.endTransaction();
        }
    }

    public void setupButtons(Button backupButton, Button restoreButton, Button deleteButton) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        boolean hasDraws = !"0".equals(count(db, "select count(*) from drawsnumbers"));
        boolean hasColumns = !"0".equals(count(db, "select count(*) from userarchive"));
        db.close();
        // Backup needs something to save, restore needs a file, delete needs user columns.
        backupButton.setEnabled(hasDraws || hasColumns);
        restoreButton.setEnabled(backupFile(activity).exists());
        deleteButton.setEnabled(hasColumns);
    }

    public void backup(Button backupButton, Button restoreButton, Button deleteButton) {
        File file = backupFile(activity);
        // The old file is removed so openOrCreateDatabase starts from an empty database.
        file.delete();
        SQLiteDatabase from = PrefsUtil.openDatabase(activity, appState, dbName);
        SQLiteDatabase to = SQLiteDatabase.openOrCreateDatabase(file, null);
        copyTables(from, to);
        to.close();
        from.close();
        Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.backupDone), file.getPath()), Toast.LENGTH_LONG).show();
        refreshButtons(backupButton, restoreButton, deleteButton);
    }

    public void refreshButtons(Button backupButton, Button restoreButton, Button deleteButton) {
        setupButtons(backupButton, restoreButton, deleteButton);
        // The info text is only redrawn when the current layout contains it.
        if (rootView.findViewById(R.id.dataInfoText) != null) showLocalInfo(activity, rootView);
    }
}
