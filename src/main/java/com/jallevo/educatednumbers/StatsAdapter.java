/*
 * Computes pattern statistics over the stored draws and shows them as a sortable table.
 * LoadStatsTask reads the draws in the background, drawValues turns each draw into values per
 * kind, and buildRows groups equal values into rows that collect the ids of the draws they came
 * from. sort orders a copy, and onPostExecute swaps it into the adapter and marks the sorted
 * header. The AdapterState passed in caches the built rows, so a header click through handleClick
 * only sorts again.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StatsAdapter extends BaseAdapter {
    /** Row views get this id + position, so DetailsDialog finds the clicked row of the table shown last. */
    static final int ROW_ID_BASE = 0x00A00000;
    /**
     * The position of each kind matters. drawValues fills the first 13 kinds by index, KIND_LABELS
     * must line up entry by entry, and sort uses the position as a tie-break.
     */
    static final String[] KINDS = {"sum", "delaySum", "totalSum", "diffSum", "oddEven", "smallBig", "decades",
            "delayGroups", "totalGroups", "couple", "triplet", "consecutive", "common", "number"};
    static final int[] KIND_LABELS = {R.string.kindSum, R.string.kindDelaySum, R.string.kindTotalSum, R.string.kindDiffSum,
            R.string.kindOddEven, R.string.kindSmallBig, R.string.kindDecades, R.string.kindDelayGroups, R.string.kindTotalGroups,
            R.string.kindCouple, R.string.kindTriplet, R.string.kindConsecutive, R.string.kindCommon, R.string.kindNumber};
    /** First kind of screens 4, 5, 6. */
    private static final int[] SCREEN_KINDS = {0, 4, 9, 13};
    private static final int[] HEADER_IDS = {R.id.statsHeadKind, R.id.statsHeadValue, R.id.statsHeadTimes, R.id.statsHeadPercent, R.id.statsHeadLast};
    private static final int[] CELL_IDS = {R.id.statsCellKind, R.id.statsCellValue, R.id.statsCellTimes, R.id.statsCellPercent, R.id.statsCellLast};
    /**
     * Pairs by index with HEADER_IDS. The times and percent headers both sort by appearances;
     * onPostExecute never marks index 3, so only the times header gets the arrow.
     */
    private static final String[] HEADER_COLUMNS = {"kind", "value", "appearances", "appearances", "lastAppearDrawID"};

    /**
     * The adapter most recently filled by onPostExecute.
     */
    static StatsAdapter shown;

    private final Activity activity;
    ArrayList<Row> rows = new ArrayList<>();
    int draws;
    /**
     * Visibility copied from the "last" header and applied to the percent and last cells of every
     * row.
     */
    int lastShown = View.VISIBLE;

    public StatsAdapter(Activity activity) {
        this.activity = activity;
    }

    static class Row {
        String kind, label, value;
        long sortValue;
        int lastAppearDrawID, drawsAgo;
        ArrayList<Integer> drawIds = new ArrayList<>();

        /**
         * Example: 3 appearances over 40 draws gives 7.5. Zero draws gives 0 instead of dividing
         * by zero.
         */
        double percent(int draws) {
            return draws == 0 ? 0 : drawIds.size() * 100.0 / draws;
        }
    }

    public static class AdapterState {
        ArrayList<Row> rows;
        int draws;
    }

    public static class QueryParams {
        public boolean firstLoad, reverseOrder, allocationsEnabled, allocationsReversed, combinationsEnabled, combinationsReversed;
        public String orderClause, allocationsOrder, combinationsOrder, databaseName;
        public Activity activity;
        public AppState appState;
        public View rootView;

        /**
         * The allocations screen wins over combinations, and the general order applies only when
         * neither is enabled; reversed() follows the same choice.
         */
        String order() {
            return allocationsEnabled ? allocationsOrder : combinationsEnabled ? combinationsOrder : orderClause;
        }

        boolean reversed() {
            return allocationsEnabled ? allocationsReversed : combinationsEnabled ? combinationsReversed : reverseOrder;
        }
    }

    public static class LoadStatsTask extends AsyncTask<QueryParams, Void, ArrayList<Row>> {
        private final StatsAdapter adapter;
        private final QueryParams params;
        private final AdapterState state;

        public LoadStatsTask(StatsAdapter adapter, QueryParams params, AdapterState state, Object unused) {
            this.adapter = adapter;
            this.params = params;
            this.state = state;
        }

        @Override
        protected ArrayList<Row> doInBackground(QueryParams... query) {
            // The varargs are ignored; the parameters given to the constructor are used.
            QueryParams q = params;
            // Rows are built only while the state holds none. Later runs sort the cached rows
            // again, so newly stored draws appear only with a fresh AdapterState.
            if (state.rows == null) {
                int screen = q.allocationsEnabled ? 1 : q.combinationsEnabled ? 2 : 0;
                ArrayList<StatsHelper.Draw> stored = StatsHelper.readDraws(q.activity, q.appState, q.databaseName, false);
                // The kinds are taken from KINDS between two neighbouring SCREEN_KINDS entries:
                // screen 0 gets indices 0 to 3, screen 1 gets 4 to 8, and screen 2 gets 9 to 12.
                state.rows = buildRows(q.activity, stored, q.appState.settings.numbersCount, Arrays.asList(KINDS).subList(SCREEN_KINDS[screen], SCREEN_KINDS[screen + 1]));
                state.draws = stored.size();
            }
            // Sorting a copy keeps the cached rows in build order.
            ArrayList<Row> sorted = new ArrayList<>(state.rows);
            sort(sorted, q.order(), q.reversed());
            return sorted;
        }

        @Override
        protected void onPostExecute(ArrayList<Row> sorted) {
            View root = params.rootView;
            adapter.rows = sorted;
            adapter.draws = state.draws;
            // Read from the header because configure may have hidden it; getView applies the same
            // visibility to the cells.
            adapter.lastShown = root.findViewById(R.id.statsHeadLast).getVisibility();
            shown = adapter;
            ListView list = root.findViewById(R.id.statsList);
            // setAdapter is called only when the list shows another adapter; otherwise a data
            // change is reported, which keeps the scroll position.
            if (list.getAdapter() != adapter) {
                list.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            TextView empty = root.findViewById(R.id.statsEmpty);
            empty.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
            String order = params.order();
            for (int i = 0; i < HEADER_IDS.length; i++) {
                TextView header = root.findViewById(HEADER_IDS[i]);
                // The header's own text is kept in its tag on the first pass, so arrows are not
                // appended again on later sorts.
                if (header.getTag() == null) header.setTag(header.getText().toString());
                // Matches the clause by its last word: "order by appearances" fits both index 2
                // and index 3, and index 3 is excluded. ▲ means ascending, ▼ reversed.
                boolean sortedBy = order != null && order.endsWith(HEADER_COLUMNS[i]) && i != 3;
                header.setText(header.getTag() + (sortedBy ? (params.reversed() ? " \u25BC" : " \u25B2") : ""));
            }
        }
    }

    /**
     * Builds, for each draw in order, a map from kind to the values it shows. Each draw is
     * measured only against earlier draws, because last and count are updated after its values are
     * stored. The draws must therefore be in chronological order.
     */
    static ArrayList<Map<String, List<String>>> drawValues(List<StatsHelper.Draw> draws, int numbersCount) {
        ArrayList<Map<String, List<String>>> result = new ArrayList<>();
        // last holds -1 for a number never drawn, so its delay at draw i is i. Example: drawn last
        // at index 2 and seen again at i = 6 gives delay 3.
        int[] last = new int[numbersCount + 1], count = new int[numbersCount + 1];
        Arrays.fill(last, -1);
        int[] previous = new int[0];
        for (int i = 0; i < draws.size(); i++) {
            int[] d = draws.get(i).numbers;
            Map<String, List<String>> v = new LinkedHashMap<>();
            int sum = 0, delaySum = 0, totalSum = 0, odd = 0, small = 0, frequent = 0, consecutive = 0, common = 0, allCounts = 0;
            int[] decades = new int[numbersCount / 10 + 1], delayGroups = new int[3];
            // allCounts is the total of all appearances before this draw.
            for (int x = 1; x <= numbersCount; x++) allCounts += count[x];
            for (int j = 0; j < d.length; j++) {
                // Out-of-range numbers are clamped into 1..numbersCount for the array-based
                // figures. Couples and triplets below take the partners straight from d.
                int x = Math.min(Math.max(d[j], 1), numbersCount);
                int delay = i - last[x] - 1;
                sum += x;
                delaySum += delay;
                totalSum += count[x];
                if (x % 2 == 1) odd++;
                if (x <= numbersCount / 2) small++;
                // A number counts as frequent when its count is at least the average. Example: 50
                // numbers with 200 earlier appearances gives an average of 4, so a count of 4
                // qualifies. On the first draw allCounts is 0 and nothing is frequent.
                if (count[x] * numbersCount >= allCounts && allCounts > 0) frequent++;
                // x / 10 buckets 1–9 in slot 0, 10–19 in slot 1, and so on. With 50 numbers the
                // array has 6 slots and 50 sits alone in the last one.
                decades[x / 10]++;
                // Delay groups are below 5, 5 to 9, and 10 or more.
                delayGroups[delay < 5 ? 0 : delay < 10 ? 1 : 2]++;
                // Comparing with the entry before assumes the numbers are ascending, which the
                // query in readDraws provides.
                if (j > 0 && d[j - 1] + 1 == x) consecutive++;
                for (int p : previous) if (p == x) common++;
                put(v, "number", String.valueOf(x));
                // Every pair and triple in array order: draw {1, 2, 3} gives couples 1-2, 1-3, 2-3
                // and the triplet 1-2-3.
                for (int k = j + 1; k < d.length; k++) {
                    put(v, "couple", x + "-" + d[k]);
                    for (int l = k + 1; l < d.length; l++) put(v, "triplet", x + "-" + d[k] + "-" + d[l]);
                }
            }
            // The entries follow KINDS index by index. diffSum is the last number minus the first,
            // the spread of an ascending draw. Couple and triplet are null here because they were
            // already added per pair above.
            Object[] single = {sum, delaySum, totalSum, d.length == 0 ? 0 : d[d.length - 1] - d[0], odd + "/" + (d.length - odd),
                    small + "/" + (d.length - small), StatsHelper.join(decades, "-"), StatsHelper.join(delayGroups, "-"),
                    frequent + "/" + (d.length - frequent), null, null, consecutive, common};
            // null entries are skipped, so couple and triplet keep only what the loop added.
            for (int k = 0; k < single.length; k++) if (single[k] != null) put(v, KINDS[k], String.valueOf(single[k]));
            result.add(v);
            // Only in-range numbers update the history, so unusual values never index outside the
            // arrays.
            for (int x : d) {
                if (x >= 1 && x <= numbersCount) {
                    last[x] = i;
                    count[x]++;
                }
            }
            previous = d;
        }
        return result;
    }

    private static void put(Map<String, List<String>> v, String kind, String value) {
        List<String> list = v.get(kind);
        if (list == null) v.put(kind, list = new ArrayList<>());
        list.add(value);
    }

    static String label(Activity activity, String kind) {
        // A kind missing from KINDS gives index -1 and throws ArrayIndexOutOfBoundsException.
        return activity.getString(KIND_LABELS[Arrays.asList(KINDS).indexOf(kind)]);
    }

    static ArrayList<Row> buildRows(Activity activity, List<StatsHelper.Draw> draws, int numbersCount, List<String> kinds) {
        Map<String, Row> byValue = new LinkedHashMap<>();
        ArrayList<Map<String, List<String>>> values = drawValues(draws, numbersCount);
        for (int i = 0; i < draws.size(); i++) {
            for (String kind : kinds) {
                // diffSum is bucketed by 5, and other kinds ending in "sum" by 10. Example: a sum
                // of 137 becomes "130-139", and a diffSum of 23 becomes "20-24".
                int width = kind.equals("diffSum") ? 5 : kind.toLowerCase().endsWith("sum") ? 10 : 0;
                for (String value : values.get(i).get(kind)) {
                    if (width > 0) {
                        int low = Integer.parseInt(value) / width * width;
                        value = low + "-" + (low + width - 1);
                    }
                    // The key joins kind and value, so equal values of different kinds stay in
                    // separate rows.
                    Row row = byValue.get(kind + ":" + value);
                    if (row == null) {
                        row = new Row();
                        row.kind = kind;
                        row.label = label(activity, kind);
                        row.value = value;
                        // Packs the numeric parts base 1000 so that values sort numerically:
                        // "130-139" gives 130139, "3/3" gives 3003, and "12-34-45" gives 12034045.
                        for (String part : value.split("[^0-9]+")) {
                            if (part.length() > 0) row.sortValue = row.sortValue * 1000 + Long.parseLong(part);
                        }
                        byValue.put(kind + ":" + value, row);
                    }
                    // Draws arrive oldest first, so lastAppearDrawID ends as the newest matching
                    // draw, and drawsAgo counts back from the newest draw, which gives 0.
                    row.drawIds.add(draws.get(i).id);
                    row.lastAppearDrawID = draws.get(i).id;
                    row.drawsAgo = draws.size() - 1 - i;
                }
            }
        }
        ArrayList<Row> rows = new ArrayList<>();
        for (Row row : byValue.values()) {
            // Triplets seen in only one draw are left out; every other row is kept.
            if (!row.kind.equals("triplet") || row.drawIds.size() > 1) rows.add(row);
        }
        return rows;
    }

    static void sort(ArrayList<Row> rows, String order, boolean reversed) {
        // The column is the last word of the clause: "order by appearances" gives "appearances". A
        // null order gives "", which falls through to the tie-breaks.
        String column = order == null ? "" : order.trim().substring(order.trim().lastIndexOf(' ') + 1);
        Collections.sort(rows, (a, b) -> {
            int r = column.equals("lastAppearDrawID") ? Integer.compare(a.lastAppearDrawID, b.lastAppearDrawID)
                    : column.equals("appearances") ? Integer.compare(a.drawIds.size(), b.drawIds.size())
                    : column.equals("value") ? Long.compare(a.sortValue, b.sortValue) : 0;
            // Ties go by position in KINDS, then by sortValue unless the value sort already used
            // it. reversed negates the whole result, tie-breaks included.
            if (r == 0) r = Arrays.asList(KINDS).indexOf(a.kind) - Arrays.asList(KINDS).indexOf(b.kind);
            if (r == 0 && !column.equals("value")) r = Long.compare(a.sortValue, b.sortValue);
            return reversed ? -r : r;
        });
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // getView gives the row view the same value as its id.
        return ROW_ID_BASE + position;
    }

    String[] cells(Row row) {
        // The cells follow CELL_IDS: label, value, times, percent with one decimal in US format,
        // and last appearance.
        return new String[]{row.label, row.value, String.valueOf(row.drawIds.size()), String.format(Locale.US, "%.1f", row.percent(draws)),
                StatsHelper.format(activity, R.string.statsLastAgo, String.valueOf(row.lastAppearDrawID), row.drawsAgo)};
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.stats_row, parent, false);
        // Recycled views keep their old id, so the id is set again on every bind.
        view.setId(ROW_ID_BASE + position);
        String[] cells = cells(rows.get(position));
        for (int i = 0; i < CELL_IDS.length; i++) {
            TextView cell = view.findViewById(CELL_IDS[i]);
            cell.setText(cells[i]);
            // Only the percent and last cells follow the header's visibility.
            if (i > 2) cell.setVisibility(lastShown);
        }
        return view;
    }

    public static void configure(View rootView, Object statsMode, int hiddenVisibility) {
        // Only an explicit Boolean.FALSE hides the columns; null or any other value leaves them as
        // they are.
        if (Boolean.FALSE.equals(statsMode)) {
            rootView.findViewById(R.id.statsHeadPercent).setVisibility(hiddenVisibility);
            rootView.findViewById(R.id.statsHeadLast).setVisibility(hiddenVisibility);
        }
    }

    public static void setClickListeners(View rootView, View.OnClickListener listener) {
        for (int id : HEADER_IDS) rootView.findViewById(id).setOnClickListener(listener);
        ((ListView) rootView.findViewById(R.id.statsList)).setOnItemClickListener((parent, view, position, id) -> listener.onClick(view));
    }

    public static void setLongClickListeners(View rootView, View.OnLongClickListener listener) {
        for (int id : HEADER_IDS) rootView.findViewById(id).setOnLongClickListener(listener);
        ((ListView) rootView.findViewById(R.id.statsList)).setOnItemLongClickListener((parent, view, position, id) -> {
            listener.onLongClick(view);
            // Returning true consumes the long click, so no ordinary click follows.
            return true;
        });
    }

    public static void createOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stats_export, menu);
    }

    public static QueryParams handleClick(int id, QueryParams params, StatsAdapter adapter, AdapterState state) {
        for (int i = 0; i < HEADER_IDS.length; i++) {
            if (HEADER_IDS[i] != id) continue;
            String order = "order by " + HEADER_COLUMNS[i];
            // Clicking the header of the current order flips its direction, and any other header
            // starts ascending. Example: ascending by value, a click on value reverses it, and a
            // second click makes it ascending again.
            boolean reversed = order.equals(params.order()) && !params.reversed();
            params.firstLoad = false;
            // All three screen orders are set together, so switching screens keeps the chosen
            // order.
            params.orderClause = params.allocationsOrder = params.combinationsOrder = order;
            params.reverseOrder = params.allocationsReversed = params.combinationsReversed = reversed;
            new LoadStatsTask(adapter, params, state, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            return params;
        }
        // null tells the caller the id belonged to no table header.
        return null;
    }
}
