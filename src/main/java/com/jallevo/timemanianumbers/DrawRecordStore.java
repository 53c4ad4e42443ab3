/*
 * Writes one draw into the drawsnumbers and drawsjokers tables and returns the parsed draw as a
 * DrawRecord. insertDrawFromArray takes the per-number statistics already computed in its input.
 * insertDrawFromJson takes only the drawn numbers and works out each number's delay order, delay
 * average, appearance order and percentage from stored rows. Both methods first delete rows with
 * the same draw id and date, so storing a draw again replaces it instead of duplicating it. The
 * database handle comes from the caller and is shared by both methods.
 */
package com.jallevo.timemanianumbers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawRecordStore {
    /**
     * Handle passed in by the constructor; both insert methods run their statements on it
     * directly.
     */
    private SQLiteDatabase database;

    DrawRecordStore(SQLiteDatabase db) {
        this.database = db;
    }

    /**
     * Convertion to array - the values are stored comma delimeted.
     * Use for loading historical data.
     */
    public static class DrawRecord {
        String drawId;
        String drawDate;
        /**
         * One entry per drawn number, in input order; when filled by insertDrawFromArray, index i
         * here matches index i of every DrawStats array.
         */
        String[] drawNumbers;
        String bonusBall;
        String jokerNumber;

        /**
         * Filled only by insertDrawFromArray; insertDrawFromJson leaves it null and writes its
         * computed values straight to the table.
         */
        DrawStats drawStats;
    }

    /**
     * Per-number statistics kept as arrays parallel to drawNumbers, stored as text exactly as read
     * from the input.
     */
    private static class DrawStats {
        String[] delayNumbers;
        String[] delayOrders;
        String[] delayAverages;
        String[] totalAppearNumbers;
        String[] totalAppearOrders;
        String[] totalPercents;

        /**
         * Joker statistics, written to drawsjokers together with jokerNumber only when jokerNumber
         * is non-empty.
         */
        String jokerDelay;
        String jokerTotalAppear;
    }

    /**
     * @param straightArray a concactenated with comma line of all draw information
     * @return stored record structured to an object
     */
    DrawRecord insertDrawFromArray(final String[] straightArray) {
        DrawRecord drawRecord = new DrawRecord();
        drawRecord.drawId = straightArray[0];
        drawRecord.drawDate = straightArray[1];

        drawRecord.bonusBall = null;
        drawRecord.drawStats = new DrawStats();

        // Elements 0 and 1 are the id and date, so each later element is one drawn number; a
        // 12-element input gives 10 numbers. Input shorter than 2 elements makes the size negative
        // and the allocation throws.
        drawRecord.drawNumbers = new String[straightArray.length - 2];
        drawRecord.drawStats.delayNumbers = new String[straightArray.length - 2];
        drawRecord.drawStats.totalAppearNumbers = new String[straightArray.length - 2];
        drawRecord.drawStats.delayOrders = new String[straightArray.length - 2];
        drawRecord.drawStats.delayAverages = new String[straightArray.length - 2];
        drawRecord.drawStats.totalAppearOrders = new String[straightArray.length - 2];
        drawRecord.drawStats.totalPercents = new String[straightArray.length - 2];

        for (int stIdx = 0; stIdx < drawRecord.drawNumbers.length; stIdx++) {
            // Each number element is itself comma-separated into seven fields in a fixed order:
            // number, delay, delay order, delay average, total appearances, appearance order,
            // percent, e.g. "7,3,5,4.2,18,9,1.8". Fewer than seven fields throws
            // ArrayIndexOutOfBoundsException.
            String[] numStats = straightArray[stIdx + 2].split(",");
            drawRecord.drawNumbers[stIdx] = numStats[0];
            drawRecord.drawStats.delayNumbers[stIdx] = numStats[1];
            drawRecord.drawStats.delayOrders[stIdx] = numStats[2];
            drawRecord.drawStats.delayAverages[stIdx] = numStats[3];
            drawRecord.drawStats.totalAppearNumbers[stIdx] = numStats[4];
            drawRecord.drawStats.totalAppearOrders[stIdx] = numStats[5];
            drawRecord.drawStats.totalPercents[stIdx] = numStats[6];
        }

        // Deleting existing rows for the same id and date first lets a draw be imported again
        // without leaving duplicate rows.
        database.execSQL("delete from drawsnumbers where draw_id=? and draw_date=?;", new Object[]{drawRecord.drawId, drawRecord.drawDate});
        database.execSQL("delete from drawsjokers where draw_id=? and draw_date=?;", new Object[]{drawRecord.drawId, drawRecord.drawDate});

        // Extra-number rows are written only for a non-empty value; is_extra_number is 1 for the
        // bonus ball and 0 for the joker.
        if (drawRecord.bonusBall != null && drawRecord.bonusBall.length() > 0)
            database.execSQL("INSERT INTO drawsjokers (draw_id, draw_date, draw_number_joker, is_extra_number, user_input) VALUES (?, ?, ?, 1, 0);",
                    new Object[]{drawRecord.drawId, drawRecord.drawDate, drawRecord.bonusBall});
        if (drawRecord.jokerNumber != null && drawRecord.jokerNumber.length() > 0)
            database.execSQL("INSERT INTO drawsjokers (draw_id, draw_date, draw_number_joker, delay_number_joker, total_appear_number_joker, is_extra_number, user_input) VALUES (?, ?, ?, ?, ?, 0, 0);",
                    new Object[]{drawRecord.drawId, drawRecord.drawDate, drawRecord.jokerNumber,
                            drawRecord.drawStats.jokerDelay, drawRecord.drawStats.jokerTotalAppear});

        // One row per drawn number, all stored with user_input 0, in the same order as
        // drawNumbers.
        for (int i = 0; i < drawRecord.drawNumbers.length; i++) {
            database.execSQL("INSERT INTO drawsnumbers (draw_id, draw_date, draw_number, delay_number, delay_order, delay_avg, total_appear_number, total_appear_order, total_percent, user_input) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0);",
                    new Object[]{drawRecord.drawId, drawRecord.drawDate,
                            drawRecord.drawNumbers[i], drawRecord.drawStats.delayNumbers[i], drawRecord.drawStats.delayOrders[i], drawRecord.drawStats.delayAverages[i], drawRecord.drawStats.totalAppearNumbers[i], drawRecord.drawStats.totalAppearOrders[i], drawRecord.drawStats.totalPercents[i]});
        }
        return drawRecord;
    }

    /**
     * @param jsonObject draw information as JSON
     * @return stored record structured to an object
     */
    DrawRecord insertDrawFromJson(final JSONObject jsonObject) {
        DrawRecord drawRecord = new DrawRecord();
        drawRecord.drawId = jsonObject.optString("drawID");
        drawRecord.drawDate = jsonObject.optString("drawDate");
        // optJSONArray returns null when the key is absent or not an array, and the length call
        // below then throws.
        JSONArray drawResultsJson = jsonObject.optJSONArray("drawNumbers");

        drawRecord.drawNumbers = new String[drawResultsJson.length()];
        for (int i = 0; i < drawRecord.drawNumbers.length; i++)
            drawRecord.drawNumbers[i] = drawResultsJson.optString(i);
        // A missing bonusBall key yields an empty string from optString, which the length check
        // below treats as no bonus ball.
        drawRecord.bonusBall = jsonObject.optString("bonusBall");

        String delayNumbers = "";
        String delayOrders = "";
        String delayAverages = "";
        String totalAppearOrders = "";
        String totalPercents = "";

        // Deletes, statistics queries and inserts all run in one transaction, so the percentage
        // query later in the loop also counts numbers of this draw inserted in earlier iterations.
        database.beginTransaction();
        database.execSQL("delete from drawsnumbers where draw_id=? and draw_date=?;", new Object[]{drawRecord.drawId, drawRecord.drawDate});
        database.execSQL("delete from drawsjokers where draw_id=? and draw_date=?;", new Object[]{drawRecord.drawId, drawRecord.drawDate});

        if (drawRecord.bonusBall != null && drawRecord.bonusBall.length() > 0)
            database.execSQL("INSERT INTO drawsjokers (draw_id, draw_date, draw_number_joker, is_extra_number, user_input) VALUES (?, ?, ?, 1, 0);",
                    new Object[]{drawRecord.drawId, drawRecord.drawDate, drawRecord.bonusBall});
        if (drawRecord.jokerNumber != null && drawRecord.jokerNumber.length() > 0)
            database.execSQL("INSERT INTO drawsjokers (draw_id, draw_date, draw_number_joker, is_extra_number, user_input) VALUES (?, ?, ?, 0, 0);",
                    new Object[]{drawRecord.drawId, drawRecord.drawDate, drawRecord.jokerNumber});


        for (int i = 0; i < drawRecord.drawNumbers.length; i++) {
            String strDrawNumber;
            strDrawNumber = drawRecord.drawNumbers[i];
            delayNumbers += ("," + strDrawNumber);

            Cursor dbRecordsCursor;

            // calculate delay order
            dbRecordsCursor = database.rawQuery("select draw_number drawnumber from drawsnumbers a where draw_date<? " +
                    "group by draw_number order by delay_number;", new String[]{drawRecord.drawDate});
            // Reset for each number; if the number never appears before this draw date,
            // delayOrders stays empty.
            delayOrders = "";
            // The recorded position is zero-based over past numbers sorted by delay_number: with
            // past numbers ordered 12, 5, 7 and drawn number 7, delayOrders becomes "2".
            while (dbRecordsCursor.moveToNext()) {
                if (dbRecordsCursor.getString(0).equals(drawRecord.drawNumbers[i]))
                    delayOrders = String.valueOf(dbRecordsCursor.getPosition());
            }
            dbRecordsCursor.close();
            // end of delay order calculation

            // calculate delay average
            dbRecordsCursor = database.rawQuery("select avg(delay_number) from drawsnumbers where draw_number = ? " +
                    "and draw_date<?;", new String[]{drawRecord.drawNumbers[i], drawRecord.drawDate});
            // An avg with no GROUP BY always returns one row, so moveToFirst succeeds; a number
            // with no earlier rows gets a null average.
            dbRecordsCursor.moveToFirst();
            delayAverages = dbRecordsCursor.getString(0);
            dbRecordsCursor.close();
            // end calculating delay average


            // calculate total appearance order
            dbRecordsCursor = database.rawQuery("select draw_number from drawsnumbers where draw_date" +
                    "<? " +
                    "group by draw_number order by count(*);", new String[]{drawRecord.drawDate});

            // Same ranking as the delay order, but by count of past appearances; the least
            // frequent past number gets position 0.
            totalAppearOrders = "";
            while (dbRecordsCursor.moveToNext()) {
                if (dbRecordsCursor.getString(0).equals(drawRecord.drawNumbers[i]))
                    totalAppearOrders = String.valueOf(dbRecordsCursor.getPosition());
            }
            dbRecordsCursor.close();

            // calculate appearance percentage over all stored numbers
            dbRecordsCursor = database.rawQuery("select round(CAST(count(*)*100 AS REAL)/CAST((select count(*) from drawsnumbers) AS REAL),7) " +
                            "from drawsnumbers where draw_number=" +
                            "? group by draw_number;"
                    , new String[]{drawRecord.drawNumbers[i]});
            // With GROUP BY, a number that has no rows returns no row at all, so the percentage
            // falls back to "0".
            if (dbRecordsCursor.moveToFirst()) {
                totalPercents = dbRecordsCursor.getString(0);
            } else
                totalPercents = "0";
            dbRecordsCursor.close();

            // delay_number and total_appear_number are not written here; only the computed order,
            // average and percentage values are stored.
            database.execSQL("INSERT INTO drawsnumbers (draw_id, draw_date, draw_number, delay_order, delay_avg, total_appear_order, total_percent, user_input) VALUES (?, ?, ?, ?, ?, ?, ?, 0);",
                    new Object[]{drawRecord.drawId, drawRecord.drawDate,
                            drawRecord.drawNumbers[i], delayOrders, delayAverages,
                            totalAppearOrders, totalPercents});

        }
        // endTransaction commits the work only because setTransactionSuccessful was called first.
        database.setTransactionSuccessful();
        database.endTransaction();
        return drawRecord;
    }

}
