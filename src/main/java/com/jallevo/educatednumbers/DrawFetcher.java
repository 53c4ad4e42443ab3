/*
 * Stores user columns, meaning chosen numbers and jokers for a draw, in the userarchive table.
 * fetchDraws saves one column for several draws at once. buildDialog, populateDialog and
 * buildRequest form the add and edit flow and must be called in that order: buildDialog creates
 * the inputs, populateDialog fills them and records the column being edited, and buildRequest
 * validates the inputs against the game settings. buildRequest then stores the column and returns
 * the message to show.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class DrawFetcher {

    final Activity activity;
    final AppState appState;
    final String dbName;
    /**
     * Created by buildDialog; getDraw reads them by index 0 to 3 as draw id, date, numbers and
     * jokers.
     */
    EditText drawIdInput, dateInput, numbersInput, jokersInput;
    /**
     * Column under edit, with null draw id when adding; buildRequest deletes it before storing the
     * new one.
     */
    String editedDrawId, editedNumbers;

    public DrawFetcher(Activity activity, AppState appState, String dbName, String url, Object apiKey) {
        this.activity = activity;
        this.appState = appState;
        this.dbName = dbName;
    }

    /**
     * The caller owns db, which stays open. With replace, every stored column of each draw id is
     * deleted, not only one with these numbers. Nothing is stored when sortedNumbers gives empty
     * text.
     */
    public void fetchDraws(Object drawItems, Object drawerList, boolean replace, int[] drawIds, String[] standard, String[] jokers,
                           SQLiteDatabase db, boolean announce) {
        String numbers = UserArchiveHelper.sortedNumbers(Arrays.toString(standard));
        if (numbers.length() == 0) return;
        for (int drawId : drawIds) {
            if (replace) db.execSQL("delete from userarchive where draw_id = ?", new Object[]{drawId});
            // The date comes from drawsnumbers and is empty when that draw is not stored.
            UserArchiveHelper.storeColumn(db, drawId, drawDate(db, String.valueOf(drawId)), numbers, Arrays.toString(jokers));
        }
        UserArchiveHelper.updateDrawer(activity, appState, dbName, drawItems, drawerList);
        if (announce) {
            // For example, draw ids 5, 6, 7 are announced as 5-7, while a single id is shown
            // alone.
            MessageHelper.show(activity, MessageFormat.format(activity.getString(R.string.columnStoredNumbers),
                    drawIds[0] + (drawIds.length > 1 ? "-" + drawIds[drawIds.length - 1] : ""), numbers));
        }
    }

    public AlertDialog.Builder buildDialog(String drawId, String date, String numbers, String jokers) {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        drawIdInput = input(view, R.id.columnDrawId, R.string.addUserColumnDrawIDTitle);
        drawIdInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        dateInput = input(view, R.id.columnDate, R.string.columnDateHint);
        numbersInput = input(view, R.id.columnNumbers, R.string.userChosenNumbersInfo);
        jokersInput = input(view, R.id.columnJokers, R.string.userChosenJokersInfo);
        jokersInput.setVisibility(appState.settings.hasJokers ? View.VISIBLE : View.GONE);
        return new AlertDialog.Builder(activity).setTitle(drawId == null ? R.string.addColumn : R.string.editColumn).setView(view);
    }

    EditText input(LinearLayout view, int id, int hint) {
        EditText input = new EditText(activity);
        input.setId(id);
        input.setHint(hint);
        view.addView(input);
        return input;
    }

    public void populateDialog(AlertDialog.Builder builder, String drawId, String date, String numbers, String jokers) {
        editedDrawId = drawId;
        editedNumbers = UserArchiveHelper.sortedNumbers(numbers);
        if (drawId == null) {
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            String nextId = DrawLoader.nextDrawId(db);
            db.close();
            String lastEntered = PrefsUtil.getPreferences(activity).getString("lastEnteredDraw", "");
            // The remembered last entered draw is suggested only when it is all digits and not
            // behind the next id. For example, with a next id of 118, a last entry of 120 gives
            // 120 and a last entry of 110 gives 118.
            drawId = lastEntered.matches("[0-9]+") && Integer.parseInt(lastEntered) >= Integer.parseInt(nextId) ? lastEntered : nextId;
        }
        drawIdInput.setText(drawId);
        dateInput.setText(date);
        numbersInput.setText(numbers);
        jokersInput.setText(jokers);
        builder.create().show();
    }

    public Object getDraw(int field) {
        // field indexes the four inputs in dialog order; values are trimmed text.
        return new EditText[]{drawIdInput, dateInput, numbersInput, jokersInput}[field].getText().toString().trim();
    }

    public Object getNextId() {
        String drawId = (String) getDraw(0);
        // Accepting 1 to 9 digits keeps the value within int range; anything else gives null,
        // which buildRequest reports as an invalid draw.
        return drawId.matches("[0-9]{1,9}") ? Integer.valueOf(drawId) : null;
    }

    public String buildRequest(Object drawId) {
        List<Integer> numbers = UserArchiveHelper.toInts((String) getDraw(2));
        List<Integer> jokers = UserArchiveHelper.toInts((String) getDraw(3));
        // The allowed count runs from numbersToPick up to the larger of that and the screen's
        // standard count; for example, 7 to pick with a standard count of 10 allows 7 to 10
        // numbers.
        int min = appState.settings.numbersToPick;
        int max = Math.max(min, appState.screen.standardCount);
        if (drawId == null) return activity.getString(R.string.columnInvalidDraw);
        if (!valid(numbers, min, max, appState.settings.numbersCount)
                || (appState.settings.hasJokers && !jokers.isEmpty() && !valid(jokers, 1, Math.max(1, appState.screen.jokerCount), appState.settings.jokersCount))) {
            return MessageFormat.format(activity.getString(R.string.columnInvalidNumbers), min == max ? String.valueOf(min) : min + "-" + max,
                    String.valueOf(appState.settings.numbersCount));
        }
        String sorted = UserArchiveHelper.sortedNumbers(numbers.toString());
        // The edited column is removed before the new one is stored, so saving an edit leaves a
        // single column.
        if (editedDrawId != null) UserArchiveHelper.deleteColumn(activity, appState, dbName, editedDrawId, editedNumbers, null);
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        String date = (String) getDraw(1);
        // An empty date input takes the draw's stored date, which is empty when the draw is not in
        // drawsnumbers.
        UserArchiveHelper.storeColumn(db, (Integer) drawId, date.length() > 0 ? date : drawDate(db, String.valueOf(drawId)), sorted,
                appState.settings.hasJokers ? (String) getDraw(3) : "");
        db.close();
        return MessageFormat.format(activity.getString(R.string.columnStoredNumbers), String.valueOf(drawId), sorted);
    }

    static boolean valid(List<Integer> numbers, int min, int max, int highest) {
        // Rejects too few or too many entries and duplicates, which show as a TreeSet smaller than
        // the list, then any value outside 1..highest. For example, [3, 3, 9] fails, and [1, 50]
        // fails when highest is 49.
        if (numbers.size() < min || numbers.size() > max || new TreeSet<Integer>(numbers).size() != numbers.size()) return false;
        for (int n : numbers) if (n < 1 || n > highest) return false;
        return true;
    }

    static String drawDate(SQLiteDatabase db, String drawId) {
        List<String> date = DrawLoader.column(db, "select draw_date from drawsnumbers where draw_id = ? limit 1", drawId);
        return date.isEmpty() ? "" : date.get(0);
    }
}
