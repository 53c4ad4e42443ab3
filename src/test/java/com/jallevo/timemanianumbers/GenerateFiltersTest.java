package com.jallevo.timemanianumbers;

import static com.jallevo.timemanianumbers.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.view.*;
import android.widget.*;
import androidx.drawerlayout.widget.DrawerLayout;
import com.jallevo.educatednumbers.*;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GenerateFiltersTest {

    static GenerateFragment g(MainActivityFragment a) {
        return (GenerateFragment) a.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    static <T extends View> T v(MainActivityFragment a, int id) {
        return g(a).getView().findViewById(id);
    }

    static TextView slot(MainActivityFragment a, int i, int k) {
        return (TextView) ((ViewGroup) ((ViewGroup) v(a, R.id.numbersSlotsContainer)).getChildAt(i)).getChildAt(k);
    }

    static void tap(View view) throws Exception {
        view.performClick();
        settle();
    }

    static void enter(MainActivityFragment a, int i, String value, boolean exclude) throws Exception {
        tap(slot(a, i, 0));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup view = (ViewGroup) shadowOf(d).getView();
        ((EditText) view.getChildAt(1)).setText(value);
        ((CheckBox) view.getChildAt(2)).setChecked(exclude);
        tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    static SQLiteDatabase db(MainActivityFragment a) {
        return a.openOrCreateDatabase("jallevo.timemanianumbers.db", 0, null);
    }

    static List<int[]> columns(MainActivityFragment a) {
        List<int[]> list = new ArrayList<>();
        ViewGroup rows = v(a, R.id.generatedColumnsContainer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            String[] t = ((TextView) rows.getChildAt(i)).getText().toString().trim().split("\\s+");
            list.add(Arrays.stream(t, 1, t.length).mapToInt(Integer::parseInt).toArray());
        }
        return list;
    }

    static View filter(MainActivityFragment a, String tag) {
        return a.findViewById(R.id.filterControlsRoot).findViewWithTag(tag);
    }

    static String text(MainActivityFragment a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    static long n(MainActivityFragment a, String sql, Object... args) {
        return DatabaseUtils.longForQuery(db(a), sql, Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // Job 5: with a selection, an exclusion and filters on, every column passes; rejected ones are kept per criteria; a second tap cancels
    @Test
    public void generateColumns() throws Exception {
        var a = startWithData();
        enter(a, 0, "5", false);
        tap(slot(a, 0, 0));
        enter(a, 1, "6", true);
        ((CheckBox) v(a, R.id.cbUSelectedNumbers)).setChecked(true);
        ((CheckBox) v(a, R.id.cbSelectedExcludedNumbers)).setChecked(true);
        for (String f : new String[]{"OddEven", "SmallBig"}) {
            ((CheckBox) filter(a, "check" + f)).setChecked(true);
            ((SeekBar) filter(a, "minCount" + f)).setProgress(3);
        }
        tap(v(a, R.id.countColumnsToGenerate));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        View fab = v(a, R.id.buttonGenerateFab);
        tap(fab);
        List<int[]> cols = columns(a);
        assertEquals(10, cols.size());
        FilterCriteria c = new FilterCriteria(MainActivityFragment.appState);
        FilterActions.readCriteria(a.getFilterHelper(), c, false);
        List<int[]> draws = new ArrayList<>();
        Cursor cur = db(a).rawQuery("select group_concat(n) from (select cast(draw_id as integer) i, cast(draw_number as integer) n from drawsnumbers order by i desc, n) group by i order by i desc", null);
        while (cur.moveToNext()) draws.add(Arrays.stream(cur.getString(0).split(",")).mapToInt(Integer::parseInt).toArray());
        int[] del = new int[29], tot = new int[29];
        Arrays.fill(del, draws.size());
        for (int d = draws.size() - 1; d >= 0; d--) for (int x : draws.get(d)) { del[x] = d; tot[x]++; }
        for (int[] col : cols) {
            assertEquals(7, Arrays.stream(col).distinct().filter(x -> x >= 1 && x <= 28).count());
            assertTrue(Arrays.stream(col).anyMatch(x -> x == 5));
            assertFalse(Arrays.stream(col).anyMatch(x -> x == 6));
            assertTrue(c.accepts(col, del, tot, draws));
        }
        var rejected = g(a).getRejectedGeneratedNumbers();
        int r = rejected.size();
        assertTrue(r > 0);
        assertEquals(String.valueOf(r), text(a, R.id.txtViewExcludedCombinationsCount));
        tap(fab);
        assertSame(rejected, g(a).getRejectedGeneratedNumbers());
        assertTrue(rejected.size() > r);
        assertEquals(rejected.size(), new HashSet<>(rejected).size());
        fab.performClick();
        tap(fab);
        assertEquals(a.getString(R.string.hbGenerateCancelled), text(a, R.id.txtViewGenerateStatus));
        ((CheckBox) filter(a, "checkOddEven")).setChecked(false);
        ((CheckBox) filter(a, "checkSmallBig")).setChecked(false);
        tap(fab);
        assertEquals(10, columns(a).size());
        assertEquals(0, g(a).getRejectedGeneratedNumbers().size());
    }

    // Job 6: the value dialog refuses values outside the game, repeated or excluded; a tap selects; slot stats come from the draws
    @Test
    public void chooseNumbers() throws Exception {
        var a = startWithData();
        enter(a, 0, "29", false);
        assertEquals("A number from 1 to 28", toast());
        assertEquals(a.getString(R.string.numberDefaultNull), slot(a, 0, 0).getText().toString());
        enter(a, 0, "5", false);
        assertEquals("05", slot(a, 0, 0).getText().toString());
        enter(a, 1, "5", false);
        assertEquals("5 is already in the column.", toast());
        enter(a, 1, "9", true);
        enter(a, 1, "9", false);
        assertEquals("9 is excluded.", toast());
        tap(slot(a, 0, 0));
        assertEquals("5", text(a, R.id.userChosenNumbersDetails));
        String last = "select max(cast(draw_id as integer)) from drawsnumbers", delay = String.valueOf(n(a,
                "select count(distinct draw_id) from drawsnumbers where cast(draw_id as integer) > (" + last + " where cast(draw_number as integer) = 5)"));
        assertEquals(delay, slot(a, 0, 1).getText().toString());
        assertEquals(String.valueOf(n(a, "select count(*) from drawsnumbers where cast(draw_number as integer) = 5")), slot(a, 0, 2).getText().toString());
        tap(slot(a, 0, 1));
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.popupItemsContainer);
        assertEquals(delay, ((TextView) rows.getChildAt(1).findViewById(R.id.popupItemValue)).getText().toString());
    }

    // Job 7: the column is stored for the draw shown, checked against a stored draw, and for several draws by long click
    @Test
    public void storeColumn() throws Exception {
        var a = startWithData();
        tap(v(a, R.id.buttonGenerateFab));
        String col = Arrays.stream(columns(a).get(0)).mapToObj(String::valueOf).reduce((x, y) -> x + "," + y).get();
        int id = Integer.parseInt(text(a, R.id.txtViewDrawIDToStoreCol));
        tap(v(a, R.id.addColumnButton));
        assertEquals(1, n(a, "select count(*) from userarchive where draw_id = ? and numbers = ?", id, col));
        assertEquals("1", text(a, R.id.txtViewNextDrawColCount));
        tap(v(a, R.id.btnDrawIDToStoreCol));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        int old = Integer.parseInt(text(a, R.id.txtViewDrawIDToStoreCol));
        assertEquals(id - 1, old);
        tap(v(a, R.id.addColumnButton));
        long hits = n(a, "select count(*) from drawsnumbers where cast(draw_id as integer) = ? and ',' || ? || ',' like '%,' || cast(draw_number as integer) || ',%'", old, col);
        assertTrue(toast().contains("Draw " + old + ": " + hits + " numbers match"));
        v(a, R.id.addColumnButton).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.sbUserArciveMultipleDraws)).setProgress(1);
        tap(d.findViewById(R.id.saveUserArciveMultipleDrawsCount));
        assertEquals(5, n(a, "select count(*) from userarchive where draw_id between ? and ? and numbers = ?", old, old + 2, col));
    }

    // Job 8: the toolbar item opens the filters; close applies; save, clear, restore, suggested; kept across starts
    @Test
    public void filtersDrawer() throws Exception {
        startWithData();
        var ctl = Robolectric.buildActivity(MainActivityFragment.class).setup();
        settle();
        var a = ctl.get();
        DrawerLayout dl = a.findViewById(R.id.drawer_layout);
        View right = a.findViewById(R.id.drawer_containerRight);
        shadowOf(a).clickMenuItem(R.id.actionBar_filters_drawer);
        shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        dl.computeScroll();
        settle();
        assertTrue(dl.isDrawerOpen(right));
        CheckBox odd = (CheckBox) filter(a, "checkOddEven");
        odd.setChecked(true);
        dl.closeDrawer(right, false);
        settle();
        assertEquals(odd.getText().toString(), text(a, R.id.txtViewFiltersCriteria));
        tap(a.findViewById(R.id.tvExtendedCriteriaSave));
        assertEquals(a.getString(R.string.extendedCriteriaSaveSuccesfulMsg), toast());
        clear(a, AlertDialog.BUTTON_POSITIVE);
        assertFalse(odd.isChecked());
        tap(a.findViewById(R.id.tvExtendedCriteriaRestore));
        assertTrue(odd.isChecked());
        clear(a, AlertDialog.BUTTON_NEUTRAL);
        tap(a.findViewById(R.id.tvExtendedCriteriaRestore));
        assertEquals(a.getString(R.string.extendedCriteriaRestoreNothingSavedMsg), toast());
        tap(a.findViewById(R.id.tvExtendedCriteriaSetSuggested));
        var set = new JSONObject(shown(a));
        var sug = new JSONObject(MainActivityFragment.appState.settings.suggestedCriteria);
        for (var k = sug.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!(sug.get(key) instanceof JSONArray)) assertEquals(key, sug.get(key), set.get(key));
        }
        System.out.println("SUGG " + set);
        ctl.pause().stop().destroy();
        assertEquals(set.toString(), shown(start()));
    }

    static String shown(MainActivityFragment a) {
        FilterCriteria c = new FilterCriteria(MainActivityFragment.appState);
        FilterActions.readCriteria(a.getFilterHelper(), c, true);
        return FilterActions.criteriaToString(c, false);
    }

    static void clear(MainActivityFragment a, int button) throws Exception {
        tap(a.findViewById(R.id.tvExtendedCriteriaClear));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }
}
