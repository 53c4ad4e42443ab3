/*
 * Connects the main activity to its two drawers and to the filter logic. It finds the shown screen
 * from the action bar subtitle, sets up the drawer toggle, refreshes drawer counters from the
 * database, and keeps a text summary of the active filters. calculateFilters reads the draw
 * history into a History, derives each control's range with computeLimits and a suggested
 * FilterCriteria with suggest, and returns a FilterListener that applies both later. FilterTask
 * runs that calculation off the UI thread while both drawers are locked, then applies the result,
 * the caller's criteria and locks in that order. InitialSetupTask posts the device's details to
 * the server and reports draws newer than the local one.
 */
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
import android.text.TextUtils;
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

import com.jallevo.educatednumbers.FilterCriteria.History;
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

public class FilterActions {

    /**
     * Drawer list positions of the user archive and draws entries, whose counters
     * updateDrawerItems fills.
     */
    private static final int POSITION_ARCHIVE = 2, POSITION_DRAWS = 3;

    /**
     * Returns -1 with no subtitle, 99 while the initial insert message shows, otherwise the drawer
     * entry whose title the subtitle starts with, the longest if several do: for "Draws 2020" with
     * entries "Draw" and "Draws" it picks "Draws". Both sides have HTML stripped first.
     */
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

    public static void commitTransaction(Activity activity, FragmentTransaction transaction) {
        // Nothing is committed while finishing; commitAllowingStateLoss avoids the exception a
        // plain commit throws after state is saved.
        if (!activity.isFinishing()) transaction.commitAllowingStateLoss();
    }

    public static void setActionBarInfo(ActionBar actionBar, Spanned info) {
        actionBar.setSubtitle(info);
    }

    public static void initActionBarInfo(ActionBar actionBar, SpannableString info) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setSubtitle(info);
    }

    public static ArrayList<DrawItem> buildDrawItems(String[] titles, TypedArray icons) {
        ArrayList<DrawItem> items = new ArrayList<>();
        // A missing icon resource gives 0, which DrawerAdapter shows as no icon; the array is
        // recycled here, so callers must not use it afterwards.
        for (int i = 0; i < titles.length; i++) items.add(new DrawItem(titles[i], icons.getResourceId(i, 0)));
        icons.recycle();
        return items;
    }

    public static ActionBarDrawerToggle setupDrawer(final Activity activity, ActionBar actionBar, Toolbar toolbar, ListView drawerList,
                                                    DrawerAdapter adapter, SpannableString title, String firstItem,
                                                    DrawerLayout drawerLayout, final LinearLayout filtersDrawer,
                                                    final FilterHelper filterHelper, final AppState appState, final View content) {
        drawerList.setAdapter(adapter);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        drawerLayout.setDrawerTitle(GravityCompat.START, title);
        drawerLayout.setDrawerTitle(GravityCompat.END, activity.getString(R.string.menuFilters));
        // Closing the filters drawer updates the summary only if the criteria changed; opening or
        // closing either drawer rebuilds the options menu.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawerOpen, R.string.drawerClose) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerView == filtersDrawer) applyDrawer(activity, appState, filterHelper, content, false);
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
     * Null means not handled here. While a filter task runs, home is swallowed; otherwise an open
     * filters drawer closes with a forced summary refresh, then an open navigation drawer closes,
     * then the toggle gets it.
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

    public static Bundle buildInitArguments(Activity activity, AppState appState, String databaseName,
                                            ArrayList<DrawItem> drawItems, ListView drawerList, Bundle extras) {
        // Counters are refreshed without date bounds; only selectedScreen is copied from the
        // extras.
        updateDrawerItems(activity, appState, databaseName, drawItems, drawerList, "", "");
        Bundle arguments = new Bundle();
        if (extras != null && extras.containsKey("selectedScreen")) arguments.putInt("selectedScreen", extras.getInt("selectedScreen"));
        return arguments;
    }

    public static void updateDrawerItems(Context context, AppState appState, String databaseName, ArrayList<DrawItem> drawItems,
                                         ListView drawerList, String fromDate, String toDate) {
        // Returns when the list is too short to hold the draws entry.
        if (drawItems == null || drawItems.size() <= POSITION_DRAWS) return;
        SQLiteDatabase db = PrefsUtil.openDatabase(context, appState, databaseName);
        try {
            // An empty bound is ignored, and dates compare as text: ('2020-01-01', '') counts
            // draws from that day on.
            drawItems.get(POSITION_DRAWS).setCount(count(db, "select count(distinct draw_id) from drawsnumbers"
                    + " where (?1 = '' or draw_date >= ?1) and (?2 = '' or draw_date <= ?2)", fromDate, toDate));
            drawItems.get(POSITION_ARCHIVE).setCount(count(db, "select count(*) from userarchive"));
        } catch (SQLiteException e) {
            // On a database error it is logged and the counters keep their previous values.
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
        // Zero or no row gives "", which hides the drawer counter.
        return n > 0 ? String.valueOf(n) : "";
    }

    /**
     * The message is JSON; null or unparsable text becomes an empty object. A draw push whose id
     * is already in the broadcast database reloads the draw views and counters; a message push
     * replaces the toast text with its title and body.
     */
    public static void handleServerMessage(Activity activity, String databaseName, AppState appState, View view,
                                           MainActivityListener listener, ArrayList<DrawItem> drawItems, ListView drawerList,
                                           String message, String messageText) {
        JSONObject push;
        try {
            push = new JSONObject(message != null ? message : "{}");
        } catch (JSONException e) {
            push = new JSONObject();
        }
        String shown = messageText;
        SQLiteDatabase db = BroadcastHelper.getDatabase();
        // No reload when the broadcast database is unavailable or the draw id isn't stored.
        if (push.optBoolean("isDraw") && db != null && !count(db, "select count(*) from drawsnumbers where draw_id = ?", push.optString("drawID")).isEmpty()) {
            FilterViews.reloadDrawViews(activity, appState, databaseName, view, listener,
                    PrefsUtil.getPreferences(activity).getBoolean("usrChooseStats", true));
            updateDrawerItems(activity, appState, databaseName, drawItems, drawerList, "", "");
        } else if (push.optBoolean("isMessage")) {
            shown = push.optString("messageTitle") + "\n" + push.optString("messageBody");
        }
        // Blank text shows no toast.
        if (shown != null && !shown.trim().isEmpty()) Toast.makeText(activity, shown.trim(), Toast.LENGTH_LONG).show();
    }

    public static FilterCriteria parseCriteria(AppState appState, String criteria, boolean withCounts) {
        FilterCriteria c = new FilterCriteria(appState);
        c.readJson(criteria, withCounts);
        return c;
    }

    public static String criteriaToString(FilterCriteria criteria, boolean withCounts) {
        return criteria.toJson(withCounts);
    }

    public static void readCriteria(FilterHelper helper, FilterCriteria criteria, boolean overrideLocks) {
        helper.read(criteria, overrideLocks);
    }

    public static void applyCriteriaToFilters(AppState appState, FilterCriteria criteria, FilterHelper helper) {
        helper.apply(criteria);
    }

    public static void clearFilters(FilterHelper helper, int numbers, int jokers) {
        // Limits come from the counts alone, with no history, before every control is reset.
        helper.setLimits(countLimits(numbers, jokers, helper.numbersCount, helper.numbersToPick));
        helper.apply(null);
    }

    public static void applyFilters(Activity activity, AppState appState, View view, FilterCriteria criteria, boolean refresh) {
        TextView summary = (TextView) (view != null ? view : activity.findViewById(android.R.id.content)).findViewById(R.id.txtViewFiltersCriteria);
        String applied = criteria.toJson(false);
        // The summary's tag holds the last applied JSON, so an unchanged set is skipped unless
        // refresh is true; without the summary view nothing happens.
        if (summary == null || !refresh && applied.equals(summary.getTag())) return;
        summary.setTag(applied);
        List<String> names = new ArrayList<>();
        collectNames(activity.findViewById(R.id.filterControlsRoot), criteria, names);
        summary.setText(names.isEmpty() ? activity.getString(R.string.noFilters) : TextUtils.join(", ", names));
    }

    /**
     * Walks the views depth-first; a view tagged "group" has its master CheckBox as child 0, whose
     * tag is the criteria key, and its label is listed when that key is on. Groups are not
     * searched further.
     */
    private static void collectNames(View v, FilterCriteria criteria, List<String> names) {
        if ("group".equals(v.getTag())) {
            CheckBox master = (CheckBox) ((ViewGroup) v).getChildAt(0);
            if (criteria.on((String) master.getTag())) names.add(master.getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectNames(((ViewGroup) v).getChildAt(i), criteria, names);
        }
    }

    private static void applyDrawer(Activity activity, AppState appState, FilterHelper helper, View view, boolean refresh) {
        FilterCriteria criteria = new FilterCriteria(appState);
        // Reads the controls without overriding locks.
        helper.read(criteria, false);
        applyFilters(activity, appState, view, criteria, refresh);
    }

    public static void initFilters(AppState appState, FilterHelper helper, Activity activity) {
        helper.setClickListener((View.OnClickListener) activity);
    }

    public static void handleFilterClick(Activity activity, View view, View content) {
        FilterHelper.onControlClick(view);
    }

    public static void saveFilterPreferences(AppState appState, FilterHelper helper, SharedPreferences prefs) {
        FilterCriteria criteria = new FilterCriteria(appState);
        // Reads with locks overridden and stores the JSON without counts under filterCriteria.
        helper.read(criteria, true);
        prefs.edit().putString("filterCriteria", criteria.toJson(false)).apply();
    }

    public static void loadFilterPreferences(Activity activity, AppState appState, FilterHelper helper, SharedPreferences prefs) {
        String saved = prefs.getString("filterCriteria", "");
        if (!saved.isEmpty()) helper.apply(parseCriteria(appState, saved, false));
    }

    /**
     * Does the database and History work on the calling thread and returns a listener for the UI
     * thread that sets the limits, stores the suggestion in settings and preferences, applies it
     * only when applySuggested is true, and refreshes enabled states.
     */
    public static FilterListener calculateFilters(Activity activity, AppState appState, String databaseName, Integer maxDrawId,
                                                  int depth, int limit, FilterCriteria criteria, final boolean applySuggested) {
        if (criteria == null) criteria = new FilterCriteria(appState);
        List<int[]> draws = new ArrayList<>();
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
        try {
            // A database error leaves an empty history, so limits use their fixed bounds and
            // suggest returns default criteria.
            draws = FilterCriteria.readDraws(db, maxDrawId == null ? 0 : maxDrawId + 1);
        } catch (SQLiteException e) {
            PrefsUtil.logError("FilterActions", e.toString());
        } finally {
            db.close();
        }
        History h = new History(draws, appState.settings.numbersCount);
        final HashMap<String, int[]> limits = computeLimits(appState, criteria.numbersToGenerate, criteria.jokersToGenerate, h);
        final String suggested = suggest(appState, h, depth, limit).toJson(false);
        return new FilterListener() {
            @Override
            public void onFiltersCalculated(Activity activity, AppState appState, FilterHelper helper) {
                helper.setLimits(limits);
                appState.settings.suggestedCriteria = suggested;
                PrefsUtil.getPreferences(activity).edit().putString("suggestedCriteria", suggested).apply();
                if (applySuggested) helper.apply(parseCriteria(appState, suggested, false));
                helper.refreshEnabled();
            }
        };
    }

    public static void notifyInitialSetup(Activity activity, AppState appState, FilterHelper helper, FilterListener listener,
                                          FilterCriteria criteria) {
        if (listener != null) listener.onFiltersCalculated(activity, appState, helper);
        if (criteria != null) helper.apply(criteria);
    }

    /**
     * Each key maps to a pair of ints. With 6 numbers: half is {0, 3} and consecutive is {0, 5};
     * group's second value is the smaller of n and ceil(numbersCount / ALLOC_GROUPS). A count of 0
     * is treated as 1, so no range ends below 0.
     */
    static HashMap<String, int[]> countLimits(int numbers, int jokers, int numbersCount, int numbersToPick) {
        HashMap<String, int[]> l = new HashMap<>();
        int n = Math.max(1, numbers), groupSize = (numbersCount + FilterCriteria.ALLOC_GROUPS - 1) / FilterCriteria.ALLOC_GROUPS;
        int[] half = {0, n / 2}, joker = {0, Math.max(0, jokers)}, group = {FilterCriteria.ALLOC_GROUPS, Math.min(n, groupSize)};
        l.put("minCountSmallBig", half);
        l.put("minCountOddEven", half);
        l.put("consecutiveNumbersCountGroupSelected", half);
        l.put("consecutiveNumbersCountSelected", new int[]{0, n - 1});
        l.put("seekBarCommonNumbersCountSelectedValue", new int[]{0, Math.min(n, numbersToPick)});
        l.put("smallJokersSelected", joker);
        l.put("oddJokersSelected", joker);
        l.put("decadesSelected", new int[]{FilterCriteria.decadeCount(numbersCount), Math.min(n, 10)});
        l.put("delayAllocSelected", group);
        l.put("totalAllocSelected", group);
        l.put("oddEvenAllocLimitsValues", new int[]{Math.min(n, FilterCriteria.ODD_EVEN_PATTERNS - 1) + 1, 1});
        return l;
    }

    static HashMap<String, int[]> computeLimits(AppState appState, int numbers, int jokers, History h) {
        // At least 1 draw, so delay ranges never shrink to {0, 0}.
        int count = appState.settings.numbersCount, pick = appState.settings.numbersToPick, draws = Math.max(1, h.size);
        HashMap<String, int[]> l = countLimits(numbers, jokers, count, pick);
        for (Map.Entry<String, Character> e : FilterCriteria.TYPES.entrySet()) {
            // Every int-typed key named with LastAppearDelay gets the range 0 to draws.
            if (e.getValue() == 'i' && e.getKey().contains("LastAppearDelay")) l.put(e.getKey(), new int[]{0, draws});
        }
        l.put("totalsSumAppearCountValue", new int[]{0, draws});
        l.put("seekBarCommonNumbersDelaySelectedValue", new int[]{1, draws});

        // With history, the sum over the latest draw of each number's larger distance to 1 or to
        // count: numbers 1 and 30 of 49 give 48 + 29 = 77; with none, pick times (count - 1).
        int difference = pick * (count - 1);
        if (h.size > 0) {
            difference = 0;
            for (int x : h.draws[h.size - 1]) difference += Math.max(x - 1, count - x);
        }
        // One slot per pair a < b in order, so count 4 gives 6 pairs
        // (1,2),(1,3),(1,4),(2,3),(2,4),(3,4). Row 0 counts draws with both; row 1 draws since
        // they last came together, or h.size if never.
        int[][] pairs = new int[2][count * (count - 1) / 2];
        for (int a = 1, i = 0; a <= count; a++) {
            for (int b = a + 1; b <= count; b++, i++) {
                pairs[0][i] = h.pairCount[a][b];
                pairs[1][i] = h.pairLast[a][b] < 0 ? h.size : h.size - 1 - h.pairLast[a][b];
            }
        }
        // Pick numbers form pick(pick-1)/2 pairs, 15 for 6.
        int pickedPairs = pick * (pick - 1) / 2;
        // Bounds in History feature order from K_NUMBERS_SUM: sums of numbers, delays, totals, the
        // distance sum, then the two pair features. The numbers sum runs from the pick smallest to
        // the pick largest: pick 6 of 49 gives 21 to 279.
        int[][] bounds = {{pick * (pick + 1) / 2, pick * (2 * count - pick + 1) / 2}, edgeSums(Arrays.copyOfRange(h.delay, 1, count + 1), pick),
                edgeSums(Arrays.copyOfRange(h.total, 1, count + 1), pick), {0, difference}, edgeSums(pairs[0], pickedPairs), edgeSums(pairs[1], pickedPairs)};
        for (int k = 0; k < bounds.length; k++) {
            int f = History.K_NUMBERS_SUM + k;
            // Widened to cover every value seen in the history.
            int[] range = {Math.min(bounds[k][0], h.minValue[f]), Math.max(bounds[k][1], h.maxValue[f])};
            // The same range goes under both the min and max key; features 0 to 3 use SUMS names
            // and the rest COUPLES names.
            l.put(k < 4 ? "min" + FilterCriteria.SUMS[k] + "Sum" : FilterCriteria.COUPLES[k - 4] + "MinValue", range);
            l.put(k < 4 ? "max" + FilterCriteria.SUMS[k] + "Sum" : FilterCriteria.COUPLES[k - 4] + "MaxValue", range);
        }
        return l;
    }

    /**
     * Sums of the n smallest and n largest values, the array cloned so the caller's order is kept:
     * {5, 1, 3, 2} with n 2 gives {3, 8}. An n past the length sums everything.
     */
    private static int[] edgeSums(int[] values, int n) {
        int[] sorted = values.clone(), sums = new int[2];
        Arrays.sort(sorted);
        for (int i = 0; i < Math.min(n, sorted.length); i++) {
            sums[0] += sorted[i];
            sums[1] += sorted[sorted.length - 1 - i];
        }
        return sums;
    }

    /**
     * Negative values mean unknown and sort first, so they are skipped; all unknown gives 0. For
     * {-1, 4, 2, 9, 7} and q 0.5: one unknown, four known, round(0.5 × 3) = 2, so index 3 of the
     * sorted slice, 7.
     */
    private static int quantile(long[] values, int from, double q) {
        long[] sorted = Arrays.copyOfRange(values, from, values.length);
        Arrays.sort(sorted);
        int unknown = 0;
        while (unknown < sorted.length && sorted[unknown] < 0) unknown++;
        return unknown == sorted.length ? 0 : (int) sorted[unknown + (int) Math.round(q * (sorted.length - 1 - unknown))];
    }

    static FilterCriteria suggest(AppState appState, History h, int depth, int limit) {
        FilterCriteria c = new FilterCriteria(appState);
        // Fewer than two draws give default criteria.
        if (h.size < 2) return c;
        // The window is depth clamped to 2 to all draws, all of them when depth isn't positive;
        // from is its first draw.
        int window = Math.max(2, Math.min(h.size, depth > 0 ? depth : h.size)), from = h.size - window;
        // A limit outside 1 to 100 becomes 80; share 0.8 leaves 0.1 for each tail.
        double share = (limit > 0 && limit <= 100 ? limit : 80) / 100.0, outside = (1 - share) / 2;
        String[] keys = {"minCountSmallBig", "minCountOddEven", "consecutiveNumbersCountSelected", "consecutiveNumbersCountGroupSelected",
                "seekBarCommonNumbersCountSelectedValue", "totalsSumAppearCountValue"};
        // One row per key, indexed by draw; slots before from stay 0 and quantile starts at from.
        long[][] seen = new long[keys.length][h.size];
        int[] excluded = c.arr("oddEvenAllocLimitsValues");
        // Every odd count starts marked 1, and each count seen in the window is reset to 0 below.
        Arrays.fill(excluded, 1);
        long[] totals = h.values[History.K_TOTAL_SUM];
        for (int t = from; t < h.size; t++) {
            int[] d = h.draws[t], so = FilterCriteria.smallOdd(d, c.numbersCount), cons = History.consecutive(d);
            // The smaller side of each split is kept, so 4 of 6 and 2 of 6 both give 2.
            seen[0][t] = Math.min(so[0], d.length - so[0]);
            seen[1][t] = Math.min(so[1], d.length - so[1]);
            seen[2][t] = cons[0];
            seen[3][t] = cons[1];
            seen[4][t] = h.maxCommon(h.masks[t], t, window);
            // Counts earlier draws in the whole history, not only the window, whose total sum
            // falls in the same class; unknown totals are skipped.
            for (int u = 0; u < t; u++) {
                if (totals[u] >= 0 && h.sumClass(History.K_TOTAL_SUM, (int) totals[u]) == h.sumClass(History.K_TOTAL_SUM, (int) totals[t])) seen[5][t]++;
            }
            if (so[1] < excluded.length) excluded[so[1]] = 0;
        }
        Map<String, Object> v = c.values;
        // Keys 0, 1 and 5 take the low quantile (0.2 at 80%), the others the high one (0.8).
        for (int k = 0; k < keys.length; k++) v.put(keys[k], quantile(seen[k], from, k < 2 || k == 5 ? 1 - share : share));
        for (String key : ("checkSmallBig checkOddEven totalsSumAppearCountFilter couplesFilter filterConsecutiveNumbersCount filterConsecutiveNumbersCountGroup"
                + " filterCommonNumbers filterCommonNumbersCountSelectedValues filterCommonNumbersDelaySelectedValues oddEvenAllocationFilter oddEvenAllocLimitsFilter").split(" ")) {
            v.put(key, true);
        }
        v.put("seekBarCommonNumbersDelaySelectedValue", window);
        for (int k = 0; k < FilterCriteria.ALLOCATIONS.length; k++) {
            String[] a = FilterCriteria.ALLOCATIONS[k];
            // Each allocation's value key holds whether its last-appear filter was turned on.
            v.put(a[1], lastAppear(v, "filter" + a[0] + "LastAppear", a[2], h, k, from, share));
        }
        for (int k = 0; k < FilterCriteria.SUMS.length; k++) {
            int f = History.K_NUMBERS_SUM + k;
            String name = FilterCriteria.SUMS[k];
            for (String key : new String[]{"Summmaries", "SumFilterLimits", "SumInclude"}) v.put("filter" + name + key, true);
            // Min and max keep the middle share of window values, 10% to 90% at 80%.
            v.put("min" + name + "Sum", quantile(h.values[f], from, outside));
            v.put("max" + name + "Sum", quantile(h.values[f], from, 1 - outside));
            lastAppear(v, "filter" + name + "SumLastAppear", "filter" + name + "SumLastAppearDelay", h, f, from, share);
        }
        for (int k = 0; k < FilterCriteria.COUPLES.length; k++) {
            String name = FilterCriteria.COUPLES[k];
            v.put(name + "Filter", true);
            v.put(name + "IncludeFilter", true);
            v.put(name + "MinValue", quantile(h.values[History.K_COUPLES + k], from, outside));
            v.put(name + "MaxValue", quantile(h.values[History.K_COUPLES + k], from, 1 - outside));
        }
        lastAppear(v, "filterDigitsLastAppear", "filterDigitsLastAppearDelay", h, History.K_DIGITS, from, share);
        lastAppear(v, "filterEndingDigitsLastAppear", "filterEndingDigitsLastAppearDelay", h, History.K_ENDINGS, from, share);
        lastAppear(v, "oddEvenAllocLastAppearDelayFilter", "oddEvenAllocLastAppearDelayValue", h, History.K_ODD_EVEN, from, share);
        return c;
    }

    /**
     * A feature that never reappeared becomes Integer.MAX_VALUE, so it sorts as the longest gap.
     * The filter turns on only when the share quantile of gaps is below h.size, and the delay is
     * capped at h.size.
     */
    private static boolean lastAppear(Map<String, Object> v, String onKey, String delayKey, History h, int feature, int from, double share) {
        long[] gaps = new long[h.size];
        for (int t = from; t < h.size; t++) gaps[t] = h.gaps[feature][t] < 0 ? Integer.MAX_VALUE : h.gaps[feature][t];
        int gap = quantile(gaps, from, share);
        v.put(onKey, gap < h.size);
        v.put(delayKey, Math.min(gap, h.size));
        return gap < h.size;
    }

    public static int resolveUserLevel(Context context, int level, boolean store) {
        // An unlocked build always gets 4; otherwise the level is clamped to 1 to 4 and, when
        // store is true, saved as savedUserLevel.
        int resolved = PrefsHelper.isUnlockedBuild(false, null) ? 4 : Math.max(1, Math.min(4, level));
        if (store) PrefsUtil.getPreferences(context).edit().putInt("savedUserLevel", resolved).apply();
        return resolved;
    }

    public static void switchUserLevel(Context context, AppState oldState, AppState newState, int level, View content,
                                       View fragmentView, LinearLayout adsLayout, LinearLayout ads, boolean announce) {
        for (AppState s : new AppState[]{oldState, newState}) {
            int visibility = s == oldState ? View.VISIBLE : View.GONE;
            setControlsVisibility(content, s.screen.activityControlIds, visibility, s.screen.activityLayoutIds);
            if (fragmentView != null) setControlsVisibility(fragmentView, s.screen.fragmentControlIds, visibility, s.screen.fragmentLayoutIds);
        }
        // The maximum counts carry over, and the old suggestion fills in when the new state has
        // none.
        newState.settings.maxNumbers = oldState.settings.maxNumbers;
        newState.settings.maxJokers = oldState.settings.maxJokers;
        if (newState.settings.suggestedCriteria == null) newState.settings.suggestedCriteria = oldState.settings.suggestedCriteria;
        showAds(content, adsLayout, ads, newState.screen.adsEnabled);
        if (announce) {
            Toast.makeText(context, MessageFormat.format(context.getString(R.string.levelChanged), level), Toast.LENGTH_SHORT).show();
        }
    }

    public static void updateAdsLayout(final Activity activity, final LinearLayout adsLayout, final LinearLayout ads, final boolean show) {
        // Posted to the UI thread, so it can be called from other threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAds(activity.findViewById(android.R.id.content), adsLayout, ads, show);
            }
        });
    }

    private static void showAds(View content, LinearLayout adsLayout, LinearLayout ads, boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        // Passed views take precedence over looking them up in content; hiding also removes the ad
        // views from the container.
        View layout = adsLayout != null ? adsLayout : content.findViewById(R.id.adsLayout);
        LinearLayout container = ads != null ? ads : (LinearLayout) content.findViewById(R.id.adsContainer);
        if (layout != null) layout.setVisibility(visibility);
        if (container != null) {
            container.setVisibility(visibility);
            if (!show) container.removeAllViews();
        }
    }

    public static int getRewardCount(Activity activity, SharedPreferences prefs) {
        // 0 when nothing is stored.
        return (prefs != null ? prefs : PrefsUtil.getPreferences(activity)).getInt("rewardedVideoCount", 0);
    }

    public static void setControlsVisibility(View root, ArrayList<Integer> controlIds, int visibility, ArrayList<Integer> layoutIds) {
        for (List<Integer> ids : Arrays.asList(controlIds, layoutIds)) {
            // Null lists are skipped and ids missing from root are ignored.
            if (ids == null) continue;
            for (int id : ids) {
                View v = root.findViewById(id);
                if (v != null) v.setVisibility(visibility);
            }
        }
    }

    public static class FilterTask extends AsyncTask<Void, Void, FilterListener> {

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

        /**
         * While busy the progress bar replaces the filters and both drawers are locked closed, so
         * no filter can change mid-calculation.
         */
        private void setBusy(boolean busy) {
            progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
            filtersView.setVisibility(busy ? View.GONE : View.VISIBLE);
            int mode = busy ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED;
            drawerLayout.setDrawerLockMode(mode, navigationDrawer);
            drawerLayout.setDrawerLockMode(mode, filtersDrawer);
        }

        @Override
        protected void onPreExecute() {
            setBusy(true);
            if (showWaitingDialog) {
                // Indeterminate and not cancelable.
                dialog = ProgressDialog.show(activity, activity.getString(R.string.genMsgReadData), activity.getString(R.string.readingDataPleaseWait), true, false);
            }
        }

        @Override
        protected FilterListener doInBackground(Void... params) {
            // A fresh criteria carrying only the counts sizes the limits; the suggestion is stored
            // but not applied here.
            FilterCriteria sizes = new FilterCriteria(appState);
            sizes.numbersToGenerate = numbers;
            sizes.jokersToGenerate = jokers;
            return calculateFilters(activity, appState, databaseName, drawId, appState.settings.filterDepth, appState.settings.filterLimit, sizes, false);
        }

        @Override
        protected void onPostExecute(FilterListener calculated) {
            // Order matters: limits and suggestion first, then the caller's criteria over them,
            // then locked boxes unchecked, enabled states, the optional save and a forced summary
            // refresh; lockedIds must not be null.
            calculated.onFiltersCalculated(activity, appState, helper);
            helper.apply(criteria);
            for (int id : lockedIds) {
                View locked = activity.findViewById(id);
                if (locked instanceof CheckBox) ((CheckBox) locked).setChecked(false);
            }
            helper.refreshEnabled();
            if (saveFilters) saveFilterPreferences(appState, helper, PrefsUtil.getPreferences(activity));
            applyDrawer(activity, appState, helper, view, true);
            setBusy(false);
            // Skipped when the activity is already destroyed.
            if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) dialog.dismiss();
        }
    }

    public static class InitialSetupTask extends AsyncTask<Void, Void, JSONObject> {

        private final Activity activity;
        private final String url, body, lastDrawId;
        private final View view;
        private final boolean silent;

        public InitialSetupTask(Activity activity, AppState appState, String databaseName, String serverUrl, String lastDrawId,
                                String appVersion, String language, View view, String token, boolean silent) {
            this.activity = activity;
            // The request is a form POST of the device token, version, language and last draw id.
            this.url = ServerClient.withPath(serverUrl, "/initialsetup.php");
            this.body = ServerClient.form("regID", token, "appVersion", appVersion, "language", language, "lastDrawID", lastDrawId);
            this.lastDrawId = lastDrawId;
            this.view = view;
            this.silent = silent;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return ServerClient.postForJson(activity, url, body);
        }

        @Override
        protected void onPostExecute(JSONObject answer) {
            // No toast for a missing answer, a silent run, or a view no longer shown.
            if (answer == null || silent || !view.isShown()) return;
            String message = answer.optString("message");
            JSONArray newest = answer.optJSONArray("JsonRespDrawID");
            // The drawID of the first array entry, or "" when missing.
            String serverDrawId = newest != null && newest.optJSONObject(0) != null ? newest.optJSONObject(0).optString("drawID") : "";
            try {
                // Ids compare as ints: local "120" and server "123" put the new-draws line before
                // any server message; a non-numeric id is logged and the server message shows
                // alone.
                if (!serverDrawId.isEmpty() && Integer.parseInt(serverDrawId) > Integer.parseInt(lastDrawId)) {
                    message = MessageFormat.format(activity.getString(R.string.newDrawsOnServer), serverDrawId)
                            + (message.isEmpty() ? "" : "\n" + message);
                }
            } catch (NumberFormatException e) {
                PrefsUtil.logError("InitialSetupTask", e.toString());
            }
            if (!message.isEmpty()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
