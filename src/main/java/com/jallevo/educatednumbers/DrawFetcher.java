package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Stores the user's columns in the archive: the add/edit column dialog (draw id, date, numbers,
 * extra numbers) and the copy of one column to several draws.
 */
public class DrawFetcher {

    final Activity activity;
    final AppState appState;
    final String dbName;
    EditText drawIdInput, dateInput, numbersInput, jokersInput;
    /** The column being edited (draw id and numbers); null when adding. */
    String editedDrawId, editedNumbers;

    public DrawFetcher(Activity activity, AppState appState, String dbName, String url, Object apiKey) {
        this.activity = activity;
        this.appState = appState;
        this.dbName = dbName;
    }

    /**
     * Stores the column (standard and extra numbers) under each draw id, through the caller's open
     * database; replace first removes the columns already stored for those draws. The drawer
     * entries are updated afterwards, and with announce a message names the draws.
     */
    @SuppressWarnings("unchecked")
    public void fetchDraws(Object drawItems, Object drawerList, boolean replace, int[] drawIds, String[] standard, String[] jokers,
                           SQLiteDatabase db, boolean announce) {
        String numbers = UserArchiveHelper.sortedNumbers(UserArchiveHelper.join(Arrays.asList(standard)));
        String extra = UserArchiveHelper.sortedNumbers(UserArchiveHelper.join(Arrays.asList(jokers)));
        if (numbers.length() == 0) return;
        for (int drawId : drawIds) {
            if (replace) db.execSQL("delete from userarchive where draw_id = ?", new Object[]{drawId});
            UserArchiveHelper.storeColumn(db, drawId, drawDate(db, String.valueOf(drawId)), numbers, extra);
        }
        FilterActions.updateDrawerItems(activity, appState, dbName, (ArrayList<DrawItem>) drawItems, (ListView) drawerList, "", "");
        if (announce) {
            MessageHelper.show(activity, MessageFormat.format(activity.getString(R.string.hdColumnStored),
                    drawIds[0] + (drawIds.length > 1 ? "-" + drawIds[drawIds.length - 1] : ""), numbers));
        }
    }

    /** The dialog with its fields; populateDialog fills and shows it. */
    public AlertDialog.Builder buildDialog(String drawId, String date, String numbers, String jokers) {
        View view = activity.getLayoutInflater().inflate(R.layout.hd_column_dialog, null);
        drawIdInput = (EditText) view.findViewById(R.id.hdColumnDrawId);
        dateInput = (EditText) view.findViewById(R.id.hdColumnDate);
        numbersInput = (EditText) view.findViewById(R.id.hdColumnNumbers);
        jokersInput = (EditText) view.findViewById(R.id.hdColumnJokers);
        jokersInput.setVisibility(appState.settings.hasJokers ? View.VISIBLE : View.GONE);
        return new AlertDialog.Builder(activity)
                .setTitle(drawId == null ? R.string.hdAddColumn : R.string.hdEditColumn)
                .setView(view);
    }

    /**
     * Fills the fields with the column to edit, or for a new column with the draw last entered
     * (else the next draw), and shows the dialog.
     */
    public void populateDialog(AlertDialog.Builder builder, String drawId, String date, String numbers, String jokers) {
        editedDrawId = drawId;
        editedNumbers = numbers == null ? null : UserArchiveHelper.sortedNumbers(numbers);
        if (drawId == null) {
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            Cursor c = db.rawQuery("select max(draw_id) + 1 from drawsnumbers", null);
            c.moveToFirst();
            String nextId = c.isNull(0) ? "1" : c.getString(0);
            c.close();
            db.close();
            String lastEntered = PrefsUtil.getPreferences(activity).getString("lastEnteredDraw", "");
            drawId = lastEntered.matches("[0-9]+") && Integer.parseInt(lastEntered) >= Integer.parseInt(nextId) ? lastEntered : nextId;
        }
        drawIdInput.setText(drawId);
        dateInput.setText(date == null ? "" : date);
        numbersInput.setText(numbers == null ? "" : numbers);
        jokersInput.setText(jokers == null ? "" : jokers);
        builder.create().show();
    }

    /** Field i of the dialog as entered: 0 draw id, 1 date, 2 numbers, 3 extra numbers. */
    public Object getDraw(int field) {
        EditText[] inputs = {drawIdInput, dateInput, numbersInput, jokersInput};
        return inputs[field].getText().toString().trim();
    }

    /** The draw id entered, null when it is no number. */
    public Object getNextId() {
        String drawId = (String) getDraw(0);
        return drawId.matches("[0-9]{1,9}") ? Integer.valueOf(drawId) : null;
    }

    /**
     * Checks the entered column and stores it for drawId (an edited column replaces the old one);
     * the answer says what was done or what is wrong.
     */
    public String buildRequest(Object drawId) {
        List<Integer> numbers = UserArchiveHelper.toInts((String) getDraw(2));
        List<Integer> jokers = UserArchiveHelper.toInts((String) getDraw(3));
        int min = appState.settings.numbersToPick;
        int max = Math.max(min, appState.screen.standardCount);
        if (drawId == null) return activity.getString(R.string.hdColumnInvalidDraw);
        if (!valid(numbers, min, max, appState.settings.numbersCount)
                || (appState.settings.hasJokers && !jokers.isEmpty() && !valid(jokers, 1, Math.max(1, appState.screen.jokerCount), appState.settings.jokersCount))) {
            return MessageFormat.format(activity.getString(R.string.hdColumnInvalidNumbers), min == max ? String.valueOf(min) : min + "-" + max,
                    String.valueOf(appState.settings.numbersCount));
        }
        String sorted = UserArchiveHelper.sortedNumbers(numbers.toString());
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        if (editedDrawId != null) {
            db.execSQL("delete from userarchive where id in (select id from userarchive where draw_id = ? and numbers = ? limit 1)",
                    new Object[]{editedDrawId, editedNumbers});
        }
        String date = (String) getDraw(1);
        UserArchiveHelper.storeColumn(db, (Integer) drawId, date.length() > 0 ? date : drawDate(db, String.valueOf(drawId)), sorted,
                appState.settings.hasJokers ? UserArchiveHelper.sortedNumbers(jokers.toString()) : "");
        db.close();
        return MessageFormat.format(activity.getString(R.string.hdColumnStored), String.valueOf(drawId), sorted);
    }

    static boolean valid(List<Integer> numbers, int min, int max, int highest) {
        if (numbers.size() < min || numbers.size() > max || new TreeSet<Integer>(numbers).size() != numbers.size()) return false;
        for (int n : numbers) if (n < 1 || n > highest) return false;
        return true;
    }

    /** Date of a stored draw, "" when it is not drawn yet. */
    static String drawDate(SQLiteDatabase db, String drawId) {
        Cursor c = db.rawQuery("select draw_date from drawsnumbers where draw_id = ? limit 1", new String[]{drawId});
        String date = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return date;
    }
}
