package com.jallevo.educatednumbers;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The table of the extended statistics screens: for every value a statistic of the draws took
 * (sums on screen 4, allocations on screen 5, combinations on screen 6) how many draws had it and
 * in which draw it last appeared. A row's view id is ROW_ID_BASE + its position, so a click on it
 * reaches DetailsDialog with an id that names the row.
 */
public class StatsAdapter extends BaseAdapter {
    static final int ROW_ID_BASE = 0x00A00000;
    static final String KIND_SUM = "sum", KIND_DELAY_SUM = "delaySum", KIND_TOTAL_SUM = "totalSum", KIND_DIFF_SUM = "diffSum",
            KIND_ODD_EVEN = "oddEven", KIND_SMALL_BIG = "smallBig", KIND_DECADES = "decades", KIND_DELAY_GROUPS = "delayGroups",
            KIND_TOTAL_GROUPS = "totalGroups", KIND_COUPLE = "couple", KIND_TRIPLET = "triplet",
            KIND_CONSECUTIVE = "consecutive", KIND_COMMON = "common", KIND_NUMBER = "number";
    static final String[] KINDS = {KIND_SUM, KIND_DELAY_SUM, KIND_TOTAL_SUM, KIND_DIFF_SUM, KIND_ODD_EVEN, KIND_SMALL_BIG, KIND_DECADES,
            KIND_DELAY_GROUPS, KIND_TOTAL_GROUPS, KIND_COUPLE, KIND_TRIPLET, KIND_CONSECUTIVE, KIND_COMMON, KIND_NUMBER};
    static final int[] KIND_LABELS = {R.string.hcKindSum, R.string.hcKindDelaySum, R.string.hcKindTotalSum, R.string.hcKindDiffSum,
            R.string.hcKindOddEven, R.string.hcKindSmallBig, R.string.hcKindDecades, R.string.hcKindDelayGroups, R.string.hcKindTotalGroups,
            R.string.hcKindCouple, R.string.hcKindTriplet, R.string.hcKindConsecutive, R.string.hcKindCommon, R.string.hcKindNumber};
    /** Kinds per screen 4, 5, 6. */
    static final List<List<String>> SCREEN_KINDS = Arrays.asList(
            Arrays.asList(KIND_SUM, KIND_DELAY_SUM, KIND_TOTAL_SUM, KIND_DIFF_SUM),
            Arrays.asList(KIND_ODD_EVEN, KIND_SMALL_BIG, KIND_DECADES, KIND_DELAY_GROUPS, KIND_TOTAL_GROUPS),
            Arrays.asList(KIND_COUPLE, KIND_TRIPLET, KIND_CONSECUTIVE, KIND_COMMON));
    private static final int[] HEADER_IDS = {R.id.hcStatsHeadKind, R.id.hcStatsHeadValue, R.id.hcStatsHeadTimes, R.id.hcStatsHeadPercent, R.id.hcStatsHeadLast};
    private static final String[] HEADER_COLUMNS = {"kind", "value", "appearances", "appearances", "lastAppearDrawID"};

    /** The table shown last; DetailsDialog reads the clicked row from it. */
    static StatsAdapter shown;

    private final Activity activity;
    ArrayList<Row> rows = new ArrayList<>();
    int draws;
    /** Visibility of the share and last-appearance cells, as configure left their headers. */
    int lastShown = View.VISIBLE;

    public StatsAdapter(Activity activity) {
        this.activity = activity;
    }

    /** One value of one statistic: the draws that had it, oldest first. */
    static class Row {
        String kind;
        String label;
        String value;
        long sortValue;
        int lastAppearDrawID;
        int drawsAgo;
        ArrayList<Integer> drawIds = new ArrayList<>();

        double percent(int draws) {
            return draws == 0 ? 0 : drawIds.size() * 100.0 / draws;
        }
    }

    /** Rows of a screen computed once, re-sorted on header clicks. */
    public static class AdapterState {
        ArrayList<Row> rows;
        int draws;
    }

    /**
     * What to load: the enabled statistic (allocations on screen 5, combinations on screen 6,
     * otherwise the sums of screen 4) with its order clause and direction.
     */
    public static class QueryParams {
        public boolean firstLoad;
        public String orderClause;
        public boolean reverseOrder;
        public boolean allocationsEnabled;
        public String allocationsOrder;
        public boolean allocationsReversed;
        public boolean combinationsEnabled;
        public String combinationsOrder;
        public boolean combinationsReversed;
        public Activity activity;
        public AppState appState;
        public String databaseName;
        public View rootView;

        int screen() {
            return allocationsEnabled ? 5 : combinationsEnabled ? 6 : 4;
        }

        String order() {
            return allocationsEnabled ? allocationsOrder : combinationsEnabled ? combinationsOrder : orderClause;
        }

        boolean reversed() {
            return allocationsEnabled ? allocationsReversed : combinationsEnabled ? combinationsReversed : reverseOrder;
        }

        QueryParams withOrder(String order, boolean reversed) {
            QueryParams q = new QueryParams();
            q.firstLoad = false;
            q.allocationsEnabled = allocationsEnabled;
            q.combinationsEnabled = combinationsEnabled;
            q.orderClause = q.allocationsOrder = q.combinationsOrder = order;
            q.reverseOrder = q.allocationsReversed = q.combinationsReversed = reversed;
            q.activity = activity;
            q.appState = appState;
            q.databaseName = databaseName;
            q.rootView = rootView;
            return q;
        }
    }

    /** Computes the rows of the screen's statistics from the stored draws and shows them sorted. */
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
            QueryParams q = query[0];
            if (state.rows == null) {
                SQLiteDatabase db = PrefsUtil.openDatabase(q.activity, q.appState, q.databaseName);
                ArrayList<StatsHelper.Draw> stored = StatsHelper.readDraws(db, false);
                PrefsUtil.closeDatabase(db);
                state.rows = buildRows(q.activity, stored, q.appState.settings.numbersCount, SCREEN_KINDS.get(q.screen() - 4));
                state.draws = stored.size();
            }
            ArrayList<Row> sorted = new ArrayList<>(state.rows);
            sort(sorted, q.order(), q.reversed());
            return sorted;
        }

        @Override
        protected void onPostExecute(ArrayList<Row> sorted) {
            adapter.rows = sorted;
            adapter.draws = state.draws;
            adapter.lastShown = params.rootView.findViewById(R.id.hcStatsHeadLast).getVisibility();
            shown = adapter;
            View root = params.rootView;
            ListView list = root.findViewById(R.id.hcStatsList);
            if (list.getAdapter() != adapter) {
                list.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            TextView empty = root.findViewById(R.id.hcStatsEmpty);
            empty.setText(R.string.hcStatsEmpty);
            empty.setVisibility(sorted.isEmpty() ? View.VISIBLE : View.GONE);
            String order = params.order();
            for (int i = 0; i < HEADER_IDS.length; i++) {
                TextView header = root.findViewById(HEADER_IDS[i]);
                if (header.getTag() == null) header.setTag(header.getText().toString());
                boolean sortedBy = order != null && order.endsWith(HEADER_COLUMNS[i]) && (i != 3);
                header.setText(header.getTag() + (sortedBy ? (params.reversed() ? " \u25BC" : " \u25B2") : ""));
            }
        }
    }

    /**
     * The statistics of every draw (oldest first) measured against the draws before it: each kind
     * with the value(s) the draw had. Sums and groups use the numbers' delays (draws since their
     * previous appearance) and appearances before the draw.
     */
    static ArrayList<Map<String, List<String>>> drawValues(List<StatsHelper.Draw> draws, int numbersCount) {
        ArrayList<Map<String, List<String>>> result = new ArrayList<>();
        int[] last = new int[numbersCount + 1];
        int[] count = new int[numbersCount + 1];
        Arrays.fill(last, -1);
        int[] previous = new int[0];
        for (int i = 0; i < draws.size(); i++) {
            int[] d = draws.get(i).numbers;
            Map<String, List<String>> v = new LinkedHashMap<>();
            int sum = 0, delaySum = 0, totalSum = 0, odd = 0, small = 0, frequent = 0, consecutive = 0, common = 0, allCounts = 0;
            int[] decades = new int[numbersCount / 10 + 1];
            int[] delayGroups = new int[3];
            for (int x = 1; x <= numbersCount; x++) allCounts += count[x];
            for (int j = 0; j < d.length; j++) {
                int x = Math.min(Math.max(d[j], 1), numbersCount);
                int delay = i - last[x] - 1;
                sum += x;
                delaySum += delay;
                totalSum += count[x];
                if (x % 2 == 1) odd++;
                if (x <= numbersCount / 2) small++;
                if (count[x] * numbersCount >= allCounts && allCounts > 0) frequent++;
                decades[x / 10]++;
                delayGroups[delay < 5 ? 0 : delay < 10 ? 1 : 2]++;
                if (j > 0 && d[j - 1] + 1 == x) consecutive++;
                for (int p : previous) if (p == x) common++;
                put(v, KIND_NUMBER, String.valueOf(x));
                for (int k = j + 1; k < d.length; k++) {
                    put(v, KIND_COUPLE, x + "-" + d[k]);
                    for (int l = k + 1; l < d.length; l++) put(v, KIND_TRIPLET, x + "-" + d[k] + "-" + d[l]);
                }
            }
            put(v, KIND_SUM, String.valueOf(sum));
            put(v, KIND_DELAY_SUM, String.valueOf(delaySum));
            put(v, KIND_TOTAL_SUM, String.valueOf(totalSum));
            put(v, KIND_DIFF_SUM, String.valueOf(d.length == 0 ? 0 : d[d.length - 1] - d[0]));
            put(v, KIND_ODD_EVEN, odd + "/" + (d.length - odd));
            put(v, KIND_SMALL_BIG, small + "/" + (d.length - small));
            put(v, KIND_DECADES, joinCounts(decades));
            put(v, KIND_DELAY_GROUPS, joinCounts(delayGroups));
            put(v, KIND_TOTAL_GROUPS, frequent + "/" + (d.length - frequent));
            put(v, KIND_CONSECUTIVE, String.valueOf(consecutive));
            put(v, KIND_COMMON, String.valueOf(common));
            result.add(v);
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

    private static String joinCounts(int[] counts) {
        StringBuilder s = new StringBuilder();
        for (int c : counts) s.append(s.length() > 0 ? "-" : "").append(c);
        return s.toString();
    }

    /** Sums are grouped in ranges (10 wide, differences 5 wide); other values stay as they are. */
    static String tableValue(String kind, String value) {
        int width = kind.equals(KIND_DIFF_SUM) ? 5 : kind.equals(KIND_SUM) || kind.equals(KIND_DELAY_SUM) || kind.equals(KIND_TOTAL_SUM) ? 10 : 0;
        if (width == 0) return value;
        int low = Integer.parseInt(value) / width * width;
        return low + "-" + (low + width - 1);
    }

    static String label(Activity activity, String kind) {
        return activity.getString(KIND_LABELS[Arrays.asList(KINDS).indexOf(kind)]);
    }

    static ArrayList<Row> buildRows(Activity activity, List<StatsHelper.Draw> draws, int numbersCount, List<String> kinds) {
        Map<String, Row> byValue = new LinkedHashMap<>();
        ArrayList<Map<String, List<String>>> values = drawValues(draws, numbersCount);
        for (int i = 0; i < draws.size(); i++) {
            for (String kind : kinds) {
                for (String raw : values.get(i).get(kind)) {
                    String value = tableValue(kind, raw);
                    Row row = byValue.get(kind + ":" + value);
                    if (row == null) {
                        row = new Row();
                        row.kind = kind;
                        row.label = label(activity, kind);
                        row.value = value;
                        for (String part : value.split("[^0-9]+")) {
                            if (part.length() > 0) row.sortValue = row.sortValue * 1000 + Long.parseLong(part);
                        }
                        byValue.put(kind + ":" + value, row);
                    }
                    row.drawIds.add(draws.get(i).id);
                    row.lastAppearDrawID = draws.get(i).id;
                    row.drawsAgo = draws.size() - 1 - i;
                }
            }
        }
        ArrayList<Row> rows = new ArrayList<>();
        for (Row row : byValue.values()) {
            if (!row.kind.equals(KIND_TRIPLET) || row.drawIds.size() > 1) rows.add(row);
        }
        return rows;
    }

    /** Orders by the column the order clause names (kind, value, appearances or lastAppearDrawID). */
    static void sort(ArrayList<Row> rows, String order, final boolean reversed) {
        final String column = order == null ? "" : order.trim().substring(order.trim().lastIndexOf(' ') + 1);
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                int r = column.equals("lastAppearDrawID") ? Integer.compare(a.lastAppearDrawID, b.lastAppearDrawID)
                        : column.equals("appearances") ? Integer.compare(a.drawIds.size(), b.drawIds.size())
                        : column.equals("value") ? Long.compare(a.sortValue, b.sortValue) : 0;
                if (r == 0) r = Arrays.asList(KINDS).indexOf(a.kind) - Arrays.asList(KINDS).indexOf(b.kind);
                if (r == 0 && !column.equals("value")) r = Long.compare(a.sortValue, b.sortValue);
                return reversed ? -r : r;
            }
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
        return ROW_ID_BASE + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.hc_stats_row, parent, false);
        Row row = rows.get(position);
        view.setId(ROW_ID_BASE + position);
        ((TextView) view.findViewById(R.id.hcStatsCellKind)).setText(row.label);
        ((TextView) view.findViewById(R.id.hcStatsCellValue)).setText(row.value);
        ((TextView) view.findViewById(R.id.hcStatsCellTimes)).setText(String.valueOf(row.drawIds.size()));
        ((TextView) view.findViewById(R.id.hcStatsCellPercent)).setText(String.format(Locale.US, "%.1f", row.percent(draws)));
        ((TextView) view.findViewById(R.id.hcStatsCellLast)).setText(MessageFormat.format(activity.getString(R.string.hcStatsLastAgo),
                String.valueOf(row.lastAppearDrawID), row.drawsAgo));
        view.findViewById(R.id.hcStatsCellPercent).setVisibility(lastShown);
        view.findViewById(R.id.hcStatsCellLast).setVisibility(lastShown);
        return view;
    }

    /**
     * Below the level of the extended statistics the share and last-appearance columns are
     * hidden; the values and their counts stay.
     */
    public static void configure(View rootView, Object statsMode, int hiddenVisibility) {
        if (Boolean.FALSE.equals(statsMode)) {
            rootView.findViewById(R.id.hcStatsHeadPercent).setVisibility(hiddenVisibility);
            rootView.findViewById(R.id.hcStatsHeadLast).setVisibility(hiddenVisibility);
        }
    }

    /** Headers and rows report their clicks to the listener (rows with their ROW_ID_BASE id). */
    public static void setClickListeners(View rootView, final View.OnClickListener listener) {
        for (int id : HEADER_IDS) rootView.findViewById(id).setOnClickListener(listener);
        ((ListView) rootView.findViewById(R.id.hcStatsList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClick(view);
            }
        });
    }

    /** The long click on a row is consumed here, so the row's click does not open a second dialog. */
    public static void setLongClickListeners(View rootView, final View.OnLongClickListener listener) {
        for (int id : HEADER_IDS) rootView.findViewById(id).setOnLongClickListener(listener);
        ((ListView) rootView.findViewById(R.id.hcStatsList)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onLongClick(view);
                return true;
            }
        });
    }

    public static void createOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.hc_stats_export, menu);
    }

    /**
     * A header click sorts by its column (again on the same column: the other direction) and
     * returns the new query; any other id returns null.
     */
    public static QueryParams handleClick(int id, QueryParams params, StatsAdapter adapter, AdapterState state) {
        for (int i = 0; i < HEADER_IDS.length; i++) {
            if (HEADER_IDS[i] != id) continue;
            String order = "order by " + HEADER_COLUMNS[i];
            QueryParams q = params.withOrder(order, order.equals(params.order()) && !params.reversed());
            new LoadStatsTask(adapter, q, state, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, q);
            return q;
        }
        return null;
    }

    /** Rows of the table in its current order, for the export. */
    static List<String[]> tableLines(StatsAdapter adapter) {
        List<String[]> lines = new ArrayList<>();
        for (Row row : adapter.rows) {
            lines.add(new String[]{row.label, row.value, String.valueOf(row.drawIds.size()),
                    String.format(Locale.US, "%.2f", row.percent(adapter.draws)), String.valueOf(row.lastAppearDrawID), String.valueOf(row.drawsAgo)});
        }
        return lines;
    }

    /** The ids of the draws whose statistic kind had the value (exact, not grouped). */
    static ArrayList<Integer> drawsWith(List<StatsHelper.Draw> draws, int numbersCount, String kind, String value) {
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Map<String, List<String>>> values = drawValues(draws, numbersCount);
        for (int i = 0; i < draws.size(); i++) {
            List<String> v = values.get(i).get(kind);
            if (v != null && v.contains(value)) ids.add(draws.get(i).id);
        }
        return ids;
    }

    static Map<Integer, StatsHelper.Draw> byId(List<StatsHelper.Draw> draws) {
        Map<Integer, StatsHelper.Draw> map = new HashMap<>();
        for (StatsHelper.Draw d : draws) map.put(d.id, d);
        return map;
    }
}
