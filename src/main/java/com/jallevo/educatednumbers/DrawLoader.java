/*
 * Lists the draws stored in the local drawsnumbers table, newest first, and lets the user search
 * them or add one by hand. Unfiltered lists load in pages as the user scrolls to the end, or all
 * at once when showAll is set. LoadDrawsTask reads a page off the UI thread, merges it into the
 * host's DrawsHolder when it is a follow-on page, and renders the rows. The ListView's tags carry
 * the host and the server URL, so a later task built with null for either recovers them from the
 * list. A draw added by hand has its statistics columns computed by SQL at insert time from the
 * draws stored before it.
 */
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

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DrawLoader {

    // draws: {id, date, "n,n,…", user columns}, newest first
    public static class DrawsHolder {
        final List<String[]> draws = new ArrayList<String[]>();
        /**
         * Number of distinct draws stored, or the number of matches for a search; the scroll
         * listener stops paging once draws holds this many.
         */
        int total;
        /**
         * Search text; when non-null the status line uses the found message and scroll paging is
         * off.
         */
        String filter;
        /**
         * True while a next-page task runs, so further scroll callbacks don't start another;
         * cleared when the appended page arrives.
         */
        boolean loading;
    }

    /**
     * Shows the loading text until a task fills the list; fast scroll only helps when every draw
     * is in the list.
     */
    public static void setupList(Activity activity, AppState appState, View rootView, boolean iapEnabled, Object iapPurchased, boolean showAll) {
        ((TextView) rootView.findViewById(R.id.drawsListStatus)).setText(R.string.initProcedureMsgLoading);
        ((ListView) rootView.findViewById(R.id.drawsListMain)).setFastScrollEnabled(showAll);
    }

    /**
     * Search and add appear in the action bar when there is room; the other two get no
     * show-as-action flag, and orders 2 and 3 keep them after the first two.
     */
    public static void createOptionsMenu(Activity activity, Menu menu, AppState appState, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.actionBar_search, 0, R.string.drawsSearch).setIcon(android.R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.actionBar_addNewDraw, 1, R.string.drawsAdd).setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.actionBar_checkRemoteForNewDraw, 2, R.string.doInternetUpdate);
        menu.add(Menu.NONE, R.id.actionBar_exportData, 3, R.string.drawsExport);
    }

    /**
     * Runs the search on the UI thread against every stored draw, then renders the matches
     * directly through LoadDrawsTask.show without a background load.
     */
    public static void search(final Activity activity, final AppState appState, final String dbName, final View rootView, final DrawListHost host) {
        final EditText input = new EditText(activity);
        input.setHint(R.string.drawsSearchHint);
        new AlertDialog.Builder(activity).setTitle(R.string.drawsSearch).setView(input)
                .setPositiveButton(R.string.drawsSearch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        // Empty input drops any search and reloads the normal list.
                        if (text.length() == 0) {
                            host.loadDraws();
                            return;
                        }
                        List<Integer> wanted = UserArchiveHelper.toInts(text);
                        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
                        DrawsHolder found = new DrawsHolder();
                        // A count of -1 reaches SQLite's LIMIT, which then returns every row.
                        for (String[] draw : query(db, 0, -1).draws) {
                            // And binds tighter than or: a single number matches the draw with
                            // that id, and any non-empty set matches draws holding all its
                            // numbers. If the text yields just 12, draw 12 and every draw
                            // containing 12 match; if it yields 3 and 17, only draws holding both
                            // match.
                            if (wanted.size() == 1 && draw[0].equals(String.valueOf(wanted.get(0)))
                                    || !wanted.isEmpty() && UserArchiveHelper.toInts(draw[2]).containsAll(wanted)) found.draws.add(draw);
                        }
                        db.close();
                        // Total equals the match count, so the status reads "n of n" and the
                        // scroll listener has nothing more to load.
                        found.total = found.draws.size();
                        found.filter = text;
                        host.setDrawsHolder(found);
                        // Passes showAll as true and url as null, so the URL comes from the list
                        // tag.
                        new LoadDrawsTask(activity, appState, dbName, null, rootView, host, null, null, false, false, true, false, true, false).show(found);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Builds the add dialog from the DrawFetcher form with the jokers field hidden, prefilled with
     * the next free draw id and today's date unless values are passed in.
     */
    public static void addNewDraw(final Activity activity, final AppState appState, final String dbName, final Object drawItems, final Object drawerList,
                                  String drawId, String date, View rootView, final DrawListHost host, boolean showAll) {
        final DrawFetcher form = new DrawFetcher(activity, appState, dbName, null, null);
        AlertDialog.Builder builder = form.buildDialog(null, null, null, null).setTitle(R.string.drawsAdd);
        form.jokersInput.setVisibility(View.GONE);
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        form.drawIdInput.setText(drawId != null && drawId.length() > 0 ? drawId : nextDrawId(db));
        db.close();
        // Locale.US keeps the digits ASCII, so the date passes the pattern check below and
        // compares as text against stored draw_date values.
        form.dateInput.setText(date != null && date.length() > 0 ? date : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        builder.setPositiveButton(R.string.addNewDrawButtonName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String id = (String) form.getDraw(0);
                String day = (String) form.getDraw(1);
                List<Integer> numbers = UserArchiveHelper.toInts((String) form.getDraw(2));
                SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
                // Pick is passed as both bounds to DrawFetcher.valid along with the highest
                // number.
                int pick = appState.settings.numbersToPick, highest = appState.settings.numbersCount;
                String message;
                // Rejected when the id isn't 1 to 9 digits (at most 999,999,999, inside the int
                // range), the date isn't four-two-two digits, or the id is already stored.
                if (!id.matches("[0-9]{1,9}") || !day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                        || !column(db, "select draw_id from drawsnumbers where draw_id = ? limit 1", id).isEmpty()) {
                    message = activity.getString(R.string.drawsAddInvalid);
                } else if (!DrawFetcher.valid(numbers, pick, pick, highest)) {
                    message = MessageFormat.format(activity.getString(R.string.columnInvalidNumbers), String.valueOf(pick), String.valueOf(highest));
                } else {
                    insertDraw(db, id, day, numbers);
                    message = MessageFormat.format(activity.getString(R.string.drawsAdded), id, day);
                }
                // The drawer counters and the list are refreshed in every outcome, including a
                // rejected entry.
                db.close();
                MessageHelper.show(activity, message);
                UserArchiveHelper.updateDrawer(activity, appState, dbName, drawItems, drawerList);
                host.loadDraws();
            }
        }).setNegativeButton(R.string.Cancel, null).show();
    }

    static String nextDrawId(SQLiteDatabase db) {
        // Max over an empty table is NULL and NULL + 1 stays NULL, giving "1" below; the aggregate
        // always yields one row, so get(0) has a value.
        String next = column(db, "select max(draw_id) + 1 from drawsnumbers").get(0);
        return next == null ? "1" : next;
    }

    /**
     * Inserts one drawsnumbers row per number, all in one transaction; the two rank lists are read
     * first and only count draws dated before this one.
     */
    static void insertDraw(SQLiteDatabase db, String drawId, String date, List<Integer> numbers) {
        // The 0-based place of a number in this list is stored as its delay_order; a number not
        // seen before the date gets NULL.
        List<String> byDelay = column(db, "select draw_number from drawsnumbers where draw_date < ? group by draw_number order by delay_number", date);
        // Numbers ordered by how often they appeared before the date; the place becomes
        // total_appear_order.
        List<String> byAppearance = column(db, "select draw_number from drawsnumbers where draw_date < ? group by draw_number order by count(*)", date);
        db.beginTransaction();
        try {
            for (int number : numbers) {
                // Bindings: ?1 id, ?2 date, ?3 number, ?4 and ?5 the two ranks. delay_number
                // counts distinct draws between the number's previous draw (or 0) and this one:
                // last seen in draw 40, new draw 45, draws 41 to 44 stored gives 4.
                // total_appear_number is earlier appearances plus one, total_percent its share of
                // all rows to 7 places (0 when none), and user_input 1 marks hand entry.
                db.execSQL("insert into drawsnumbers (draw_id, draw_date, draw_number, delay_number, delay_order, delay_avg, total_appear_number, total_appear_order, total_percent, user_input)"
                        + " select ?1, ?2, ?3, (select count(distinct draw_id) from drawsnumbers where draw_id < ?1 and draw_id > ifnull((select max(draw_id) from drawsnumbers where draw_number = ?3 and draw_id < ?1), 0)),"
                        + " ?4, (select avg(delay_number) from drawsnumbers where draw_number = ?3 and draw_date < ?2), (select count(*) + 1 from drawsnumbers where draw_number = ?3 and draw_id < ?1), ?5,"
                        + " ifnull((select round(CAST(count(*)*100 AS REAL)/CAST((select count(*) from drawsnumbers) AS REAL),7) from drawsnumbers where draw_number = ?3 group by draw_number), 0), 1",
                        new Object[]{drawId, date, number, indexOf(byDelay, number), indexOf(byAppearance, number)});
            }
            // Committed only if every insert ran; otherwise endTransaction rolls back and no part
            // of the draw stays.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * First column of every row as text, in cursor order; an empty list when the query returns
     * nothing.
     */
    static List<String> column(SQLiteDatabase db, String sql, String... args) {
        List<String> values = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) values.add(c.getString(0));
        c.close();
        return values;
    }

    static Object indexOf(List<String> values, int number) {
        int index = values.indexOf(String.valueOf(number));
        // NULL is bound as SQL NULL when the number is missing from the list.
        return index < 0 ? null : index;
    }

    public static int[] reloadRange(View rootView) {
        // Start 0 and at least 30 rows, or as many as the list holds now, so a reload keeps what
        // was already scrolled in: 75 loaded gives {0, 75}.
        return new int[]{0, Math.max(30, ((ListView) rootView.findViewById(R.id.drawsListMain)).getCount())};
    }

    /**
     * Empties both draw tables; the userarchive table is left alone.
     */
    public static void rebuild(Activity activity, String dbName, AppState appState, Object unused) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
        db.execSQL("delete from drawsnumbers");
        db.execSQL("delete from drawsjokers");
        db.close();
    }

    static DrawsHolder query(SQLiteDatabase db, int start, int count) {
        DrawsHolder holder = new DrawsHolder();
        // The total always counts the whole table, whatever page is read.
        holder.total = Integer.parseInt(DrawRepository.count(db, "select count(distinct draw_id) from drawsnumbers"));
        // The fourth column counts userarchive rows for the same draw id; LIMIT -1 returns every
        // row when the caller wants all draws.
        Cursor c = db.rawQuery("select draw_id, draw_date, group_concat(draw_number), (select count(*) from userarchive u where u.draw_id = d.draw_id)"
                + " from drawsnumbers d group by draw_id, draw_date order by draw_id desc limit ? offset ?", new String[]{String.valueOf(count), String.valueOf(start)});
        while (c.moveToNext()) holder.draws.add(new String[]{c.getString(0), c.getString(1), UserArchiveHelper.sortedNumbers(c.getString(2)), c.getString(3)});
        c.close();
        return holder;
    }

    /**
     * Executed with one int[] of {start, count}; only the constructor arguments kept in fields
     * affect it.
     */
    public static class LoadDrawsTask extends AsyncTask<int[], Void, DrawsHolder> {

        final Activity activity;
        final AppState appState;
        final String dbName;
        final String url;
        final View rootView;
        final DrawListHost host;
        final boolean showAll;
        /**
         * Set in the background when start is past 0, read in onPostExecute to merge instead of
         * replace.
         */
        boolean append;

        public LoadDrawsTask(Activity activity, AppState appState, String dbName, String url, View rootView, DrawListHost host, Object drawItems,
                             Object drawerList, boolean canCheckRemote, boolean iapAvailable, boolean statsChosen, boolean iapEnabled,
                             boolean showAll, boolean userColumns) {
            this.activity = activity;
            this.appState = appState;
            this.dbName = dbName;
            View list = rootView.findViewById(R.id.drawsListMain);
            // A null URL or host falls back to the tags an earlier show left on the list.
            this.url = url != null ? url : (String) list.getTag(R.id.drawsListStatus);
            this.rootView = rootView;
            this.host = host != null ? host : (DrawListHost) list.getTag();
            this.showAll = showAll;
        }

        @Override
        protected DrawsHolder doInBackground(int[]... pages) {
            int[] page = pages[0];
            append = page[0] > 0;
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, dbName);
            // ShowAll ignores the page and reads every draw.
            DrawsHolder holder = query(db, showAll ? 0 : page[0], showAll ? -1 : page[1]);
            db.close();
            return holder;
        }

        @Override
        protected void onPostExecute(DrawsHolder holder) {
            // A follow-on page joins the existing holder, the same object earlier scroll listeners
            // hold, so its loading flag is the one cleared here; with no holder yet the page
            // simply becomes the holder.
            if (append && host.getDrawsHolder() != null) {
                host.getDrawsHolder().draws.addAll(holder.draws);
                host.getDrawsHolder().total = holder.total;
                holder = host.getDrawsHolder();
                holder.loading = false;
            }
            host.setDrawsHolder(holder);
            show(holder);
        }

        /**
         * Rows are built in the order of holder.draws, so a click position indexes that list
         * directly.
         */
        void show(final DrawsHolder holder) {
            ListView list = (ListView) rootView.findViewById(R.id.drawsListMain);
            list.setTag(host);
            list.setTag(R.id.drawsListStatus, url);
            List<String> lines = new ArrayList<String>();
            for (String[] draw : holder.draws) {
                lines.add(draw[0] + " · " + draw[1] + "\n" + draw[2].replace(",", "  ") + ("0".equals(draw[3]) ? "" : "  " + activity.getString(R.string.userDrawExists)));
            }
            // The adapter is replaced on each call, so the first visible row is restored when it
            // still exists in the new list.
            int first = list.getFirstVisiblePosition();
            list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, lines));
            if (first > 0 && first < lines.size()) list.setSelection(first);
            ((TextView) rootView.findViewById(R.id.drawsListStatus)).setText(MessageFormat.format(activity.getString(holder.filter != null
                    ? R.string.drawsFound : R.string.drawsShown), String.valueOf(lines.size()), String.valueOf(holder.total), holder.filter));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String[] draw = holder.draws.get(position);
                    Map<Integer, String> numbers = new LinkedHashMap<Integer, String>();
                    // Keys 0, 1, 2… follow the order of the stored numbers text; LinkedHashMap
                    // keeps that order.
                    for (String n : draw[2].split(",")) numbers.put(numbers.size(), n);
                    String msg = "0".equals(draw[3]) ? ""
                            : MessageFormat.format(activity.getString(R.string.drawsColumns), draw[3]) + activity.getString(R.string.userDrawExists);
                    // The web link is the server URL plus draw.php with the id, or empty when no
                    // URL is known.
                    host.showDraw(numbers, draw[0], draw[1], msg, url == null ? "" : url + "/draw.php?id=" + draw[0], false);
                }
            });
            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                    // Loads only for an unfiltered paged list with more draws left, no load
                    // running, and its last row visible. With 30 rows, first visible 22 and 8
                    // visible, 22 + 8 reaches 30 and requests rows 30 to 59.
                    if (showAll || holder.filter != null || holder.loading || holder.draws.size() >= holder.total || totalCount == 0
                            || firstVisible + visibleCount < totalCount) return;
                    // Set before the task starts, because onScroll fires repeatedly while the end
                    // stays in view.
                    holder.loading = true;
                    // The thread pool keeps this load from queuing behind other AsyncTasks on the
                    // default serial executor.
                    new LoadDrawsTask(activity, appState, dbName, url, rootView, host, null, null, false, false, true, false, false, false)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new int[]{holder.draws.size(), 30});
                }
            });
        }
    }
}
