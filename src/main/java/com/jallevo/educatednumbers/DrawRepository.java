package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The data information screen: what the database holds, its backup to a file and restore from
 * it, and deleting the user's archive.
 */
public class DrawRepository {

    static final String[] TABLES = {"drawsnumbers", "drawsjokers", "userarchive"};
    static String backupName = "timemanianumbers";
    static boolean externalBackup;
    static String backupFolder;
    /** The database of the last repository made, which showInfo reports on. */
    static String activeDbName;

    final Activity activity;
    final String dbName;
    final AppState appState;
    final View rootView;

    /** The newest stored draw; id "0" and date "" when there is none. */
    public static class DrawData {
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

    /** Where backups go: a file named after the package, in external or internal app storage, in folder when given. */
    public static void setup(String packageName, boolean external, Object folder) {
        backupName = packageName;
        externalBackup = external;
        backupFolder = folder == null ? null : folder.toString();
    }

    static File backupFile(Context context) {
        File dir = externalBackup && context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        if (backupFolder != null) dir = new File(dir, backupFolder);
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

    /** The internet update needs stored draws to continue from, so it is offered only with statistics chosen. */
    public static void setupUpdateButton(Activity activity, Button button, View rootView) {
        button.setEnabled(PrefsUtil.getPreferences(activity).getBoolean("usrChooseStats", true));
    }

    /** Shows the counts of the database and backup, then asks the server how many newer draws it has. */
    public static void showInfo(final Activity activity, final View rootView, final String url, final Object userToken) {
        final DrawData last = showLocalInfo(activity, rootView);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                return ServerClient.fetchNewDraws(activity, url, String.valueOf(userToken), last.lastDrawId, null, last.lastDrawDate, false);
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                TextView info = (TextView) rootView.findViewById(R.id.dataInfoText);
                JSONArray draws = answer == null ? null : answer.optJSONArray("JsonRespDrawData");
                info.append("\n" + (draws == null ? activity.getString(R.string.hdInfoServerNone)
                        : MessageFormat.format(activity.getString(R.string.hdInfoServer), String.valueOf(draws.length()))));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static DrawData showLocalInfo(Activity activity, View rootView) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, null, activeDbName);
        DrawData last = getLastDrawData(db, null);
        String draws = count(db, "select count(distinct draw_id) from drawsnumbers");
        String columns = count(db, "select count(*) from userarchive");
        db.close();
        File backup = backupFile(activity);
        ((TextView) rootView.findViewById(R.id.dataInfoText)).setText(MessageFormat.format(activity.getString(R.string.hdInfoText), draws,
                last.lastDrawId, last.lastDrawDate, columns, backup.exists()
                        ? DateFormat.getDateTimeInstance().format(new Date(backup.lastModified())) : activity.getString(R.string.hdInfoNoBackup)));
        return last;
    }

    static String count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    /** Replaces the draws and the archive with those of the backup, after asking. */
    public static void restore(final Activity activity, final AppState appState, final String dbName, final View rootView,
                               final boolean userColumns, final Object drawItems, final Object drawerList) {
        final File backup = backupFile(activity);
        if (!backup.exists()) {
            Toast.makeText(activity, R.string.hdInfoNoBackup, Toast.LENGTH_LONG).show();
            return;
        }
        confirm(activity, R.string.hdRestoreTitle, R.string.hdRestoreMsg, new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase from = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                SQLiteDatabase to = PrefsUtil.openDatabase(activity, appState, dbName);
                copyTables(from, to);
                from.close();
                to.close();
                Toast.makeText(activity, R.string.hdRestoreDone, Toast.LENGTH_LONG).show();
                refreshScreen(activity, appState, dbName, rootView, userColumns, drawItems, drawerList);
            }
        });
    }

    public static void deleteArchive(final Activity activity, final AppState appState, final String dbName, final View rootView,
                                     final boolean userColumns, final Object drawItems, final Object drawerList) {
        confirm(activity, R.string.hdDeleteArchiveTitle, R.string.hdDeleteArchiveMsg, new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
                db.execSQL("delete from userarchive");
                db.close();
                UserArchiveHelper.selected.clear();
                Toast.makeText(activity, R.string.hdDeleteArchiveDone, Toast.LENGTH_LONG).show();
                refreshScreen(activity, appState, dbName, rootView, userColumns, drawItems, drawerList);
            }
        });
    }

    @SuppressWarnings("unchecked")
    static void refreshScreen(Activity activity, AppState appState, String dbName, View rootView, boolean userColumns, Object drawItems, Object drawerList) {
        new DrawRepository(activity, dbName, appState, rootView, userColumns).refreshButtons((Button) rootView.findViewById(R.id.btnBackup),
                (Button) rootView.findViewById(R.id.btnRestore), (Button) rootView.findViewById(R.id.btnDeleteUserArchive));
        FilterActions.updateDrawerItems(activity, appState, dbName, (ArrayList<DrawItem>) drawItems, (ListView) drawerList, "", "");
    }

    static void confirm(Activity activity, int title, int message, final Runnable action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /** Makes the tables of to hold exactly the rows of from (tables missing in to are created). */
    static void copyTables(SQLiteDatabase from, SQLiteDatabase to) {
        to.beginTransaction();
        try {
            for (String table : TABLES) {
                Cursor schema = from.rawQuery("select sql from sqlite_master where type = 'table' and name = ?", new String[]{table});
                String create = schema.moveToFirst() ? schema.getString(0) : null;
                schema.close();
                if (create == null) continue;
                to.execSQL(create.replaceFirst("(?i)CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
                to.execSQL("delete from " + table);
                Cursor rows = from.rawQuery("select * from " + table, null);
                StringBuilder sql = new StringBuilder("insert into " + table + " (");
                for (int i = 0; i < rows.getColumnCount(); i++) sql.append(i > 0 ? ", " : "").append(rows.getColumnName(i));
                sql.append(") values (");
                for (int i = 0; i < rows.getColumnCount(); i++) sql.append(i > 0 ? ", ?" : "?");
                sql.append(")");
                while (rows.moveToNext()) {
                    Object[] values = new Object[rows.getColumnCount()];
                    for (int i = 0; i < values.length; i++) values[i] = rows.isNull(i) ? null : rows.getString(i);
                    to.execSQL(sql.toString(), values);
                }
                rows.close();
            }
            to.setTransactionSuccessful();
        } finally {
            to.endTransaction();
        }
    }

    /** Backup when there is something to back up, restore when a backup exists, delete when the archive holds columns. */
    public void setupButtons(Button backupButton, Button restoreButton, Button deleteButton) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        boolean hasDraws = !"0".equals(count(db, "select count(*) from drawsnumbers"));
        boolean hasColumns = !"0".equals(count(db, "select count(*) from userarchive"));
        db.close();
        backupButton.setEnabled(hasDraws || hasColumns);
        restoreButton.setEnabled(backupFile(activity).exists());
        deleteButton.setEnabled(hasColumns);
    }

    /** Writes the draws and the archive to the backup file (replacing an older backup). */
    public void backup(Button backupButton, Button restoreButton, Button deleteButton) {
        File file = backupFile(activity);
        file.delete();
        SQLiteDatabase from = PrefsUtil.openDatabase(activity, appState, dbName);
        SQLiteDatabase to = SQLiteDatabase.openOrCreateDatabase(file, null);
        copyTables(from, to);
        to.close();
        from.close();
        Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.hdBackupDone), file.getPath()), Toast.LENGTH_LONG).show();
        refreshButtons(backupButton, restoreButton, deleteButton);
    }

    /** After a change of the data: the buttons and the counts shown. */
    public void refreshButtons(Button backupButton, Button restoreButton, Button deleteButton) {
        setupButtons(backupButton, restoreButton, deleteButton);
        if (rootView.findViewById(R.id.dataInfoText) != null) showLocalInfo(activity, rootView);
    }
}
