package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * The user's archive of columns (table userarchive): the paged list grouped by draw, the row
 * menu, the selection of columns and their sync to the user's other devices through the server.
 * In the list each draw opens with a named row (the draw itself, its numbers when drawn), followed
 * by the columns stored for it, each showing how many of its numbers the draw matched.
 */
public class UserArchiveHelper {

    /** Columns chosen for sync, by key(item); kept while the app runs. */
    static final LinkedHashMap<String, DrawItem> selected = new LinkedHashMap<String, DrawItem>();

    final Activity activity;
    final String dbName;
    final AppState appState;

    public UserArchiveHelper(Activity activity, String dbName, AppState appState) {
        this.activity = activity;
        this.dbName = dbName;
        this.appState = appState;
    }

    /**
     * The numbers of a draw as the screens' arguments ("selectedNumbers", "selectedJokers"). A draw
     * not drawn yet gives the numbers of the columns stored for it.
     */
    public Bundle loadDrawNumbers(String drawId) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        ArrayList<Integer> numbers = readInts(db, "select distinct draw_number from drawsnumbers where draw_id = ? order by draw_number", drawId);
        if (numbers.isEmpty()) {
            TreeSet<Integer> columnNumbers = new TreeSet<Integer>();
            Cursor c = db.rawQuery("select numbers from userarchive where draw_id = ?", new String[]{drawId});
            while (c.moveToNext()) columnNumbers.addAll(toInts(c.getString(0)));
            c.close();
            numbers.addAll(columnNumbers);
        }
        ArrayList<Integer> jokers = readInts(db, "select distinct draw_number_joker from drawsjokers where draw_id = ? and is_extra_number = 0", drawId);
        db.close();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("selectedNumbers", numbers);
        bundle.putIntegerArrayList("selectedJokers", jokers);
        return bundle;
    }

    /** Long press on a draw row: its columns fold up (their numbers hide) or unfold. */
    public static void toggleColumn(AdapterView<?> adapterView, View view, int position, ArrayList<String> foldedDrawIds) {
        DrawItem item = (DrawItem) adapterView.getItemAtPosition(position);
        if (!foldedDrawIds.remove(item.getDrawId())) foldedDrawIds.add(item.getDrawId());
        ArchiveAdapter adapter = (ArchiveAdapter) adapterView.getAdapter();
        adapter.folded = foldedDrawIds;
        adapter.notifyDataSetChanged();
    }

    public static PopupMenu createPopupMenu(Activity activity, AppState appState, View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, R.id.action_UserArchiveColumnConcurentHistoryDraws, 0, R.string.hdMenuHistoryDraws);
        menu.add(Menu.NONE, R.id.action_UserArchiveColumnConcurentHistoryUserArchive, 1, R.string.hdMenuHistoryArchive);
        menu.add(Menu.NONE, R.id.action_UserArchiveColumnToSpeech, 2, R.string.hdMenuSpeech);
        menu.add(Menu.NONE, R.id.action_UserArchiveEditColumn, 3, R.string.hdMenuEdit);
        menu.add(Menu.NONE, R.id.action_UserArchiveCopyColumn, 4, R.string.hdMenuCopy);
        menu.add(Menu.NONE, R.id.action_UserArchiveDeleteColumn, 5, R.string.hdMenuDelete);
        return popup;
    }

    /** Adds the add-column item and the sync button (returned) to the archive's action bar. */
    public static ImageButton createSyncButton(Activity activity, Menu menu, MenuInflater inflater, boolean selectionMode, SyncState syncState) {
        MenuItem add = menu.add(Menu.NONE, R.id.actionBar_addNewUserColumn, 0, R.string.hdAddColumn);
        add.setIcon(android.R.drawable.ic_input_add);
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        ImageButton button = new ImageButton(activity);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(activity.getString(R.string.syncSelected));
        button.setImageResource(selectionMode ? R.drawable.device_sync_active
                : syncState.getSelectedCount() > 0 ? R.drawable.device_sync_pend : R.drawable.device_sync);
        MenuItem sync = menu.add(Menu.NONE, Menu.NONE, 1, R.string.syncSelected);
        sync.setActionView(button);
        sync.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return button;
    }

    /** Names the success categories of the rules' rank table, the best first, after the first one's label. */
    public static void setupHeader(AppState appState, View view, String firstCategory, Object unused1, Object unused2) {
        TextView header = (TextView) view.findViewById(R.id.userArchiveHeader);
        Rank[] ranks = appState.settings.rankTable;
        if (header == null || ranks == null || ranks.length == 0) return;
        String best = String.valueOf(ranks[ranks.length - 1].matches);
        StringBuilder text = new StringBuilder();
        for (int i = ranks.length - 1; i >= 0; i--) {
            text.append(text.length() > 0 ? " · " : "").append(ranks[i].label).append(": ")
                    .append(firstCategory.replace(best, String.valueOf(ranks[i].matches)));
        }
        header.setText(text);
    }

    /** Tap in selection mode: the column (or every column of a draw row) is chosen for sync or dropped. */
    public static void selectColumn(Activity activity, AdapterView<?> adapterView, int position) {
        DrawItem item = (DrawItem) adapterView.getItemAtPosition(position);
        List<DrawItem> columns = new ArrayList<DrawItem>();
        if (item.getCustomName().length() == 0) {
            columns.add(item);
        } else {
            for (int i = 0; i < adapterView.getCount(); i++) {
                DrawItem other = (DrawItem) adapterView.getItemAtPosition(i);
                if (other.getCustomName().length() == 0 && other.getDrawId().equals(item.getDrawId())) columns.add(other);
            }
        }
        boolean allSelected = true;
        for (DrawItem column : columns) allSelected &= selected.containsKey(key(column));
        for (DrawItem column : columns) {
            if (allSelected) selected.remove(key(column));
            else selected.put(key(column), column);
        }
        ((BaseAdapter) adapterView.getAdapter()).notifyDataSetChanged();
    }

    /** Deletes one column (draw id and numbers) and says so. */
    public static String deleteColumn(Activity activity, AppState appState, String dbName, String drawId, String numbers, String date) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        db.execSQL("delete from userarchive where id in (select id from userarchive where draw_id = ? and numbers = ? limit 1)",
                new Object[]{drawId, numbers});
        db.close();
        selected.remove(drawId + "|" + numbers);
        return MessageFormat.format(activity.getString(R.string.hdColumnDeleted), drawId, numbers);
    }

    /** Stores one column; numbers and jokers as entered, kept sorted. */
    public static void storeColumn(SQLiteDatabase db, int drawId, String date, String numbers, String jokers) {
        db.execSQL("insert into userarchive (draw_id, draw_date, numbers, jokers, custom_name, date_added, synced) values (?, ?, ?, ?, '', ?, 0)",
                new Object[]{drawId, date == null ? "" : date, sortedNumbers(numbers), sortedNumbers(jokers),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())});
    }

    /** Numbers of a text ("9, 3,14") as a sorted list without repeats, joined by ",". */
    static String sortedNumbers(String numbers) {
        StringBuilder text = new StringBuilder();
        for (Integer n : new TreeSet<Integer>(toInts(numbers))) text.append(text.length() > 0 ? "," : "").append(n);
        return text.toString();
    }

    static List<Integer> toInts(String numbers) {
        List<Integer> ints = new ArrayList<Integer>();
        if (numbers == null) return ints;
        for (String part : numbers.split("[^0-9]+")) if (part.length() > 0) ints.add(Integer.valueOf(part));
        return ints;
    }

    static ArrayList<Integer> readInts(SQLiteDatabase db, String sql, String arg) {
        ArrayList<Integer> ints = new ArrayList<Integer>();
        Cursor c = db.rawQuery(sql, new String[]{arg});
        while (c.moveToNext()) ints.add(c.getInt(0));
        c.close();
        return ints;
    }

    static String key(DrawItem column) {
        return column.getDrawId() + "|" + column.getNumbers();
    }

    /**
     * A page of the list: the draws with stored columns, newest first, each with its columns.
     * Without fromDrawId the count draws after the newest start; with it the count draws below it.
     */
    static ArrayList<DrawItem> loadPage(Context context, SQLiteDatabase db, String fromDrawId, int start, int count) {
        Cursor c = fromDrawId == null
                ? db.rawQuery("select distinct draw_id from userarchive order by draw_id desc limit ? offset ?", new String[]{String.valueOf(count), String.valueOf(start)})
                : db.rawQuery("select distinct draw_id from userarchive where draw_id < ? order by draw_id desc limit ?", new String[]{fromDrawId, String.valueOf(count)});
        List<String> drawIds = new ArrayList<String>();
        while (c.moveToNext()) drawIds.add(c.getString(0));
        c.close();

        ArrayList<DrawItem> items = new ArrayList<DrawItem>();
        for (String drawId : drawIds) {
            String drawDate = "";
            List<String> drawNumbers = new ArrayList<String>();
            c = db.rawQuery("select draw_date, draw_number from drawsnumbers where draw_id = ? order by draw_number", new String[]{drawId});
            while (c.moveToNext()) {
                drawDate = c.getString(0);
                drawNumbers.add(c.getString(1));
            }
            c.close();
            String title = drawNumbers.isEmpty() ? MessageFormat.format(context.getString(R.string.hdArchiveDrawPending), drawId)
                    : MessageFormat.format(context.getString(R.string.hdArchiveDrawTitle), drawId, drawDate);
            items.add(new DrawItem(drawId, drawDate, join(drawNumbers), title, drawNumbers.toArray(new String[0]), null));

            c = db.rawQuery("select draw_date, numbers, jokers from userarchive where draw_id = ? order by id", new String[]{drawId});
            while (c.moveToNext()) {
                String date = c.getString(0) == null || c.getString(0).length() == 0 ? drawDate : c.getString(0);
                String[] numbers = c.getString(1) == null || c.getString(1).length() == 0 ? new String[0] : c.getString(1).split(",");
                String[] jokers = c.getString(2) == null || c.getString(2).length() == 0 ? new String[0] : c.getString(2).split(",");
                DrawItem column = new DrawItem(drawId, date, c.getString(1), "", numbers, jokers);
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

    static String join(Collection<String> parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) text.append(text.length() > 0 ? "," : "").append(part);
        return text.toString();
    }

    /** Rows of the archive list (layout hd_archive_row). */
    static class ArchiveAdapter extends ArrayAdapter<DrawItem> {

        ArrayList<String> folded;
        final Map<String, List<String>> drawNumbers = new HashMap<String, List<String>>();

        ArchiveAdapter(Context context, ArrayList<String> folded) {
            super(context, R.layout.hd_archive_row, new ArrayList<DrawItem>());
            this.folded = folded;
        }

        void addItems(List<DrawItem> items) {
            for (DrawItem item : items) {
                if (item.getCustomName().length() > 0) drawNumbers.put(item.getDrawId(), Arrays.asList(item.getNumbers().split(",")));
            }
            addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.hd_archive_row, parent, false);
            DrawItem item = getItem(position);
            boolean drawRow = item.getCustomName().length() > 0;
            boolean isFolded = folded != null && folded.contains(item.getDrawId());
            TextView title = (TextView) row.findViewById(R.id.hdArchiveRowTitle);
            LinearLayout numbers = (LinearLayout) row.findViewById(R.id.userArchiveColumnNumbers);
            numbers.removeAllViews();

            List<String> drawn = drawNumbers.get(item.getDrawId());
            for (int i = 0; item.getStandardNumber(i) != null; i++) {
                TextView number = new TextView(getContext());
                number.setText(item.getStandardNumber(i));
                number.setPadding(12, 4, 12, 4);
                number.setTypeface(null, drawRow ? Typeface.BOLD : Typeface.NORMAL);
                if (!drawRow && drawn != null && drawn.contains(item.getStandardNumber(i))) {
                    number.setBackgroundColor(getContext().getResources().getColor(R.color.hdArchiveMatch));
                }
                numbers.addView(number);
            }
            if (drawRow) {
                title.setText(item.getCustomName() + (isFolded ? " " + getContext().getString(R.string.hdArchiveFolded) : ""));
                row.setBackgroundColor(getContext().getResources().getColor(R.color.hdArchiveDrawRow));
                numbers.setVisibility(item.getNumbers().length() == 0 ? View.GONE : View.VISIBLE);
            } else {
                title.setText(item.getDrawId() + " · " + item.getDate()
                        + (item.matches >= 0 ? " · " + MessageFormat.format(getContext().getString(R.string.hdArchiveMatches), item.matches) : ""));
                row.setBackgroundColor(selected.containsKey(key(item)) ? getContext().getResources().getColor(R.color.hdArchiveSelected) : Color.TRANSPARENT);
                numbers.setVisibility(isFolded ? View.GONE : View.VISIBLE);
            }
            return row;
        }
    }

    /** Which part of the list to load: start and count in draws, and the draws folded up. */
    public static class PageParams {
        public String start = "0";
        public String count = "10";
        public String fromDrawId;
        public ArrayList<String> selectedDrawIds = new ArrayList<String>();
    }

    /** The progress dialog of a load or sync: with a count it shows progress up to it. */
    public static class ProgressHolder {
        public Dialog dialog;
        final ProgressDialog progress;

        public ProgressHolder(Activity activity, String message, Integer count) {
            progress = new ProgressDialog(activity);
            progress.setCancelable(false);
            progress.setMessage(message);
            if (count != null) progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            setCount(count);
            dialog = progress;
        }

        public void setMessage(String message) {
            progress.setMessage(message);
        }

        public void setCount(Integer count) {
            progress.setIndeterminate(count == null);
            if (count != null) progress.setMax(count);
        }

        void setProgress(int value) {
            progress.setProgress(value);
        }
    }

    /** (Re)loads the list from the first draw with the given pages, then returns to position. */
    public static class ColumnLoadTask extends AsyncTask<PageParams, Void, ArrayList<DrawItem>> {

        final Activity activity;
        final AppState appState;
        final View rootView;
        final String dbName;
        final AdapterView.OnItemClickListener clickListener;
        final AdapterView.OnItemLongClickListener longClickListener;
        final AbsListView.OnScrollListener scrollListener;
        final Dialog dialog;
        final int position;
        PageParams params;

        public ColumnLoadTask(Activity activity, AppState appState, View rootView, String dbName, AdapterView.OnItemClickListener clickListener,
                              AdapterView.OnItemLongClickListener longClickListener, AbsListView.OnScrollListener scrollListener, Dialog dialog, int position) {
            this.activity = activity;
            this.appState = appState;
            this.rootView = rootView;
            this.dbName = dbName;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.scrollListener = scrollListener;
            this.dialog = dialog;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            if (!dialog.isShowing()) dialog.show();
        }

        @Override
        protected ArrayList<DrawItem> doInBackground(PageParams... pages) {
            params = pages[0];
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            ArrayList<DrawItem> items = loadPage(activity, db, null, Integer.valueOf(params.start), Integer.valueOf(params.count));
            db.close();
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<DrawItem> items) {
            ListView list = (ListView) rootView.findViewById(R.id.user_archive_list_main_layout);
            ArchiveAdapter adapter = new ArchiveAdapter(activity, params.selectedDrawIds);
            adapter.addItems(items);
            list.setAdapter(adapter);
            list.setOnItemClickListener(clickListener);
            list.setOnItemLongClickListener(longClickListener);
            list.setOnScrollListener(scrollListener);
            if (position > 0 && position < items.size()) list.setSelection(position);
            if (dialog.isShowing()) dialog.dismiss();
        }
    }

    /** Appends the next draws (fromDrawId, count) to the list. */
    public static class PageLoadTask extends AsyncTask<PageParams, Void, ArrayList<DrawItem>> {

        final Activity activity;
        final AppState appState;
        final String dbName;
        final AdapterView.OnItemClickListener clickListener;
        final AdapterView.OnItemLongClickListener longClickListener;
        final View rootView;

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
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            ArrayList<DrawItem> items = loadPage(activity, db, pages[0].fromDrawId, 0, Integer.valueOf(pages[0].count));
            db.close();
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<DrawItem> items) {
            ListView list = (ListView) rootView.findViewById(R.id.user_archive_list_main_layout);
            if (items.isEmpty() || !(list.getAdapter() instanceof ArchiveAdapter)) return;
            ((ArchiveAdapter) list.getAdapter()).addItems(items);
            list.setOnItemClickListener(clickListener);
            list.setOnItemLongClickListener(longClickListener);
        }
    }

    /** What the archive's sync button works with: the devices, the selection and the sync tasks. */
    public static class SyncState {
        public SelectedSyncTask selectedSyncTask;
        public DeviceLoadTask deviceLoadTask;
        public SyncTask syncTask;

        /** The user's other devices; null until the server answered. */
        public Collection<String> getDevices() {
            return deviceLoadTask == null ? null : deviceLoadTask.devices;
        }

        public Collection<DrawItem> getSelectedColumns() {
            return selected.values();
        }

        public int getSelectedCount() {
            return selected.size();
        }
    }

    /** Fetches the user's other devices (the tokens registered with the server). */
    public static class DeviceLoadTask extends AsyncTask<Void, Void, ArrayList<String>> {

        final Activity activity;
        final String url;
        final Object userToken;
        volatile ArrayList<String> devices;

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

    /** The columns as the server takes them: drawID, drawDate, numbers, jokers. */
    static String columnsJson(Collection<DrawItem> columns) {
        JSONArray list = new JSONArray();
        try {
            for (DrawItem column : columns) {
                StringBuilder jokers = new StringBuilder();
                for (int i = 0; column.getJokerNumber(i) != null; i++) jokers.append(i > 0 ? "," : "").append(column.getJokerNumber(i));
                list.put(new JSONObject().put("drawID", column.getDrawId()).put("drawDate", column.getDate())
                        .put("numbers", column.getNumbers()).put("jokers", jokers.toString()));
            }
        } catch (JSONException e) {
            PrefsUtil.logError("UserArchiveHelper columns", e.toString());
        }
        return list.toString();
    }

    /** Sends the selected columns to the user's devices; the selection is cleared when they arrived. */
    public static class SelectedSyncTask extends AsyncTask<Void, Void, Integer> {

        final Activity activity;
        final ListView listView;
        final String url;
        final Object userToken;
        List<DrawItem> columns;

        public SelectedSyncTask(Activity activity, ListView listView, String url, Object userToken) {
            this.activity = activity;
            this.listView = listView;
            this.url = url;
            this.userToken = userToken;
        }

        public void clearSelection() {
            selected.clear();
            if (listView.getAdapter() instanceof BaseAdapter) ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            columns = new ArrayList<DrawItem>(selected.values());
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            JSONObject answer = ServerClient.postForJson(activity, ServerClient.withPath(url, "/syncusrcolumns.php"),
                    ServerClient.form("regID", userToken, "columns", columnsJson(columns)));
            return answer == null ? null : answer.optInt("JsonRespStored");
        }

        @Override
        protected void onPostExecute(Integer stored) {
            if (stored == null) {
                Toast.makeText(activity, R.string.hdSyncFailed, Toast.LENGTH_LONG).show();
                return;
            }
            for (DrawItem column : columns) selected.remove(key(column));
            if (listView.getAdapter() instanceof BaseAdapter) ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.hdSyncDone), stored, 0), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the selected columns to the user's devices and stores the columns the other devices
     * sent to this one, with progress in the holder's dialog (which the caller dismisses).
     */
    public static class SyncTask extends AsyncTask<Void, Integer, int[]> {

        final Activity activity;
        final AppState appState;
        final String dbName;
        final String url;
        final Object userToken;
        final Object drawItems;
        final Object drawerList;
        final Object apiKey;
        final ProgressHolder progress;
        final List<DrawItem> columns;

        public SyncTask(Activity activity, AppState appState, String dbName, String url, Object userToken, Object drawItems,
                        Object drawerList, Object apiKey, ProgressHolder progress) {
            this.activity = activity;
            this.appState = appState;
            this.dbName = dbName;
            this.url = url;
            this.userToken = userToken;
            this.drawItems = drawItems;
            this.drawerList = drawerList;
            this.apiKey = apiKey;
            this.progress = progress;
            this.columns = new ArrayList<DrawItem>(selected.values());
        }

        @Override
        protected int[] doInBackground(Void... voids) {
            JSONObject answer = ServerClient.postForJson(activity, ServerClient.withPath(url, "/syncusrcolumns.php"),
                    ServerClient.form("regID", userToken, "apiKey", apiKey, "columns", columnsJson(columns)));
            if (answer == null) return null;
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            for (int i = 0; i < columns.size(); i++) {
                db.execSQL("update userarchive set synced = 1 where draw_id = ? and numbers = ?", new Object[]{columns.get(i).getDrawId(), columns.get(i).getNumbers()});
                publishProgress(i + 1);
            }
            int received = 0;
            JSONArray incoming = answer.optJSONArray("JsonRespColumns");
            for (int i = 0; incoming != null && i < incoming.length(); i++) {
                JSONObject column = incoming.optJSONObject(i);
                String numbers = sortedNumbers(column.optString("numbers"));
                Cursor c = db.rawQuery("select count(*) from userarchive where draw_id = ? and numbers = ?", new String[]{column.optString("drawID"), numbers});
                c.moveToFirst();
                boolean known = c.getInt(0) > 0;
                c.close();
                if (known || numbers.length() == 0) continue;
                storeColumn(db, column.optInt("drawID"), column.optString("drawDate"), numbers, column.optString("jokers"));
                db.execSQL("update userarchive set synced = 1 where id = (select max(id) from userarchive)");
                received++;
            }
            db.close();
            return new int[]{answer.optInt("JsonRespStored"), received};
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress.setProgress(values[0]);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(int[] result) {
            if (result == null) {
                Toast.makeText(activity, R.string.hdSyncFailed, Toast.LENGTH_LONG).show();
                return;
            }
            for (DrawItem column : columns) selected.remove(key(column));
            if (result[1] > 0) {
                FilterActions.updateDrawerItems(activity, appState, dbName, (ArrayList<DrawItem>) drawItems, (ListView) drawerList, "", "");
            }
            Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.hdSyncDone), result[0], result[1]), Toast.LENGTH_LONG).show();
        }
    }
}
