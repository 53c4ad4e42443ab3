/*
 * Robolectric tests that drive the generate screen and the filter drawer of the main activity
 * through its views and dialogs, and check the results against the draws database. The static
 * helpers find the GenerateFragment in frame_container, read slot cells and generated rows, enter
 * values through the slot dialog and count rows with SQL. Every tap runs settle() so that posted
 * and background work finishes before an assertion. The tests share the static appState of
 * MainActivityFragment, which FilterActions reads when it parses and prints criteria, so criteria
 * built here match what the app applies.
 */
package com.jallevo.timemanianumbers;

import static com.jallevo.timemanianumbers.MainActivityFragment.appState;
import static com.jallevo.timemanianumbers.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.database.DatabaseUtils;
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

	static GenerateFragment g(Activity a) {
		return (GenerateFragment) a.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	static <T extends View> T v(Activity a, int id) {
		return g(a).getView().findViewById(id);
	}

	/**
	 * Child i of numbersSlotsContainer is one slot row, and child k is a cell in that row. The
	 * tests use k=0 for the value, k=1 for the delay and k=2 for the total, as the asserts in
	 * chooseNumbers show.
	 */
	static TextView slot(Activity a, int i, int k) {
		return (TextView) ((ViewGroup) ((ViewGroup) v(a, R.id.numbersSlotsContainer)).getChildAt(i)).getChildAt(k);
	}

	static String t(View view) {
		return ((TextView) view).getText().toString();
	}

	static void tap(View view) throws Exception {
		view.performClick();
		settle();
	}

	/**
	 * Tapping the value cell opens an AlertDialog whose view has the EditText at child 1 and the
	 * exclude CheckBox at child 2. With exclude true the value is stored as excluded instead of
	 * selected, and the positive button confirms it.
	 */
	static void enter(Activity a, int i, String value, boolean exclude) throws Exception {
		tap(slot(a, i, 0));
		var d = ShadowAlertDialog.getLatestAlertDialog();
		var view = (ViewGroup) shadowOf(d).getView();
		((EditText) view.getChildAt(1)).setText(value);
		((CheckBox) view.getChildAt(2)).setChecked(exclude);
		tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
	}

	/**
	 * Each argument is turned into a String because longForQuery binds only string selection
	 * arguments. A draw id of 1083 is therefore bound as "1083".
	 */
	static long n(Activity a, String sql, Object... args) {
		return DatabaseUtils.longForQuery(a.openOrCreateDatabase("jallevo.timemanianumbers.db", 0, null), sql,
				Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
	}

	static List<int[]> columns(Activity a) {
		List<int[]> list = new ArrayList<>();
		ViewGroup rows = v(a, R.id.generatedColumnsContainer);
		// A row's text is split on whitespace, with an optional dot before it, and the first token
		// is skipped. For example, "1. 3 5 9" gives [3, 5, 9].
		for (int i = 0; i < rows.getChildCount(); i++) list.add(Arrays.stream(t(rows.getChildAt(i)).split("\\.?\\s+")).skip(1)
				.mapToInt(Integer::parseInt).toArray());
		return list;
	}

	/**
	 * Filter controls are found by tag inside filterControlsRoot: "check" plus a name for the
	 * checkbox and "minCount" plus the same name for its seek bar.
	 */
	static <T extends View> T f(Activity a, String tag) {
		return a.findViewById(R.id.filterControlsRoot).findViewWithTag(tag);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Reads the drawer's current controls into a new FilterCriteria and prints it in the same form
	 * that parseCriteria takes back.
	 */
	static String shown(MainActivityFragment a, boolean override) {
		var c = new FilterCriteria(appState);
		FilterActions.readCriteria(a.getFilterHelper(), c, override);
		return FilterActions.criteriaToString(c, false);
	}

	/**
	 * Turns the odd/even and small/big filters on or off, and sets the minimum count of each to 3
	 * in either case.
	 */
	static void set(Activity a, boolean on) {
		for (String k : new String[]{"OddEven", "SmallBig"}) {
			((CheckBox) f(a, "check" + k)).setChecked(on);
			((SeekBar) f(a, "minCount" + k)).setProgress(3);
		}
	}

	// Selection, exclusion, filters; rejected kept per criteria; second tap cancels
	@Test
	public void generateColumns() throws Exception {
		var a = startWithData();
		enter(a, 0, "5", false);
		tap(slot(a, 0, 0));
		enter(a, 1, "6", true);
		// Both boxes make generation use the chosen numbers: 5 must be in every column and the
		// excluded 6 must be in none, as checked below.
		for (int id : new int[]{R.id.cbUSelectedNumbers, R.id.cbSelectedExcludedNumbers}) ((CheckBox) v(a, id)).setChecked(true);
		set(a, true);
		tap(v(a, R.id.countColumnsToGenerate));
		// Item 9 of the count list asks for 10 columns, which the size assert below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
		View fab = v(a, R.id.buttonGenerateFab);
		tap(fab);
		// The criteria are read back from the drawer so that each column can be checked with the
		// same accepts() test the generator applies.
		var c = FilterActions.parseCriteria(appState, shown(a, false), false);
		assertEquals(10, columns(a).size());
		for (int[] col : columns(a)) {
			assertEquals(7, Arrays.stream(col).distinct().filter(x -> x >= 1 && x <= 28).count());
			assertTrue(Arrays.stream(col).anyMatch(x -> x == 5) && Arrays.stream(col).noneMatch(x -> x == 6));
			// The two zero arrays have 29 slots so that indexes 1 to 28 are valid, and the empty
			// list supplies no extra data.
			assertTrue(c.accepts(col, new int[29], new int[29], List.of()));
		}
		var rejected = g(a).getRejectedGeneratedNumbers();
		int r = rejected.size();
		// A second run appends to the same rejected list object instead of replacing it, and adds
		// no duplicates.
		tap(fab);
		assertSame(rejected, g(a).getRejectedGeneratedNumbers());
		assertTrue(rejected.size() > r && r > 0);
		assertEquals(rejected.size(), new HashSet<>(rejected).size());
		// The first click starts a run without settling, so the tapped click lands while it is
		// still busy and cancels it.
		fab.performClick();
		tap(fab);
		assertEquals(a.getString(R.string.generateCancelled), t(v(a, R.id.txtViewGenerateStatus)));
		set(a, false);
		// With both filters off, no column is turned away, so the rejected list is empty after the
		// run.
		tap(fab);
		assertEquals(10, columns(a).size());
		assertEquals(0, g(a).getRejectedGeneratedNumbers().size());
	}

	// Value dialog and its refusals, selection, slot stats from the draws
	@Test
	public void chooseNumbers() throws Exception {
		var a = startWithData();
		// 29 is refused because the allowed range is 1 to 28.
		enter(a, 0, "29", false);
		assertEquals("A number from 1 to 28", toast());
		enter(a, 0, "5", false);
		assertEquals("05", t(slot(a, 0, 0)));
		enter(a, 1, "5", false);
		assertEquals("5 is already in the column.", toast());
		// 9 is first stored as excluded in slot 1, so selecting 9 afterwards is refused with a
		// toast.
		enter(a, 1, "9", true);
		enter(a, 1, "9", false);
		assertEquals("9 is excluded.", toast());
		int shown = ShadowDialog.getShownDialogs().size();
		// A long press on a slot opens one more dialog, so the count of shown dialogs goes up by
		// exactly one.
		longPress(slot(a, 2, 0));
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		tap(slot(a, 0, 0));
		assertEquals("5", t(v(a, R.id.userChosenNumbersDetails)));
		String five = " from drawsnumbers where draw_number = 5";
		// The delay is the number of distinct draws after the last draw that held 5.
		String delay = "" + n(a, "select count(distinct draw_id) from drawsnumbers where draw_id > (select max(draw_id)" + five + ")");
		assertEquals(delay, t(slot(a, 0, 1)));
		assertEquals("" + n(a, "select count(*)" + five), t(slot(a, 0, 2)));
		tap(slot(a, 0, 1));
		// Tapping the delay cell opens a popup, and its second row repeats that same delay.
		ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.popupItemsContainer);
		assertEquals(delay, t(rows.getChildAt(1).findViewById(R.id.popupItemValue)));
		// A choice made after the app was in the background stays when the screen is left and shown again
		var c = Robolectric.buildActivity(MainActivityFragment.class).setup();
		settle();
		c.pause().stop().saveInstanceState(new android.os.Bundle()).start().resume();
		settle();
		enter(c.get(), 3, "12", false);
		open(c.get(), 12);
		open(c.get(), 0);
		assertEquals("12", t(slot(c.get(), 3, 0)));
	}

	// Stored for one draw, checked against a stored draw, stored for several
	@Test
	public void storeColumn() throws Exception {
		var a = startWithData();
		tap(v(a, R.id.buttonGenerateFab));
		// Prints the column as "a,b,c,..." with no brackets or spaces, the form the userarchive
		// numbers column is queried with.
		String col = Arrays.toString(columns(a).get(0)).replaceAll("[\\[\\] ]", "");
		int id = Integer.parseInt(t(v(a, R.id.txtViewDrawIDToStoreCol)));
		tap(v(a, R.id.addColumnButton));
		String q = "select count(*) from userarchive where numbers = ? and draw_id between ? and ?";
		assertEquals(1, n(a, q, col, id, id));
		tap(v(a, R.id.btnDrawIDToStoreCol));
		// Picking item 5 moves the target to the draw just before it, which the decrement in the
		// next assert expects.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		assertEquals("" + --id, t(v(a, R.id.txtViewDrawIDToStoreCol)));
		tap(v(a, R.id.addColumnButton));
		// The target draw is already drawn, so storing reports how many of the column's numbers it
		// shares. The count is recomputed here with SQL.
		long hits = n(a, "select count(*) from drawsnumbers where draw_id = ? and draw_number in (" + col + ")", id);
		assertTrue(toast().contains("Draw " + id + ": " + hits + " numbers match"));
		// With progress 1, the multiple-draw save adds three rows. Together with the two earlier
		// saves at id and id+1, the range id to id+2 then holds 5.
		v(a, R.id.addColumnButton).performLongClick();
		var d = ShadowDialog.getLatestDialog();
		((SeekBar) d.findViewById(R.id.sbUserArciveMultipleDraws)).setProgress(1);
		tap(d.findViewById(R.id.saveUserArciveMultipleDrawsCount));
		assertEquals(5, n(a, q, col, id, id + 2));
	}

	// Toolbar opens, close applies, save/clear/restore/suggested, kept across starts
	@Test
	public void filtersDrawer() throws Exception {
		startWithData();
		var ctl = Robolectric.buildActivity(MainActivityFragment.class).setup();
		settle();
		var a = ctl.get();
		DrawerLayout dl = a.findViewById(R.id.drawer_layout);
		View right = a.findViewById(R.id.drawer_containerRight);
		shadowOf(a).clickMenuItem(R.id.actionBar_filters_drawer);
		// Advancing the clock and calling computeScroll finishes the drawer animation, so
		// isDrawerOpen reports the settled state.
		shadowOf(a.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		dl.computeScroll();
		settle();
		assertTrue(dl.isDrawerOpen(right));
		CheckBox odd = f(a, "checkOddEven");
		odd.setChecked(true);
		dl.closeDrawer(right, false);
		settle();
		// Closing the drawer applies the criteria, and with only odd/even on, the summary is that
		// checkbox's own label.
		assertEquals(t(odd), t(v(a, R.id.txtViewFiltersCriteria)));
		button(a, R.id.tvExtendedCriteriaSave, 0);
		assertEquals(a.getString(R.string.extendedCriteriaSaveSuccesfulMsg), toast());
		// Clearing with the positive button resets the controls but keeps the saved set, so
		// restore brings odd/even back.
		button(a, R.id.tvExtendedCriteriaClear, AlertDialog.BUTTON_POSITIVE);
		assertFalse(odd.isChecked());
		button(a, R.id.tvExtendedCriteriaRestore, 0);
		assertTrue(odd.isChecked());
		// The neutral button also drops the saved set, so the following restore finds nothing
		// saved.
		button(a, R.id.tvExtendedCriteriaClear, AlertDialog.BUTTON_NEUTRAL);
		button(a, R.id.tvExtendedCriteriaRestore, 0);
		assertEquals(a.getString(R.string.extendedCriteriaRestoreNothingSavedMsg), toast());
		button(a, R.id.tvExtendedCriteriaSetSuggested, 0);
		var set = new JSONObject(shown(a, true));
		var sug = new JSONObject(appState.settings.suggestedCriteria);
		// Only the scalar suggested values are compared, because array entries may be normalised,
		// as the decades padding in criteriaRules shows.
		for (String k : (Iterable<String>) sug::keys) if (!(sug.get(k) instanceof JSONArray)) assertEquals(k, sug.get(k), set.get(k));
		assertFalse(new JSONObject(shown(a, false)).getBoolean("couplesFilter"));
		// After the activity is destroyed, a new start must show the same criteria, so they
		// persist across starts.
		ctl.pause().stop().destroy();
		assertEquals(set.toString(), shown(start(), true));
	}

	static void button(Activity a, int id, int dialogButton) throws Exception {
		tap(a.findViewById(id));
		if (dialogButton != 0) tap(ShadowAlertDialog.getLatestAlertDialog().getButton(dialogButton));
	}

	/**
	 * Parses the criteria without override and tests one column against them, using empty count
	 * arrays.
	 */
	static boolean ok(AppState s, String json, int... col) {
		return FilterActions.parseCriteria(s, json, false).accepts(col, new int[29], new int[29], List.of());
	}

	// Criteria string round trip; small/big, odd/even, sum rules
	@Test
	public void criteriaRules() {
		var s = new AppState();
		s.settings = new AppState.FilterSettings();
		s.settings.numbersCount = 28;
		s.settings.numbersToPick = s.settings.maxNumbers = 7;
		String json = "{checkSmallBig:true,minCountSmallBig:3,decadesSelected:[1,2],numbersToGenerate:9}";
		String str = FilterActions.criteriaToString(FilterActions.parseCriteria(s, json, true), true);
		// The two chosen decades are padded with 0 to a fixed length when printed.
		assertTrue(str.contains("\"decadesSelected\":[1,2,0]"));
		assertEquals(str, FilterActions.criteriaToString(FilterActions.parseCriteria(s, str, true), true));
		// Without override, a request for 9 columns comes back as 7.
		assertEquals(7, FilterActions.parseCriteria(s, json, false).numbersToGenerate);
		// All seven numbers fall in 1 to 7, so the column has fewer than three big numbers and is
		// rejected. Three of 1 to 3 plus four of 15 to 18 passes.
		assertFalse(ok(s, json, 1, 2, 3, 4, 5, 6, 7));
		assertTrue(ok(s, json, 1, 2, 3, 15, 16, 17, 18));
		String oe = "{checkOddEven:true,minCountOddEven:3}";
		// 1,2,3,4,5,7,9 has only two even numbers, below the minimum of 3. 1,2,3,4,5,6,8 has 3 odd
		// and 4 even, so it passes.
		assertFalse(ok(s, oe, 1, 2, 3, 4, 5, 7, 9));
		assertTrue(ok(s, oe, 1, 2, 3, 4, 5, 6, 8));
		String sum = "{filterNumbersSummmaries:true,filterNumbersSumFilterLimits:true,minNumbersSum:80,maxNumbersSum:120,filterNumbersSumInclude:";
		// 1 to 7 sums to 28, below 80. 1 to 14 sums to 105, which is inside the limits, yet that
		// 14-number column is still rejected.
		assertFalse(ok(s, sum + "true}", 1, 2, 3, 4, 5, 6, 7));
		assertFalse(ok(s, sum + "true}", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14));
		// With the include flag false, the sum of 28, outside 80 to 120, is accepted.
		assertTrue(ok(s, sum + "false}", 1, 2, 3, 4, 5, 6, 7));
	}
}
