/*
 * Backs the number statistics screen. It reads draws from the local SQLite database, derives
 * per-number delay, frequency and hot/cold figures, builds and sorts the list rows, and keeps the
 * user's selected, standard and excluded numbers and jokers. A Selection is handled as six lists
 * in SELECTION_KEYS order, the same order used for Bundle arguments and for the comma-joined
 * preference strings. The combinations part counts and lists columns made of all standard numbers
 * plus numbers from the selected pool. CombinationsTask can check each column against filter
 * criteria in the background.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StatsHelper {
    static final String DATABASE = "jallevo.timemanianumbers.db";
    /**
     * The order must match allLists, because Bundle keys and the "numbersStats_" preference keys
     * are matched to the Selection lists by position.
     */
    static final String[] SELECTION_KEYS = {"selectedNumbers", "standardNumbers", "excludedNumbers", "selectedJokers", "standardJokers", "excludedJokers"};
    /**
     * Above this many combinations CombinationsTask skips filter checking and only reports the
     * total.
     */
    static final long MAX_CHECKED_COMBINATIONS = 50000;
    /**
     * Positions line up with orders() and keys(), which updateSortHeaders and sortStats rely on.
     */
    private static final int[] HEADER_IDS = {R.id.tViewStatsNumber, R.id.tViewStatsNumberUser, R.id.tViewStatsDelay, R.id.tViewStatsDelayAvg,
            R.id.tViewStatsDelayPrevious, R.id.tViewStatsTotal, R.id.tViewStatsTotalPerc, R.id.tViewStatsTotalHotCold};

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

    public static class NumberStat {
        public int number, delay, delayPrevious, total, hotCold;
        public double delayAvg, percent;
        /**
         * -1 means no shared data. readNumberStats sets 0 when a shared object is given, and
         * addRows adds the users line only for values of 0 or more.
         */
        public int users = -1;
        int draws, hotColdDraws;
    }

    public static class NumberState {
        public boolean isSelected, isStandard, isExcluded;
        public int selectedCount;
    }

    /** Per header: 0 none, 1 ascending, 2 descending. */
    public static class SortOrder {
        public int number, total, totalPerc, totalHotCold, delay, delayAvg, delayPrevious, userNumberOrder;
    }

    public static class SelectionState {
        public CombinationUtils.Selection selection;
        public NumberStat[] standardStats, jokerStats;
        public SelectionSummary summary;
        public boolean refreshNeeded;

        public SelectionState(int numbersCount, int jokersCount) {
        }
    }

    public static class SelectionSummary {
        public int optimiseWithDraws;
        public String maxCurrentlyReached = "";
        int selected, standard, excluded, jokers;
    }

    public static class CombinationsParams {
        public int numbersCount;
        public List<Integer> standardNumbers;
        List<Integer> selectedNumbers;
        public FilterCriteria criteria;
        public String maxCurrentlyReached;
    }

    public class CombinationsTask extends AsyncTask<Void, Void, long[]> {
        private final View rootView;
        private final CombinationsParams params;
        private final boolean validate;
        private int[] firstValid;

        CombinationsTask(View rootView, CombinationsParams params) {
            this.rootView = rootView;
            this.params = params;
            SharedPreferences prefs = PrefsUtil.getPreferences(activity);
            // Filters are checked only when criteria exist, the combinationsValidateFilters
            // preference is on (default true), and either the standard numbers do not fill a whole
            // column or combinationsValidateStandardFilters is on (default false).
            validate = params.criteria != null && prefs.getBoolean("combinationsValidateFilters", true)
                    && (params.standardNumbers.size() < params.numbersCount || prefs.getBoolean("combinationsValidateStandardFilters", false));
        }

        @Override
        protected void onPreExecute() {
            setCount(rootView, activity.getString(R.string.combinationsCounting));
        }

        @Override
        protected long[] doInBackground(Void... voids) {
            long all = countCombinations(params);
            // -1 as the valid count marks a total that was not checked against the filters.
            if (!validate || all == 0 || all > MAX_CHECKED_COMBINATIONS) {
                return new long[]{all, -1};
            }
            SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
            List<int[]> draws = FilterCriteria.readDraws(db, params.criteria.drawId);
            // The database is closed as soon as the draws are read, before the long column loop.
            PrefsUtil.closeDatabase(db);
            int size = appState.settings.numbersCount;
            int[] delays = new int[size + 1], totals = new int[size + 1];
            // A number never seen keeps draws.size(). Walking from the last index down to 0 leaves
            // each delay at the smallest index where the number appears. Numbers above size are
            // skipped.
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
                // After cancellation AsyncTask calls onCancelled instead of onPostExecute, so the
                // null result is never shown.
                if (isCancelled()) return null;
                // valid++ == 0 is true only for the first accepted column, so firstValid keeps the
                // earliest valid column in generation order.
                if (params.criteria.accepts(column, delays, totals, draws) && valid++ == 0) firstValid = column;
            }
            return new long[]{all, valid};
        }

        @Override
        protected void onPostExecute(long[] count) {
            // A checked result shows valid against all. Otherwise combinationsTooMany is shown
            // only when checking was enabled but the total passed the limit.
            setCount(rootView, count[1] >= 0 ? format(activity, R.string.combinationsCountValid, count[1], count[0])
                    : format(activity, count[0] > MAX_CHECKED_COMBINATIONS && validate ? R.string.combinationsTooMany : R.string.combinationsCount, count[0]));
            if (firstValid != null) showNumbers(rootView, firstValid);
        }
    }

    static class Draw {
        int id;
        String date;
        int[] numbers;
    }

    static String format(Context context, int id, Object... args) {
        return MessageFormat.format(context.getString(id), args);
    }

    static ArrayList<Draw> readDraws(Context context, AppState appState, String databaseName, boolean jokers) {
        SQLiteDatabase db = PrefsUtil.openDatabase(context, appState, databaseName);
        // Numbers are ascending within each draw because of "order by id, n". The joker query
        // leaves out extra numbers.
        Cursor c = db.rawQuery("select cast(draw_id as integer) id, draw_date, cast(" + (jokers ? "draw_number_joker as integer) n from drawsjokers where is_extra_number = 0"
                : "draw_number as integer) n from drawsnumbers") + " order by id, n", null);
        ArrayList<Draw> draws = new ArrayList<>();
        ArrayList<Integer> numbers = new ArrayList<>();
        Draw draw = null;
        while (c.moveToNext()) {
            // The rows for one draw are consecutive, so a new Draw starts whenever the id changes,
            // and the collected numbers go to the draw before it.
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
        // The last draw gets its numbers here, since no later id change finishes it.
        if (draw != null) draw.numbers = toArray(numbers);
        c.close();
        PrefsUtil.closeDatabase(db);
        return draws;
    }

    static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    static String join(int[] numbers, String separator) {
        StringBuilder s = new StringBuilder();
        for (int n : numbers) s.append(s.length() > 0 ? separator : "").append(n);
        return s.toString();
    }

    /**
     * Standard numbers come first, then selected ones, with no sorting and no removal of
     * duplicates.
     */
    private static int[] marked(List<Integer> standard, List<Integer> selected) {
        ArrayList<Integer> marked = new ArrayList<>(standard);
        marked.addAll(selected);
        return toArray(marked);
    }

    private static void setCount(View rootView, String text) {
        ((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsCount)).setText(text);
    }

    private static int columnCount(View rootView) {
        // The count is parsed from the view's text; text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).getText().toString());
    }

    public static boolean isDatabaseReady(Activity activity, String databaseName, AppState appState) {
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
        try {
            // Any SQLite error, such as a missing table, counts as not ready instead of being
            // thrown.
            return DatabaseUtils.queryNumEntries(db, "drawsnumbers") > 0;
        } catch (SQLiteException e) {
            PrefsUtil.logError("StatsHelper isDatabaseReady", e.toString());
            return false;
        } finally {
            PrefsUtil.closeDatabase(db);
        }
    }

    public NumberStat[] readNumberStats(boolean jokers, JSONObject shared, int hotColdNoOfDraws) {
        int size = jokers ? appState.settings.jokersCount : appState.settings.numbersCount;
        ArrayList<Draw> draws = readDraws(activity, appState, databaseName, jokers);
        // drawn counts every in-range number across all draws, so percent is a share of all drawn
        // numbers, not of draws.
        int n = draws.size(), drawn = 0;
        NumberStat[] stats = new NumberStat[size];
        int[] last = new int[size];
        for (int x = 0; x < size; x++) {
            stats[x] = new NumberStat();
            stats[x].number = x + 1;
            last[x] = -1;
        }
        for (int i = 0; i < n; i++) {
            for (int x : draws.get(i).numbers) {
                if (x < 1 || x > size) continue;
                NumberStat s = stats[x - 1];
                drawn++;
                // The gap before this appearance; after the loop it holds the gap before the
                // latest one. delayAvg first sums the gaps. Example: drawn at indices 1 and 4
                // gives gaps 1 and 2, so average 1.5 and delayPrevious 2.
                s.delayPrevious = i - last[x - 1] - 1;
                s.delayAvg += s.delayPrevious;
                last[x - 1] = i;
                s.total++;
                // hotCold counts appearances within the last hotColdNoOfDraws draws.
                if (i >= n - hotColdNoOfDraws) s.hotCold++;
            }
        }
        for (NumberStat s : stats) {
            // Example: 10 draws with the last appearance at index 7 gives delay 2. A number never
            // drawn has last -1 and delay n.
            s.delay = n - 1 - last[s.number - 1];
            // A number never drawn gets the draw count as its average delay.
            s.delayAvg = s.total == 0 ? n : s.delayAvg / s.total;
            s.percent = drawn == 0 ? 0 : s.total * 100.0 / drawn;
            s.draws = n;
            s.hotColdDraws = Math.min(n, hotColdNoOfDraws);
            if (shared != null) s.users = 0;
        }
        // Each entry of the shared array gives a number and its users. Numbers out of range are
        // ignored, and numbers without an entry keep 0.
        JSONArray counts = shared == null ? null : shared.optJSONArray(jokers ? "JsonRespJokers" : "JsonRespNumbers");
        for (int i = 0; counts != null && i < counts.length(); i++) {
            JSONObject o = counts.optJSONObject(i);
            int x = o == null ? 0 : o.optInt("number");
            if (x >= 1 && x <= size) stats[x - 1].users = o.optInt("users");
        }
        return stats;
    }

    private static int[] orders(SortOrder o) {
        return new int[]{o.number, o.userNumberOrder, o.delay, o.delayAvg, o.delayPrevious, o.total, o.totalPerc, o.totalHotCold};
    }

    private static double[] keys(NumberStat s) {
        return new double[]{s.number, s.users, s.delay, s.delayAvg, s.delayPrevious, s.total, s.percent, s.hotCold};
    }

    public void sortStats(NumberStat[] stats, SortOrder o) {
        int[] orders = orders(o);
        Arrays.sort(stats, (a, b) -> {
            // null entries sort last.
            if (a == null || b == null) return a == b ? 0 : a == null ? 1 : -1;
            int r = 0;
            // Every header with a non-zero order takes part, in the key priority delayAvg, number,
            // users, delay, delayPrevious, total, percent, hotCold. An order of 2 flips that key.
            // Remaining ties go by number ascending.
            for (int i : new int[]{3, 0, 1, 2, 4, 5, 6, 7}) {
                if (r == 0 && orders[i] != 0) r = (orders[i] == 2 ? -1 : 1) * Double.compare(keys(a)[i], keys(b)[i]);
            }
            return r != 0 ? r : Integer.compare(a.number, b.number);
        });
    }

    public ArrayList<NumberRow> buildRows(NumberStat[] standardStats, NumberStat[] jokerStats, CombinationUtils.Selection selection, boolean shared) {
        ArrayList<NumberRow> rows = new ArrayList<>();
        CombinationUtils.Selection sel = complete(selection);
        addRows(rows, standardStats, false, sel);
        // The joker section is added only when joker stats exist and the first entry is filled.
        if (jokerStats != null && jokerStats.length > 0 && jokerStats[0] != null) {
            addRows(rows, jokerStats, true, sel);
        }
        return rows;
    }

    private void addRows(ArrayList<NumberRow> rows, NumberStat[] stats, boolean jokers, CombinationUtils.Selection sel) {
        String title = activity.getString(jokers ? R.string.jokersHeader : R.string.numbersHeader);
        // The header row has no stat, which createCombinationsParams and updateNumberState use to
        // skip it.
        rows.add(new NumberRow(title, null, jokers, title, ""));
        List<List<Integer>> marks = lists(sel, jokers);
        for (NumberStat s : stats) {
            if (s == null) continue;
            String data = format(activity, R.string.numberStatsData, s.delay, String.format(Locale.US, "%.1f", s.delayAvg), s.delayPrevious,
                    s.total, String.format(Locale.US, "%.2f", s.percent), s.hotColdDraws, s.hotCold);
            if (s.users >= 0) data += "\n" + format(activity, R.string.numberUsers, s.users);
            NumberRow row = new NumberRow(null, s, jokers, format(activity, R.string.numberLabel, String.valueOf(s.number)), data);
            // marks holds the selected, standard and excluded lists of the section, in that order.
            row.selected = marks.get(0).contains(s.number);
            row.standard = marks.get(1).contains(s.number);
            row.excluded = marks.get(2).contains(s.number);
            rows.add(row);
        }
    }

    public void updateSortHeaders(View rootView, SortOrder o) {
        int[] orders = orders(o);
        for (int i = 0; i < HEADER_IDS.length; i++) {
            TextView header = rootView.findViewById(HEADER_IDS[i]);
            if (header.getTag() == null) header.setTag(header.getText().toString());
            // The header's own text is kept in its tag, so the arrow is replaced instead of
            // appended.
            header.setText(header.getTag() + (orders[i] == 1 ? " \u25B2" : orders[i] == 2 ? " \u25BC" : ""));
        }
    }

    public static void createOptionsMenu(Menu menu, MenuInflater inflater, boolean shared) {
        inflater.inflate(shared ? R.menu.shared_numbers : R.menu.numbers_stats, menu);
    }

    public static boolean handleOptionsItem(Activity activity, AppState appState, String databaseName, boolean iapEnabled, Object drawItems,
            Object drawerList, String url, Object userToken, MenuItem item, CombinationUtils.Selection selection,
            MainActivityListener listener, NumbersStatsCallbacks callbacks) {
        int id = item.getItemId();
        if (id == R.id.actionNumbersToGenerate || id == R.id.actionJokersToGenerate) {
            // Both generate actions hand the whole selection to the generate fragment as a Bundle.
            listener.showFragmentWithData(toBundle(selection), 0);
            return true;
        }
        if (id == R.id.actionStatsRefresh) {
            // Reloads with the stored hot/cold window, or 20 draws when none is stored.
            callbacks.loadData(R.id.numbers_stats_main_layout, PrefsUtil.getPreferences(activity).getInt("hotColdNoOfDraws", 20));
            return true;
        }
        return false;
    }

    public static void handleNumberViewClick(Activity activity, AppState appState, String databaseName, boolean iapEnabled, Object drawItems,
            Object drawerList, String url, Object userToken, View rootView, View clicked, TextView[] numberViews, TextView[] jokerViews) {
        ArrayList<Integer> numbers = new ArrayList<>();
        // Uses only the clicked view when there is one, otherwise all number views. Placeholders
        // such as "-" are skipped.
        for (TextView v : clicked != null ? new TextView[]{(TextView) clicked} : numberViews) {
            String text = v.getText().toString().trim();
            if (text.matches("\\d+")) numbers.add(Integer.valueOf(text));
        }
        if (numbers.isEmpty()) return;
        Map<Draw, Integer> matches = new HashMap<>();
        ArrayList<Draw> found = new ArrayList<>();
        for (Draw d : readDraws(activity, appState, databaseName, false)) {
            int m = 0;
            for (int x : d.numbers) if (numbers.contains(x)) m++;
            // A draw needs at least two matches, or one when only one number is given. Example:
            // numbers [5, 12, 30] list only the draws that contain two or three of them.
            if (m >= Math.min(2, numbers.size())) {
                matches.put(d, m);
                found.add(d);
            }
        }
        // More matches come first, and the newer draw id breaks ties. Draw does not override
        // equals, so the map is keyed by object identity.
        Collections.sort(found, (a, b) -> matches.get(a).equals(matches.get(b)) ? b.id - a.id : matches.get(b) - matches.get(a));
        ArrayList<String> lines = new ArrayList<>();
        for (Draw d : found) {
            lines.add(format(activity, numbers.size() == 1 ? R.string.drawLine : R.string.drawLineMatches, String.valueOf(d.id), d.date,
                    join(d.numbers, ", "), matches.get(d)));
        }
        if (lines.isEmpty()) lines.add(activity.getString(R.string.historyNone));
        DetailsDialog.showLines(activity, format(activity, R.string.historyTitle, join(toArray(numbers), ", ")), lines);
    }

    public static NumberState getNumberState(int number, List<Integer> selected, List<Integer> standard, List<Integer> excluded) {
        NumberState state = new NumberState();
        state.isSelected = selected.contains(number);
        state.isStandard = standard.contains(number);
        state.isExcluded = excluded.contains(number);
        state.selectedCount = selected.size();
        return state;
    }

    public static void initDescription(AppState appState, View rootView, String title, String description) {
        // The line starts empty; its id lets updateMenuItems find it and fill in the summary.
        TextView summary = addLine(rootView.findViewById(R.id.userArchiveNumberStatSummaries), null);
        summary.setId(R.id.selectionSummaryLine);
        summary.setOnClickListener(v -> new AlertDialog.Builder(v.getContext()).setTitle(title).setMessage(description)
                .setPositiveButton(R.string.wordAcceptValueWindowButton, null).show());
    }

    static TextView addLine(ViewGroup box, String text) {
        TextView line = new TextView(box.getContext());
        line.setPadding(8, 4, 8, 4);
        line.setText(text);
        box.addView(line);
        return line;
    }

    public static CombinationUtils.Selection selectionFromArguments(Bundle arguments) {
        CombinationUtils.Selection sel = new CombinationUtils.Selection();
        for (int i = 0; i < SELECTION_KEYS.length; i++) {
            ArrayList<Integer> values = arguments.getIntegerArrayList(SELECTION_KEYS[i]);
            // allLists returns the selection's own lists, so addAll fills sel directly. Missing
            // keys leave their list empty.
            if (values != null) allLists(sel).get(i).addAll(values);
        }
        return sel;
    }

    static Bundle toBundle(CombinationUtils.Selection selection) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < SELECTION_KEYS.length; i++) {
            // Each list is copied, so later changes to the selection do not reach the Bundle.
            bundle.putIntegerArrayList(SELECTION_KEYS[i], new ArrayList<>(allLists(complete(selection)).get(i)));
        }
        return bundle;
    }

    public static CombinationUtils.Selection selectionFromPreferences(AppState appState, SharedPreferences prefs) {
        CombinationUtils.Selection sel = new CombinationUtils.Selection();
        for (int i = 0; i < SELECTION_KEYS.length; i++) {
            // An unset key gives "", which splits to one empty part that is skipped. A part that
            // is not a number throws NumberFormatException.
            for (String s : prefs.getString("numbersStats_" + SELECTION_KEYS[i], "").split(",")) {
                if (s.length() > 0) allLists(sel).get(i).add(Integer.valueOf(s));
            }
        }
        return sel;
    }

    static CombinationUtils.Selection complete(CombinationUtils.Selection selection) {
        return selection != null ? selection : new CombinationUtils.Selection();
    }

    private static List<List<Integer>> allLists(CombinationUtils.Selection s) {
        return Arrays.asList(s.selectedNumbers, s.standardNumbers, s.excludedNumbers, s.selectedJokers, s.standardJokers, s.excludedJokers);
    }

    private static List<List<Integer>> lists(CombinationUtils.Selection s, boolean jokers) {
        // Numbers use lists 0 to 2 and jokers lists 3 to 5, each as selected, standard, excluded.
        return allLists(s).subList(jokers ? 3 : 0, jokers ? 6 : 3);
    }

    public static void initCombinationsViews(View rootView, NumbersStatsCallbacks callbacks, int columnNumbers, boolean validateFilters) {
        ((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).setText(String.valueOf(columnNumbers));
        // Tapping the count lists up to 200 columns, and choosing one applies it as a selection of
        // its own.
        rootView.findViewById(R.id.selectedNumbersCompinationsCount).setOnClickListener(v -> {
            // createCombinationsParams does not read the activity argument, so null is passed.
            CombinationsParams params = createCombinationsParams(null, rootView);
            params.numbersCount = columnCount(rootView);
            List<int[]> columns = columns(params, 200);
            if (columns.isEmpty()) return;
            String[] items = new String[columns.size()];
            for (int i = 0; i < items.length; i++) items[i] = join(columns.get(i), ", ");
            new AlertDialog.Builder(v.getContext()).setTitle(R.string.combinationsListTitle).setItems(items, (dialog, which) -> {
                CombinationUtils.Selection single = new CombinationUtils.Selection();
                for (int x : columns.get(which)) single.selectedNumbers.add(x);
                callbacks.applyCombinations(single);
            }).show();
        });
    }

    public static TextView[] getNumberViews(View rootView, boolean jokers) {
        ViewGroup box = rootView.findViewById(R.id.selectedNumbersCompinationsCountMarkedContainer);
        // Jokers get no views. Each column position gets a "-" placeholder until showNumbers fills
        // it.
        TextView[] views = new TextView[jokers ? 0 : columnCount(rootView)];
        for (int i = 0; i < views.length; i++) {
            views[i] = new TextView(rootView.getContext());
            views[i].setPadding(10, 6, 10, 6);
            views[i].setText("-");
            box.addView(views[i]);
        }
        return views;
    }

    private static void showNumbers(View rootView, int[] numbers) {
        ViewGroup box = rootView.findViewById(R.id.selectedNumbersCompinationsCountMarkedContainer);
        // Positions beyond the given numbers go back to "-".
        for (int i = 0; i < box.getChildCount(); i++) {
            ((TextView) box.getChildAt(i)).setText(i < numbers.length ? String.valueOf(numbers[i]) : "-");
        }
    }

    public static void initViewSettings(Activity activity, View rootView, NumbersStatsCallbacks callbacks, View.OnClickListener listener) {
        for (int id : HEADER_IDS) rootView.findViewById(id).setOnClickListener(listener);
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
        if (summary.selected + summary.standard > 0) {
            // optimiseWithDraws comes from the draw count stored in the first stat, or 0 without
            // stats.
            summary.optimiseWithDraws = stats.length > 0 && stats[0] != null ? stats[0].draws : 0;
            summary.maxCurrentlyReached = join(marked(sel.standardNumbers, sel.selectedNumbers), ", ");
        }
        return summary;
    }

    public static void updateMenuItems(AppState appState, SelectionSummary summary, View rootView, MenuItem numbersItem, MenuItem jokersItem) {
        Context context = rootView.getContext();
        if (numbersItem != null) {
            numbersItem.setTitle(format(context, R.string.actionNumbersToGenerate, summary.selected + summary.standard));
            // The generate action is enabled only when at least one number is selected or
            // standard.
            numbersItem.setEnabled(summary.selected + summary.standard > 0);
        }
        if (jokersItem != null) {
            jokersItem.setTitle(format(context, R.string.actionJokersToGenerate, summary.jokers));
            jokersItem.setVisible(appState.settings.hasJokers);
        }
        TextView line = rootView.findViewById(R.id.selectionSummaryLine);
        if (line != null) {
            line.setText(format(context, R.string.selectionSummary, summary.selected, summary.standard, summary.excluded));
        }
    }

    public static CombinationsParams createCombinationsParams(Activity activity, View rootView) {
        CombinationsParams params = new CombinationsParams();
        params.selectedNumbers = new ArrayList<>();
        params.standardNumbers = new ArrayList<>();
        ListView list = rootView.findViewById(R.id.numbers_stats_main_layout);
        // Reads the rows the list shows right now, skipping header rows and jokers. A standard
        // mark takes precedence over a selected one.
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
        // Multiplying before dividing keeps each step exact, because r is then a binomial
        // coefficient. Example: C(5, 2) gives 4 after i = 1 and 4 × 5 / 2 = 10 after i = 2.
        for (int i = 1; i <= k; i++) r = r * (n - k + i) / i;
        return r;
    }

    static long countCombinations(CombinationsParams p) {
        int standard = p.standardNumbers.size();
        // When the standard numbers fill a column, columns are subsets of them. Otherwise the rest
        // of each column comes from the pool. Example: column size 6, 2 standard numbers and a
        // pool of 10 give C(10, 4) = 210.
        return standard >= p.numbersCount ? binomial(standard, p.numbersCount) : binomial(pool(p).size(), p.numbersCount - standard);
    }

    private static List<Integer> pool(CombinationsParams p) {
        ArrayList<Integer> pool = new ArrayList<>(p.selectedNumbers);
        // The pool is the selected numbers without the standard ones.
        pool.removeAll(p.standardNumbers);
        return pool;
    }

    static List<int[]> columns(CombinationsParams p, int max) {
        // These are the same two cases as in countCombinations: a full standard set becomes the
        // pool with nothing fixed.
        List<Integer> fixed = p.standardNumbers.size() >= p.numbersCount ? new ArrayList<Integer>() : p.standardNumbers;
        List<Integer> pool = fixed.isEmpty() && !p.standardNumbers.isEmpty() ? p.standardNumbers : pool(p);
        int k = p.numbersCount - fixed.size();
        List<int[]> result = new ArrayList<>();
        // Nothing to pick, or a pool smaller than the picks, gives no columns.
        if (k <= 0 || k > pool.size()) return result;
        int[] idx = new int[k];
        // idx holds pool positions in ascending order, starting with the first k, and steps
        // through the combinations in lexicographic order.
        for (int i = 0; i < k; i++) idx[i] = i;
        while (result.size() < max) {
            int[] column = new int[p.numbersCount];
            for (int i = 0; i < fixed.size(); i++) column[i] = fixed.get(i);
            for (int i = 0; i < k; i++) column[fixed.size() + i] = pool.get(idx[i]);
            // Sorting places the fixed numbers among the picked ones, so every column is
            // ascending.
            Arrays.sort(column);
            result.add(column);
            // Finds the rightmost position not yet at its highest value, pool.size() - k + i.
            // Example: pool size 5, k 3 and idx {0, 3, 4} give i = 0 and then {1, 2, 3}.
            int i = k - 1;
            while (i >= 0 && idx[i] == pool.size() - k + i) i--;
            if (i < 0) break;
            idx[i]++;
            for (int j = i + 1; j < k; j++) idx[j] = idx[j - 1] + 1;
        }
        return result;
    }

    public static CombinationsTask startCombinationsTask(Activity activity, AppState appState, String databaseName, String url, boolean iapEnabled,
            Object iapPurchased, Object userToken, Object isActive, Object drawItems, Object drawerList, int optimiseWithDraws,
            NumberStat[] standardStats, NumberStat[] jokerStats, View rootView, TextView[] numberViews, TextView[] jokerViews, CombinationsParams params) {
        // An enclosing instance is needed because CombinationsTask reads activity, appState and
        // databaseName from it.
        CombinationsTask task = new StatsHelper(activity, databaseName, appState).new CombinationsTask(rootView, params);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public static void updateCombinations(Activity activity, View rootView, CombinationsParams params) {
        setCount(rootView, format(activity, R.string.combinationsCount, countCombinations(params)));
        showNumbers(rootView, marked(params.standardNumbers, params.selectedNumbers));
    }

    public static void updateNumberState(Activity activity, AppState appState, SelectionState state, View rootView, int rowPosition, String rowId,
            boolean isJoker, boolean isSelected, boolean isStandard, boolean isExcluded, boolean refreshNumbersCount, boolean refreshOnInitOnly) {
        Integer number = Integer.valueOf(rowId);
        CombinationUtils.Selection sel = complete(state.selection);
        List<List<Integer>> marks = lists(sel, isJoker);
        // number is an Integer, so remove drops the value instead of an index. Removing it from
        // all three lists first leaves it in at most one list, where selected wins over standard
        // and standard over excluded.
        for (List<Integer> list : marks) list.remove(number);
        List<Integer> target = isSelected ? marks.get(0) : isStandard ? marks.get(1) : isExcluded ? marks.get(2) : null;
        if (target != null) {
            target.add(number);
            Collections.sort(target);
        }
        state.selection = sel;
        ListView list = rootView.findViewById(R.id.numbers_stats_main_layout);
        // The visible row is updated only when the row at that position holds the same number.
        if (list.getAdapter() instanceof NumbersStatsAdapter && rowPosition < list.getAdapter().getCount()) {
            NumberRow row = (NumberRow) list.getAdapter().getItem(rowPosition);
            if (row.stat != null && row.stat.number == number) {
                row.selected = isSelected;
                row.standard = isStandard;
                row.excluded = isExcluded;
                ((NumbersStatsAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        }
        SharedPreferences.Editor editor = PrefsUtil.getPreferences(activity).edit();
        for (int i = 0; i < SELECTION_KEYS.length; i++) {
            // All six lists are saved as comma-joined strings, the form selectionFromPreferences
            // reads back.
            editor.putString("numbersStats_" + SELECTION_KEYS[i], join(toArray(allLists(sel).get(i)), ","));
        }
        editor.apply();
        showNumbers(rootView, marked(sel.standardNumbers, sel.selectedNumbers));
        state.summary = getSelectionSummary(appState, state.standardStats, sel);
        // The flag is stored for the caller, which decides whether the combinations count is
        // recomputed.
        state.refreshNeeded = refreshNumbersCount;
    }

    private static PopupMenu popup(Activity activity, View view, int menuId) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.getMenuInflater().inflate(menuId, popup.getMenu());
        return popup;
    }

    public static PopupMenu createHeaderMenu(Activity activity, AppState appState, View view, int position, List<Integer> selected, List<Integer> excluded) {
        PopupMenu popup = popup(activity, view, R.menu.numbers_header);
        Menu menu = popup.getMenu();
        boolean any = selected != null && !selected.isEmpty();
        menu.findItem(R.id.action_NumbersStatsSelectedNumbersDrawsHistory).setVisible(any);
        menu.findItem(R.id.action_NumbersStatsSelectedNumbersUserArchiveHistory).setVisible(any);
        // Position 0 is the numbers header; any other position shows the joker clear action
        // instead.
        menu.findItem(R.id.action_NumbersStatsClearSelectedNumbers).setVisible(position == 0);
        menu.findItem(R.id.action_NumbersStatsClearSelectedJokers).setVisible(position != 0);
        return popup;
    }

    public static PopupMenu createNumberMenu(Activity activity, AppState appState, View view, int position, boolean isJoker, NumberRow row,
            CombinationUtils.Selection selection) {
        PopupMenu popup = popup(activity, view, R.menu.number_row);
        List<List<Integer>> marks = lists(complete(selection), isJoker);
        Object number = row.getNumberValue();
        Menu menu = popup.getMenu();
        // Each add/remove pair shows exactly one item, depending on whether the number is already
        // marked.
        menu.findItem(R.id.action_NumbersStatsSetStandardAdd).setVisible(!marks.get(1).contains(number));
        menu.findItem(R.id.action_NumbersStatsSetStandardRemove).setVisible(marks.get(1).contains(number));
        menu.findItem(R.id.action_NumbersStatsSetExcludedNumber).setVisible(!marks.get(2).contains(number));
        menu.findItem(R.id.action_NumbersStatsUnSetExcludedNumber).setVisible(marks.get(2).contains(number));
        return popup;
    }
}
