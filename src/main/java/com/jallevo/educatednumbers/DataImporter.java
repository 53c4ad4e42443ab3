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

/**
 * Checks the local database at start-up and brings in the draws the server has beyond the local
 * ones, with the per-number statistics of drawsnumbers.
 */
public class DataImporter {

    /** Creates what is missing of the schema and logs a failed integrity check under the tag. */
    public static void verifyDatabase(AppState appState, SQLiteDatabase db, String tag) {
        DbSetup.createTables(db);
        DbSetup.createIndexes(db);
        Cursor c = db.rawQuery("PRAGMA quick_check", null);
        if (c.moveToFirst() && !"ok".equals(c.getString(0))) PrefsUtil.logError(tag, c.getString(0));
        c.close();
    }

    /**
     * Runs off the UI thread. Fetches the draws after the newest local one (withStats: answers in
     * the drawdata.txt line format, else as draw objects whose statistics are computed here), stores
     * them in one transaction and then refreshes the drawer items on the UI thread. Skipped offline
     * and for data older than version "1.00", which is re-imported anyway.
     */
    public static void importFromServer(final Activity activity, final AppState appState, String url, boolean withStats,
                                        final ArrayList<DrawItem> drawItems, final ListView drawerList, Integer storedVersion) {
        if (!new NetworkChecker(activity).isConnected() || storedVersion < appState.settings.versionLimits.get("1.00")) return;

        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, BroadcastHelper.DB_NAME);
        int stored = 0;
        try {
            Cursor c = db.rawQuery("select draw_id, draw_date from drawsnumbers order by draw_id desc limit 1", null);
            String lastDrawId = c.moveToFirst() ? c.getString(0) : null;
            String lastDrawDate = lastDrawId != null ? c.getString(1) : null;
            c.close();
            JSONObject answer = lastDrawId == null ? null
                    : ServerClient.fetchNewDraws(activity, url, PushHelper.getToken(), lastDrawId, null, lastDrawDate, withStats);
            JSONArray draws = answer == null ? null : answer.optJSONArray("JsonRespDrawData");
            if (draws != null && draws.length() > 0) {
                db.beginTransaction();
                try {
                    for (int i = 0; i < draws.length(); i++) {
                        JSONObject draw = draws.getJSONObject(i);
                        if (withStats) {
                            String[] fields = draw.getString("drawdata").split("#");
                            String[][] rows = new String[fields.length - 2][];
                            for (int j = 2; j < fields.length; j++) rows[j - 2] = fields[j].split(",");
                            storeRows(db, fields[0], fields[1], rows);
                        } else {
                            JSONArray numbers = draw.getJSONArray("drawNumbers");
                            String[] drawNumbers = new String[numbers.length()];
                            for (int j = 0; j < drawNumbers.length; j++) drawNumbers[j] = numbers.getString(j);
                            storeDraw(db, draw.getString("drawID"), draw.getString("drawDate"), drawNumbers);
                        }
                        stored++;
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (JSONException e) {
            PrefsUtil.logError("importFromServer JSONException", e.toString());
            stored = 0;
        } catch (SQLiteException e) {
            PrefsUtil.logError("importFromServer SQLiteException", e.toString());
            stored = 0;
        } finally {
            db.close();
        }

        if (stored > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FilterActions.updateDrawerItems(activity, appState, BroadcastHelper.DB_NAME, drawItems, drawerList, "", "");
                }
            });
        }
    }

    /**
     * Stores one draw with each number's statistics over the draws dated before it: delay (draws
     * since the number last came out), delay order, average earlier delay, appearances including
     * this draw, appearance order and share of all stored numbers, the orders and share as
     * DrawRecordStore.insertDrawFromJson computes them. assets/drawdata.txt holds the same values.
     */
    private static void storeDraw(SQLiteDatabase db, String drawId, String drawDate, String[] numbers) {
        deleteDraw(db, drawId, drawDate);
        String[] date = {drawDate};
        for (String number : numbers) {
            String[] numberDate = {number, drawDate};
            String delay = queryString(db, "select count(distinct draw_id) from drawsnumbers where draw_date<? and draw_date>"
                    + "coalesce((select max(draw_date) from drawsnumbers where draw_number=? and draw_date<?),'')", new String[]{drawDate, number, drawDate});
            String delayOrder = position(db, "select draw_number drawnumber from drawsnumbers a where draw_date<? group by draw_number order by delay_number;", date, number, true);
            String delayAvg = queryString(db, "select cast(coalesce(avg(delay_number),0) as text) from drawsnumbers where draw_number=? and draw_date<?", numberDate);
            String totalAppear = queryString(db, "select count(*)+1 from drawsnumbers where draw_number=? and draw_date<?", numberDate);
            String totalOrder = position(db, "select draw_number from drawsnumbers where draw_date<? group by draw_number order by count(*);", date, number, false);
            String percent = queryString(db, "select cast(round(CAST(count(*)*100 AS REAL)/CAST((select count(*) from drawsnumbers) AS REAL),7) as text) "
                    + "from drawsnumbers where draw_number=? group by draw_number;", new String[]{number});
            insertRow(db, drawId, drawDate, new String[]{number, delay, delayOrder, delayAvg, totalAppear, totalOrder, percent == null ? "0" : percent});
        }
    }

    /** Stores a draw whose statistics are given: rows of number,delay,delayOrder,delayAvg,totalAppear,totalAppearOrder,percent. */
    private static void storeRows(SQLiteDatabase db, String drawId, String drawDate, String[][] rows) {
        deleteDraw(db, drawId, drawDate);
        for (String[] row : rows) insertRow(db, drawId, drawDate, row);
    }

    private static void deleteDraw(SQLiteDatabase db, String drawId, String drawDate) {
        db.execSQL("delete from drawsnumbers where draw_id=? and draw_date=?;", new Object[]{drawId, drawDate});
        db.execSQL("delete from drawsjokers where draw_id=? and draw_date=?;", new Object[]{drawId, drawDate});
    }

    private static void insertRow(SQLiteDatabase db, String drawId, String drawDate, String[] v) {
        db.execSQL("INSERT INTO drawsnumbers (draw_id, draw_date, draw_number, delay_number, delay_order, delay_avg, total_appear_number, total_appear_order, total_percent, user_input) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0);", new Object[]{drawId, drawDate, v[0], v[1], v[2], v[3], v[4], v[5], v[6]});
    }

    private static String queryString(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    /**
     * The 0-based row of the number in the query's result; a number not listed (never drawn
     * before) comes last when lastIfMissing, else first.
     */
    private static String position(SQLiteDatabase db, String sql, String[] args, String number, boolean lastIfMissing) {
        Cursor c = db.rawQuery(sql, args);
        int found = lastIfMissing ? c.getCount() : 0;
        while (c.moveToNext()) {
            if (c.getString(0).equals(number)) found = c.getPosition();
        }
        c.close();
        return String.valueOf(found);
    }
}
