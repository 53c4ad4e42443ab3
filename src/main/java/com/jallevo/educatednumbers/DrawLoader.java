package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The draws list: loading the stored draws newest first (a page at a time unless all are shown),
 * searching them, adding a draw by hand and emptying the draws for use without data.
 */
public class DrawLoader {

    /** Draws loaded for the list, newest first; filter is the search shown, null for the plain list. */
    public static class DrawsHolder {
        final List<String> drawIds = new ArrayList<String>();
        final List<String> dates = new ArrayList<String>();
        final List<List<Integer>> numbers = new ArrayList<List<Integer>>();
        final List<Integer> userColumns = new ArrayList<Integer>();
        int total;
        String filter;
        boolean loading;

        int size() {
            return drawIds.size();
        }

        void addAll(DrawsHolder other) {
            drawIds.addAll(other.drawIds);
            dates.addAll(other.dates);
            numbers.addAll(other.numbers);
            userColumns.addAll(other.userColumns);
            total = other.total;
        }
    }

    public static void setupList(Activity activity, AppState appState, View rootView, boolean iapEnabled, Object iapPurchased, boolean showAll) {
        ((TextView) rootView.findViewById(R.id.drawsListStatus)).setText(R.string.hdDrawsLoading);
        ((ListView) rootView.findViewById(R.id.drawsListMain)).setFastScrollEnabled(showAll);
    }

    public static void createOptionsMenu(Activity activity, Menu menu, AppState appState, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.actionBar_search, 0, R.string.hdDrawsSearch).setIcon(android.R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.actionBar_addNewDraw, 1, R.string.hdDrawsAdd).setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.actionBar_checkRemoteForNewDraw, 2, R.string.hdDrawsCheckServer).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, R.id.actionBar_exportData, 3, R.string.hdDrawsExport).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /** Asks for a draw id or some numbers and lists the draws with that id or holding all those numbers. */
    public static void search(final Activity activity, final AppState appState, final String dbName, final View rootView, final DrawListHost host) {
        final EditText input = new EditText(activity);
        input.setHint(R.string.hdDrawsSearchHint);
        new AlertDialog.Builder(activity).setTitle(R.string.hdDrawsSearch).setView(input)
                .setPositiveButton(R.string.hdDrawsSearch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (text.length() == 0) {
                            host.loadDraws();
                            return;
                        }
                        List<Integer> wanted = UserArchiveHelper.toInts(text);
                        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
                        DrawsHolder all = query(db, 0, -1);
                        db.close();
                        DrawsHolder found = new DrawsHolder();
                        for (int i = 0; i < all.size(); i++) {
                            boolean byId = wanted.size() == 1 && all.drawIds.get(i).equals(String.valueOf(wanted.get(0)));
                            if (byId || (!wanted.isEmpty() && all.numbers.get(i).containsAll(wanted))) {
                                found.drawIds.add(all.drawIds.get(i));
                                found.dates.add(all.dates.get(i));
                                found.numbers.add(all.numbers.get(i));
                                found.userColumns.add(all.userColumns.get(i));
                            }
                        }
                        found.total = found.size();
                        found.filter = text;
                        host.setDrawsHolder(found);
                        show(activity, appState, dbName, null, rootView, host, found, true);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /** Asks for a draw entered by the user (id, date, numbers) and stores it with its statistics. */
    public static void addNewDraw(final Activity activity, final AppState appState, final String dbName, final Object drawItems, final Object drawerList,
                                  String drawId, String date, View rootView, final DrawListHost host, boolean showAll) {
        View view = activity.getLayoutInflater().inflate(R.layout.hd_column_dialog, null);
        final EditText idInput = (EditText) view.findViewById(R.id.hdColumnDrawId);
        final EditText dateInput = (EditText) view.findViewById(R.id.hdColumnDate);
        final EditText numbersInput = (EditText) view.findViewById(R.id.hdColumnNumbers);
        view.findViewById(R.id.hdColumnJokers).setVisibility(View.GONE);
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        idInput.setText(drawId != null && drawId.length() > 0 ? drawId : nextDrawId(db));
        db.close();
        dateInput.setText(date != null && date.length() > 0 ? date : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        new AlertDialog.Builder(activity).setTitle(R.string.hdDrawsAdd).setView(view)
                .setPositiveButton(R.string.addNewDrawButtonName, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void onClick(DialogInterface dialog, int which) {
                        String id = idInput.getText().toString().trim();
                        String day = dateInput.getText().toString().trim();
                        List<Integer> numbers = UserArchiveHelper.toInts(numbersInput.getText().toString());
                        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
                        boolean exists = id.matches("[0-9]{1,9}") && !column(db, "select draw_id from drawsnumbers where draw_id = ? limit 1", id).isEmpty();
                        String message;
                        if (!id.matches("[0-9]{1,9}") || exists || !day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                            message = activity.getString(R.string.hdDrawsAddInvalid);
                        } else if (!DrawFetcher.valid(numbers, appState.settings.numbersToPick, appState.settings.numbersToPick, appState.settings.numbersCount)) {
                            message = MessageFormat.format(activity.getString(R.string.hdColumnInvalidNumbers), String.valueOf(appState.settings.numbersToPick),
                                    String.valueOf(appState.settings.numbersCount));
                        } else {
                            insertDraw(db, id, day, numbers);
                            message = MessageFormat.format(activity.getString(R.string.hdDrawsAdded), id, day);
                        }
                        db.close();
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        FilterActions.updateDrawerItems(activity, appState, dbName, (ArrayList<DrawItem>) drawItems, (ListView) drawerList, "", "");
                        host.loadDraws();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    static String nextDrawId(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select max(draw_id) + 1 from drawsnumbers", null);
        String next = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "1";
        c.close();
        return next;
    }

    /**
     * Stores a draw entered by the user (user_input 1) with the statistics of each number over the
     * draws before it: delay (0 when it came out in the draw before), appearances including this
     * draw, and the orders, average delay and percentage as the draws from the server get them.
     */
    static void insertDraw(SQLiteDatabase db, String drawId, String date, List<Integer> numbers) {
        db.beginTransaction();
        try {
            LinkedHashMap<String, Set<Integer>> earlier = new LinkedHashMap<String, Set<Integer>>();
            Cursor c = db.rawQuery("select draw_id, draw_number from drawsnumbers where draw_id < ? order by draw_id desc", new String[]{drawId});
            while (c.moveToNext()) {
                if (!earlier.containsKey(c.getString(0))) earlier.put(c.getString(0), new TreeSet<Integer>());
                earlier.get(c.getString(0)).add(c.getInt(1));
            }
            c.close();
            List<String> byDelay = column(db, "select draw_number from drawsnumbers where draw_date < ? group by draw_number order by delay_number", date);
            List<String> byAppearance = column(db, "select draw_number from drawsnumbers where draw_date < ? group by draw_number order by count(*)", date);
            for (int number : numbers) {
                int delay = -1, total = 1, index = 0;
                for (Set<Integer> draw : earlier.values()) {
                    if (draw.contains(number)) {
                        total++;
                        if (delay < 0) delay = index;
                    }
                    index++;
                }
                List<String> average = column(db, "select avg(delay_number) from drawsnumbers where draw_number = ? and draw_date < ?", String.valueOf(number), date);
                List<String> percent = column(db, "select round(CAST(count(*)*100 AS REAL)/CAST((select count(*) from drawsnumbers) AS REAL),7) from drawsnumbers where draw_number = ? group by draw_number", String.valueOf(number));
                db.execSQL("insert into drawsnumbers (draw_id, draw_date, draw_number, delay_number, delay_order, delay_avg, total_appear_number, total_appear_order, total_percent, user_input) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 1)",
                        new Object[]{drawId, date, number, delay < 0 ? earlier.size() : delay, indexOf(byDelay, number), average.isEmpty() ? null : average.get(0),
                                total, indexOf(byAppearance, number), percent.isEmpty() ? "0" : percent.get(0)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static List<String> column(SQLiteDatabase db, String sql, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    static Object indexOf(List<String> values, int number) {
        int index = values.indexOf(String.valueOf(number));
        return index < 0 ? null : index;
    }

    /** The page to reload the list as it is shown: {first, count}. */
    public static int[] getLastDraw(View rootView) {
        ListView list = (ListView) rootView.findViewById(R.id.drawsListMain);
        return new int[]{0, Math.max(30, list.getCount())};
    }

    /** Use without data: the draws are removed, the user's archive stays. */
    public static void rebuild(Activity activity, String dbName, AppState appState, Object unused) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        try {
            db.execSQL("delete from drawsnumbers");
            db.execSQL("delete from drawsjokers");
        } finally {
            db.close();
        }
    }

    /** count draws after the first start, newest first (count -1: all), with the user's columns per draw. */
    static DrawsHolder query(SQLiteDatabase db, int start, int count) {
        DrawsHolder holder = new DrawsHolder();
        holder.total = Integer.parseInt(DrawRepository.count(db, "select count(distinct draw_id) from drawsnumbers"));
        Map<String, Integer> columns = new HashMap<String, Integer>();
        Cursor c = db.rawQuery("select draw_id, count(*) from userarchive group by draw_id", null);
        while (c.moveToNext()) columns.put(c.getString(0), c.getInt(1));
        c.close();
        c = db.rawQuery("select draw_id, draw_date, group_concat(draw_number) from drawsnumbers group by draw_id, draw_date order by draw_id desc limit ? offset ?",
                new String[]{String.valueOf(count), String.valueOf(start)});
        while (c.moveToNext()) {
            List<Integer> numbers = UserArchiveHelper.toInts(c.getString(2));
            Collections.sort(numbers);
            holder.drawIds.add(c.getString(0));
            holder.dates.add(c.getString(1));
            holder.numbers.add(numbers);
            holder.userColumns.add(columns.containsKey(c.getString(0)) ? columns.get(c.getString(0)) : 0);
        }
        c.close();
        return holder;
    }

    /** Fills the list from holder; a tap shows the draw through the host, the list's end loads the next page. */
    static void show(final Activity activity, final AppState appState, final String dbName, final String url, final View rootView,
                     final DrawListHost host, final DrawsHolder holder, final boolean showAll) {
        ListView list = (ListView) rootView.findViewById(R.id.drawsListMain);
        list.setTag(host);
        list.setTag(R.id.drawsListStatus, url);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < holder.size(); i++) {
            StringBuilder line = new StringBuilder(holder.drawIds.get(i) + " · " + holder.dates.get(i) + "\n");
            for (int n : holder.numbers.get(i)) line.append(n).append("  ");
            if (holder.userColumns.get(i) > 0) line.append(activity.getString(R.string.userDrawExists));
            lines.add(line.toString().trim());
        }
        int first = list.getFirstVisiblePosition();
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, lines));
        if (first > 0 && first < lines.size()) list.setSelection(first);
        ((TextView) rootView.findViewById(R.id.drawsListStatus)).setText(holder.filter != null
                ? MessageFormat.format(activity.getString(R.string.hdDrawsFound), String.valueOf(holder.size()), holder.filter)
                : MessageFormat.format(activity.getString(R.string.hdDrawsShown), String.valueOf(holder.size()), String.valueOf(holder.total)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<Integer, String> numbers = new LinkedHashMap<Integer, String>();
                for (int n : holder.numbers.get(position)) numbers.put(numbers.size(), String.valueOf(n));
                String drawId = holder.drawIds.get(position);
                String msg = holder.userColumns.get(position) > 0
                        ? MessageFormat.format(activity.getString(R.string.hdDrawsColumns), String.valueOf(holder.userColumns.get(position))) + activity.getString(R.string.userDrawExists)
                        : "";
                host.showDraw(numbers, drawId, holder.dates.get(position), msg, url == null ? "" : url + "/draw.php?id=" + drawId, false);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                if (showAll || holder.filter != null || holder.loading || holder.size() >= holder.total || totalCount == 0
                        || firstVisible + visibleCount < totalCount) return;
                holder.loading = true;
                new LoadDrawsTask(activity, appState, dbName, url, rootView, host, null, null, false, false, true, false, false, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new int[]{holder.size(), 30});
            }
        });
    }

    /** Loads a page {first, count} of draws (all of them with showAll) into the list; a page after the first is appended. */
    public static class LoadDrawsTask extends AsyncTask<int[], Void, DrawsHolder> {

        final Activity activity;
        final AppState appState;
        final String dbName;
        final String url;
        final View rootView;
        final DrawListHost host;
        final boolean showAll;
        boolean append;

        public LoadDrawsTask(Activity activity, AppState appState, String dbName, String url, View rootView, DrawListHost host, Object drawItems,
                             Object drawerList, boolean canCheckRemote, boolean iapAvailable, boolean statsChosen, boolean iapEnabled,
                             boolean showAll, boolean userColumns) {
            this.activity = activity;
            this.appState = appState;
            this.dbName = dbName;
            this.url = url != null ? url : (String) rootView.findViewById(R.id.drawsListMain).getTag(R.id.drawsListStatus);
            this.rootView = rootView;
            this.host = host != null ? host : (DrawListHost) rootView.findViewById(R.id.drawsListMain).getTag();
            this.showAll = showAll;
        }

        @Override
        protected DrawsHolder doInBackground(int[]... pages) {
            int[] page = pages.length > 0 && pages[0] != null ? pages[0] : new int[]{0, 30};
            append = page[0] > 0;
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            DrawsHolder holder = query(db, showAll ? 0 : page[0], showAll ? -1 : page[1]);
            db.close();
            return holder;
        }

        @Override
        protected void onPostExecute(DrawsHolder loaded) {
            DrawsHolder holder = loaded;
            if (append && host.getDrawsHolder() != null) {
                holder = host.getDrawsHolder();
                holder.addAll(loaded);
                holder.loading = false;
            }
            host.setDrawsHolder(holder);
            show(activity, appState, dbName, url, rootView, host, holder, showAll);
        }
    }
}
