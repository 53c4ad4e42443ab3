package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Statistics of every number computed from the stored draws, their sorting and list rows, and the
 * marks (selected, standard, excluded) the numbers statistics screen keeps with their combinations.
 */
public class StatsHelper {
    static final String DATABASE = "jallevo.timemanianumbers.db";
    static final String[] SELECTION_KEYS = {"selectedNumbers", "standardNumbers", "excludedNumbers",
            "selectedJokers", "standardJokers", "excludedJokers"};
    /** Combinations up to this count are checked one by one against the filters. */
    static final long MAX_CHECKED_COMBINATIONS = 50000;

    private final Activity activity;
    private final String databaseName;
    private final AppState appState;

    public StatsHelper(Activity activity, AppState appState) {
        this(activity, DATABASE, appState);
    }

    public StatsHelper(Activity activity, String databaseName, AppState appState) {
        this.activity = activity;
        this.databaseName = databaseName;
        this.appState = appState;
    }

    /** Statistics of one number over the stored draws. users is -1 unless the server's counts were merged. */
    public static class NumberStat {
        public int number;
        public int delay;
        public double delayAvg;
        public int delayPrevious;
        public int total;
        public double percent;
        public int hotCold;
        public int users = -1;
        /** Draws read, and the draws hotCold counts over. */
        int draws;
        int hotColdDraws;
    }

    public static class NumberState {
        public boolean isSelected;
        public boolean isStandard;
        public boolean isExcluded;
        /** Numbers of the group already selected. */
        public int selectedCount;
    }

    /** Order per header: 0 none, 1 ascending, 2 descending. */
    public static class SortOrder {
        public int number;
        public int total;
        public int totalPerc;
        public int totalHotCold;
        public int delay;
        public int delayAvg;
        public int delayPrevious;
        public int userNumberOrder;
    }

    /** The screen's marks and statistics handed to updateNumberState and back. */
    public static class SelectionState {
        public CombinationUtils.Selection selection;
        public NumberStat[] standardStats;
        public NumberStat[] jokerStats;
        public SelectionSummary summary;
        public boolean refreshNeeded;

        public SelectionState(int numbersCount, int jokersCount) {
            standardStats = new NumberStat[numbersCount];
            jokerStats = new NumberStat[jokersCount];
        }
    }

    /**
     * optimiseWithDraws: the stored draws the combinations are checked against (0 when no number
     * is marked); maxCurrentlyReached: the marked numbers, standard first ("" when none).
     */
    public static class SelectionSummary {
        public int optimiseWithDraws;
        public String maxCurrentlyReached = "";
        int selected;
        int standard;
        int excluded;
        int jokers;
    }

    public static class CombinationsParams {
        /** Size of a column. */
        public int numbersCount;
        public List<Integer> standardNumbers;
        List<Integer> selectedNumbers;
        public FilterCriteria criteria;
        public String maxCurrentlyReached;
    }

    /**
     * Counts the columns of the marked numbers (every column holds all standard numbers and is
     * filled from the selected ones) and, when the filters are to be validated, how many of them
     * pass the filters against the stored draws.
     */
    public static class CombinationsTask extends AsyncTask<Void, Void, long[]> {
        private final Activity activity;
        private final AppState appState;
        private final String databaseName;
        private final View rootView;
        private final TextView[] numberViews;
        private final CombinationsParams params;
        private final boolean validate;
        private int[] firstValid;

        CombinationsTask(Activity activity, AppState appState, String databaseName, View rootView,
                         TextView[] numberViews, CombinationsParams params) {
            this.activity = activity;
            this.appState = appState;
            this.databaseName = databaseName;
            this.rootView = rootView;
            this.numberViews = numberViews;
            this.params = params;
            SharedPreferences prefs = PrefsUtil.getPreferences(activity);
            validate = params.criteria != null && prefs.getBoolean("combinationsValidateFilters", true)
                    && (params.standardNumbers.size() < params.numbersCount || prefs.getBoolean("combinationsValidateStandardFilters", false));
        }

        @Override
        protected void onPreExecute() {
            ((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsCount)).setText(activity.getString(R.string.hcCombinationsCounting));
        }

        @Override
        protected long[] doInBackground(Void... voids) {
            long all = countCombinations(params);
            if (!validate || all == 0 || all > MAX_CHECKED_COMBINATIONS) {
                return new long[]{all, -1};
            }
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
            List<int[]> draws = FilterCriteria.readDraws(db, params.criteria.drawId);
            PrefsUtil.closeDatabase(db);
            int size = appState.settings.numbersCount;
            int[] delays = new int[size + 1];
            int[] totals = new int[size + 1];
            Arrays.fill(delays, draws.size());
            for (int i = draws.size() - 1; i >= 0; i--) {
                for (int n : draws.get(i)) {
                    if (n > size) continue;
                    delays[n] = i;
                    totals[n]++;
                }
            }
            long valid = 0;
            for (int[] column : columns(params, Integer.MAX_VALUE)) {
                if (isCancelled()) return null;
                if (params.criteria.accepts(column, delays, totals, draws)) {
                    if (valid++ == 0) firstValid = column;
                }
            }
            return new long[]{all, valid};
        }

        @Override
        protected void onPostExecute(long[] count) {
            TextView view = rootView.findViewById(R.id.selectedNumbersCompinationsCount);
            view.setText(count[1] >= 0 ? MessageFormat.format(activity.getString(R.string.hcCombinationsCountValid), count[1], count[0])
                    : MessageFormat.format(activity.getString(count[0] > MAX_CHECKED_COMBINATIONS && validate
                    ? R.string.hcCombinationsTooMany : R.string.hcCombinationsCount), count[0]));
            if (firstValid != null) {
                showNumbers(numberViews, firstValid);
            }
        }
    }

    /** A stored draw: id, date and its numbers in ascending order. */
    static class Draw {
        int id;
        String date;
        int[] numbers;
    }

    /** The stored draws, oldest first; the extra numbers when jokers is set. */
    static ArrayList<Draw> readDraws(SQLiteDatabase db, boolean jokers) {
        Cursor c = db.rawQuery(jokers
                ? "select cast(draw_id as integer) id, draw_date, cast(draw_number_joker as integer) n from drawsjokers where is_extra_number = 0 order by id, n"
                : "select cast(draw_id as integer) id, draw_date, cast(draw_number as integer) n from drawsnumbers order by id, n", null);
        ArrayList<Draw> draws = new ArrayList<>();
        ArrayList<Integer> numbers = new ArrayList<>();
        Draw draw = null;
        while (c.moveToNext()) {
            if (draw == null || draw.id != c.getInt(0)) {
                if (draw != null) draw.numbers = toArray(numbers);
                numbers.clear();
                draw = new Draw();
                draw.id = c.getInt(0);
                draw.date = c.getString(1);
                draws.add(draw);
            }
            numbers.add(c.getInt(2));
        }
        if (draw != null) draw.numbers = toArray(numbers);
        c.close();
        return draws;
    }

    static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    static String join(int[] numbers) {
        StringBuilder s = new StringBuilder();
        for (int n : numbers) s.append(s.length() > 0 ? ", " : "").append(n);
        return s.toString();
    }

    /** True when the draws table holds at least one draw. */
    public static boolean isDatabaseReady(Activity activity, String databaseName, AppState appState) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
        try {
            Cursor c = db.rawQuery("select count(*) from drawsnumbers", null);
            c.moveToFirst();
            boolean ready = c.getInt(0) > 0;
            c.close();
            return ready;
        } catch (SQLiteException e) {
            PrefsUtil.logError("StatsHelper isDatabaseReady", e.toString());
            return false;
        } finally {
            PrefsUtil.closeDatabase(db);
        }
    }

    /**
     * Per number (of the main pool, or of the extra pool when jokers is set), over the stored
     * draws: the draws since it last came out, the average and the previous gap between its
     * appearances, its appearances and their share of all drawn numbers, and its appearances in
     * the last hotColdNoOfDraws draws. With the server's answer the count of user columns holding
     * the number is merged in.
     */
    public NumberStat[] readNumberStats(boolean jokers, JSONObject shared, int hotColdNoOfDraws) {
        int size = jokers ? appState.settings.jokersCount : appState.settings.numbersCount;
        NumberStat[] stats = new NumberStat[size];
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
        ArrayList<Draw> draws = readDraws(db, jokers);
        PrefsUtil.closeDatabase(db);
        int n = draws.size();
        int[] last = new int[size + 1];
        int[] previousGap = new int[size + 1];
        int[] gapSum = new int[size + 1];
        int[] count = new int[size + 1];
        int[] recent = new int[size + 1];
        Arrays.fill(last, -1);
        int drawn = 0;
        for (int i = 0; i < n; i++) {
            for (int x : draws.get(i).numbers) {
                if (x < 1 || x > size) continue;
                drawn++;
                previousGap[x] = i - last[x] - 1;
                gapSum[x] += previousGap[x];
                last[x] = i;
                count[x]++;
                if (i >= n - hotColdNoOfDraws) recent[x]++;
            }
        }
        Map<Integer, Integer> users = new HashMap<>();
        JSONArray counts = shared == null ? null : shared.optJSONArray(jokers ? "JsonRespJokers" : "JsonRespNumbers");
        for (int i = 0; counts != null && i < counts.length(); i++) {
            JSONObject o = counts.optJSONObject(i);
            if (o != null) users.put(o.optInt("number"), o.optInt("users"));
        }
        for (int x = 1; x <= size; x++) {
            NumberStat s = new NumberStat();
            s.number = x;
            s.delay = last[x] < 0 ? n : n - 1 - last[x];
            s.delayPrevious = previousGap[x];
            s.delayAvg = count[x] == 0 ? n : (double) gapSum[x] / count[x];
            s.total = count[x];
            s.percent = drawn == 0 ? 0 : count[x] * 100.0 / drawn;
            s.hotCold = recent[x];
            s.draws = n;
            s.hotColdDraws = Math.min(n, hotColdNoOfDraws);
            if (shared != null) s.users = users.containsKey(x) ? users.get(x) : 0;
            stats[x - 1] = s;
        }
        return stats;
    }

    private static int direction(int order, int compared) {
        return order == 2 ? -compared : compared;
    }

    /**
     * Sorts by the header whose order is set; delay-average, set in place next to another header,
     * sorts first. Ties keep the numbers ascending.
     */
    public void sortStats(NumberStat[] stats, final SortOrder o) {
        Arrays.sort(stats, new Comparator<NumberStat>() {
            @Override
            public int compare(NumberStat a, NumberStat b) {
                if (a == null || b == null) return a == b ? 0 : a == null ? 1 : -1;
                int r = o.delayAvg != 0 ? direction(o.delayAvg, Double.compare(a.delayAvg, b.delayAvg)) : 0;
                if (r == 0) {
                    r = o.number != 0 ? direction(o.number, Integer.compare(a.number, b.number))
                            : o.total != 0 ? direction(o.total, Integer.compare(a.total, b.total))
                            : o.totalPerc != 0 ? direction(o.totalPerc, Double.compare(a.percent, b.percent))
                            : o.totalHotCold != 0 ? direction(o.totalHotCold, Integer.compare(a.hotCold, b.hotCold))
                            : o.delay != 0 ? direction(o.delay, Integer.compare(a.delay, b.delay))
                            : o.delayPrevious != 0 ? direction(o.delayPrevious, Integer.compare(a.delayPrevious, b.delayPrevious))
                            : o.userNumberOrder != 0 ? direction(o.userNumberOrder, Integer.compare(a.users, b.users)) : 0;
                }
                return r != 0 ? r : Integer.compare(a.number, b.number);
            }
        });
    }

    /** A header row, one row per number, and the same for the extra numbers when there are any. */
    public ArrayList<NumberRow> buildRows(NumberStat[] standardStats, NumberStat[] jokerStats,
                                          CombinationUtils.Selection selection, boolean shared) {
        ArrayList<NumberRow> rows = new ArrayList<>();
        CombinationUtils.Selection sel = complete(selection);
        addRows(rows, standardStats, false, sel);
        if (jokerStats != null && jokerStats.length > 0 && jokerStats[0] != null) {
            addRows(rows, jokerStats, true, sel);
        }
        return rows;
    }

    private void addRows(ArrayList<NumberRow> rows, NumberStat[] stats, boolean jokers, CombinationUtils.Selection sel) {
        rows.add(new NumberRow(activity.getString(jokers ? R.string.hcJokersHeader : R.string.hcNumbersHeader), jokers));
        List<List<Integer>> marks = lists(sel, jokers);
        for (NumberStat s : stats) {
            if (s == null) continue;
            String data = MessageFormat.format(activity.getString(R.string.hcNumberStatsData), s.delay,
                    String.format(Locale.US, "%.1f", s.delayAvg), s.delayPrevious, s.total,
                    String.format(Locale.US, "%.2f", s.percent), s.hotColdDraws, s.hotCold);
            if (s.users >= 0) data += "\n" + MessageFormat.format(activity.getString(R.string.hcNumberUsers), s.users);
            NumberRow row = new NumberRow(null, s, jokers, MessageFormat.format(activity.getString(R.string.hcNumberLabel), String.valueOf(s.number)), data);
            row.selected = marks.get(0).contains(s.number);
            row.standard = marks.get(1).contains(s.number);
            row.excluded = marks.get(2).contains(s.number);
            rows.add(row);
        }
    }

    private static final int[] HEADER_IDS = {R.id.tViewStatsNumber, R.id.tViewStatsNumberUser, R.id.tViewStatsDelay, R.id.tViewStatsDelayAvg,
            R.id.tViewStatsDelayPrevious, R.id.tViewStatsTotal, R.id.tViewStatsTotalPerc, R.id.tViewStatsTotalHotCold};

    /** Marks the sorted header(s) with an arrow: up ascending, down descending. */
    public void updateSortHeaders(View rootView, SortOrder o) {
        int[] orders = {o.number, o.userNumberOrder, o.delay, o.delayAvg, o.delayPrevious, o.total, o.totalPerc, o.totalHotCold};
        for (int i = 0; i < HEADER_IDS.length; i++) {
            TextView header = rootView.findViewById(HEADER_IDS[i]);
            if (header == null) continue;
            if (header.getTag() == null) header.setTag(header.getText().toString());
            header.setText(header.getTag() + (orders[i] == 1 ? " \u25B2" : orders[i] == 2 ? " \u25BC" : ""));
        }
    }

    /** The options menu of the numbers statistics screen, or the refresh item of the shared numbers screen. */
    public static void createOptionsMenu(Menu menu, MenuInflater inflater, boolean shared) {
        inflater.inflate(shared ? R.menu.hc_shared_numbers : R.menu.hc_numbers_stats, menu);
    }

    /**
     * Generate items: open the generate screen with the marked numbers; refresh: reload the
     * statistics. Returns false for items of others.
     */
    public static boolean handleOptionsItem(Activity activity, AppState appState, String databaseName, boolean iapEnabled,
                                            Object drawItems, Object drawerList, String url, Object userToken,
                                            MenuItem item, CombinationUtils.Selection selection,
                                            MainActivityListener listener, NumbersStatsCallbacks callbacks) {
        int id = item.getItemId();
        if (id == R.id.hcActionNumbersToGenerate || id == R.id.hcActionJokersToGenerate) {
            listener.showFragmentWithData(toBundle(selection), 0);
            return true;
        }
        if (id == R.id.hcActionStatsRefresh) {
            callbacks.loadData(R.id.numbers_stats_main_layout, PrefsUtil.getPreferences(activity).getInt("hotColdNoOfDraws", 20));
            return true;
        }
        return false;
    }

    /**
     * A marked-number view shows the draws holding that number; without a view (the row of
     * marked numbers) the draws holding at least two of the numbers shown, most matches first.
     */
    public static void handleNumberViewClick(Activity activity, AppState appState, String databaseName, boolean iapEnabled,
                                             Object drawItems, Object drawerList, String url, Object userToken,
                                             View rootView, View clicked, TextView[] numberViews, TextView[] jokerViews) {
        ArrayList<Integer> numbers = new ArrayList<>();
        for (TextView v : clicked != null ? new TextView[]{(TextView) clicked} : numberViews) {
            try {
                numbers.add(Integer.valueOf(v.getText().toString().trim()));
            } catch (NumberFormatException e) {
                // an empty slot
            }
        }
        if (numbers.isEmpty()) return;
        showDrawsHolding(activity, appState, databaseName, numbers, Math.min(2, numbers.size()));
    }

    /** Lists the stored draws that hold at least minMatches of the numbers. */
    static void showDrawsHolding(Activity activity, AppState appState, String databaseName, final List<Integer> numbers, int minMatches) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
        ArrayList<Draw> draws = readDraws(db, false);
        PrefsUtil.closeDatabase(db);
        final Map<Draw, Integer> matches = new HashMap<>();
        ArrayList<Draw> found = new ArrayList<>();
        for (Draw d : draws) {
            int m = 0;
            for (int x : d.numbers) if (numbers.contains(x)) m++;
            if (m >= minMatches) {
                matches.put(d, m);
                found.add(d);
            }
        }
        Collections.sort(found, new Comparator<Draw>() {
            @Override
            public int compare(Draw a, Draw b) {
                int r = matches.get(b) - matches.get(a);
                return r != 0 ? r : b.id - a.id;
            }
        });
        ArrayList<String> lines = new ArrayList<>();
        for (Draw d : found) {
            lines.add(numbers.size() == 1 ? MessageFormat.format(activity.getString(R.string.hcDrawLine), String.valueOf(d.id), d.date, join(d.numbers))
                    : MessageFormat.format(activity.getString(R.string.hcDrawLineMatches), String.valueOf(d.id), d.date, join(d.numbers), matches.get(d)));
        }
        if (lines.isEmpty()) lines.add(activity.getString(R.string.hcHistoryNone));
        DetailsDialog.showLines(activity, MessageFormat.format(activity.getString(R.string.hcHistoryTitle), join(toArray(numbers))), lines);
    }

    /** Marks of the six lists: the number is in at most one list of its group. */
    public static NumberState getNumberState(int number, List<Integer> selected, List<Integer> standard, List<Integer> excluded) {
        NumberState state = new NumberState();
        state.isSelected = selected != null && selected.contains(number);
        state.isStandard = standard != null && standard.contains(number);
        state.isExcluded = excluded != null && excluded.contains(number);
        state.selectedCount = selected == null ? 0 : selected.size();
        return state;
    }

    /** The line of mark counts; a tap opens the description. */
    public static void initDescription(AppState appState, View rootView, final String title, final String description) {
        ViewGroup box = rootView.findViewById(R.id.userArchiveNumberStatSummaries);
        final Context context = rootView.getContext();
        TextView summary = new TextView(context);
        summary.setId(R.id.hcSelectionSummaryLine);
        summary.setPadding(8, 4, 8, 4);
        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setTitle(title).setMessage(description)
                        .setPositiveButton(R.string.wordAcceptValueWindowButton, null).show();
            }
        });
        box.addView(summary);
    }

    public static CombinationUtils.Selection selectionFromArguments(Bundle arguments) {
        CombinationUtils.Selection sel = complete(null);
        List<List<Integer>> lists = allLists(sel);
        for (int i = 0; i < SELECTION_KEYS.length; i++) {
            ArrayList<Integer> values = arguments.getIntegerArrayList(SELECTION_KEYS[i]);
            if (values != null) lists.get(i).addAll(values);
        }
        return sel;
    }

    static Bundle toBundle(CombinationUtils.Selection selection) {
        Bundle bundle = new Bundle();
        List<List<Integer>> lists = allLists(complete(selection));
        for (int i = 0; i < SELECTION_KEYS.length; i++) {
            bundle.putIntegerArrayList(SELECTION_KEYS[i], new ArrayList<>(lists.get(i)));
        }
        return bundle;
    }

    /** The marks saved by the last change on the screen (preference "numbersStats" + list name, numbers joined by commas). */
    public static CombinationUtils.Selection selectionFromPreferences(AppState appState, SharedPreferences prefs) {
        CombinationUtils.Selection sel = complete(null);
        List<List<Integer>> lists = allLists(sel);
        for (int i = 0; i < SELECTION_KEYS.length; i++) {
            for (String s : prefs.getString("numbersStats_" + SELECTION_KEYS[i], "").split(",")) {
                if (s.length() > 0) lists.get(i).add(Integer.valueOf(s));
            }
        }
        return sel;
    }

    private static void saveSelection(Activity activity, CombinationUtils.Selection selection) {
        SharedPreferences.Editor editor = PrefsUtil.getPreferences(activity).edit();
        List<List<Integer>> lists = allLists(selection);
        for (int i = 0; i < SELECTION_KEYS.length; i++) {
            StringBuilder s = new StringBuilder();
            for (Integer x : lists.get(i)) s.append(s.length() > 0 ? "," : "").append(x);
            editor.putString("numbersStats_" + SELECTION_KEYS[i], s.toString());
        }
        editor.apply();
    }

    /** The selection with every list present. */
    static CombinationUtils.Selection complete(CombinationUtils.Selection selection) {
        CombinationUtils.Selection s = selection != null ? selection : new CombinationUtils.Selection();
        if (s.selectedNumbers == null) s.selectedNumbers = new ArrayList<>();
        if (s.standardNumbers == null) s.standardNumbers = new ArrayList<>();
        if (s.excludedNumbers == null) s.excludedNumbers = new ArrayList<>();
        if (s.selectedJokers == null) s.selectedJokers = new ArrayList<>();
        if (s.standardJokers == null) s.standardJokers = new ArrayList<>();
        if (s.excludedJokers == null) s.excludedJokers = new ArrayList<>();
        return s;
    }

    private static List<List<Integer>> allLists(CombinationUtils.Selection s) {
        return Arrays.asList(s.selectedNumbers, s.standardNumbers, s.excludedNumbers, s.selectedJokers, s.standardJokers, s.excludedJokers);
    }

    /** Selected, standard and excluded list of one group. */
    private static List<List<Integer>> lists(CombinationUtils.Selection s, boolean jokers) {
        return allLists(s).subList(jokers ? 3 : 0, jokers ? 6 : 3);
    }

    /**
     * The column size shown for the combinations, and a tap on the count lists the columns of the
     * marked numbers; choosing one marks just its numbers.
     */
    public static void initCombinationsViews(final View rootView, final NumbersStatsCallbacks callbacks,
                                             int columnNumbers, boolean validateFilters) {
        ((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).setText(String.valueOf(columnNumbers));
        rootView.findViewById(R.id.selectedNumbersCompinationsCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CombinationsParams params = createCombinationsParams(null, rootView);
                params.numbersCount = Integer.parseInt(((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).getText().toString());
                final List<int[]> columns = columns(params, 200);
                if (columns.isEmpty()) return;
                String[] items = new String[columns.size()];
                for (int i = 0; i < items.length; i++) items[i] = join(columns.get(i));
                new AlertDialog.Builder(v.getContext()).setTitle(R.string.hcCombinationsListTitle)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CombinationUtils.Selection single = complete(null);
                                for (int x : columns.get(which)) single.selectedNumbers.add(x);
                                callbacks.applyCombinations(single);
                            }
                        }).show();
            }
        });
    }

    /** Views for the numbers of a column (standard numbers first) in the row of marked numbers. */
    public static TextView[] getNumberViews(View rootView, boolean jokers) {
        LinearLayout box = rootView.findViewById(R.id.selectedNumbersCompinationsCountMarkedContainer);
        int count = jokers ? 0 : Integer.parseInt(((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).getText().toString());
        TextView[] views = new TextView[count];
        for (int i = 0; i < count; i++) {
            views[i] = new TextView(rootView.getContext());
            views[i].setPadding(10, 6, 10, 6);
            views[i].setText("-");
            box.addView(views[i]);
        }
        return views;
    }

    private static void showNumbers(TextView[] views, int[] numbers) {
        for (int i = 0; views != null && i < views.length; i++) {
            views[i].setText(i < numbers.length ? String.valueOf(numbers[i]) : "-");
        }
    }

    private static TextView[] numberViewsOf(View rootView) {
        ViewGroup box = rootView.findViewById(R.id.selectedNumbersCompinationsCountMarkedContainer);
        TextView[] views = new TextView[box.getChildCount()];
        for (int i = 0; i < views.length; i++) views[i] = (TextView) box.getChildAt(i);
        return views;
    }

    /** The sort headers and the column size go to the screen's click listener; the users column is hidden. */
    public static void initViewSettings(Activity activity, View rootView, NumbersStatsCallbacks callbacks, View.OnClickListener listener) {
        for (int id : HEADER_IDS) {
            rootView.findViewById(id).setOnClickListener(listener);
        }
        rootView.findViewById(R.id.tViewStatsNumberUser).setVisibility(View.GONE);
        rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount).setOnClickListener(listener);
    }

    public static SelectionSummary getSelectionSummary(AppState appState, NumberStat[] stats, CombinationUtils.Selection selection) {
        CombinationUtils.Selection sel = complete(selection);
        SelectionSummary summary = new SelectionSummary();
        summary.selected = sel.selectedNumbers.size();
        summary.standard = sel.standardNumbers.size();
        summary.excluded = sel.excludedNumbers.size();
        summary.jokers = sel.selectedJokers.size() + sel.standardJokers.size();
        ArrayList<Integer> marked = new ArrayList<>(sel.standardNumbers);
        marked.addAll(sel.selectedNumbers);
        if (!marked.isEmpty()) {
            summary.optimiseWithDraws = stats.length > 0 && stats[0] != null ? stats[0].draws : 0;
            summary.maxCurrentlyReached = join(toArray(marked));
        }
        return summary;
    }

    /** Titles of the generate items with the counts of marked numbers, and the line of mark counts. */
    public static void updateMenuItems(AppState appState, SelectionSummary summary, View rootView, MenuItem numbersItem, MenuItem jokersItem) {
        Context context = rootView.getContext();
        if (numbersItem != null) {
            numbersItem.setTitle(MessageFormat.format(context.getString(R.string.hcActionNumbersToGenerate), summary.selected + summary.standard));
            numbersItem.setEnabled(summary.selected + summary.standard > 0);
        }
        if (jokersItem != null) {
            jokersItem.setTitle(MessageFormat.format(context.getString(R.string.hcActionJokersToGenerate), summary.jokers));
            jokersItem.setVisible(appState.settings.hasJokers);
        }
        TextView line = rootView.findViewById(R.id.hcSelectionSummaryLine);
        if (line != null) {
            line.setText(MessageFormat.format(context.getString(R.string.hcSelectionSummary), summary.selected, summary.standard, summary.excluded));
        }
    }

    /** The marked numbers of the list on the screen. */
    public static CombinationsParams createCombinationsParams(Activity activity, View rootView) {
        CombinationsParams params = new CombinationsParams();
        params.selectedNumbers = new ArrayList<>();
        params.standardNumbers = new ArrayList<>();
        ListView list = rootView.findViewById(R.id.numbers_stats_main_layout);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            NumberRow row = (NumberRow) list.getAdapter().getItem(i);
            if (row.stat == null || row.joker) continue;
            if (row.standard) params.standardNumbers.add(row.stat.number);
            else if (row.selected) params.selectedNumbers.add(row.stat.number);
        }
        Collections.sort(params.selectedNumbers);
        Collections.sort(params.standardNumbers);
        return params;
    }

    private static long binomial(int n, int k) {
        if (k < 0 || k > n) return 0;
        long r = 1;
        for (int i = 1; i <= k; i++) r = r * (n - k + i) / i;
        return r;
    }

    /** Columns of size numbersCount holding every standard number (or made of standard numbers only when they fill a column). */
    static long countCombinations(CombinationsParams p) {
        int standard = p.standardNumbers.size();
        return standard >= p.numbersCount ? binomial(standard, p.numbersCount)
                : binomial(pool(p).size(), p.numbersCount - standard);
    }

    private static List<Integer> pool(CombinationsParams p) {
        ArrayList<Integer> pool = new ArrayList<>(p.selectedNumbers);
        pool.removeAll(p.standardNumbers);
        return pool;
    }

    /** The columns counted by countCombinations, each sorted, at most max of them. */
    static List<int[]> columns(CombinationsParams p, int max) {
        List<Integer> fixed = p.standardNumbers.size() >= p.numbersCount ? new ArrayList<Integer>() : p.standardNumbers;
        List<Integer> pool = fixed.isEmpty() && !p.standardNumbers.isEmpty() ? p.standardNumbers : pool(p);
        int k = p.numbersCount - fixed.size();
        List<int[]> result = new ArrayList<>();
        if (k <= 0 || k > pool.size()) return result;
        int[] idx = new int[k];
        for (int i = 0; i < k; i++) idx[i] = i;
        while (result.size() < max) {
            int[] column = new int[p.numbersCount];
            for (int i = 0; i < fixed.size(); i++) column[i] = fixed.get(i);
            for (int i = 0; i < k; i++) column[fixed.size() + i] = pool.get(idx[i]);
            Arrays.sort(column);
            result.add(column);
            int i = k - 1;
            while (i >= 0 && idx[i] == pool.size() - k + i) i--;
            if (i < 0) break;
            idx[i]++;
            for (int j = i + 1; j < k; j++) idx[j] = idx[j - 1] + 1;
        }
        return result;
    }

    /** Counts the columns in the background, checking the filters; the count and a first valid column are shown when done. */
    public static CombinationsTask startCombinationsTask(Activity activity, AppState appState, String databaseName, String url,
                                                         boolean iapEnabled, Object iapPurchased, Object userToken, Object isActive,
                                                         Object drawItems, Object drawerList, int optimiseWithDraws,
                                                         NumberStat[] standardStats, NumberStat[] jokerStats, View rootView,
                                                         TextView[] numberViews, TextView[] jokerViews, CombinationsParams params) {
        CombinationsTask task = new CombinationsTask(activity, appState, databaseName, rootView, numberViews, params);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /** Shows the count of columns of the marked numbers, without the filters. */
    public static void updateCombinations(Activity activity, View rootView, CombinationsParams params) {
        ((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsCount)).setText(
                MessageFormat.format(activity.getString(R.string.hcCombinationsCount), countCombinations(params)));
        ArrayList<Integer> marked = new ArrayList<>(params.standardNumbers);
        marked.addAll(params.selectedNumbers);
        showNumbers(numberViewsOf(rootView), toArray(marked));
    }

    /**
     * Moves the number to the given list of its group (or out of all three), updates its row and
     * the row of marked numbers, saves the marks and sums them up.
     */
    public static void updateNumberState(Activity activity, AppState appState, SelectionState state, View rootView,
                                         int rowPosition, String rowId, boolean isJoker, boolean isSelected,
                                         boolean isStandard, boolean isExcluded, boolean refreshNumbersCount,
                                         boolean refreshOnInitOnly) {
        Integer number = Integer.valueOf(rowId);
        CombinationUtils.Selection sel = complete(state.selection);
        List<List<Integer>> marks = lists(sel, isJoker);
        for (List<Integer> list : marks) list.remove(number);
        List<Integer> target = isSelected ? marks.get(0) : isStandard ? marks.get(1) : isExcluded ? marks.get(2) : null;
        if (target != null) {
            target.add(number);
            Collections.sort(target);
        }
        state.selection = sel;
        ListView list = rootView.findViewById(R.id.numbers_stats_main_layout);
        if (list.getAdapter() instanceof NumbersStatsAdapter && rowPosition < list.getAdapter().getCount()) {
            NumberRow row = (NumberRow) list.getAdapter().getItem(rowPosition);
            if (row.stat != null && row.stat.number == number) {
                row.selected = isSelected;
                row.standard = isStandard;
                row.excluded = isExcluded;
                ((NumbersStatsAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        }
        saveSelection(activity, sel);
        ArrayList<Integer> marked = new ArrayList<>(sel.standardNumbers);
        marked.addAll(sel.selectedNumbers);
        showNumbers(numberViewsOf(rootView), toArray(marked));
        state.summary = getSelectionSummary(appState, state.standardStats, sel);
        state.refreshNeeded = refreshNumbersCount;
    }

    /** Menu of a group header: draws or archive columns with the selected numbers, clearing the group. */
    public static PopupMenu createHeaderMenu(Activity activity, AppState appState, View view, int position,
                                             List<Integer> selected, List<Integer> excluded) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(R.menu.hc_numbers_header, popup.getMenu());
        Menu menu = popup.getMenu();
        boolean any = selected != null && !selected.isEmpty();
        menu.findItem(R.id.action_NumbersStatsSelectedNumbersDrawsHistory).setVisible(any);
        menu.findItem(R.id.action_NumbersStatsSelectedNumbersUserArchiveHistory).setVisible(any);
        menu.findItem(R.id.action_NumbersStatsClearSelectedNumbers).setVisible(position == 0);
        menu.findItem(R.id.action_NumbersStatsClearSelectedJokers).setVisible(position != 0);
        return popup;
    }

    /** Menu of a number row: the standard and excluded marks it can take or lose. */
    public static PopupMenu createNumberMenu(Activity activity, AppState appState, View view, int position,
                                             boolean isJoker, NumberRow row, CombinationUtils.Selection selection) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(R.menu.hc_number_row, popup.getMenu());
        CombinationUtils.Selection sel = complete(selection);
        List<List<Integer>> marks = lists(sel, isJoker);
        Object number = row.getNumberValue();
        Menu menu = popup.getMenu();
        menu.findItem(R.id.action_NumbersStatsSetStandardAdd).setVisible(!marks.get(1).contains(number));
        menu.findItem(R.id.action_NumbersStatsSetStandardRemove).setVisible(marks.get(1).contains(number));
        menu.findItem(R.id.action_NumbersStatsSetExcludedNumber).setVisible(!marks.get(2).contains(number));
        menu.findItem(R.id.action_NumbersStatsUnSetExcludedNumber).setVisible(marks.get(2).contains(number));
        return popup;
    }
}
