package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jallevo.timemanianumbers.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The filters drawer and what surrounds it: the filters' limits and suggested criteria computed
 * from the draws, reading, applying, saving and restoring the criteria, the activity's drawers,
 * screens and action bar, and the user level's visible controls and ads.
 */
public class FilterActions {

    /** The criteria in force, kept across starts. */
    static final String PREF_CRITERIA = "filterCriteria";
    /** The criteria suggested by the last computation from the draws. */
    static final String PREF_SUGGESTED = "suggestedCriteria";

    private static final int POSITION_ARCHIVE = 2, POSITION_DRAWS = 3;

    /** The drawer position of the screen the action bar reports, 99 for the data import, -1 for none. */
    public static int getCurrentPosition(Activity activity, ActionBar actionBar) {
        CharSequence shown = actionBar.getSubtitle();
        if (shown == null || shown.length() == 0) return -1;
        String text = shown.toString();
        if (text.equals(Html.fromHtml(activity.getString(R.string.initialDbInserMsg)).toString())) return 99;
        String[] items = activity.getResources().getStringArray(R.array.nav_drawer_items);
        int position = -1, matched = 0;
        for (int i = 0; i < items.length; i++) {
            String item = Html.fromHtml(items[i]).toString();
            if (text.startsWith(item) && item.length() > matched) {
                position = i;
                matched = item.length();
            }
        }
        return position;
    }

    public static void showFragment(Activity activity, FragmentManager fragmentManager, Fragment fragment) {
        commitTransaction(activity, fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.fragment_slide_in_left, R.animator.fragment_slide_in_right)
                .replace(R.id.frame_container, fragment));
    }

    /** Commits unless the activity is finishing; also after the state was saved (async callers). */
    public static void commitTransaction(Activity activity, FragmentTransaction transaction) {
        if (!activity.isFinishing()) transaction.commitAllowingStateLoss();
    }

    /** The action bar's second line names the screen shown. */
    public static void setActionBarInfo(ActionBar actionBar, Spanned info) {
        actionBar.setSubtitle(info);
    }

    public static void initActionBarInfo(ActionBar actionBar, SpannableString info) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(info);
    }

    public static ArrayList<DrawItem> buildDrawItems(String[] titles, TypedArray icons) {
        ArrayList<DrawItem> items = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) items.add(new DrawItem(titles[i], icons.getResourceId(i, 0)));
        icons.recycle();
        return items;
    }

    /**
     * The navigation drawer (left) with its toggle in the toolbar, and the filters drawer (right),
     * whose criteria are read and applied whenever it closes.
     */
    public static ActionBarDrawerToggle setupDrawer(final Activity activity, ActionBar actionBar, Toolbar toolbar, ListView drawerList,
                                                    DrawerAdapter adapter, SpannableString title, String firstItem,
                                                    DrawerLayout drawerLayout, final LinearLayout filtersDrawer,
                                                    final FilterHelper filterHelper, final AppState appState, final View content) {
        drawerList.setAdapter(adapter);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawerLayout.setDrawerTitle(GravityCompat.START, title);
        drawerLayout.setDrawerTitle(GravityCompat.END, activity.getString(R.string.menuFilters));
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.hb2_drawerOpen, R.string.hb2_drawerClose) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerView == filtersDrawer) {
                    FilterCriteria criteria = new FilterCriteria(appState);
                    readCriteria(filterHelper, criteria, false);
                    applyFilters(activity, appState, content, criteria, false);
                }
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                activity.invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        return toggle;
    }

    /**
     * The toolbar's home item: ignored while a filter task runs; it closes an open filters drawer
     * (applying its criteria) or the navigation drawer, else the toggle opens the navigation
     * drawer. Null for every other item.
     */
    public static Boolean handleOptionsItem(MenuItem item, FilterTask task, ActionBarDrawerToggle toggle, DrawerLayout drawerLayout,
                                            LinearLayout navigationDrawer, LinearLayout filtersDrawer, Activity activity,
                                            AppState appState, View view, FilterCriteria criteria) {
        if (item.getItemId() != android.R.id.home) return null;
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) return true;
        if (drawerLayout.isDrawerOpen(filtersDrawer)) {
            drawerLayout.closeDrawer(filtersDrawer);
            applyFilters(activity, appState, view, criteria, true);
            return true;
        }
        if (drawerLayout.isDrawerOpen(navigationDrawer)) {
            drawerLayout.closeDrawer(navigationDrawer);
            return true;
        }
        return toggle.onOptionsItemSelected(item) ? Boolean.TRUE : null;
    }

    /** The init screen's arguments (the screen to open, when the starting intent names one); the drawer counters are filled first. */
    public static Bundle buildInitArguments(Activity activity, AppState appState, String databaseName,
                                                       ArrayList<DrawItem> drawItems, ListView drawerList, Bundle extras) {
        updateDrawerItems(activity, appState, databaseName, drawItems, drawerList, "", "");
        Bundle arguments = new Bundle();
        if (extras != null && extras.containsKey("selectedScreen")) arguments.putInt("selectedScreen", extras.getInt("selectedScreen"));
        return arguments;
    }

    /**
     * The drawer counters: stored draws (dated between fromDate and toDate, "" for no bound) and
     * the user's stored columns.
     */
    public static void updateDrawerItems(Context context, AppState appState, String databaseName, ArrayList<DrawItem> drawItems,
                                         ListView drawerList, String fromDate, String toDate) {
        if (drawItems == null || drawItems.size() <= POSITION_DRAWS) return;
        SQLiteDatabase db = PrefsUtil.openDatabase(context, appState, databaseName);
        try {
            drawItems.get(POSITION_DRAWS).setCount(count(db, "select count(distinct draw_id) from drawsnumbers"
                    + " where (?1 = '' or draw_date >= ?1) and (?2 = '' or draw_date <= ?2)", fromDate, toDate));
            drawItems.get(POSITION_ARCHIVE).setCount(count(db, "select count(*) from userarchive"));
        } catch (SQLiteException e) {
            PrefsUtil.logError("updateDrawerItems", e.toString());
        } finally {
            db.close();
        }
        if (drawerList != null && drawerList.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) drawerList.getAdapter()).notifyDataSetChanged();
        }
    }

    private static String count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n > 0 ? String.valueOf(n) : "";
    }

    /**
     * A DISPLAY_MESSAGE broadcast: a stored new draw reloads the generate screen's draw views and
     * the drawer counters; the message's text is shown.
     */
    public static void handleServerMessage(Activity activity, String databaseName, AppState appState, View view,
                                           MainActivityListener listener, ArrayList<DrawItem> drawItems, ListView drawerList,
                                           String message, String messageText) {
        JSONObject push = null;
        try {
            if (message != null) push = new JSONObject(message);
        } catch (JSONException e) {
            push = null;
        }
        String shown = messageText;
        if (push != null && push.optBoolean("isDraw") && isStored(push.optString("drawID"))) {
            FilterViews.reloadDrawViews(activity, appState, databaseName, view, listener,
                    PrefsUtil.getPreferences(activity).getBoolean("usrChooseStats", true));
            updateDrawerItems(activity, appState, databaseName, drawItems, drawerList, "", "");
        } else if (push != null && push.optBoolean("isMessage")) {
            shown = push.optString("messageTitle") + "\n" + push.optString("messageBody");
        }
        if (shown != null && shown.trim().length() > 0) Toast.makeText(activity, shown.trim(), Toast.LENGTH_LONG).show();
    }

    private static boolean isStored(String drawId) {
        SQLiteDatabase db = BroadcastHelper.getDatabase();
        try {
            return db != null && count(db, "select count(*) from drawsnumbers where draw_id = ?", drawId).length() > 0;
        } catch (SQLiteException e) {
            return false;
        }
    }

    // ---- criteria

    public static FilterCriteria parseCriteria(AppState appState, String criteria, boolean withCounts) {
        FilterCriteria c = new FilterCriteria(appState);
        c.readJson(criteria, withCounts);
        return c;
    }

    /** The criteria string (the suggested-criteria format); with the column sizes when asked. */
    public static String criteriaToString(FilterCriteria criteria, boolean withCounts) {
        return criteria.toJson(withCounts);
    }

    /** Reads the drawer into criteria; a control locked for the level counts as off unless overridden. */
    public static void readCriteria(FilterHelper helper, FilterCriteria criteria, boolean overrideLocks) {
        for (Map.Entry<String, Character> e : FilterCriteria.TYPES.entrySet()) {
            String key = e.getKey();
            if (e.getValue() == 'b') {
                criteria.values.put(key, helper.isChecked(key) && (overrideLocks || !helper.isLocked(helper.views.get(key))));
            } else if (e.getValue() == 'i') {
                criteria.values.put(key, helper.getValue(key));
            } else {
                int[] cells = helper.getCells(key);
                int[] values = criteria.arr(key);
                for (int i = 0; i < values.length; i++) values[i] = i < cells.length ? cells[i] : 0;
            }
        }
    }

    /** Writes criteria into the drawer; values outside the controls' limits are brought inside. */
    public static void applyCriteriaToFilters(AppState appState, FilterCriteria criteria, FilterHelper helper) {
        for (Map.Entry<String, Character> e : FilterCriteria.TYPES.entrySet()) {
            String key = e.getKey();
            if (e.getValue() == 'b') helper.setChecked(key, criteria.on(key));
            else if (e.getValue() == 'i') helper.setValue(key, criteria.val(key));
            else helper.setCells(key, criteria.arr(key));
        }
        helper.refreshEnabled();
    }

    /** Every criterion off and back to its lowest value; the counts' limits follow the column sizes. */
    public static void clearFilters(FilterHelper helper, int numbers, int jokers) {
        helper.setLimits(countLimits(numbers, jokers, helper.numbersCount, helper.numbersToPick));
        for (Map.Entry<String, Character> e : FilterCriteria.TYPES.entrySet()) {
            String key = e.getKey();
            if (e.getValue() == 'b') helper.setChecked(key, false);
            else if (e.getValue() == 'i') helper.setValue(key, helper.limits.get(key)[0]);
            else helper.setCells(key, new int[0]);
        }
        helper.refreshEnabled();
    }

    /** The criteria are in force: the generate screen's summary names them. */
    public static void applyFilters(Activity activity, AppState appState, View view, FilterCriteria criteria, boolean refresh) {
        View root = view != null ? view : activity.findViewById(android.R.id.content);
        TextView summary = (TextView) root.findViewById(R.id.txtViewFiltersCriteria);
        String applied = criteria.toJson(false);
        if (summary == null || !refresh && applied.equals(summary.getTag())) return;
        summary.setTag(applied);
        List<String> names = new ArrayList<>();
        collectNames(activity.findViewById(R.id.filterControlsRoot), criteria, names);
        summary.setText(names.isEmpty() ? activity.getString(R.string.hb2_noFilters) : android.text.TextUtils.join(", ", names));
    }

    private static void collectNames(View v, FilterCriteria criteria, List<String> names) {
        if (v == null) return;
        if ("group".equals(v.getTag())) {
            CheckBox master = (CheckBox) ((ViewGroup) v).getChildAt(0);
            if (criteria.on((String) master.getTag())) names.add(master.getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectNames(((ViewGroup) v).getChildAt(i), criteria, names);
        }
    }

    /** The activity handles the drawer's buttons, the groups' first check boxes and the cells. */
    public static void initFilters(AppState appState, FilterHelper helper, Activity activity) {
        helper.setClickListener((View.OnClickListener) activity);
        helper.refreshEnabled();
    }

    public static void handleFilterClick(Activity activity, View view, View content) {
        FilterHelper.onControlClick(view);
    }

    public static void saveFilterPreferences(AppState appState, FilterHelper helper, SharedPreferences prefs) {
        FilterCriteria criteria = new FilterCriteria(appState);
        readCriteria(helper, criteria, true);
        prefs.edit().putString(PREF_CRITERIA, criteriaToString(criteria, false)).apply();
    }

    public static void loadFilterPreferences(Activity activity, AppState appState, FilterHelper helper, SharedPreferences prefs) {
        String saved = prefs.getString(PREF_CRITERIA, "");
        if (saved.length() > 0) applyCriteriaToFilters(appState, parseCriteria(appState, saved, false), helper);
    }

    private static void storeSuggested(Context context, AppState appState, String suggested) {
        appState.settings.suggestedCriteria = suggested;
        PrefsUtil.getPreferences(context).edit().putString(PREF_SUGGESTED, suggested).apply();
    }

    // ---- limits and suggestions from the draws

    private static FilterCriteria.History history(Context context, AppState appState, String databaseName, int beforeDrawId) {
        List<int[]> draws = new ArrayList<>();
        SQLiteDatabase db = PrefsUtil.openDatabase(context, appState, databaseName);
        try {
            draws = FilterCriteria.readDraws(db, beforeDrawId);
        } catch (SQLiteException e) {
            PrefsUtil.logError("FilterActions history", e.toString());
        } finally {
            db.close();
        }
        return new FilterCriteria.History(draws, appState.settings.numbersCount);
    }

    /**
     * Off the UI thread: the filters' limits and suggested criteria from the draws up to maxDrawId,
     * the suggestion covering limit percent of the last depth draws. The listener puts them into
     * the drawer (with the suggestion switched on when asked).
     */
    public static FilterListener calculateFilters(Activity activity, AppState appState, String databaseName, Integer maxDrawId,
                                                  int depth, int limit, FilterCriteria criteria, final boolean applySuggested) {
        FilterCriteria.History h = history(activity, appState, databaseName, maxDrawId == null ? 0 : maxDrawId + 1);
        final HashMap<String, int[]> limits = computeLimits(appState,
                criteria != null ? criteria.numbersToGenerate : appState.settings.maxNumbers,
                criteria != null ? criteria.jokersToGenerate : appState.settings.maxJokers, h);
        final String suggested = suggest(appState, h, depth, limit).toJson(false);
        return new FilterListener() {
            @Override
            public void onFiltersCalculated(Activity activity, AppState appState, FilterHelper helper) {
                helper.setLimits(limits);
                storeSuggested(activity, appState, suggested);
                if (applySuggested) applyCriteriaToFilters(appState, parseCriteria(appState, suggested, false), helper);
                helper.refreshEnabled();
            }
        };
    }

    /** On the UI thread after the start: the calculated filters go into the drawer, then the criteria given. */
    public static void notifyInitialSetup(Activity activity, AppState appState, FilterHelper helper, FilterListener listener,
                                          FilterCriteria criteria) {
        if (listener != null) listener.onFiltersCalculated(activity, appState, helper);
        if (criteria != null) applyCriteriaToFilters(appState, criteria, helper);
    }

    static HashMap<String, int[]> countLimits(int numbers, int jokers, int numbersCount, int numbersToPick) {
        HashMap<String, int[]> l = new HashMap<>();
        int n = Math.max(1, numbers);
        l.put("minCountSmallBig", new int[]{0, n / 2});
        l.put("minCountOddEven", new int[]{0, n / 2});
        l.put("consecutiveNumbersCountSelected", new int[]{0, n - 1});
        l.put("consecutiveNumbersCountGroupSelected", new int[]{0, n / 2});
        l.put("seekBarCommonNumbersCountSelectedValue", new int[]{0, Math.min(n, numbersToPick)});
        l.put("smallJokersSelected", new int[]{0, Math.max(0, jokers)});
        l.put("oddJokersSelected", new int[]{0, Math.max(0, jokers)});
        l.put("decadesSelected", new int[]{(numbersCount - 1) / 10 + 1, Math.min(n, 10)});
        int groupSize = (numbersCount + FilterCriteria.ALLOC_GROUPS - 1) / FilterCriteria.ALLOC_GROUPS;
        l.put("delayAllocSelected", new int[]{FilterCriteria.ALLOC_GROUPS, Math.min(n, groupSize)});
        l.put("totalAllocSelected", new int[]{FilterCriteria.ALLOC_GROUPS, Math.min(n, groupSize)});
        l.put("oddEvenAllocLimitsValues", new int[]{Math.min(n, FilterCriteria.ODD_EVEN_PATTERNS - 1) + 1, 1});
        return l;
    }

    /**
     * The range of every control: the counts by the column sizes, the sums from the lowest to the
     * highest value reachable now or seen in the draws, the draw counts up to the stored draws.
     */
    static HashMap<String, int[]> computeLimits(AppState appState, int numbers, int jokers, FilterCriteria.History h) {
        int count = appState.settings.numbersCount, pick = appState.settings.numbersToPick;
        HashMap<String, int[]> l = countLimits(numbers, jokers, count, pick);
        int draws = Math.max(1, h.size);
        for (Map.Entry<String, Character> e : FilterCriteria.TYPES.entrySet()) {
            if (e.getValue() == 'i' && e.getKey().contains("LastAppearDelay")) l.put(e.getKey(), new int[]{0, draws});
        }
        l.put("totalsSumAppearCountValue", new int[]{0, draws});
        l.put("seekBarCommonNumbersDelaySelectedValue", new int[]{1, draws});

        int[] delays = Arrays.copyOfRange(h.delay, 1, count + 1), totals = Arrays.copyOfRange(h.total, 1, count + 1);
        range(l, "minNumbersSum", "maxNumbersSum", pick * (pick + 1) / 2, pick * (2 * count - pick + 1) / 2, h, FilterCriteria.History.K_NUMBERS_SUM);
        range(l, "minDelaySum", "maxDelaySum", edgeSum(delays, pick, false), edgeSum(delays, pick, true), h, FilterCriteria.History.K_DELAY_SUM);
        range(l, "minTotalSum", "maxTotalSum", edgeSum(totals, pick, false), edgeSum(totals, pick, true), h, FilterCriteria.History.K_TOTAL_SUM);
        int difference = pick * (count - 1);
        if (h.size > 0) {
            difference = 0;
            for (int x : h.draws[h.size - 1]) difference += Math.max(x - 1, count - x);
        }
        range(l, "minDiffrenceSum", "maxDiffrenceSum", 0, difference, h, FilterCriteria.History.K_DIFFERENCE_SUM);

        int pairs = count * (count - 1) / 2, picked = pick * (pick - 1) / 2, i = 0;
        int[] appear = new int[pairs], delay = new int[pairs];
        for (int a = 1; a <= count; a++) {
            for (int b = a + 1; b <= count; b++, i++) {
                appear[i] = h.pairCount[a][b];
                delay[i] = h.pairLast[a][b] < 0 ? h.size : h.size - 1 - h.pairLast[a][b];
            }
        }
        pairRange(l, "couplesTotalAppear", edgeSum(appear, picked, false), edgeSum(appear, picked, true), h.couples[0]);
        pairRange(l, "couplesDelayAppear", edgeSum(delay, picked, false), edgeSum(delay, picked, true), h.couples[1]);
        return l;
    }

    private static void range(HashMap<String, int[]> l, String minKey, String maxKey, int low, int high, FilterCriteria.History h, int feature) {
        if (h.minValue[feature] <= h.maxValue[feature]) {
            low = Math.min(low, h.minValue[feature]);
            high = Math.max(high, h.maxValue[feature]);
        }
        l.put(minKey, new int[]{low, high});
        l.put(maxKey, new int[]{low, high});
    }

    private static void pairRange(HashMap<String, int[]> l, String name, int low, int high, int[] seen) {
        for (int v : seen) {
            low = Math.min(low, v);
            high = Math.max(high, v);
        }
        l.put(name + "MinValue", new int[]{low, high});
        l.put(name + "MaxValue", new int[]{low, high});
    }

    /** Sum of the n smallest (or largest) values. */
    private static int edgeSum(int[] values, int n, boolean largest) {
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        int sum = 0;
        for (int i = 0; i < Math.min(n, sorted.length); i++) sum += sorted[largest ? sorted.length - 1 - i : i];
        return sum;
    }

    private static int quantile(List<Integer> values, double q) {
        if (values.isEmpty()) return 0;
        Integer[] sorted = values.toArray(new Integer[0]);
        Arrays.sort(sorted);
        return sorted[(int) Math.round(q * (sorted.length - 1))];
    }

    /**
     * Criteria each of which the last depth draws met in limit percent of the cases: least
     * counts, central ranges of the sums and couples, most consecutive and common numbers,
     * allocations and odd counts seen within the usual number of draws, odd counts never seen
     * excluded. Empty with fewer than two draws.
     */
    static FilterCriteria suggest(AppState appState, FilterCriteria.History h, int depth, int limit) {
        FilterCriteria c = new FilterCriteria(appState);
        if (h.size < 2) return c;
        int window = Math.max(2, Math.min(h.size, depth > 0 ? depth : h.size));
        double share = (limit > 0 && limit <= 100 ? limit : 80) / 100.0;
        double outside = (1 - share) / 2;
        int from = h.size - window, half = c.numbersCount / 2;
        List<Integer> small = new ArrayList<>(), odd = new ArrayList<>(), pairs = new ArrayList<>(), runs = new ArrayList<>(),
                common = new ArrayList<>(), seenCounts = new ArrayList<>();
        boolean[] oddSeen = new boolean[FilterCriteria.ODD_EVEN_PATTERNS];
        for (int t = from; t < h.size; t++) {
            int[] d = h.draws[t];
            int s = 0, o = 0;
            for (int x : d) {
                if (x <= half) s++;
                if (x % 2 == 1) o++;
            }
            small.add(Math.min(s, d.length - s));
            odd.add(Math.min(o, d.length - o));
            if (o < oddSeen.length) oddSeen[o] = true;
            int[] cons = FilterCriteria.History.consecutive(d);
            pairs.add(cons[0]);
            runs.add(cons[1]);
            common.add(h.maxCommon(h.masks[t], t, window));
            int same = 0;
            long cls = h.sumClass(FilterCriteria.History.K_TOTAL_SUM, (int) h.values[FilterCriteria.History.K_TOTAL_SUM][t]);
            for (int u = 0; u < t; u++) {
                if (h.sumClass(FilterCriteria.History.K_TOTAL_SUM, (int) h.values[FilterCriteria.History.K_TOTAL_SUM][u]) == cls) same++;
            }
            seenCounts.add(same);
        }
        Map<String, Object> v = c.values;
        v.put("checkSmallBig", true);
        v.put("minCountSmallBig", quantile(small, 1 - share));
        v.put("checkOddEven", true);
        v.put("minCountOddEven", quantile(odd, 1 - share));

        String[][] allocations = {{"filterDecadesAlloc", "filterDecadesLastAppear", "filterDecadesLastAppearDelay"},
                {"filterDelayAlloc", "filterDelayAllocLastAppear", "filterDelayAllocationLastAppearDelay"},
                {"filterTotalAlloc", "filterTotalAllocLastAppear", "filterTotalAllocationLastAppearDelay"}};
        for (int k = 0; k < allocations.length; k++) {
            lastAppear(v, allocations[k][1], allocations[k][2], h, k, from, share);
            v.put(allocations[k][0], v.get(allocations[k][1]));
        }
        String[] sums = {"Numbers", "Delay", "Total", "Diffrence"};
        for (int k = 0; k < sums.length; k++) {
            int feature = FilterCriteria.History.K_NUMBERS_SUM + k;
            List<Integer> seen = new ArrayList<>();
            for (int t = from; t < h.size; t++) {
                if (h.values[feature][t] >= 0) seen.add((int) h.values[feature][t]);
            }
            String name = sums[k];
            v.put("filter" + name + "Summmaries", true);
            v.put("filter" + name + "SumFilterLimits", true);
            v.put("filter" + name + "SumInclude", true);
            v.put("min" + name + "Sum", quantile(seen, outside));
            v.put("max" + name + "Sum", quantile(seen, 1 - outside));
            lastAppear(v, "filter" + name + "SumLastAppear", "filter" + name + "SumLastAppearDelay", h, feature, from, share);
        }
        v.put("totalsSumAppearCountFilter", true);
        v.put("totalsSumAppearCountValue", quantile(seenCounts, 1 - share));
        lastAppear(v, "filterDigitsLastAppear", "filterDigitsLastAppearDelay", h, FilterCriteria.History.K_DIGITS, from, share);
        lastAppear(v, "filterEndingDigitsLastAppear", "filterEndingDigitsLastAppearDelay", h, FilterCriteria.History.K_ENDINGS, from, share);

        String[] couples = {"couplesTotalAppear", "couplesDelayAppear"};
        v.put("couplesFilter", true);
        for (int k = 0; k < couples.length; k++) {
            List<Integer> seen = new ArrayList<>();
            for (int t = from; t < h.size; t++) seen.add(h.couples[k][t]);
            v.put(couples[k] + "Filter", true);
            v.put(couples[k] + "IncludeFilter", true);
            v.put(couples[k] + "MinValue", quantile(seen, outside));
            v.put(couples[k] + "MaxValue", quantile(seen, 1 - outside));
        }
        v.put("filterConsecutiveNumbersCount", true);
        v.put("consecutiveNumbersCountSelected", quantile(pairs, share));
        v.put("filterConsecutiveNumbersCountGroup", true);
        v.put("consecutiveNumbersCountGroupSelected", quantile(runs, share));
        v.put("filterCommonNumbers", true);
        v.put("filterCommonNumbersCountSelectedValues", true);
        v.put("seekBarCommonNumbersCountSelectedValue", quantile(common, share));
        v.put("filterCommonNumbersDelaySelectedValues", true);
        v.put("seekBarCommonNumbersDelaySelectedValue", window);

        v.put("oddEvenAllocationFilter", true);
        v.put("oddEvenAllocLimitsFilter", true);
        int[] excluded = c.arr("oddEvenAllocLimitsValues");
        for (int k = 0; k < excluded.length; k++) excluded[k] = oddSeen[k] ? 0 : 1;
        lastAppear(v, "oddEvenAllocLastAppearDelayFilter", "oddEvenAllocLastAppearDelayValue", h, FilterCriteria.History.K_ODD_EVEN, from, share);
        return c;
    }

    /**
     * The draws within which a feature's value came again in share of the cases; the criterion
     * stays off when in more cases it had not come before at all.
     */
    private static void lastAppear(Map<String, Object> v, String onKey, String delayKey, FilterCriteria.History h, int feature,
                                   int from, double share) {
        List<Integer> gaps = new ArrayList<>();
        for (int t = from; t < h.size; t++) gaps.add(h.gaps[feature][t] < 0 ? Integer.MAX_VALUE : h.gaps[feature][t]);
        int gap = quantile(gaps, share);
        v.put(onKey, gap < h.size);
        v.put(delayKey, Math.min(gap, h.size));
    }

    // ---- levels and ads

    /** The level in force (1-4; 4 in an unlocked build); stored when asked. */
    public static int resolveUserLevel(Context context, int level, boolean store) {
        int resolved = PrefsHelper.isUnlockedBuild(false, null) ? 4 : Math.max(1, Math.min(4, level));
        if (store) PrefsUtil.getPreferences(context).edit().putInt("savedUserLevel", resolved).apply();
        return resolved;
    }

    /**
     * From the old level's state to the new one's: the controls the old level locked show, those
     * the new one locks hide; the column sizes and suggestion carry over; the ads follow.
     */
    public static void switchUserLevel(Context context, AppState oldState, AppState newState, int level, View content,
                                       View fragmentView, LinearLayout adsLayout, LinearLayout ads, boolean announce) {
        setControlsVisibility(content, oldState.screen.activityControlIds, View.VISIBLE, oldState.screen.activityLayoutIds);
        setControlsVisibility(content, newState.screen.activityControlIds, View.GONE, newState.screen.activityLayoutIds);
        if (fragmentView != null) {
            setControlsVisibility(fragmentView, oldState.screen.fragmentControlIds, View.VISIBLE, oldState.screen.fragmentLayoutIds);
            setControlsVisibility(fragmentView, newState.screen.fragmentControlIds, View.GONE, newState.screen.fragmentLayoutIds);
        }
        newState.settings.maxNumbers = oldState.settings.maxNumbers;
        newState.settings.maxJokers = oldState.settings.maxJokers;
        if (newState.settings.suggestedCriteria == null) newState.settings.suggestedCriteria = oldState.settings.suggestedCriteria;
        showAds(content, adsLayout, ads, newState.screen.adsEnabled);
        if (announce) {
            Toast.makeText(context, MessageFormat.format(context.getString(R.string.hb2_levelChanged), level), Toast.LENGTH_SHORT).show();
        }
    }

    public static void updateAdsLayout(final Activity activity, final LinearLayout adsLayout, final LinearLayout ads, final boolean show) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAds(activity.findViewById(android.R.id.content), adsLayout, ads, show);
            }
        });
    }

    /** The ad slot (the given layouts, else the activity's own) shows or hides; hidden, it is emptied. */
    private static void showAds(View content, LinearLayout adsLayout, LinearLayout ads, boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        View layout = adsLayout != null ? adsLayout : content.findViewById(R.id.adsLayout);
        LinearLayout container = ads != null ? ads : (LinearLayout) content.findViewById(R.id.adsContainer);
        if (layout != null) layout.setVisibility(visibility);
        if (container != null) {
            container.setVisibility(visibility);
            if (!show) container.removeAllViews();
        }
    }

    /** Rewarded videos watched and not yet used up. */
    public static int getRewardCount(Activity activity, SharedPreferences prefs) {
        return (prefs != null ? prefs : PrefsUtil.getPreferences(activity)).getInt("rewardedVideoCount", 0);
    }

    public static void setControlsVisibility(View root, ArrayList<Integer> controlIds, int visibility, ArrayList<Integer> layoutIds) {
        for (List<Integer> ids : Arrays.asList(controlIds, layoutIds)) {
            if (ids == null) continue;
            for (int id : ids) {
                View v = root.findViewById(id);
                if (v != null) v.setVisibility(visibility);
            }
        }
    }

    /**
     * Computes the filters' limits and suggestion from the draws (up to drawId, when given) for
     * the column sizes, then puts them and the criteria into the drawer; the drawers stay closed
     * meanwhile. Controls locked for the level are switched off.
     */
    public static class FilterTask extends AsyncTask<Void, Void, HashMap<String, int[]>> {

        private final Activity activity;
        private final AppState appState;
        private final String databaseName;
        private final DrawerLayout drawerLayout;
        private final LinearLayout navigationDrawer, filtersDrawer;
        private final ProgressBar progressBar;
        private final ScrollView filtersView;
        private final View view;
        private final FilterHelper helper;
        private final boolean showWaitingDialog, saveFilters;
        private final Integer drawId;
        private final int numbers, jokers;
        private final FilterCriteria criteria;
        private final ArrayList<Integer> lockedIds;
        private ProgressDialog dialog;
        private String suggested;

        public FilterTask(Activity activity, AppState appState, String databaseName, DrawerLayout drawerLayout,
                          LinearLayout navigationDrawer, LinearLayout filtersDrawer, ProgressBar progressBar, ScrollView filtersView,
                          View view, FilterHelper helper, boolean showWaitingDialog, Integer drawId, int numbers, int jokers,
                          FilterCriteria criteria, boolean saveFilters, ArrayList<Integer> lockedIds) {
            this.activity = activity;
            this.appState = appState;
            this.databaseName = databaseName;
            this.drawerLayout = drawerLayout;
            this.navigationDrawer = navigationDrawer;
            this.filtersDrawer = filtersDrawer;
            this.progressBar = progressBar;
            this.filtersView = filtersView;
            this.view = view;
            this.helper = helper;
            this.showWaitingDialog = showWaitingDialog;
            this.drawId = drawId;
            this.numbers = numbers;
            this.jokers = jokers;
            this.criteria = criteria;
            this.saveFilters = saveFilters;
            this.lockedIds = lockedIds;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            filtersView.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, navigationDrawer);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, filtersDrawer);
            if (showWaitingDialog) {
                dialog = new ProgressDialog(activity);
                dialog.setTitle(activity.getString(R.string.genMsgReadData));
                dialog.setMessage(activity.getString(R.string.readingDataPleaseWait));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected HashMap<String, int[]> doInBackground(Void... params) {
            FilterCriteria.History h = history(activity, appState, databaseName, drawId == null ? 0 : drawId + 1);
            suggested = suggest(appState, h, appState.settings.filterDepth, appState.settings.filterLimit).toJson(false);
            return computeLimits(appState, numbers, jokers, h);
        }

        @Override
        protected void onPostExecute(HashMap<String, int[]> limits) {
            helper.setLimits(limits);
            applyCriteriaToFilters(appState, criteria, helper);
            for (int id : lockedIds) {
                View locked = activity.findViewById(id);
                if (locked instanceof CheckBox) ((CheckBox) locked).setChecked(false);
            }
            helper.refreshEnabled();
            storeSuggested(activity, appState, suggested);
            if (saveFilters) saveFilterPreferences(appState, helper, PrefsUtil.getPreferences(activity));
            FilterCriteria applied = new FilterCriteria(appState);
            readCriteria(helper, applied, false);
            applyFilters(activity, appState, view, applied, true);

            progressBar.setVisibility(View.GONE);
            filtersView.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, navigationDrawer);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, filtersDrawer);
            if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) dialog.dismiss();
        }
    }

    /**
     * After a start with data: tells the server the app's version, language and newest draw, and
     * shows what it answers (a message, or that it has newer draws) while the screen is shown.
     */
    public static class InitialSetupTask extends AsyncTask<Void, Void, JSONObject> {

        private final Activity activity;
        private final String serverUrl, lastDrawId, appVersion, language, token;
        private final View view;
        private final boolean silent;

        public InitialSetupTask(Activity activity, AppState appState, String databaseName, String serverUrl, String lastDrawId,
                                String appVersion, String language, View view, String token, boolean silent) {
            this.activity = activity;
            this.serverUrl = serverUrl;
            this.lastDrawId = lastDrawId;
            this.appVersion = appVersion;
            this.language = language;
            this.view = view;
            this.token = token;
            this.silent = silent;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return ServerClient.postForJson(activity, ServerClient.withPath(serverUrl, "/initialsetup.php"),
                    ServerClient.form("regID", token, "appVersion", appVersion, "language", language, "lastDrawID", lastDrawId));
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            if (answer == null || silent || !view.isShown()) return;
            String message = answer.optString("message");
            JSONArray newest = answer.optJSONArray("JsonRespDrawID");
            String serverDrawId = newest != null && newest.optJSONObject(0) != null ? newest.optJSONObject(0).optString("drawID") : "";
            try {
                if (serverDrawId.length() > 0 && Integer.parseInt(serverDrawId) > Integer.parseInt(lastDrawId)) {
                    message = MessageFormat.format(activity.getString(R.string.hb2_newDrawsOnServer), serverDrawId)
                            + (message.length() > 0 ? "\n" + message : "");
                }
            } catch (NumberFormatException e) {
                PrefsUtil.logError("InitialSetupTask", e.toString());
            }
            if (message.length() > 0) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
