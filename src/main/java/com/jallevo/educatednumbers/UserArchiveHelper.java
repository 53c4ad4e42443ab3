/*
 * Manages the userarchive SQLite table of a user's saved columns. loadPage turns it into list
 * rows: one draw row followed by that draw's columns. ArchiveAdapter renders these rows, and the
 * page tasks load them off the UI thread. ColumnLoadTask replaces the adapter, while PageLoadTask
 * appends to it. The static selected map is shared by the adapter's highlighting, selectColumn,
 * deleteColumn, SyncState and the sync tasks. SelectedSyncTask copies that selection on the UI
 * thread before sending it to the server. It then marks sent rows synced, stores new columns from
 * the answer, and removes only the sent keys afterwards.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class UserArchiveHelper {

    /**
     * Selected user columns keyed by key(column), in the order they were selected, which is also
     * the order SelectedSyncTask sends them. Being static, the map is shared by every instance and
     * every list in the process.
     */
    static final LinkedHashMap<String, DrawItem> selected = new LinkedHashMap<String, DrawItem>();

    /**
     * These three fields are read only by loadDrawNumbers, to open the database.
     */
    final Activity activity;
    final String dbName;
    final AppState appState;

    public UserArchiveHelper(Activity activity, String dbName, AppState appState) {
        this.activity = activity;
        this.dbName = dbName;
        this.appState = appState;
    }

    /**
     * Returns the drawn numbers of a draw as "selectedNumbers", plus its non-extra jokers. When
     * the draw has no drawn numbers yet, the numbers of the user's columns for that draw are
     * merged instead. The TreeSet drops repeats and sorts them, so columns "1,5,9" and "5,7" give
     * 1, 5, 7, 9.
     */
    public Bundle loadDrawNumbers(String drawId) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        ArrayList<Integer> numbers = readInts(db, "select distinct draw_number from drawsnumbers where draw_id = ? order by draw_number", drawId);
        if (numbers.isEmpty()) numbers.addAll(new TreeSet<Integer>(readInts(db, "select numbers from userarchive where draw_id = ?", drawId)));
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("selectedNumbers", numbers);
        bundle.putIntegerArrayList("selectedJokers", readInts(db, "select distinct draw_number_joker from drawsjokers where draw_id = ? and is_extra_number = 0", drawId));
        db.close();
        return bundle;
    }

    /**
     * Flips the fold state of the tapped row's draw. remove returns false when the id was absent,
     * and only then is it added. The list is then handed to the adapter, which hides the numbers
     * of that draw's columns when the draw is folded.
     */
    public static void toggleColumn(AdapterView<?> adapterView, View view, int position, ArrayList<String> foldedDrawIds) {
        DrawItem item = (DrawItem) adapterView.getItemAtPosition(position);
        if (!foldedDrawIds.remove(item.getDrawId())) foldedDrawIds.add(item.getDrawId());
        ArchiveAdapter adapter = (ArchiveAdapter) adapterView.getAdapter();
        adapter.folded = foldedDrawIds;
        adapter.notifyDataSetChanged();
    }

    /**
     * ids and titles are paired by index, and the index is also the menu order, so both arrays
     * must keep the same length and order.
     */
    public static PopupMenu createPopupMenu(Activity activity, AppState appState, View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        int[] ids = {R.id.action_UserArchiveColumnConcurentHistoryDraws, R.id.action_UserArchiveColumnConcurentHistoryUserArchive,
                R.id.action_UserArchiveColumnToSpeech, R.id.action_UserArchiveEditColumn, R.id.action_UserArchiveCopyColumn, R.id.action_UserArchiveDeleteColumn};
        int[] titles = {R.string.numbersStatsNumberHistoryTitleButton, R.string.columnHistoryArchive, R.string.menuSpeech, R.string.editColumn,
                R.string.menuCopy, R.string.delUserListItemTitle};
        for (int i = 0; i < ids.length; i++) popup.getMenu().add(Menu.NONE, ids[i], i, titles[i]);
        return popup;
    }

    /**
     * Adds the add-column action and a sync button shown as an action view. The icon is the active
     * one in selection mode, the pending one while any column is selected, and otherwise the idle
     * one. The button is returned so the caller can attach its click handling.
     */
    public static ImageButton createSyncButton(Activity activity, Menu menu, MenuInflater inflater, boolean selectionMode, SyncState syncState) {
        menu.add(Menu.NONE, R.id.actionBar_addNewUserColumn, 0, R.string.addColumn).setIcon(android.R.drawable.ic_input_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        ImageButton button = new ImageButton(activity);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(activity.getString(R.string.syncSelected));
        button.setImageResource(selectionMode ? R.drawable.device_sync_active
                : syncState.getSelectedCount() > 0 ? R.drawable.device_sync_pend : R.drawable.device_sync);
        menu.add(Menu.NONE, Menu.NONE, 1, R.string.syncSelected).setActionView(button).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return button;
    }

    /**
     * Builds a header line from the rank table, last rank first. For each rank, every occurrence
     * of the last rank's match count in firstCategory is replaced by that rank's count. For
     * example, ranks (B, 8) and (A, 10) with "10 right" give "A: 10 right · B: 8 right". Without a
     * rank table the header is left unchanged.
     */
    public static void setupHeader(AppState appState, View view, String firstCategory, Object unused1, Object unused2) {
        TextView header = (TextView) view.findViewById(R.id.userArchiveHeader);
        Rank[] ranks = appState.settings.rankTable;
        if (ranks == null) return;
        String best = String.valueOf(ranks[ranks.length - 1].matches);
        StringBuilder text = new StringBuilder();
        for (int i = ranks.length - 1; i >= 0; i--) {
            text.append(text.length() > 0 ? " · " : "").append(ranks[i].label).append(": ")
                    .append(firstCategory.replace(best, String.valueOf(ranks[i].matches)));
        }
        header.setText(text);
    }

    /**
     * A row with a non-empty custom name is a draw row, and the rest are user columns. Tapping a
     * column toggles just that column. Tapping a draw row toggles all of that draw's columns
     * together: if every one is already selected they are all removed, otherwise they are all
     * added. So with 3 columns of which 2 are selected, one tap selects all 3. A draw with no
     * columns leaves nothing to change.
     */
    public static void selectColumn(Activity activity, AdapterView<?> adapterView, int position) {
        DrawItem item = (DrawItem) adapterView.getItemAtPosition(position);
        boolean drawRow = item.getCustomName().length() > 0;
        List<DrawItem> columns = new ArrayList<DrawItem>();
        for (int i = 0; i < adapterView.getCount(); i++) {
            DrawItem other = (DrawItem) adapterView.getItemAtPosition(i);
            if (other.getCustomName().length() == 0 && (other == item || drawRow && other.getDrawId().equals(item.getDrawId()))) columns.add(other);
        }
        boolean allSelected = true;
        for (DrawItem column : columns) allSelected &= selected.containsKey(key(column));
        for (DrawItem column : columns) {
            if (allSelected) selected.remove(key(column)); else selected.put(key(column), column);
        }
        ((BaseAdapter) adapterView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The limit 1 subquery deletes a single matching row, so duplicate copies of a column stay in
     * the table. numbers must be in the stored form for the match and the selection key to hit.
     * The date argument is not read.
     */
    public static String deleteColumn(Activity activity, AppState appState, String dbName, String drawId, String numbers, String date) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        db.execSQL("delete from userarchive where id in (select id from userarchive where draw_id = ? and numbers = ? limit 1)",
                new Object[]{drawId, numbers});
        db.close();
        selected.remove(drawId + "|" + numbers);
        return MessageFormat.format(activity.getString(R.string.columnDeleted), drawId, numbers);
    }

    /**
     * Numbers and jokers are normalised by sortedNumbers, so the same set always gets the same
     * text. This is what lets deleteColumn and the duplicate check in SelectedSyncTask match by
     * text. A null date is stored as empty, and loadPage then shows the draw date instead. The
     * empty custom_name marks the row as a user column, and it starts unsynced.
     */
    public static void storeColumn(SQLiteDatabase db, int drawId, String date, String numbers, String jokers) {
        db.execSQL("insert into userarchive (draw_id, draw_date, numbers, jokers, custom_name, date_added, synced) values (?, ?, ?, ?, '', ?, 0)",
                new Object[]{drawId, date == null ? "" : date, sortedNumbers(numbers), sortedNumbers(jokers),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())});
    }

    /**
     * The untyped arguments must be an ArrayList of DrawItem and a ListView, or the casts throw
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static void updateDrawer(Activity activity, AppState appState, String dbName, Object drawItems, Object drawerList) {
        FilterActions.updateDrawerItems(activity, appState, dbName, (ArrayList<DrawItem>) drawItems, (ListView) drawerList, "", "");
    }

    /**
     * Sorts numerically and removes repeats: " 7, 3 ,3;12" gives 7, 3, 3, 12, then "3,7,12". Null
     * or digit-free text gives "".
     */
    static String sortedNumbers(String numbers) {
        return TextUtils.join(",", new TreeSet<Integer>(toInts(numbers)));
    }

    /**
     * Any run of non-digits separates numbers, so minus signs are dropped. A leading separator
     * yields an empty first part, which is skipped. A digit run larger than an int makes
     * Integer.valueOf throw NumberFormatException.
     */
    static ArrayList<Integer> toInts(String numbers) {
        ArrayList<Integer> ints = new ArrayList<Integer>();
        if (numbers == null) return ints;
        for (String part : numbers.split("[^0-9]+")) if (part.length() > 0) ints.add(Integer.valueOf(part));
        return ints;
    }

    /**
     * The query result is read through its text form, and toInts keeps only the digit runs. Every
     * row's numbers therefore end up in one flat list, whatever the separators are.
     */
    static ArrayList<Integer> readInts(SQLiteDatabase db, String sql, String arg) {
        return toInts(DrawLoader.column(db, sql, arg).toString());
    }

    /**
     * Uses the same "drawId|numbers" form that deleteColumn removes by.
     */
    static String key(DrawItem column) {
        return column.getDrawId() + "|" + column.getNumbers();
    }

    /**
     * Unlike String.split, which returns one empty element for "", an empty or null value gives an
     * empty array.
     */
    static String[] split(String numbers) {
        return TextUtils.isEmpty(numbers) ? new String[0] : numbers.split(",");
    }

    /**
     * With no fromDrawId, the page is count draws from offset start, newest first. Otherwise it is
     * up to count draws strictly older than fromDrawId. Each draw adds a row whose custom name is
     * the title, which is what marks it as a draw row for selectColumn and ArchiveAdapter. Its
     * user columns follow in insertion order.
     */
    static ArrayList<DrawItem> loadPage(Context context, SQLiteDatabase db, String fromDrawId, int start, int count) {
        List<String> drawIds = fromDrawId == null
                ? DrawLoader.column(db, "select distinct draw_id from userarchive order by draw_id desc limit ? offset ?", String.valueOf(count), String.valueOf(start))
                : DrawLoader.column(db, "select distinct draw_id from userarchive where draw_id < ? order by draw_id desc limit ?", fromDrawId, String.valueOf(count));
        ArrayList<DrawItem> items = new ArrayList<DrawItem>();
        for (String drawId : drawIds) {
            String drawDate = DrawFetcher.drawDate(db, drawId);
            List<String> drawNumbers = DrawLoader.column(db, "select draw_number from drawsnumbers where draw_id = ? order by draw_number", drawId);
            // A draw with no drawn numbers yet gets the pending title instead of the normal one.
            String title = MessageFormat.format(context.getString(drawNumbers.isEmpty() ? R.string.archiveDrawPending : R.string.archiveDrawTitle), drawId, drawDate);
            items.add(new DrawItem(drawId, drawDate, TextUtils.join(",", drawNumbers), title, drawNumbers.toArray(new String[0]), null));
            Cursor c = db.rawQuery("select draw_date, numbers, jokers from userarchive where draw_id = ? order by id", new String[]{drawId});
            while (c.moveToNext()) {
                String date = c.getString(0);
                String[] numbers = split(c.getString(1));
                // A column stored without a date is shown with the draw's date.
                DrawItem column = new DrawItem(drawId, TextUtils.isEmpty(date) ? drawDate : date, c.getString(1), "", numbers, split(c.getString(2)));
                // Matches are counted only once the draw has numbers, by comparing text. Drawn
                // "3,7,12" and column "3,12,40" give 2. For pending draws, matches keeps its
                // default.
                if (!drawNumbers.isEmpty()) {
                    column.matches = 0;
                    for (String n : numbers) if (drawNumbers.contains(n)) column.matches++;
                }
                items.add(column);
            }
            c.close();
        }
        return items;
    }

    /**
     * Builds rows in code with two children: the title at index 0 and the numbers at index 1.
     * folded holds the draw ids whose columns show no numbers.
     */
    static class ArchiveAdapter extends ArrayAdapter<DrawItem> {

        ArrayList<String> folded;

        ArchiveAdapter(Context context, ArrayList<String> folded, List<DrawItem> items) {
            super(context, 0, items);
            this.folded = folded;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            // A recycled view is assumed to be a row this adapter built.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.addView(new TextView(context));
                row.addView(new LinearLayout(context));
                row.getChildAt(1).setId(R.id.userArchiveColumnNumbers);
            }
            DrawItem item = getItem(position);
            boolean drawRow = item.getCustomName().length() > 0;
            boolean isFolded = folded != null && folded.contains(item.getDrawId());
            TextView title = (TextView) row.getChildAt(0);
            LinearLayout numbers = (LinearLayout) row.getChildAt(1);
            // A recycled row still holds the previous item's number views.
            numbers.removeAllViews();
            // Walks up to the nearest draw row. This relies on every column sitting below its draw
            // row, as loadPage orders them.
            int drawPosition = position;
            while (getItem(drawPosition).getCustomName().length() == 0) drawPosition--;
            List<String> drawn = Arrays.asList(getItem(drawPosition).getNumbers().split(","));
            // Stops at the first null, so getStandardNumber must return null past the last number.
            for (int i = 0; item.getStandardNumber(i) != null; i++) {
                TextView number = new TextView(context);
                number.setText(item.getStandardNumber(i));
                number.setPadding(12, 4, 12, 4);
                number.setTypeface(null, drawRow ? Typeface.BOLD : Typeface.NORMAL);
                // A column's numbers that were drawn get a green background, and draw rows are
                // bold.
                if (!drawRow && drawn.contains(item.getStandardNumber(i))) number.setBackgroundColor(0xFF81C784);
                numbers.addView(number);
            }
            // A draw row shows its title, plus the folded marker when it is folded. A column shows
            // its draw id and date, plus the match count only when matches is not negative.
            title.setText(drawRow ? item.getCustomName() + (isFolded ? " " + context.getString(R.string.archiveFolded) : "") : item.getDrawId() + " · "
                    + item.getDate() + (item.matches >= 0 ? " · " + MessageFormat.format(context.getString(R.string.archiveMatches), item.matches) : ""));
            // Draw rows get a blue background and selected columns amber; other rows are
            // transparent.
            row.setBackgroundColor(drawRow ? 0xFFE3F2FD : selected.containsKey(key(item)) ? 0xFFFFE082 : Color.TRANSPARENT);
            // A draw row hides its numbers when it has none, as for a pending draw. A column hides
            // its numbers when its draw is folded.
            numbers.setVisibility((drawRow ? item.getNumbers().length() == 0 : isFolded) ? View.GONE : View.VISIBLE);
            return row;
        }
    }

    /**
     * start and count are strings parsed in doInBackground, and the defaults load the first 10
     * draws. Setting fromDrawId switches to loading draws older than it. selectedDrawIds becomes
     * the new adapter's folded list in ColumnLoadTask.
     */
    public static class PageParams {
        public String start = "0";
        public String count = "10";
        public String fromDrawId;
        public ArrayList<String> selectedDrawIds = new ArrayList<String>();
    }

    /**
     * The dialog cannot be cancelled. The horizontal style is chosen only in the constructor, so
     * setCount later changes only the maximum and the indeterminate flag.
     */
    public static class ProgressHolder {
        public final ProgressDialog dialog;

        public ProgressHolder(Activity activity, String message, Integer count) {
            dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage(message);
            if (count != null) dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setCount(count);
        }

        public void setMessage(String message) {
            dialog.setMessage(message);
        }

        public void setCount(Integer count) {
            dialog.setIndeterminate(count == null);
            if (count != null) dialog.setMax(count);
        }
    }

    /**
     * Loads one page off the UI thread and appends it to the list. The page is dropped when the
     * list's adapter is not an ArchiveAdapter. The listeners are only stored here, and
     * ColumnLoadTask attaches them.
     */
    public static class PageLoadTask extends AsyncTask<PageParams, Void, ArrayList<DrawItem>> {

        final Activity activity;
        final AppState appState;
        final String dbName;
        final AdapterView.OnItemClickListener clickListener;
        final AdapterView.OnItemLongClickListener longClickListener;
        final View rootView;
        PageParams params;

        public PageLoadTask(Activity activity, AppState appState, String dbName, AdapterView.OnItemClickListener clickListener,
                            AdapterView.OnItemLongClickListener longClickListener, View rootView) {
            this.activity = activity;
            this.appState = appState;
            this.dbName = dbName;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.rootView = rootView;
        }

        @Override
        protected ArrayList<DrawItem> doInBackground(PageParams... pages) {
            // Only the first PageParams is used. It is kept so onPostExecute can read it.
            params = pages[0];
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            // Non-numeric start or count makes Integer.valueOf throw.
            ArrayList<DrawItem> items = loadPage(activity, db, params.fromDrawId, Integer.valueOf(params.start), Integer.valueOf(params.count));
            db.close();
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<DrawItem> items) {
            if (list().getAdapter() instanceof ArchiveAdapter) ((ArchiveAdapter) list().getAdapter()).addAll(items);
        }

        ListView list() {
            return (ListView) rootView.findViewById(R.id.user_archive_list_main_layout);
        }
    }

    /**
     * A full reload: it shows the dialog and replaces the adapter with a new ArchiveAdapter over
     * the loaded items. It then reattaches the listeners and scrolls back to position when that
     * index exists in the new items.
     */
    public static class ColumnLoadTask extends PageLoadTask {

        final AbsListView.OnScrollListener scrollListener;
        final ProgressDialog dialog;
        final int position;

        public ColumnLoadTask(Activity activity, AppState appState, View rootView, String dbName, AdapterView.OnItemClickListener clickListener,
                              AdapterView.OnItemLongClickListener longClickListener, AbsListView.OnScrollListener scrollListener, ProgressDialog dialog, int position) {
            super(activity, appState, dbName, clickListener, longClickListener, rootView);
            this.scrollListener = scrollListener;
            this.dialog = dialog;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            // A dialog the caller has already shown is reused rather than shown twice.
            if (!dialog.isShowing()) dialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<DrawItem> items) {
            ListView list = list();
            list.setAdapter(new ArchiveAdapter(activity, params.selectedDrawIds, items));
            list.setOnItemClickListener(clickListener);
            list.setOnItemLongClickListener(longClickListener);
            list.setOnScrollListener(scrollListener);
            if (position > 0 && position < items.size()) list.setSelection(position);
            if (dialog.isShowing()) dialog.dismiss();
        }
    }

    /**
     * The task references are assigned by the caller. getDevices needs deviceLoadTask to have
     * finished, since devices is set only in its onPostExecute and stays null when the server gave
     * no answer.
     */
    public static class SyncState {
        public SelectedSyncTask selectedSyncTask;
        public DeviceLoadTask deviceLoadTask;
        public SyncTask syncTask;

        public Collection<String> getDevices() {
            return deviceLoadTask.devices;
        }

        public Collection<DrawItem> getSelectedColumns() {
            // This is a live view of the shared map, so later selection changes show through it.
            return selected.values();
        }

        public int getSelectedCount() {
            return selected.size();
        }
    }

    /**
     * Posts regID to getdevices.php and collects the regID of each entry in JsonRespDevices. No
     * answer gives null, and an answer without the array gives an empty list.
     */
    public static class DeviceLoadTask extends AsyncTask<Void, Void, ArrayList<String>> {

        final Activity activity;
        final String url;
        final Object userToken;
        ArrayList<String> devices;

        public DeviceLoadTask(Activity activity, String url, Object userToken) {
            this.activity = activity;
            this.url = url;
            this.userToken = userToken;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            JSONObject answer = ServerClient.postForJson(activity, ServerClient.withPath(url, "/getdevices.php"), ServerClient.form("regID", userToken));
            if (answer == null) return null;
            ArrayList<String> found = new ArrayList<String>();
            JSONArray list = answer.optJSONArray("JsonRespDevices");
            for (int i = 0; list != null && i < list.length(); i++) found.add(list.optJSONObject(i).optString("regID"));
            return found;
        }

        @Override
        protected void onPostExecute(ArrayList<String> found) {
            devices = found;
        }
    }

    /**
     * Sends the selected columns to syncusrcolumns.php with regID and apiKey. When an answer comes
     * back, the sent rows are marked synced and the answer's columns that aren't stored yet are
     * inserted. apiKey stays null unless set, as SyncTask does. listView may be null, and then
     * refresh does nothing.
     */
    public static class SelectedSyncTask extends AsyncTask<Void, Integer, JSONObject> {

        final Activity activity;
        final ListView listView;
        final AppState appState;
        final String dbName;
        final String url;
        final Object userToken;
        final Object drawItems;
        final Object drawerList;
        Object apiKey;
        List<DrawItem> columns;
        /**
         * The number of incoming columns inserted, written in the background and read in
         * onPostExecute.
         */
        int received;

        public SelectedSyncTask(Activity activity, ListView listView, AppState appState, String dbName, String url, Object userToken,
                                Object drawItems, Object drawerList) {
            this.activity = activity;
            this.listView = listView;
            this.appState = appState;
            this.dbName = dbName;
            this.url = url;
            this.userToken = userToken;
            this.drawItems = drawItems;
            this.drawerList = drawerList;
        }

        public void clearSelection() {
            selected.clear();
            refresh();
        }

        void refresh() {
            if (listView != null && listView.getAdapter() instanceof BaseAdapter) ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // Copying the selection here, on the UI thread, fixes what is sent. Columns selected
            // while the task runs are neither sent nor cleared afterwards.
            columns = new ArrayList<DrawItem>(selected.values());
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONArray list = new JSONArray();
            try {
                for (DrawItem column : columns) {
                    StringBuilder jokers = new StringBuilder();
                    // getJokerNumber is read until it returns null, and the jokers are sent
                    // comma-joined.
                    for (int i = 0; column.getJokerNumber(i) != null; i++) jokers.append(i > 0 ? "," : "").append(column.getJokerNumber(i));
                    list.put(new JSONObject().put("drawID", column.getDrawId()).put("drawDate", column.getDate())
                            .put("numbers", column.getNumbers()).put("jokers", jokers.toString()));
                }
            } catch (JSONException e) {
                // After a JSON failure, the columns already added are still sent, and all columns
                // are still marked synced.
                PrefsUtil.logError("sync", e.toString());
            }
            JSONObject answer = ServerClient.postForJson(activity, ServerClient.withPath(url, "/syncusrcolumns.php"),
                    ServerClient.form("regID", userToken, "apiKey", apiKey, "columns", list.toString()));
            // Without an answer, no row is changed and the database is not opened.
            if (answer == null) return null;
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            for (int i = 0; i < columns.size(); i++) {
                // Marks every row with that draw and numbers, copies included. Progress runs
                // 1..columns.size(), so 3 columns report 1, 2 and 3.
                db.execSQL("update userarchive set synced = 1 where draw_id = ? and numbers = ?", new Object[]{columns.get(i).getDrawId(), columns.get(i).getNumbers()});
                publishProgress(i + 1);
            }
            JSONArray incoming = answer.optJSONArray("JsonRespColumns");
            for (int i = 0; incoming != null && i < incoming.length(); i++) {
                JSONObject column = incoming.optJSONObject(i);
                // Normalised to the stored form so the text comparison works: "12, 3,7" becomes
                // "3,7,12". It is skipped when empty or when the draw already has those numbers.
                String numbers = sortedNumbers(column.optString("numbers"));
                if (numbers.length() == 0 || !"0".equals(DrawLoader.column(db, "select count(*) from userarchive where draw_id = ? and numbers = ?",
                        column.optString("drawID"), numbers).get(0))) continue;
                storeColumn(db, column.optInt("drawID"), column.optString("drawDate"), numbers, column.optString("jokers"));
                // The row with the highest id, which storeColumn just inserted, is marked as
                // synced.
                db.execSQL("update userarchive set synced = 1 where id = (select max(id) from userarchive)");
                received++;
            }
            db.close();
            return answer;
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            // The selection is kept, so the same columns can be sent again.
            if (answer == null) {
                Toast.makeText(activity, R.string.noInternetTitle, Toast.LENGTH_LONG).show();
                return;
            }
            for (DrawItem column : columns) selected.remove(key(column));
            refresh();
            // Shows the server's JsonRespStored count (0 when absent) and the number of columns
            // received. The drawer is rebuilt only when something arrived.
            MessageHelper.show(activity, MessageFormat.format(activity.getString(R.string.syncDone), answer.optInt("JsonRespStored"), received));
            if (received > 0) updateDrawer(activity, appState, dbName, drawItems, drawerList);
        }
    }

    /**
     * The selected-column sync without a list view, so refresh does nothing. It carries the apiKey
     * and reports each marked column on the holder's dialog.
     */
    public static class SyncTask extends SelectedSyncTask {

        final ProgressHolder progress;

        public SyncTask(Activity activity, AppState appState, String dbName, String url, Object userToken, Object drawItems,
                        Object drawerList, Object apiKey, ProgressHolder progress) {
            super(activity, null, appState, dbName, url, userToken, drawItems, drawerList);
            this.apiKey = apiKey;
            this.progress = progress;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress.dialog.setProgress(values[0]);
        }
    }
}
