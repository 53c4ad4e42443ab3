/*
 * Keeps the local draws database current. verifyDatabase makes sure the tables and indexes exist
 * and logs a failed integrity check. importFromServer asks the server for draws newer than the
 * latest stored one and writes them in a single transaction. Server draws either carry precomputed
 * statistics rows or only numbers; for the latter, storeDraw computes each number's statistics
 * from earlier draws using queryString and position. Any JSON or SQLite error rolls the
 * transaction back, skips the drawer refresh and still closes the database.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class DataImporter {

    public static void verifyDatabase(AppState appState, SQLiteDatabase db, String tag) {
        // Tables and indexes are created first, so the check runs on a complete schema.
        DbSetup.createTables(db);
        DbSetup.createIndexes(db);
        // quick_check returns the single row "ok" when it finds nothing; otherwise its first
        // message, or null for no rows, is logged.
        String check = queryString(db, "PRAGMA quick_check", null);
        if (!"ok".equals(check)) PrefsUtil.logError(tag, check);
    }

    /**
     * Off the UI thread: stores the server's draws after the newest local one (withStats: as
     * drawdata.txt lines, else as draw objects whose statistics are computed here), then refreshes
     * the drawer items. Skipped offline and for data older than "1.00", which is re-imported anyway.
     */
    public static void importFromServer(final Activity activity, final AppState appState, String url, boolean withStats,
                                        final ArrayList<DrawItem> drawItems, final ListView drawerList, Integer storedVersion) {
        // Returns before opening the database when offline or when the stored data version is
        // below the "1.00" limit. storedVersion is unboxed here and must not be null, and
        // versionLimits must hold "1.00".
        if (!new NetworkChecker(activity).isConnected() || storedVersion < appState.settings.versionLimits.get("1.00")) return;
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, BroadcastHelper.DB_NAME);
        int stored = 0;
        try {
            Cursor c = db.rawQuery("select draw_id, draw_date from drawsnumbers order by draw_id desc limit 1", null);
            // When no draw is stored yet, last stays null, so no request is made and the empty
            // array stores nothing.
            String[] last = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
            c.close();
            JSONObject answer = last == null ? null : ServerClient.fetchNewDraws(activity, url, PushHelper.getToken(), last[0], null, last[1], withStats);
            // optJSONArray gives null when the key is absent; the loop condition treats that as no
            // draws.
            JSONArray draws = answer == null ? new JSONArray() : answer.optJSONArray("JsonRespDrawData");
            db.beginTransaction();
            try {
                for (int i = 0; draws != null && i < draws.length(); i++) {
                    JSONObject draw = draws.getJSONObject(i);
                    if (withStats) {
                        // Each drawdata string is id#date followed by rows separated by #, and
                        // each row is a comma list of the seven values insertRow expects after id
                        // and date. The draw's old rows are deleted first, so a re-sent draw
                        // replaces its data instead of duplicating it.
                        String[] fields = draw.getString("drawdata").split("#");
                        deleteDraw(db, fields[0], fields[1]);
                        for (int j = 2; j < fields.length; j++) insertRow(db, fields[0], fields[1], fields[j].split(","));
                    } else {
                        JSONArray numbers = draw.getJSONArray("drawNumbers");
                        String[] drawNumbers = new String[numbers.length()];
                        for (int j = 0; j < drawNumbers.length; j++) drawNumbers[j] = numbers.getString(j);
                        storeDraw(db, draw.getString("drawID"), draw.getString("drawDate"), drawNumbers);
                    }
                    // Counts draws, not inserted rows.
                    stored++;
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (JSONException | SQLiteException e) {
            PrefsUtil.logError("importFromServer", e.toString());
            // Resetting to zero prevents the drawer refresh after a rolled-back import.
            stored = 0;
        } finally {
            db.close();
        }
        if (stored > 0) {
            // Drawer views may only be changed on the UI thread, so the refresh is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FilterActions.updateDrawerItems(activity, appState, BroadcastHelper.DB_NAME, drawItems, drawerList, "", "");
                }
            });
        }
    }

    /**
     * Each number's statistics over the earlier draws, as assets/drawdata.txt holds them: delay
     * (draws since it last came out), delay order, average earlier delay, appearances including this
     * draw, appearance order and share; orders and share as DrawRecordStore.insertDrawFromJson
     * computes them.
     */
    private static void storeDraw(SQLiteDatabase db, String drawId, String drawDate, String[] numbers) {
        // Rows are inserted one number at a time, so the share query for a later number already
        // counts the rows inserted for earlier numbers of this draw.
        deleteDraw(db, drawId, drawDate);
        String[] date = {drawDate};
        for (String n : numbers) {
            String[] numberAndDate = {n, drawDate};
            // Share of all stored number rows that hold n, in percent rounded to 7 places; for
            // example 3 such rows among 60 give 5.0. It is null when n was never stored, and is
            // then saved as "0".
            String percent = queryString(db, "select cast(round(CAST(count(*)*100 AS REAL)/CAST((select count(*) from drawsnumbers) AS REAL),7) as text) "
                    + "from drawsnumbers where draw_number=? group by draw_number;", new String[]{n});
            // Delay counts the distinct draws dated after n's latest earlier appearance and before
            // this draw. For example, n last drawn in draw 10 with this being draw 14 gives 3. The
            // coalesce to '' makes a number never drawn before count every earlier draw.
            insertRow(db, drawId, drawDate, new String[]{n,
                    queryString(db, "select count(distinct draw_id) from drawsnumbers where draw_date<? and draw_date>"
                            + "coalesce((select max(draw_date) from drawsnumbers where draw_number=? and draw_date<?),'')", new String[]{drawDate, n, drawDate}),
                    position(db, "select draw_number drawnumber from drawsnumbers a where draw_date<? group by draw_number order by delay_number;", date, n, true),
                    queryString(db, "select cast(coalesce(avg(delay_number),0) as text) from drawsnumbers where draw_number=? and draw_date<?", numberAndDate),
                    queryString(db, "select count(*)+1 from drawsnumbers where draw_number=? and draw_date<?", numberAndDate),
                    position(db, "select draw_number from drawsnumbers where draw_date<? group by draw_number order by count(*);", date, n, false),
                    percent == null ? "0" : percent});
        }
    }

    private static void deleteDraw(SQLiteDatabase db, String drawId, String drawDate) {
        // Number rows and joker rows of a draw are both keyed by id and date together.
        db.execSQL("delete from drawsnumbers where draw_id=? and draw_date=?;", new Object[]{drawId, drawDate});
        db.execSQL("delete from drawsjokers where draw_id=? and draw_date=?;", new Object[]{drawId, drawDate});
    }

    private static void insertRow(SQLiteDatabase db, String drawId, String drawDate, String[] v) {
        // v holds number, delay, delay order, average delay, appearances, appearance order and
        // share, in that order. user_input is always 0 for these rows.
        db.execSQL("INSERT INTO drawsnumbers (draw_id, draw_date, draw_number, delay_number, delay_order, delay_avg, total_appear_number, total_appear_order, total_percent, user_input) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0);", new Object[]{drawId, drawDate, v[0], v[1], v[2], v[3], v[4], v[5], v[6]});
    }

    private static String queryString(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        // First column of the first row, or null when the query returns no rows.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    // 0-based row of the number in the result; a number never drawn before comes last or first.
    private static String position(SQLiteDatabase db, String sql, String[] args, String number, boolean lastIfMissing) {
        Cursor c = db.rawQuery(sql, args);
        // Scans every row and keeps the index of the last match. For example, rows 7, 3, 9 and
        // number 9 give 2, while an absent number gives 3 (the row count) or 0.
        int found = lastIfMissing ? c.getCount() : 0;
        while (c.moveToNext()) {
            if (c.getString(0).equals(number)) found = c.getPosition();
        }
        c.close();
        return String.valueOf(found);
    }
}
