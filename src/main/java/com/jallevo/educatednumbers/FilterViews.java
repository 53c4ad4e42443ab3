package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * The views of the generate screen: number slots and their statistics, the selections that steer
 * generation, the draw the columns are for and the store-column part, and the tasks that generate
 * columns and check a column against the statistics of the stored draws.
 */
public class FilterViews {

    private static final int[] STATS_VALUE_IDS = {R.id.statsCouplesAllValue, R.id.statsCouplesMultiplesValue,
            R.id.statsTripletsAllValue, R.id.statsTripletsMultiplesValue};
    private static final int[] STATS_CONTAINER_IDS = {R.id.statsCouplesAllContainer, R.id.statsCouplesMultiplesContainer,
            R.id.statsTripletsAllContainer, R.id.statsTripletsMultiplesContainer};
    private static final int[] CLICK_IDS = {R.id.buttonGenerateFab, R.id.countGenerate, R.id.countColumnsToGenerate,
            R.id.btnDrawIDToStoreCol, R.id.addColumnButton, R.id.showHideExtraStatsViewBtn, R.id.showHideFilterViewBtn,
            R.id.userChosenExcludedCombinationsContainer, R.id.userChosenNumbersInfo, R.id.userChosenJokersInfo,
            R.id.txtViewuseCustomFromStatsTitle, R.id.btnViewUserColumnNumbersHistoryMainArchiveContainer,
            R.id.btnUserColumnJokerHistoryMainContainer, R.id.allNumbersStatsLastAppearPlusVersion,
            R.id.statsCouplesAllContainer, R.id.statsCouplesMultiplesContainer, R.id.statsTripletsAllContainer,
            R.id.statsTripletsMultiplesContainer};
    private static final int[] LONG_CLICK_IDS = {R.id.addColumnButton, R.id.userChosenExcludedCombinationsContainer,
            R.id.allNumbersStatsLastAppearPlusVersion, R.id.statsCouplesAllContainer, R.id.statsCouplesMultiplesContainer,
            R.id.statsTripletsAllContainer, R.id.statsTripletsMultiplesContainer, R.id.txtViewHotNumbers,
            R.id.txtViewColdNumbers};
    /** Order of the five check boxes in a saved screen state. */
    private static final int[] CHECK_BOX_IDS = {R.id.cbLimitedByStandard, R.id.cbUSelectedNumbers, R.id.cbUSelectedJokers,
            R.id.cbSelectedExcludedNumbers, R.id.cbSelectedExcludedJokers};
    /** Rejected combinations kept in a saved screen state (a Bundle must stay small). */
    private static final int SAVED_REJECTED = 1000;
    /** The app's database, for the calls that name none. */
    private static final String DATABASE = "jallevo.timemanianumbers.db";

    /** What a message popup shows under its title. */
    public interface RestoreListener {
        String getMessage();
    }

    /** The value a tapped info view shows and, for a draw, its numbers and date. */
    public static class NumberInfo implements RestoreListener {
        public String value;
        public String details;

        @Override
        public String getMessage() {
            return details;
        }
    }

    public static class DrawIdViews {
        public TextView drawIdView;
    }

    /** The dialog that takes a value for a slot, or a number to exclude. */
    public static class ValueDialog {
        public AlertDialog.Builder builder;
        public EditText input;
        public CheckBox checkBox;
        TextView info;
    }

    /**
     * What the user chose on the screen: per slot whether its number is kept in every generated
     * column, the numbers never generated, and the standard numbers (from the numbers statistics)
     * columns are limited to.
     */
    public static class GenerateState {
        public boolean[] selectedNumbers;
        public boolean[] selectedJokers;
        public ArrayList<Integer> excludedNumbers = new ArrayList<>();
        public ArrayList<Integer> excludedJokers = new ArrayList<>();
        public ArrayList<Integer> standardNumbers = new ArrayList<>();

        public GenerateState(int numberSlots, int jokerSlots) {
            selectedNumbers = new boolean[numberSlots];
            selectedJokers = new boolean[jokerSlots];
        }
    }

    /**
     * Generates the asked number of distinct columns of settings.maxNumbers numbers: each holds
     * numbersToFind of the selected numbers, no excluded one, only standard numbers when so limited,
     * and passes every filter that is on, judged on the stored draws before the criteria's draw.
     * Combinations the filters reject are added to the screen's rejected list and not tried again.
     */
    public static class GenerateTask extends AsyncTask<FilterCriteria, Void, GenerateResult> {
        private final Activity activity;
        private final AppState appState;
        private final String databaseName;
        private final GenerateCallback callback;
        private final View rootView;
        private final NumberViews numberViews;
        private final int[] colors;
        private final AdManager adManager;
        private final boolean statsChosen;
        private final int columns;
        private final Set<String> known = new HashSet<>();
        private final ArrayList<String> rejected = new ArrayList<>();
        private List<int[]> draws = new ArrayList<>();
        private int[][] numberStats;
        private List<Integer> fixed;
        private List<Integer> kept;
        private boolean tooFewNumbers;

        public GenerateTask(Activity activity, AppState appState, String databaseName, GenerateCallback callback,
                            GenerateCallback c2, GenerateCallback c3, GenerateCallback c4, View rootView,
                            NumberViews numberViews, int[] colors, AdManager adManager, boolean statsChosen, int columns) {
            this.activity = activity;
            this.appState = appState;
            this.databaseName = databaseName;
            this.callback = callback;
            this.rootView = rootView;
            this.numberViews = numberViews;
            this.colors = colors;
            this.adManager = adManager;
            this.statsChosen = statsChosen;
            this.columns = columns;
        }

        @Override
        protected void onPreExecute() {
            if (callback.getRejectedGeneratedNumbers() != null) known.addAll(callback.getRejectedGeneratedNumbers());
            kept = selectedValues(numberViews.numbers, callback.getGenerateState().selectedNumbers, appState.settings.maxNumbers);
            status(rootView, activity.getString(R.string.hbGenerating));
            ((ViewGroup) rootView.findViewById(R.id.generatedColumnsContainer)).removeAllViews();
        }

        @Override
        protected GenerateResult doInBackground(FilterCriteria... criteria) {
            FilterCriteria c = criteria[0];
            GenerateResult result = c.generateResult != null ? c.generateResult : new GenerateResult();
            result.columns.clear();
            result.jokers.clear();
            result.rejected = 0;
            if (statsChosen) {
                SQLiteDatabase db = open(activity, appState, databaseName);
                draws = FilterCriteria.readDraws(db, c.drawId);
                PrefsUtil.closeDatabase(db);
            }
            numberStats = numberStats(draws, appState.settings.numbersCount);

            fixed = new ArrayList<>(c.selectedNumbers);
            int size = c.numbersToGenerate;
            int take = Math.min(Math.min(c.numbersToFind, fixed.size()), size);
            List<Integer> pool = pool(appState.settings.numbersCount, fixed, c.excludedNumbers,
                    c.limitedByStandard ? c.standardNumbers : null);
            int poolSize = pool.size();
            List<Integer> jokerPool = pool(appState.settings.jokersCount, c.selectedJokers, c.excludedJokers, null);
            int jokerSize = Math.max(0, Math.min(c.jokersToGenerate - c.selectedJokers.size(), jokerPool.size()));
            tooFewNumbers = poolSize + fixed.size() - take < size - take;
            if (tooFewNumbers) return result;

            Random random = new Random();
            for (int attempts = columns * 5000; result.columns.size() < columns && attempts > 0 && !isCancelled(); attempts--) {
                // The selected numbers not taken into this column may come out like any other.
                Collections.shuffle(fixed, random);
                pool.subList(poolSize, pool.size()).clear();
                pool.addAll(fixed.subList(take, fixed.size()));
                Collections.shuffle(pool, random);
                int[] column = new int[size];
                for (int i = 0; i < size; i++) column[i] = i < take ? fixed.get(i) : pool.get(i - take);
                Arrays.sort(column);
                int[] jokers = new int[c.selectedJokers.size() + jokerSize];
                Collections.shuffle(jokerPool, random);
                for (int i = 0; i < jokers.length; i++) {
                    jokers[i] = i < c.selectedJokers.size() ? c.selectedJokers.get(i) : jokerPool.get(i - c.selectedJokers.size());
                }
                Arrays.sort(jokers);
                String key = join(column, ",") + (jokers.length > 0 ? "+" + join(jokers, ",") : "");
                if (!known.add(key)) continue;
                if (!statsChosen || c.accepts(column, numberStats[0], numberStats[1], draws) && c.acceptsJokers(jokers)) {
                    result.columns.add(column);
                    result.jokers.add(jokers);
                } else {
                    rejected.add(key);
                    result.rejected++;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(GenerateResult result) {
            ArrayList<String> list = callback.getRejectedGeneratedNumbers();
            if (list != null) list.addAll(rejected);
            ((TextView) rootView.findViewById(R.id.txtViewExcludedCombinationsCount)).setText(String.valueOf(list != null ? list.size() : rejected.size()));
            if (tooFewNumbers) {
                status(rootView, activity.getString(R.string.hbTooFewNumbers));
                return;
            }
            status(rootView, result.columns.size() == columns
                    ? MessageFormat.format(activity.getString(R.string.hbGenerated), result.columns.size(), result.rejected)
                    : MessageFormat.format(activity.getString(R.string.hbGeneratedFewer), result.columns.size(), columns, result.rejected));
            showColumns(activity, rootView, result, colors);
            if (!result.columns.isEmpty()) {
                GenerateState state = callback.getGenerateState();
                int[] column = result.columns.get(0);
                int[] jokers = result.jokers.get(0);
                for (int i = 0; i < column.length; i++) {
                    numberViews.numbers[i].setText(format(column[i]));
                    state.selectedNumbers[i] = kept.contains(column[i]);
                }
                for (int i = 0; i < jokers.length && i < numberViews.jokers.length; i++) numberViews.jokers[i].setText(format(jokers[i]));
                numberViews.fillStats(column.length, statsChosen ? numberStats : null);
                StatsPanel.fill(rootView, column, draws, statsChosen);
                colorSlots(activity, numberViews.numbers, state.selectedNumbers, column.length, R.color.numbersColor);
            }
            callback.refreshFilters();
            if (adManager != null) AdManager.showAds(appState.screen.adsEnabled, adManager, rootView);
        }

        @Override
        protected void onCancelled(GenerateResult result) {
            ArrayList<String> list = callback.getRejectedGeneratedNumbers();
            if (list != null) list.addAll(rejected);
            status(rootView, activity.getString(R.string.hbGenerateCancelled));
        }
    }

    /**
     * Checks the column in the slots after a value was entered: the numbers' statistics, the
     * column's statistics and, for a full column, whether it passes the filters.
     */
    public static class ColumnTask extends AsyncTask<FilterCriteria, Void, Boolean> {
        private final Activity activity;
        private final AppState appState;
        private final String databaseName;
        private final View rootView;
        private final boolean statsChosen;
        private final NumberViews numberViews;
        private final GenerateCallback callback;
        private final int[] column;
        private List<int[]> draws = new ArrayList<>();
        private int[][] numberStats;

        public ColumnTask(Activity activity, AppState appState, String databaseName, View rootView, boolean statsChosen,
                          NumberViews numberViews, GenerateState state, GenerateCallback callback, GenerateCallback c2,
                          GenerateCallback c3, GenerateCallback c4) {
            this.activity = activity;
            this.appState = appState;
            this.databaseName = databaseName;
            this.rootView = rootView;
            this.statsChosen = statsChosen;
            this.numberViews = numberViews;
            this.callback = callback;
            column = NumberViews.values(numberViews.numbers, appState.settings.maxNumbers);
            Arrays.sort(column);
        }

        @Override
        protected Boolean doInBackground(FilterCriteria... criteria) {
            if (!statsChosen) return null;
            SQLiteDatabase db = open(activity, appState, databaseName);
            draws = FilterCriteria.readDraws(db, criteria[0].drawId);
            PrefsUtil.closeDatabase(db);
            numberStats = numberStats(draws, appState.settings.numbersCount);
            if (column.length < appState.settings.maxNumbers) return null;
            return criteria[0].accepts(column, numberStats[0], numberStats[1], draws);
        }

        @Override
        protected void onPostExecute(Boolean accepted) {
            numberViews.fillStats(appState.settings.maxNumbers, numberStats);
            StatsPanel.fill(rootView, column, draws, statsChosen);
            if (accepted != null) {
                status(rootView, activity.getString(accepted ? R.string.hbColumnPasses : R.string.hbColumnFails));
            }
            callback.refreshFilters();
        }
    }

    // Draw data

    /** Opens the database; the tables are created when the app is used without draw data. */
    static SQLiteDatabase open(Context context, AppState appState, String databaseName) {
        SQLiteDatabase db = PrefsUtil.openDatabase(context, appState, databaseName);
        DbSetup.createTables(db);
        return db;
    }

    /** The draw after the newest stored one (after the newest bundled one without data). */
    static int nextDrawId(SQLiteDatabase db, AppState appState) {
        Cursor c = db.rawQuery("select max(cast(draw_id as integer)) from drawsnumbers", null);
        c.moveToFirst();
        int next = c.isNull(0) ? appState.settings.lastDrawId + 1 : c.getInt(0) + 1;
        c.close();
        return next;
    }

    /** The draw's numbers, sorted, and its date as the last element; null when it is not stored. */
    static String[] draw(SQLiteDatabase db, int drawId) {
        Cursor c = db.rawQuery("select cast(draw_number as integer) n, draw_date from drawsnumbers where cast(draw_id as integer) = ? order by n",
                new String[]{String.valueOf(drawId)});
        String[] draw = c.getCount() == 0 ? null : new String[c.getCount() + 1];
        while (c.moveToNext()) {
            draw[c.getPosition()] = String.valueOf(c.getInt(0));
            draw[draw.length - 1] = c.getString(1);
        }
        c.close();
        return draw;
    }

    /**
     * {delays, totals} indexed by number: draws since the number last came out (the draws count
     * when never) and times it came out, from draws newest first.
     */
    static int[][] numberStats(List<int[]> draws, int numbersCount) {
        int[][] s = new int[2][numbersCount + 1];
        Arrays.fill(s[0], draws.size());
        for (int d = draws.size() - 1; d >= 0; d--) {
            for (int x : draws.get(d)) {
                if (x <= numbersCount) {
                    s[0][x] = d;
                    s[1][x]++;
                }
            }
        }
        return s;
    }

    private static List<Integer> pool(int count, List<Integer> selected, List<Integer> excluded, List<Integer> standard) {
        List<Integer> pool = new ArrayList<>();
        for (int x = 1; x <= count; x++) {
            if (!selected.contains(x) && !excluded.contains(x) && (standard == null || standard.contains(x))) pool.add(x);
        }
        return pool;
    }

    static int parse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String format(int number) {
        return String.format(Locale.US, "%02d", number);
    }

    static String join(int[] numbers, String separator) {
        StringBuilder s = new StringBuilder();
        for (int x : numbers) s.append(s.length() > 0 ? separator : "").append(x);
        return s.toString();
    }

    static String join(List<Integer> numbers) {
        StringBuilder s = new StringBuilder();
        for (int x : numbers) s.append(s.length() > 0 ? ", " : "").append(x);
        return s.toString();
    }

    private static void status(View rootView, String text) {
        ((TextView) rootView.findViewById(R.id.txtViewGenerateStatus)).setText(text);
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    private static int countSelected(boolean[] selected, int count) {
        int n = 0;
        for (int i = 0; i < count && i < selected.length; i++) if (selected[i]) n++;
        return n;
    }

    private static ArrayList<Integer> selectedValues(TextView[] views, boolean[] selected, int count) {
        ArrayList<Integer> values = new ArrayList<>();
        for (int i = 0; i < count && i < views.length && i < selected.length; i++) {
            int x = parse(views[i].getText().toString());
            if (selected[i] && x > 0) values.add(x);
        }
        return values;
    }

    private static void colorSlots(Context context, TextView[] views, boolean[] selected, int count, int color) {
        for (int i = 0; i < count && i < views.length; i++) {
            views[i].setTextColor(context.getResources().getColor(i < selected.length && selected[i] ? R.color.colorAccent : color));
        }
    }

    private static void showColumns(Context context, View rootView, GenerateResult result, int[] colors) {
        LinearLayout container = rootView.findViewById(R.id.generatedColumnsContainer);
        container.removeAllViews();
        for (int i = 0; i < result.columns.size(); i++) {
            TextView row = new TextView(context);
            StringBuilder text = new StringBuilder((i + 1) + ".  ");
            for (int x : result.columns.get(i)) text.append(format(x)).append("  ");
            for (int x : result.jokers.get(i)) text.append("+").append(format(x)).append("  ");
            row.setText(text.toString().trim());
            row.setTextColor(colors[result.jokers.get(i).length > 0 ? 0 : 1]);
            row.setPadding(8, 4, 8, 4);
            container.addView(row);
        }
    }

    private static void updateNumbersToFind(SeekBar seekBar, int selected, boolean toMax) {
        boolean atMax = toMax || seekBar.getProgress() >= seekBar.getMax();
        seekBar.setMax(selected);
        seekBar.setProgress(atMax ? selected : Math.min(seekBar.getProgress(), selected));
    }

    // The screen

    /**
     * Fills the draw views: the next draw, the newest stored draw, and the draw a column is stored
     * for (drawID, or the next draw when empty) with the count of columns stored for it.
     */
    public static void setupUserArchive(Activity activity, AppState appState, String databaseName, SQLiteDatabase database,
                                        View rootView, String drawID, String fromScreen) {
        SQLiteDatabase db = database != null && database.isOpen() ? database : open(activity, appState, databaseName);
        int next = nextDrawId(db, appState);
        String[] last = draw(db, next - 1);
        String storeId = drawID != null && drawID.length() > 0 ? drawID : String.valueOf(next);
        ((TextView) rootView.findViewById(R.id.txtViewNextDrawId)).setText(String.valueOf(next));
        ((TextView) rootView.findViewById(R.id.txtViewLastDrawNumbers)).setText(last == null ? ""
                : MessageFormat.format(activity.getString(R.string.hbLastDraw), String.valueOf(next - 1), join(toInts(last), " ")));
        ((TextView) rootView.findViewById(R.id.txtViewDrawIDToStoreCol)).setText(storeId);
        ((TextView) rootView.findViewById(R.id.txtViewNextDrawColCount)).setText(String.valueOf(storedCount(db, parse(storeId))));
        if (db != database) PrefsUtil.closeDatabase(db);
    }

    private static int[] toInts(String[] draw) {
        int[] n = new int[draw.length - 1];
        for (int i = 0; i < n.length; i++) n[i] = parse(draw[i]);
        return n;
    }

    private static int storedCount(SQLiteDatabase db, int drawId) {
        Cursor c = db.rawQuery("select count(*) from userarchive where draw_id = ?", new String[]{String.valueOf(drawId)});
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Wires the slots to the screen's click handlers, shows as many as the column has, clears the
     * selection of empty slots and colours the selected ones; reports a number entered twice.
     */
    public static void updateNumberViews(boolean disableAutoSelectedNumbers, boolean showErrorMessages, AppState appState,
                                         View rootView, NumberViews numberViews, String numberNull, String jokerNull,
                                         GenerateCallback clickHandler, GenerateCallback longClickHandler) {
        GenerateState state = clickHandler.getGenerateState();
        int count = appState.settings.maxNumbers;
        numberViews.showSlots(count, appState.settings.maxJokers);
        TextView[][] groups = {numberViews.numbers, numberViews.numberStats, numberViews.numberExtraStats,
                numberViews.jokers, numberViews.jokerStats, numberViews.jokerExtraStats};
        for (TextView[] group : groups) {
            for (TextView v : group) {
                v.setOnClickListener(clickHandler);
                v.setOnLongClickListener(longClickHandler);
            }
        }
        if (!disableAutoSelectedNumbers) {
            for (int i = 0; i < state.selectedNumbers.length && i < numberViews.numbers.length; i++) {
                if (numberViews.numbers[i].getText().toString().equals(numberNull)) state.selectedNumbers[i] = false;
            }
            for (int i = 0; i < state.selectedJokers.length && i < numberViews.jokers.length; i++) {
                if (numberViews.jokers[i].getText().toString().equals(jokerNull)) state.selectedJokers[i] = false;
            }
        }
        Context context = rootView.getContext();
        colorSlots(context, numberViews.numbers, state.selectedNumbers, count, R.color.numbersColor);
        colorSlots(context, numberViews.jokers, state.selectedJokers, appState.settings.maxJokers, R.color.jockerColor);
        int[] column = NumberViews.values(numberViews.numbers, count);
        rootView.findViewById(R.id.txtViewUserColumnNumbersHistoryMainUserArchive).setEnabled(column.length >= appState.settings.numbersToPick);
        if (showErrorMessages) {
            Set<Integer> seen = new HashSet<>();
            for (int x : column) {
                if (!seen.add(x)) {
                    toast(context, MessageFormat.format(context.getString(R.string.hbValueAlreadyPresent), x));
                    break;
                }
            }
        }
    }

    /**
     * Stores the slots' column in the user's archive for each draw id, and for a draw that is
     * already stored reports how many numbers match and the prize rank; then the stored count and
     * the drawer counts are refreshed.
     */
    public static void checkDrawResults(final Activity activity, final AppState appState, final String databaseName, String url,
                                        Object apiKey, final ArrayList<DrawItem> drawItems, final ListView drawerList,
                                        final View rootView, NumberViews numberViews, GenerateCallback c1, GenerateCallback c2,
                                        final int[] drawIdsToFetchResults, String[] foundNumbers, String[] foundJokers) {
        final int[] column = toValues(foundNumbers);
        final int[] jokers = toValues(foundJokers);
        if (column.length < appState.settings.numbersToPick) {
            toast(activity, MessageFormat.format(activity.getString(R.string.noMinNumbersSelected), appState.settings.numbersToPick));
            return;
        }
        Arrays.sort(column);
        Arrays.sort(jokers);
        new AsyncTask<Void, Void, String>() {
            private int stored;

            @Override
            protected String doInBackground(Void... params) {
                SQLiteDatabase db = open(activity, appState, databaseName);
                StringBuilder report = new StringBuilder(MessageFormat.format(activity.getString(R.string.hbColumnStored),
                        drawIdsToFetchResults.length == 1 ? String.valueOf(drawIdsToFetchResults[0])
                                : drawIdsToFetchResults[0] + " - " + drawIdsToFetchResults[drawIdsToFetchResults.length - 1]));
                String added = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                for (int drawId : drawIdsToFetchResults) {
                    String[] draw = draw(db, drawId);
                    db.execSQL("insert into userarchive (draw_id, draw_date, numbers, jokers, date_added) values (?, ?, ?, ?, ?)",
                            new Object[]{drawId, draw == null ? "" : draw[draw.length - 1], join(column, ","), join(jokers, ","), added});
                    if (draw != null) {
                        int matches = 0;
                        for (int x : toInts(draw)) if (Arrays.binarySearch(column, x) >= 0) matches++;
                        report.append("\n").append(MessageFormat.format(activity.getString(R.string.hbColumnMatches), String.valueOf(drawId),
                                matches, rank(appState, matches)));
                    }
                }
                stored = storedCount(db, drawIdsToFetchResults[0]);
                PrefsUtil.closeDatabase(db);
                return report.toString();
            }

            @Override
            protected void onPostExecute(String report) {
                ((TextView) rootView.findViewById(R.id.txtViewNextDrawColCount)).setText(String.valueOf(stored));
                toast(activity, report);
                FilterActions.updateDrawerItems(activity, appState, databaseName, drawItems, drawerList, "", "");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static int[] toValues(String[] texts) {
        int[] v = new int[texts.length];
        int n = 0;
        for (String t : texts) if (parse(t) > 0) v[n++] = parse(t);
        return Arrays.copyOf(v, n);
    }

    /** The prize rank of the matches from the rules' rank table, "" below the lowest rank. */
    private static String rank(AppState appState, int matches) {
        for (Rank r : appState.settings.rankTable) {
            if (r != null && r.matches == matches) return " (" + r.label + ")";
        }
        return "";
    }

    /**
     * Wires the screen's buttons and containers to its click handlers; the check-for-draws button
     * gets its own listener and shows only with draw data. A selection stored for the next draw
     * (storeUserSelection) comes back into the state.
     */
    public static void setupGenerateButtons(Activity activity, AppState appState, boolean statsChosen, GenerateState state,
                                            View rootView, NumberViews numberViews, GenerateCallback clickHandler,
                                            View.OnClickListener checkDrawsListener, GenerateCallback longClickHandler,
                                            GenerateCallback c3) {
        for (int id : CLICK_IDS) rootView.findViewById(id).setOnClickListener(clickHandler);
        for (int id : LONG_CLICK_IDS) rootView.findViewById(id).setOnLongClickListener(longClickHandler);
        View check = rootView.findViewById(R.id.btnCheckNewDraws);
        check.setOnClickListener(checkDrawsListener);
        check.setVisibility(statsChosen ? View.VISIBLE : View.GONE);
        int jokers = appState.settings.jokersCount > 0 ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.cbUSelectedJokers, R.id.cbSelectedExcludedJokers, R.id.btnUserColumnJokerHistoryMainContainer,
                R.id.jokersSlotsContainer}) {
            rootView.findViewById(id).setVisibility(jokers);
        }
        ((View) rootView.findViewById(R.id.userChosenJokersInfo).getParent()).setVisibility(jokers);

        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        String drawId = ((TextView) rootView.findViewById(R.id.txtViewNextDrawId)).getText().toString();
        if (drawId.equals(prefs.getString("generateSelectionDrawId", null))) {
            state.standardNumbers = toList(prefs.getString("generateSelectionStandard", ""));
            state.excludedNumbers = toList(prefs.getString("generateSelectionExcluded", ""));
        }
    }

    private static ArrayList<Integer> toList(String csv) {
        ArrayList<Integer> list = new ArrayList<>();
        for (String s : csv.split(",")) if (parse(s) > 0) list.add(parse(s));
        return list;
    }

    /**
     * Clicks the library handles for the screen: the stored-columns count lists the columns stored
     * for the draw shown (click) or removes the last one after asking (long click).
     */
    public static boolean handleCommonClick(final Activity activity, final AppState appState, final String databaseName,
                                            final View rootView, final ArrayList<DrawItem> drawItems, final ListView drawerList,
                                            int viewId, boolean longClick) {
        if (viewId != R.id.txtViewNextDrawColCount) return false;
        final int drawId = parse(((TextView) rootView.findViewById(R.id.txtViewDrawIDToStoreCol)).getText().toString());
        SQLiteDatabase db = open(activity, appState, databaseName);
        Cursor c = db.rawQuery("select id, numbers from userarchive where draw_id = ? order by id", new String[]{String.valueOf(drawId)});
        final ArrayList<String> columns = new ArrayList<>();
        int lastId = -1;
        while (c.moveToNext()) {
            lastId = c.getInt(0);
            columns.add(c.getString(1).replace(",", "  "));
        }
        c.close();
        PrefsUtil.closeDatabase(db);
        if (columns.isEmpty()) {
            toast(activity, MessageFormat.format(activity.getString(R.string.hbNoStoredColumns), String.valueOf(drawId)));
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(MessageFormat.format(activity.getString(R.string.hbStoredColumnsTitle), String.valueOf(drawId)));
        if (!longClick) {
            builder.setItems(columns.toArray(new String[0]), null).setPositiveButton(R.string.wordAcceptValueWindowButton, null);
        } else {
            final int id = lastId;
            builder.setMessage(MessageFormat.format(activity.getString(R.string.hbDeleteLastColumn), columns.get(columns.size() - 1)))
                    .setNegativeButton(R.string.Cancel, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SQLiteDatabase db = open(activity, appState, databaseName);
                            db.execSQL("delete from userarchive where id = ?", new Object[]{id});
                            ((TextView) rootView.findViewById(R.id.txtViewNextDrawColCount)).setText(String.valueOf(storedCount(db, drawId)));
                            PrefsUtil.closeDatabase(db);
                            FilterActions.updateDrawerItems(activity, appState, databaseName, drawItems, drawerList, "", "");
                        }
                    });
        }
        builder.show();
        return true;
    }

    /**
     * The newest draw view gives the draw id with its numbers and date as details, or the NEVER
     * word without stored draws; other views give no value.
     */
    public static NumberInfo getNumberInfo(View rootView, Activity activity, View v, AppState appState) {
        NumberInfo info = new NumberInfo();
        if (v.getId() == R.id.txtViewLastDrawNumbers) {
            SQLiteDatabase db = open(activity, appState, DATABASE);
            int id = nextDrawId(db, appState) - 1;
            String[] draw = draw(db, id);
            PrefsUtil.closeDatabase(db);
            info.value = draw == null ? activity.getString(R.string.wordNEVER) : String.valueOf(id);
            if (draw != null) {
                info.details = MessageFormat.format(activity.getString(R.string.hbLastDraw), info.value, join(toInts(draw), " "))
                        + " (" + draw[draw.length - 1] + ")";
            }
        }
        return info;
    }

    /** Column statistics are on when the statistics panel holds data (StatsPanel). */
    public static boolean isColumnStatsEnabled(View rootView) {
        return rootView.findViewById(R.id.extraStatsViewConteiner).isEnabled();
    }

    public static void restoreGenerateState(GenerateState state, Bundle bundle) {
        if (bundle.getBooleanArray("selectedNumbersToBundle") == null) return;
        state.selectedNumbers = bundle.getBooleanArray("selectedNumbersToBundle");
        state.selectedJokers = bundle.getBooleanArray("selectedJokersToBundle");
        state.excludedNumbers = bundle.getIntegerArrayList("excludedNumbersToBundle");
        state.excludedJokers = bundle.getIntegerArrayList("excludedJokersToBundle");
        state.standardNumbers = bundle.getIntegerArrayList("standardNumbersToBundle");
    }

    /** Puts back the slots, their statistics, the check boxes, seek bar and generated columns. */
    public static void restoreNumberViews(AppState appState, Activity activity, View rootView, NumberViews numberViews,
                                          Bundle bundle, boolean statsChosen) {
        restoreTexts(numberViews.numbers, bundle.getStringArray("numbersToBundle"));
        restoreTexts(numberViews.jokers, bundle.getStringArray("jokersToBundle"));
        if (statsChosen) {
            restoreTexts(numberViews.numberStats, bundle.getStringArray("numberStatsToBundle"));
            restoreTexts(numberViews.numberExtraStats, bundle.getStringArray("numberExtraStatsToBundle"));
        }
        numberViews.showSlots(appState.settings.maxNumbers, appState.settings.maxJokers);
        boolean[] checks = bundle.getBooleanArray("checkBoxesToBundle");
        for (int i = 0; checks != null && i < CHECK_BOX_IDS.length; i++) {
            ((CheckBox) rootView.findViewById(CHECK_BOX_IDS[i])).setChecked(checks[i]);
        }
        SeekBar seekBar = rootView.findViewById(R.id.sbSelectedNumbersToFind);
        seekBar.setMax(bundle.getInt("numbersToFindMaxToBundle", seekBar.getMax()));
        seekBar.setProgress(bundle.getInt("numbersToFindToBundle", seekBar.getProgress()));
        ((TextView) rootView.findViewById(R.id.countColumnsToGenerate)).setText(
                bundle.getString("columnsToGenerateToBundle", "1"));
        status(rootView, bundle.getString("generateStatusToBundle", ""));
        ArrayList<String> rejected = bundle.getStringArrayList("rejectedGeneratedNumbersStoreToBundle");
        ((TextView) rootView.findViewById(R.id.txtViewExcludedCombinationsCount)).setText(String.valueOf(rejected == null ? 0 : rejected.size()));
        LinearLayout container = rootView.findViewById(R.id.generatedColumnsContainer);
        container.removeAllViews();
        ArrayList<String> rows = bundle.getStringArrayList("generatedColumnsToBundle");
        int[] colors = bundle.getIntArray("generatedColorsToBundle");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            TextView row = new TextView(activity);
            row.setText(rows.get(i));
            row.setTextColor(colors[i]);
            row.setPadding(8, 4, 8, 4);
            container.addView(row);
        }
    }

    private static void restoreTexts(TextView[] views, String[] texts) {
        for (int i = 0; texts != null && i < texts.length && i < views.length; i++) views[i].setText(texts[i]);
    }

    /** Shows as many slots as the column has and labels the numbers count. */
    public static void initNumberViews(Activity activity, AppState appState, View rootView, NumberViews numberViews) {
        numberViews.showSlots(appState.settings.maxNumbers, appState.settings.maxJokers);
        ((TextView) rootView.findViewById(R.id.countGenerate)).setText(
                MessageFormat.format(activity.getString(R.string.hbCountGenerate), appState.settings.maxNumbers));
    }

    /**
     * Shows the chosen numbers: the selected ones beside the info views, and the exclusions, the
     * standard numbers and the numbers to find among the filters in use. changedBySelection sets
     * the numbers to find to all selected numbers.
     */
    public static void updateFilterViews(Activity activity, AppState appState, View rootView, NumberViews numberViews,
                                         GenerateState state, boolean changedBySelection, boolean fullUpdate) {
        ArrayList<Integer> numbers = selectedValues(numberViews.numbers, state.selectedNumbers, appState.settings.maxNumbers);
        ArrayList<Integer> jokers = selectedValues(numberViews.jokers, state.selectedJokers, appState.settings.maxJokers);
        ((TextView) rootView.findViewById(R.id.userChosenNumbersDetails)).setText(join(numbers));
        ((TextView) rootView.findViewById(R.id.userChosenJokersDetails)).setText(join(jokers));
        rootView.findViewById(R.id.userChosenNumbersInfo).setEnabled(!numbers.isEmpty());
        rootView.findViewById(R.id.userChosenJokersInfo).setEnabled(!jokers.isEmpty());
        SeekBar seekBar = rootView.findViewById(R.id.sbSelectedNumbersToFind);
        updateNumbersToFind(seekBar, numbers.size(), changedBySelection);
        StringBuilder summary = new StringBuilder(MessageFormat.format(activity.getString(R.string.hbSummaryFind),
                Math.min(seekBar.getProgress(), numbers.size()), numbers.size()));
        if (!state.excludedNumbers.isEmpty()) {
            summary.append("\n").append(MessageFormat.format(activity.getString(R.string.hbSummaryExcluded), join(state.excludedNumbers)));
        }
        if (!state.standardNumbers.isEmpty()) {
            summary.append("\n").append(MessageFormat.format(activity.getString(R.string.hbSummaryStandard), join(state.standardNumbers)));
        }
        ((TextView) rootView.findViewById(R.id.txtViewFiltersSummary)).setText(summary.toString());
    }

    /**
     * Selects the slot's number (kept in every generated column) unless the level's selection
     * limit is reached.
     */
    public static boolean selectNumber(Activity activity, AppState appState, String databaseName, NumberViews numberViews,
                                       boolean isJoker, boolean limitedByStandard, boolean[] selectedNumbers, int position,
                                       String drawId, boolean joker) {
        int limit = isJoker ? appState.screen.maxSelectedJokers : appState.screen.maxSelectedNumbers;
        int count = isJoker ? appState.settings.maxJokers : appState.settings.maxNumbers;
        if (!isJoker && countSelected(selectedNumbers, count) >= limit) {
            toast(activity, MessageFormat.format(activity.getString(R.string.numbersStatsSelectMaxNumberAdvice), limit,
                    appState.settings.numbersCount));
            return false;
        }
        (isJoker ? numberViews.jokers : numberViews.numbers)[position].setTextColor(activity.getResources().getColor(R.color.colorAccent));
        return true;
    }

    public static ValueDialog createValueDialog(Activity activity) {
        ValueDialog dialog = new ValueDialog();
        View view = activity.getLayoutInflater().inflate(R.layout.hb_value_dialog, null);
        dialog.input = view.findViewById(R.id.hbValueInput);
        dialog.checkBox = view.findViewById(R.id.hbValueExclude);
        dialog.info = view.findViewById(R.id.hbValueInfo);
        dialog.builder = new AlertDialog.Builder(activity).setView(view);
        return dialog;
    }

    /**
     * Applies the value entered for a slot: a number of the game not yet in the column and not
     * excluded (a standard one when limited to them) goes into the slot; with the check box it is
     * excluded instead. Anything else is refused with a message.
     */
    public static boolean applyValue(Activity activity, AppState appState, String databaseName, View rootView,
                                     NumberViews numberViews, boolean statsChosen, boolean exclude, boolean limitedByStandard,
                                     GenerateCallback c1, GenerateCallback c2, GenerateCallback c3, GenerateState state,
                                     int position, String drawId, boolean isJoker, String inputValue) {
        int max = isJoker ? appState.settings.jokersCount : appState.settings.numbersCount;
        int value = parse(inputValue);
        if (value < 1 || value > max) {
            toast(activity, MessageFormat.format(activity.getString(R.string.hbValueOutOfRange), max));
            return false;
        }
        TextView[] views = isJoker ? numberViews.jokers : numberViews.numbers;
        int count = isJoker ? appState.settings.maxJokers : appState.settings.maxNumbers;
        for (int i = 0; i < count; i++) {
            if ((exclude || i != position) && parse(views[i].getText().toString()) == value) {
                toast(activity, MessageFormat.format(activity.getString(R.string.hbValueAlreadyPresent), value));
                return false;
            }
        }
        ArrayList<Integer> excluded = isJoker ? state.excludedJokers : state.excludedNumbers;
        if (exclude) {
            if (!excluded.contains(value)) excluded.add(value);
            return true;
        }
        if (excluded.contains(value)) {
            toast(activity, MessageFormat.format(activity.getString(R.string.hbValueExcluded), value));
            return false;
        }
        if (!isJoker && limitedByStandard && !state.standardNumbers.isEmpty() && !state.standardNumbers.contains(value)) {
            toast(activity, MessageFormat.format(activity.getString(R.string.hbValueNotStandard), value));
            return false;
        }
        views[position].setText(format(value));
        return true;
    }

    /**
     * The criteria of a generation or a column check: the filter drawer's criteria and the
     * screen's selections whose check boxes are on.
     */
    public static FilterCriteria buildFilterCriteria(Activity activity, AppState appState, GenerateState state,
                                                     NumberViews numberViews, FilterHelper filterHelper, TextView drawIdView,
                                                     CheckBox limitedByStandard, CheckBox selectedNumbers, CheckBox selectedJokers,
                                                     CheckBox excludedNumbers, CheckBox excludedJokers, SeekBar numbersToFind,
                                                     boolean forColumn, boolean overrideFilterProtect) {
        FilterCriteria c = new FilterCriteria(appState);
        FilterActions.readCriteria(filterHelper, c, overrideFilterProtect);
        c.drawId = parse(drawIdView.getText().toString());
        c.selectedNumbers = selectedNumbers.isChecked()
                ? selectedValues(numberViews.numbers, state.selectedNumbers, appState.settings.maxNumbers) : new ArrayList<Integer>();
        c.selectedJokers = selectedJokers.isChecked()
                ? selectedValues(numberViews.jokers, state.selectedJokers, appState.settings.maxJokers) : new ArrayList<Integer>();
        c.excludedNumbers = excludedNumbers.isChecked() ? new ArrayList<>(state.excludedNumbers) : new ArrayList<Integer>();
        c.excludedJokers = excludedJokers.isChecked() ? new ArrayList<>(state.excludedJokers) : new ArrayList<Integer>();
        c.limitedByStandard = limitedByStandard.isChecked() && !state.standardNumbers.isEmpty();
        c.standardNumbers = c.limitedByStandard ? new ArrayList<>(state.standardNumbers) : new ArrayList<Integer>();
        c.numbersToFind = Math.min(numbersToFind.getProgress(), c.selectedNumbers.size());
        return c;
    }

    /** Titles the value dialog after its slot, shows the column's selections and opens it. */
    public static void setupValueDialog(Activity activity, AppState appState, ValueDialog dialog, NumberViews numberViews,
                                        boolean[] selectedNumbers, boolean[] selectedJokers, ArrayList<Integer> excludedNumbers,
                                        ArrayList<Integer> excludedJokers, int position, boolean isJoker, boolean limitedByStandard) {
        int max = isJoker ? appState.settings.jokersCount : appState.settings.numbersCount;
        TextView slot = (isJoker ? numberViews.jokers : numberViews.numbers)[position];
        if (parse(slot.getText().toString()) > 0) dialog.input.setText(String.valueOf(parse(slot.getText().toString())));
        dialog.input.setHint(MessageFormat.format(activity.getString(R.string.hbValueOutOfRange), max));
        ArrayList<Integer> selected = isJoker
                ? selectedValues(numberViews.jokers, selectedJokers, appState.settings.maxJokers)
                : selectedValues(numberViews.numbers, selectedNumbers, appState.settings.maxNumbers);
        dialog.info.setText(MessageFormat.format(activity.getString(R.string.hbValueDialogInfo), join(selected),
                join(isJoker ? excludedJokers : excludedNumbers)));
        dialog.builder.setTitle(MessageFormat.format(activity.getString(R.string.hbValueDialogTitle), position + 1))
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /** Keeps the selection taken from the numbers statistics for the draw (setupGenerateButtons). */
    public static void storeUserSelection(Activity activity, GenerateState state, String drawId) {
        PrefsUtil.getPreferences(activity).edit()
                .putString("generateSelectionDrawId", drawId)
                .putString("generateSelectionStandard", join(state.standardNumbers))
                .putString("generateSelectionExcluded", join(state.excludedNumbers))
                .apply();
    }

    /** The numbers to find range over the selected numbers, all of them to start with. */
    public static void updateSeekBar(AppState appState, SeekBar seekBar, GenerateState state) {
        updateNumbersToFind(seekBar, countSelected(state.selectedNumbers, appState.settings.maxNumbers), true);
    }

    /** Shows or hides the container, fading it in and turning its arrow, over duration ms. */
    public static void toggleViewVisibility(View rootView, int containerId, int imageId, int duration) {
        View container = rootView.findViewById(containerId);
        boolean show = container.getVisibility() != View.VISIBLE;
        container.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            container.setAlpha(0f);
            container.animate().alpha(1f).setDuration(duration);
        }
        rootView.findViewById(imageId).animate().rotation(show ? 180f : 0f).setDuration(duration);
    }

    /** Using the selected numbers needs one. */
    public static void onSelectedNumbersClicked(AppState appState, GenerateState state, CheckBox selectedNumbers,
                                                CheckBox limitedByStandard) {
        if (selectedNumbers.isChecked() && countSelected(state.selectedNumbers, appState.settings.maxNumbers) == 0) {
            selectedNumbers.setChecked(false);
            toast(selectedNumbers.getContext(), selectedNumbers.getContext().getString(R.string.noNumberSelected));
        }
    }

    /** Limiting to standard numbers needs some (from the numbers statistics). */
    public static void onLimitedByStandardClicked(Activity activity, AppState appState, GenerateState state,
                                                  NumberViews numberViews, CheckBox selectedNumbers, CheckBox limitedByStandard) {
        if (limitedByStandard.isChecked() && state.standardNumbers.isEmpty()) {
            limitedByStandard.setChecked(false);
            toast(activity, activity.getString(R.string.hbNoStandardNumbers));
        }
    }

    /** Shows or hides the lists of the selected numbers and jokers. */
    public static void showUserChosenDetails(AppState appState, View rootView) {
        for (int id : new int[]{R.id.userChosenNumbersDetails, R.id.userChosenJokersDetails}) {
            View v = rootView.findViewById(id);
            v.setVisibility(v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /** The value view of a statistics container, which animates in its place; null for other views. */
    public static TextView getAnimatedButton(View v, View rootView, Animation animation) {
        for (int i = 0; i < STATS_CONTAINER_IDS.length; i++) {
            if (v.getId() == STATS_CONTAINER_IDS[i]) return rootView.findViewById(STATS_VALUE_IDS[i]);
        }
        return null;
    }

    /** The purchase item shows the user's level; the returned view takes the click. */
    public static View setupPurchaseMenuItem(Activity activity, MenuItem item, int userLevel) {
        if (item.getActionView() == null) item.setActionView(new TextView(activity));
        TextView view = (TextView) item.getActionView();
        view.setText(MessageFormat.format(activity.getString(R.string.hbPurchaseItem), userLevel));
        return view;
    }

    /** Labels the counts and clears what a former generation showed. */
    public static void initScreen(Activity activity, AppState appState, String databaseName, View rootView,
                                  Activity mainActivity, boolean statsChosen) {
        ((TextView) rootView.findViewById(R.id.countGenerate)).setText(
                MessageFormat.format(activity.getString(R.string.hbCountGenerate), appState.settings.maxNumbers));
        ((ViewGroup) rootView.findViewById(R.id.generatedColumnsContainer)).removeAllViews();
        status(rootView, statsChosen ? "" : activity.getString(R.string.noDataChosenMsg));
    }

    /** The two check boxes the screen reacts to are wired; selections and exclusions start in use. */
    public static void setupCheckBoxes(View rootView, GenerateCallback clickHandler, CheckBox limitedByStandard,
                                       CheckBox selectedNumbers, CheckBox selectedJokers, CheckBox excludedNumbers,
                                       CheckBox excludedJokers) {
        limitedByStandard.setOnClickListener(clickHandler);
        selectedNumbers.setOnClickListener(clickHandler);
        selectedNumbers.setChecked(true);
        selectedJokers.setChecked(true);
        excludedNumbers.setChecked(true);
        excludedJokers.setChecked(true);
    }

    public static DrawIdViews setupDrawIdViews(View rootView, GenerateCallback clickHandler, GenerateCallback longClickHandler) {
        DrawIdViews views = new DrawIdViews();
        views.drawIdView = rootView.findViewById(R.id.txtViewNextDrawId);
        for (int id : new int[]{R.id.txtViewLastDrawNumbers, R.id.txtViewNextDrawColCount}) {
            rootView.findViewById(id).setOnClickListener(clickHandler);
            rootView.findViewById(id).setOnLongClickListener(longClickHandler);
        }
        return views;
    }

    /**
     * The state of a screen opened with numbers (from the archive or the numbers statistics): the
     * selected numbers go into the slots and are kept, the standard ones form the pool (beyond the
     * slots too) and the excluded ones are excluded.
     */
    public static GenerateState loadGenerateStateFromArguments(Activity activity, AppState appState, Bundle arguments,
                                                               NumberViews numberViews, SeekBar seekBar) {
        GenerateState state = new GenerateState(appState.screen.defaultNumbers, appState.screen.defaultJokers);
        fillSlots(activity, arguments.getIntegerArrayList("selectedNumbers"), numberViews.numbers, numberViews.numberStats,
                numberViews.numberExtraStats, state.selectedNumbers, appState.settings.maxNumbers, state.standardNumbers,
                R.string.numberDefaultNull);
        fillSlots(activity, arguments.getIntegerArrayList("selectedJokers"), numberViews.jokers, numberViews.jokerStats,
                numberViews.jokerExtraStats, state.selectedJokers, appState.settings.maxJokers, new ArrayList<Integer>(),
                R.string.jokerDefaultNull);
        if (arguments.getIntegerArrayList("standardNumbers") != null) state.standardNumbers.addAll(arguments.getIntegerArrayList("standardNumbers"));
        if (arguments.getIntegerArrayList("excludedNumbers") != null) state.excludedNumbers.addAll(arguments.getIntegerArrayList("excludedNumbers"));
        if (arguments.getIntegerArrayList("excludedJokers") != null) state.excludedJokers.addAll(arguments.getIntegerArrayList("excludedJokers"));
        colorSlots(activity, numberViews.numbers, state.selectedNumbers, appState.settings.maxNumbers, R.color.numbersColor);
        updateSeekBar(appState, seekBar, state);
        return state;
    }

    private static void fillSlots(Activity activity, ArrayList<Integer> values, TextView[] views, TextView[] stats,
                                  TextView[] extraStats, boolean[] selected, int count, ArrayList<Integer> overflow, int placeholder) {
        for (int i = 0; i < views.length; i++) {
            boolean filled = values != null && i < values.size() && i < count;
            views[i].setText(filled ? format(values.get(i)) : activity.getString(placeholder));
            stats[i].setText(R.string.statsDefaultNull);
            extraStats[i].setText(R.string.statsDefaultNull);
            if (i < selected.length) selected[i] = filled;
        }
        for (int i = count; values != null && i < values.size(); i++) overflow.add(values.get(i));
    }

    /** Shows or hides the level's locked controls and their rows. */
    public static void setControlsVisibility(View view, ArrayList<Integer> controlIds, int visibility, ArrayList<Integer> layoutIds) {
        for (List<Integer> ids : Arrays.asList(controlIds, layoutIds)) {
            for (int i = 0; ids != null && i < ids.size(); i++) {
                View v = view.findViewById(ids.get(i));
                if (v != null) v.setVisibility(visibility);
            }
        }
    }

    /**
     * The numbers that came out most and least in the last draws (numbersToPick of each, with
     * their counts). Below the statistics level a tap offers the purchase.
     */
    public static void setupHotColdViews(Activity activity, View rootView, AppState appState,
                                         View.OnClickListener purchaseListener, int color, int draws) {
        TextView hot = rootView.findViewById(R.id.txtViewHotNumbers);
        TextView cold = rootView.findViewById(R.id.txtViewColdNumbers);
        hot.setTextColor(color);
        cold.setTextColor(color);
        if (purchaseListener != null && !appState.screen.statsMode) {
            hot.setOnClickListener(purchaseListener);
            cold.setOnClickListener(purchaseListener);
        }
        SQLiteDatabase db = open(activity, appState, DATABASE);
        List<int[]> recent = FilterCriteria.readDraws(db, 0);
        PrefsUtil.closeDatabase(db);
        recent = recent.subList(0, Math.min(draws, recent.size()));
        final int[] counts = numberStats(recent, appState.settings.numbersCount)[1];
        List<Integer> order = new ArrayList<>();
        for (int x = 1; x <= appState.settings.numbersCount; x++) order.add(x);
        Collections.sort(order, (a, b) -> counts[b] != counts[a] ? counts[b] - counts[a] : a - b);
        int n = Math.min(appState.settings.numbersToPick, order.size());
        StringBuilder h = new StringBuilder(), c = new StringBuilder();
        for (int i = 0; i < n && !recent.isEmpty(); i++) {
            int x = order.get(i), y = order.get(order.size() - 1 - i);
            h.append(i > 0 ? ", " : "").append(x).append(" (").append(counts[x]).append(")");
            c.append(i > 0 ? ", " : "").append(y).append(" (").append(counts[y]).append(")");
        }
        hot.setText(MessageFormat.format(activity.getString(R.string.hbHotNumbers), recent.size(), h.toString()));
        cold.setText(MessageFormat.format(activity.getString(R.string.hbColdNumbers), recent.size(), c.toString()));
        hot.setTag(recent.isEmpty() ? null : "number:" + order.get(0));
        cold.setTag(recent.isEmpty() ? null : "number:" + order.get(order.size() - 1));
    }

    /** Everything the screen shows and the user chose, to be put back by restoreState. */
    public static Bundle saveScreenState(Activity activity, AppState appState, View rootView, NumberViews numberViews,
                                         boolean statsChosen, GenerateState state, ArrayList<String> rejected, int rejectedHash) {
        Bundle b = new Bundle();
        b.putInt("maxNumbersToBundle", appState.settings.maxNumbers);
        b.putInt("maxJokersToBundle", appState.settings.maxJokers);
        b.putBooleanArray("selectedNumbersToBundle", state.selectedNumbers);
        b.putBooleanArray("selectedJokersToBundle", state.selectedJokers);
        b.putIntegerArrayList("excludedNumbersToBundle", state.excludedNumbers);
        b.putIntegerArrayList("excludedJokersToBundle", state.excludedJokers);
        b.putIntegerArrayList("standardNumbersToBundle", state.standardNumbers);
        if (rejected != null) {
            b.putStringArrayList("rejectedGeneratedNumbersStoreToBundle",
                    new ArrayList<>(rejected.subList(Math.max(0, rejected.size() - SAVED_REJECTED), rejected.size())));
        }
        b.putInt("rejectedGeneratedNumbersHASHcodeStoreToBundle", rejectedHash);
        if (numberViews == null || rootView.findViewById(R.id.txtViewDrawIDToStoreCol) == null) return b;
        b.putString("userArchiveDrawIDToBundle", ((TextView) rootView.findViewById(R.id.txtViewDrawIDToStoreCol)).getText().toString());
        b.putStringArray("numbersToBundle", texts(numberViews.numbers));
        b.putStringArray("jokersToBundle", texts(numberViews.jokers));
        b.putStringArray("numberStatsToBundle", texts(numberViews.numberStats));
        b.putStringArray("numberExtraStatsToBundle", texts(numberViews.numberExtraStats));
        boolean[] checks = new boolean[CHECK_BOX_IDS.length];
        for (int i = 0; i < checks.length; i++) checks[i] = ((CheckBox) rootView.findViewById(CHECK_BOX_IDS[i])).isChecked();
        b.putBooleanArray("checkBoxesToBundle", checks);
        SeekBar seekBar = rootView.findViewById(R.id.sbSelectedNumbersToFind);
        b.putInt("numbersToFindMaxToBundle", seekBar.getMax());
        b.putInt("numbersToFindToBundle", seekBar.getProgress());
        b.putString("columnsToGenerateToBundle", ((TextView) rootView.findViewById(R.id.countColumnsToGenerate)).getText().toString());
        b.putString("generateStatusToBundle", ((TextView) rootView.findViewById(R.id.txtViewGenerateStatus)).getText().toString());
        ViewGroup container = rootView.findViewById(R.id.generatedColumnsContainer);
        ArrayList<String> rows = new ArrayList<>();
        int[] colors = new int[container.getChildCount()];
        for (int i = 0; i < colors.length; i++) {
            rows.add(((TextView) container.getChildAt(i)).getText().toString());
            colors[i] = ((TextView) container.getChildAt(i)).getCurrentTextColor();
        }
        b.putStringArrayList("generatedColumnsToBundle", rows);
        b.putIntArray("generatedColorsToBundle", colors);
        return b;
    }

    private static String[] texts(TextView[] views) {
        String[] t = new String[views.length];
        for (int i = 0; i < t.length; i++) t[i] = views[i].getText().toString();
        return t;
    }

    /** Lists the combinations the filters rejected for the current criteria. */
    public static void showExcludedCombinations(Activity activity, GenerateState state, String drawId, GenerateCallback callback) {
        ArrayList<String> rejected = callback.getRejectedGeneratedNumbers();
        if (rejected == null || rejected.isEmpty()) {
            toast(activity, activity.getString(R.string.hbNoRejected));
            return;
        }
        String[] items = new String[Math.min(rejected.size(), SAVED_REJECTED)];
        for (int i = 0; i < items.length; i++) items[i] = rejected.get(rejected.size() - 1 - i).replace(",", "  ");
        new AlertDialog.Builder(activity)
                .setTitle(MessageFormat.format(activity.getString(R.string.hbRejectedTitle), rejected.size(), drawId))
                .setItems(items, null)
                .setPositiveButton(R.string.wordAcceptValueWindowButton, null)
                .show();
    }

    /**
     * Resizes the column to newNumbers / newJokers slots (the settings still hold the old sizes):
     * slots beyond the new size are emptied and lose their selection, and the columns generated
     * for the old size are cleared.
     */
    public static void updateNumberCounts(Activity activity, View rootView, AppState appState, NumberViews numberViews,
                                          SeekBar seekBar, int newNumbers, int newJokers, GenerateCallback callback,
                                          GenerateCallback c2, boolean statsChosen) {
        GenerateState state = callback.getGenerateState();
        clearSlots(activity, numberViews.numbers, numberViews.numberStats, numberViews.numberExtraStats, state.selectedNumbers,
                newNumbers, R.string.numberDefaultNull);
        clearSlots(activity, numberViews.jokers, numberViews.jokerStats, numberViews.jokerExtraStats, state.selectedJokers,
                newJokers, R.string.jokerDefaultNull);
        numberViews.showSlots(newNumbers, newJokers);
        ((TextView) rootView.findViewById(R.id.countGenerate)).setText(
                MessageFormat.format(activity.getString(R.string.hbCountGenerate), newNumbers));
        ((ViewGroup) rootView.findViewById(R.id.generatedColumnsContainer)).removeAllViews();
        status(rootView, "");
        updateNumbersToFind(seekBar, countSelected(state.selectedNumbers, newNumbers), false);
    }

    private static void clearSlots(Activity activity, TextView[] views, TextView[] stats, TextView[] extraStats,
                                   boolean[] selected, int from, int placeholder) {
        for (int i = from; i < views.length; i++) {
            views[i].setText(placeholder);
            stats[i].setText(R.string.statsDefaultNull);
            extraStats[i].setText(R.string.statsDefaultNull);
            if (i < selected.length) selected[i] = false;
        }
    }

    /**
     * After new draws were stored: the draw views, the slots' and the column's statistics and
     * the hot and cold numbers of the generate screen, when it is the screen shown.
     */
    public static void reloadDrawViews(Activity activity, AppState appState, String databaseName, View fragmentView,
                                       MainActivityListener listener, boolean statsChosen) {
        if (fragmentView == null || fragmentView.findViewById(R.id.txtViewNextDrawId) == null) return;
        setupUserArchive(activity, appState, databaseName, null, fragmentView, "", "");
        new StatsPanel(activity, fragmentView, statsChosen, appState.settings.maxNumbers, appState);
        setupHotColdViews(activity, fragmentView, appState, null, Color.DKGRAY,
                PrefsUtil.getPreferences(activity).getInt("hotColdNoOfDraws", 20));
    }

}
