/*
 * Robolectric tests of the statistics screens: number statistics, the extended, allocation and
 * combination tables, numbers shared by users, and success statistics. Expected values are
 * recounted with SQL on the app database and compared with cells read from list rows. Header taps
 * sort a column, which click() checks pair by pair, and long presses, row menus, rotations and
 * exports are checked against the same tables.
 */
package com.jallevo.timemanianumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.jallevo.educatednumbers.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class StatsScreensTest {
    static final String DB = "jallevo.timemanianumbers.db";

    /**
     * Opens the database, reads a single value as a string and closes it again.
     */
    static String q(Activity a, String sql, String... args) {
        SQLiteDatabase db = a.openOrCreateDatabase(DB, 0, null);
        String r = DatabaseUtils.stringForQuery(db, sql, args);
        db.close();
        return r;
    }

    /**
     * Builds the row at pos from the adapter with no recycled view. Position n holds number n, as
     * the asserts on row 19 show.
     */
    static String cell(ListView l, int pos, int id) {
        return ((TextView) l.getAdapter().getView(pos, null, l).findViewById(id)).getText().toString();
    }

    static double num(ListView l, int pos, int id) {
        return Double.parseDouble(cell(l, pos, id));
    }

    static String txt(Activity a, int id) {
        return texts(a.findViewById(id));
    }

    /**
     * Joins the text of every TextView under v depth first, one per line. Views that are neither
     * text nor groups add nothing.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static void click(MainActivityFragment a, int header, ListView l, int id, int dir, int from, int to) throws Exception {
        TestApp.click(a, header);
        // dir 1 expects the column to be ascending and -1 descending across positions from to to.
        // Equal neighbours pass either way.
        for (int i = from + 1; i <= to; i++) assertTrue(dir * (num(l, i, id) - num(l, i - 1, id)) >= 0);
    }

    static void rowMenu(ListView l, int pos, int item) throws Exception {
        // A row click opens a PopupMenu, and its listener is called directly with the chosen item.
        l.performItemClick(l.getAdapter().getView(pos, null, l), pos, 1);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
        TestApp.settle();
    }

    // Stats recounted from drawsnumbers, a sort, marks and limit toasts, combinations.
    @Test
    public void numbersStatistics() throws Exception {
        MainActivityFragment a = TestApp.startWithData();
        TestApp.open(a, 1);
        ListView l = a.findViewById(R.id.numbers_stats_main_layout);
        assertEquals("19", cell(l, 19, R.id.txtViewNumbersStatsNumber));
        assertEquals(q(a, "select count(*) from drawsnumbers where draw_number = 19"), cell(l, 19, R.id.txtViewNumbersStatsTotal));
        assertEquals(q(a, "select count(distinct draw_id) from drawsnumbers where draw_id > (select max(draw_id) from drawsnumbers where draw_number = 19)"),
                cell(l, 19, R.id.txtViewNumbersStatsDelay));
        click(a, R.id.tViewStatsTotal, l, R.id.txtViewNumbersStatsTotal, 1, 1, 28);
        // The seventh selection reaches the maximum of 7 and shows a toast, and the eighth is
        // refused.
        for (int i = 1; i <= 8; i++) {
            l.getAdapter().getView(i, null, l).findViewById(R.id.txtViewNumbersStatsNumber).performClick();
            TestApp.settle();
            if (i == 7) assertEquals("You selected 7 of 28 numbers: the maximum.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("At most 7 of 28 numbers can be selected. Deselect one first.", ShadowToast.getTextOfLatestToast());
        // Numbers at positions 8 and 9 become standard and excluded. They do not count as
        // selected.
        rowMenu(l, 8, R.id.action_NumbersStatsSetStandardAdd);
        rowMenu(l, 9, R.id.action_NumbersStatsSetExcludedNumber);
        assertEquals("Selected 7, standard 1, excluded 1\n", txt(a, R.id.selectionSummaryLine));
        int k = Integer.parseInt(txt(a, R.id.selectedNumbersCompinationsColumnNumberCount).trim());
        long all = 1;
        // Builds C(7, k-1) step by step, and each division is exact. The standard number is in
        // every column, and the other k-1 come from the 7 selected. For k=7 that is 7 columns.
        for (int i = 1; i < k; i++) all = all * (8 - k + i) / i;
        assertTrue(txt(a, R.id.selectedNumbersCompinationsCount).matches("Columns: (\\d+ of )?" + all + "\\D*"));
    }

    // Rules: hot/cold window, percentage; sort toggles, delay average in place.
    @Test
    public void numbersStatsRulesAndSortOrders() throws Exception {
        MainActivityFragment a = TestApp.startWithData();
        // Hot/cold then counts appearances in the 5 latest draws only.
        PrefsUtil.getPreferences(a).edit().putInt("hotColdNoOfDraws", 5).commit();
        TestApp.open(a, 1);
        ListView l = a.findViewById(R.id.numbers_stats_main_layout);
        assertEquals(q(a, "select count(*) from drawsnumbers where draw_number = 7 and draw_id in (select distinct draw_id from drawsnumbers order by draw_id desc limit 5)"),
                cell(l, 7, R.id.numberRowHotCold));
        // The percentage is a number's appearances over all stored rows, with one decimal.
        assertEquals(q(a, "select printf('%.1f', 100.0 * (select count(*) from drawsnumbers where draw_number = 7) / count(*)) from drawsnumbers"),
                cell(l, 7, R.id.numberRowPercent));
        click(a, R.id.tViewStatsDelay, l, R.id.txtViewNumbersStatsDelay, 1, 1, 28);
        // A second tap on the same header reverses the order.
        click(a, R.id.tViewStatsDelay, l, R.id.txtViewNumbersStatsDelay, -1, 1, 28);
        click(a, R.id.tViewStatsDelayAvg, l, R.id.numberRowDelayAvg, 1, 1, 28);
        click(a, R.id.tViewStatsDelayAvg, l, R.id.numberRowDelayAvg, -1, 1, 28);
        assertTrue(txt(a, R.id.tViewStatsDelay).contains("\u25BC") && txt(a, R.id.tViewStatsDelayAvg).contains("\u25BC"));
        click(a, R.id.tViewStatsTotal, l, R.id.txtViewNumbersStatsTotal, 1, 1, 28);
        // Sorting by total removes the arrow from the delay average header.
        assertTrue(!txt(a, R.id.tViewStatsDelayAvg).contains("\u25BC"));
    }

    // A row of each table recounted, sort clicks, details dialog, export.
    @Test
    public void extendedAllocationsCombinations() throws Exception {
        MainActivityFragment a = TestApp.startWithData();
        String[][] checks = {
                {"4", "Sum of numbers", "select count(*) from (select sum(draw_number) s from drawsnumbers group by draw_id) where s between ? + 0 and ? + 0"},
                {"5", "Odd / even", "select count(*) from (select sum(draw_number % 2) o, count(*) n from drawsnumbers group by draw_id) where o = ? + 0 and n - o = ? + 0"},
                {"6", "Couple", "select count(*) from drawsnumbers x join drawsnumbers y on x.draw_id = y.draw_id where x.draw_number = ? and y.draw_number = ?"}};
        ListView l = null;
        for (String[] c : checks) {
            TestApp.open(a, Integer.parseInt(c[0]));
            l = a.findViewById(R.id.statsList);
            int pos = 0;
            while (!cell(l, pos, R.id.statsCellKind).equals(c[1])) pos++;
            // A value such as "3-4" or "3/4" gives the two parameters of the recount query.
            String[] v = cell(l, pos, R.id.statsCellValue).split("[-/]");
            assertEquals(c[0], q(a, c[2], v[0], v[1]), cell(l, pos, R.id.statsCellTimes));
            String order = texts(l);
            // A long press on the Times header must not reorder the rows.
            TestApp.longPress(a.findViewById(R.id.statsHeadTimes));
            assertEquals(c[0], order, texts(l));
        }
        int rows = l.getAdapter().getCount();
        click(a, R.id.statsHeadTimes, l, R.id.statsCellTimes, 1, 0, rows - 1);
        click(a, R.id.statsHeadTimes, l, R.id.statsCellTimes, -1, 0, rows - 1);
        String times = cell(l, 0, R.id.statsCellTimes);
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, l.getAdapter().getItemId(0));
        TestApp.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Clicking the first row opens a dialog that reports its times out of all distinct draws.
        assertTrue(d.isShowing() && texts(d.getWindow().getDecorView()).contains(times + " of " + q(a, "select count(distinct draw_id) from drawsnumbers") + " draws"));
        shadowOf(a).clickMenuItem(R.id.actionBar_exportData);
        File dir = a.getExternalFilesDir(null) != null ? a.getExternalFilesDir(null) : a.getFilesDir();
        // The exported file has one header line plus one line per table row.
        assertEquals(rows + 1, Files.readAllLines(new File(dir, "statistics.csv").toPath()).size());
    }

    // Numbers statistics and numbers of users rotated while loading: the new screen shows the data.
    @Test
    public void rotationWhileLoading() throws Exception {
        TestApp.startWithData();
        ActivityController<MainActivityFragment> c = Robolectric.buildActivity(MainActivityFragment.class).setup();
        TestApp.settle();
        for (int n : new int[]{1, 7}) {
            // The load is held in the background while the drawer click is handled and the
            // activity is recreated. It is released only afterwards, so its result must reach the
            // new screen.
            CountDownLatch hold = TestApp.holdBackground();
            ListView drawer = c.get().findViewById(R.id.list_slidermenu);
            drawer.performItemClick(drawer.getAdapter().getView(n, null, drawer), n, n);
            shadowOf(Looper.getMainLooper()).idle();
            c.recreate();
            hold.countDown();
            TestApp.settle();
            // Positions 1 and 7 both use the numbers list, which has 29 rows.
            assertEquals(29, ((ListView) c.get().findViewById(R.id.numbers_stats_main_layout)).getAdapter().getCount());
        }
    }

    // Opened with a draw's numbers, as from My columns: a changed selection survives a rotation.
    @Test
    public void selectionFromDrawKeptOnRotation() throws Exception {
        TestApp.startWithData();
        ActivityController<MainActivityFragment> c = Robolectric.buildActivity(MainActivityFragment.class).setup();
        TestApp.settle();
        // Opens number statistics with draw 1083's numbers already selected.
        c.get().showFragmentWithData(new UserArchiveHelper(c.get(), DB, MainActivityFragment.appState).loadDrawNumbers("1083"), 1);
        TestApp.settle();
        ListView l = c.get().findViewById(R.id.numbers_stats_main_layout);
        // Position equals number, so this taps the draw's smallest number and deselects it,
        // leaving 6 selected.
        int pos = Integer.parseInt(q(c.get(), "select min(draw_number) from drawsnumbers where draw_id = 1083"));
        l.getAdapter().getView(pos, null, l).findViewById(R.id.txtViewNumbersStatsNumber).performClick();
        TestApp.settle();
        String summary = txt(c.get(), R.id.selectionSummaryLine);
        assertTrue(summary.startsWith("Selected 6,"));
        c.recreate();
        TestApp.settle();
        assertEquals(summary, txt(c.get(), R.id.selectionSummaryLine));
    }

    // Columns synced to the stand-in are counted per number; no-connection toast.
    @Test
    public void sharedNumbers() throws Exception {
        MainActivityFragment a = TestApp.startWithData();
        String cols = "[{\"numbers\":\"1,2,3,4,5,6,7\"},{\"numbers\":\"5,6,7,8,9,10,11\"}]";
        // Sends two columns for one device, so number 5 is counted at least twice.
        ServerClient.postForJson(a, "https://stats.example/syncusrcolumns.php", ServerClient.form("regID", "tc-device", "columns", cols));
        TestApp.open(a, 7);
        int[] users = new int[29];
        // Counts each number in the numbers field of every column the test server holds.
        for (String[] c : TestApp.server.columns()) for (String n : c[3].split("\\D+")) if (!n.isEmpty()) users[Integer.parseInt(n)]++;
        assertTrue(users[5] >= 2);
        ListView l = a.findViewById(R.id.numbers_stats_main_layout);
        for (int i = 1; i <= 28; i++) assertEquals(users[(int) num(l, i, R.id.txtViewNumbersStatsNumber)], (int) num(l, i, R.id.numberRowUsers), 0);
        click(a, R.id.tViewStatsNumberUser, l, R.id.numberRowUsers, 1, 1, 28);
        List<String[]> draws = TestApp.server.newDraws();
        // The subtitle ends with the id of the latest new draw the server has.
        assertTrue(a.getActionBarCompat().getSubtitle().toString().endsWith(draws.get(draws.size() - 1)[0]));
        // Without an active network, a refresh only shows the no-connection toast.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(a).clickMenuItem(R.id.actionBar_userSharedNumbersRefresh);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    // An archived column with 5 numbers of its draw lands in the third category.
    @Test
    public void successStatistics() throws Exception {
        MainActivityFragment a = TestApp.startWithData();
        String id = q(a, "select min(draw_id) + 10 from drawsnumbers");
        // Five numbers of the draw plus two numbers not in it give a column with exactly 5
        // matches.
        String numbers = q(a, "select group_concat(draw_number) from (select draw_number from drawsnumbers where draw_id = ? limit 5)", id) + ","
                + q(a, "select group_concat(n) from (select distinct draw_number n from drawsnumbers where n not in (select draw_number from drawsnumbers where draw_id = ?) limit 2)", id);
        SQLiteDatabase db = a.openOrCreateDatabase(DB, 0, null);
        UserArchiveHelper.storeColumn(db, Integer.parseInt(id), "", numbers, "");
        db.close();
        TestApp.open(a, 8);
        // Line index 2 of the summary is the third category, and the single archived column lands
        // there.
        assertEquals("3rd (5 matches): 1", txt(a, R.id.successInfoBySuccessCatContainer).split("\n")[2]);
        assertTrue(txt(a, R.id.successInfoByDateContainer).contains("draw " + id + ": 1 columns \u2013 1 \u00D7 3rd"));
    }
}
