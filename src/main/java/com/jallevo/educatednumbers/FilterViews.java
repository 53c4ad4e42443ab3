/*
 * Static helpers and background tasks behind the generate screen. GenerateState holds the slot
 * selections and the excluded and standard lists; buildFilterCriteria combines it with the check
 * boxes, the seek bar and FilterHelper into a FilterCriteria, which GenerateTask or ColumnTask
 * test against draws read from SQLite off the main thread. GenerateTask builds random columns from
 * a pool of allowed numbers, keeps those the criteria accept, counts the rest as rejected and
 * writes the first column into the slots. Other methods wire listeners, store columns in the
 * userarchive table and list them, and save and restore the screen through a Bundle whose keys
 * must match between saveScreenState and the restore methods.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

public class FilterViews {

	/**
	 * Parallel to STATS_CONTAINER_IDS: getAnimatedButton maps a container at index i to the value
	 * view at the same index.
	 */
	static final int[] STATS_VALUE_IDS = {R.id.statsCouplesAllValue, R.id.statsCouplesMultiplesValue,
			R.id.statsTripletsAllValue, R.id.statsTripletsMultiplesValue};
	static final int[] STATS_CONTAINER_IDS = {R.id.statsCouplesAllContainer, R.id.statsCouplesMultiplesContainer,
			R.id.statsTripletsAllContainer, R.id.statsTripletsMultiplesContainer};
	private static final int[] CLICK_IDS = {R.id.buttonGenerateFab, R.id.countGenerate, R.id.countColumnsToGenerate,
			R.id.btnDrawIDToStoreCol, R.id.addColumnButton, R.id.showHideExtraStatsViewBtn, R.id.showHideFilterViewBtn,
			R.id.userChosenExcludedCombinationsContainer, R.id.userChosenNumbersInfo, R.id.userChosenJokersInfo,
			R.id.txtViewuseCustomFromStatsTitle, R.id.btnViewUserColumnNumbersHistoryMainArchiveContainer,
			R.id.btnUserColumnJokerHistoryMainContainer, R.id.allNumbersStatsLastAppearPlusVersion};
	private static final int[] LONG_CLICK_IDS = {R.id.addColumnButton, R.id.userChosenExcludedCombinationsContainer,
			R.id.allNumbersStatsLastAppearPlusVersion, R.id.txtViewHotNumbers, R.id.txtViewColdNumbers};
	private static final int[] CHECK_BOX_IDS = {R.id.cbLimitedByStandard, R.id.cbUSelectedNumbers, R.id.cbUSelectedJokers,
			R.id.cbSelectedExcludedNumbers, R.id.cbSelectedExcludedJokers};
	/**
	 * saveScreenState keeps at most this many of the newest rejected keys.
	 */
	private static final int SAVED_REJECTED = 1000;
	static final String DATABASE = "jallevo.timemanianumbers.db";

	public interface RestoreListener {
		String getMessage();
	}

	/**
	 * getMessage returns details, which getNumberInfo fills only for a known last draw.
	 */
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

	public static class ValueDialog {
		public AlertDialog.Builder builder;
		public EditText input;
		public CheckBox checkBox;
		TextView info;
	}

	/**
	 * Slot flags are sized by the constructor; the three lists start empty and are replaced
	 * wholesale by the restore and setup methods.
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
	 * Shared base of the two tasks: loadDraws runs in the background, showStats on the main thread
	 * with what loadDraws left.
	 */
	abstract static class StatsTask<T> extends AsyncTask<FilterCriteria, Void, T> {
		final Activity activity;
		final AppState appState;
		final String databaseName;
		final GenerateCallback callback;
		final View rootView;
		final NumberViews numberViews;
		final boolean statsChosen;
		/**
		 * Stays empty when stats are not chosen, so numberStats then gives all zeros.
		 */
		List<int[]> draws = new ArrayList<>();
		int[][] numberStats;
		/**
		 * Sorted numbers of the slots, set by the subclasses before showStats uses it.
		 */
		int[] column = new int[0];

		StatsTask(Activity activity, AppState appState, String databaseName, GenerateCallback callback, View rootView,
				NumberViews numberViews, boolean statsChosen) {
			this.activity = activity;
			this.appState = appState;
			this.databaseName = databaseName;
			this.callback = callback;
			this.rootView = rootView;
			this.numberViews = numberViews;
			this.statsChosen = statsChosen;
		}

		/**
		 * Draws are read only when stats are chosen, but numberStats is always computed so later
		 * code can index it.
		 */
		void loadDraws(int drawId) {
			if (statsChosen) draws = draws(activity, appState, databaseName, drawId);
			numberStats = numberStats(draws, appState.settings.numbersCount);
		}

		void showStats(int count) {
			numberViews.fillStats(count, statsChosen ? numberStats : null);
			StatsPanel.fill(rootView, column, draws, statsChosen);
		}
	}

	/**
	 * Generates up to columns random columns, each with its jokers, and collects rejected keys in
	 * rejected.
	 */
	public static class GenerateTask extends StatsTask<GenerateResult> {
		private final int[] colors;
		private final AdManager adManager;
		private final int columns;
		/**
		 * Keys of earlier rejected columns plus every column tried in this run, so no column is
		 * tried twice.
		 */
		private final Set<String> known = new HashSet<>();
		private final ArrayList<String> rejected = new ArrayList<>();
		/**
		 * Numbers in selected slots before the run; onPostExecute keeps a slot selected only if
		 * its new number is among them.
		 */
		private List<Integer> kept;
		private boolean tooFewNumbers;

		public GenerateTask(Activity activity, AppState appState, String databaseName, GenerateCallback callback, GenerateCallback unusedCallback,
				GenerateCallback unusedCallback2, GenerateCallback unusedCallback3, View rootView, NumberViews numberViews, int[] colors, AdManager adManager,
				boolean statsChosen, int columns) {
			super(activity, appState, databaseName, callback, rootView, numberViews, statsChosen);
			this.colors = colors;
			this.adManager = adManager;
			this.columns = columns;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work, so the UI reads and clearing
			// happen here.
			if (callback.getRejectedGeneratedNumbers() != null) known.addAll(callback.getRejectedGeneratedNumbers());
			kept = selectedValues(numberViews, callback.getGenerateState().selectedNumbers, appState, false);
			clearColumns(rootView, activity.getString(R.string.generating));
		}

		@Override
		protected GenerateResult doInBackground(FilterCriteria... criteria) {
			FilterCriteria c = criteria[0];
			// A result object carried by the criteria is reused after being emptied.
			GenerateResult result = c.generateResult != null ? c.generateResult : new GenerateResult();
			result.columns.clear();
			result.jokers.clear();
			result.rejected = 0;
			loadDraws(c.drawId);
			// take is how many selected numbers each column uses: 4 selected, numbersToFind 2 and
			// 6 per column give 2 fixed plus 4 from the pool.
			List<Integer> fixed = new ArrayList<>(c.selectedNumbers);
			int size = c.numbersToGenerate;
			int take = Math.min(Math.min(c.numbersToFind, fixed.size()), size);
			// The pool holds 1..numbersCount minus selected and excluded numbers, and when
			// limitedByStandard only numbers in the standard list.
			List<Integer> pool = pool(appState.settings.numbersCount, fixed, c.excludedNumbers,
					c.limitedByStandard ? c.standardNumbers : null);
			int poolSize = pool.size();
			List<Integer> jokerPool = pool(appState.settings.jokersCount, c.selectedJokers, c.excludedJokers, null);
			// Only jokers beyond the selected ones are drawn, limited by the pool and never below
			// zero.
			int jokerSize = Math.max(0, Math.min(c.jokersToGenerate - c.selectedJokers.size(), jokerPool.size()));
			// True when pool plus selected numbers cannot fill one column; the loop then does not
			// start.
			tooFewNumbers = poolSize + fixed.size() < size;
			Random random = new Random();
			// Tries are capped at columns times 5000, so 3 columns allow 15000 attempts;
			// cancellation also stops the loop.
			for (int attempts = columns * 5000; !tooFewNumbers && result.columns.size() < columns && attempts > 0 && !isCancelled(); attempts--) {
				Collections.shuffle(fixed, random);
				// The pool keeps its poolSize base numbers and drops the selected leftovers added
				// on the last try, so this try's unused selected numbers can fill the free places.
				pool.subList(poolSize, pool.size()).clear();
				pool.addAll(fixed.subList(take, fixed.size()));
				Collections.shuffle(pool, random);
				Collections.shuffle(jokerPool, random);
				// A column is the first take shuffled selected numbers plus the first size minus
				// take numbers of the shuffled pool.
				List<Integer> n = new ArrayList<>(fixed.subList(0, take));
				n.addAll(pool.subList(0, size - take));
				List<Integer> j = new ArrayList<>(c.selectedJokers);
				j.addAll(jokerPool.subList(0, jokerSize));
				int[] column = sorted(n), jokers = sorted(j);
				// The key is the sorted numbers joined by commas plus "+" and the jokers when
				// there are any, so {3, 12, 40} with joker 2 gives "3,12,40+2".
				String key = join(column, ",") + (jokers.length > 0 ? "+" + join(jokers, ",") : "");
				// A key already known is skipped but still uses up an attempt.
				if (!known.add(key)) continue;
				// && binds tighter than ||, so without stats every new column is kept; with stats
				// both the number and joker checks must pass.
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

		/**
		 * Appends this run's rejects to the callback's list when it has one, otherwise returns the
		 * task's own list.
		 */
		private ArrayList<String> keepRejected() {
			ArrayList<String> list = callback.getRejectedGeneratedNumbers();
			if (list == null) return rejected;
			list.addAll(rejected);
			return list;
		}

		@Override
		protected void onPostExecute(GenerateResult result) {
			// keepRejected runs here and in onCancelled, so rejects are kept whether the run ends
			// or is cancelled.
			setText(rootView, R.id.txtViewExcludedCombinationsCount, String.valueOf(keepRejected().size()));
			int count = result.columns.size();
			status(rootView, tooFewNumbers ? activity.getString(R.string.tooFewNumbers)
					: msg(activity, R.string.generated, count, columns, result.rejected));
			for (int i = 0; i < count; i++) {
				StringBuilder text = new StringBuilder((i + 1) + ".");
				for (int x : result.columns.get(i)) text.append("  ").append(format(x));
				for (int x : result.jokers.get(i)) text.append("  +").append(format(x));
				// colors needs two entries: index 0 for rows with jokers, index 1 for rows
				// without.
				addRow(rootView, text.toString(), colors[result.jokers.get(i).length > 0 ? 0 : 1]);
			}
			GenerateState state = callback.getGenerateState();
			// The first column goes into the slots, which must be at least as many as its numbers;
			// a slot stays selected only if its new number was selected before the run.
			for (int i = 0; count > 0 && i < result.columns.get(0).length; i++) {
				numberViews.numbers[i].setText(format(result.columns.get(0)[i]));
				state.selectedNumbers[i] = kept.contains(result.columns.get(0)[i]);
			}
			for (int i = 0; count > 0 && i < result.jokers.get(0).length && i < numberViews.jokers.length; i++) {
				numberViews.jokers[i].setText(format(result.jokers.get(0)[i]));
			}
			// The column for the stats panel is read back from the slot texts just written.
			column = values(numberViews.numbers, appState.settings.maxNumbers);
			showStats(appState.settings.maxNumbers);
			colorSlots(activity, numberViews.numbers, state.selectedNumbers, appState.settings.maxNumbers, R.color.numbersColor);
			// Runs after the slots change so the filter views reflect the new column.
			callback.refreshFilters();
			if (adManager != null) AdManager.showAds(appState.screen.adsEnabled, adManager, rootView);
		}

		@Override
		protected void onCancelled(GenerateResult result) {
			keepRejected();
			status(rootView, activity.getString(R.string.generateCancelled));
		}
	}

	/**
	 * Checks the column already in the slots against the criteria instead of generating one.
	 */
	public static class ColumnTask extends StatsTask<Boolean> {

		public ColumnTask(Activity activity, AppState appState, String databaseName, View rootView, boolean statsChosen,
				NumberViews numberViews, GenerateState state, GenerateCallback callback, GenerateCallback unusedCallback, GenerateCallback unusedCallback2,
				GenerateCallback unusedCallback3) {
			super(activity, appState, databaseName, callback, rootView, numberViews, statsChosen);
			// Read in the constructor because doInBackground may not touch views.
			column = values(numberViews.numbers, appState.settings.maxNumbers);
		}

		@Override
		protected Boolean doInBackground(FilterCriteria... criteria) {
			loadDraws(criteria[0].drawId);
			// null means no verdict, given when stats are not chosen or the slots hold fewer valid
			// numbers than maxNumbers; onPostExecute then sets no status.
			return !statsChosen || column.length < appState.settings.maxNumbers ? null
					: criteria[0].accepts(column, numberStats[0], numberStats[1], draws);
		}

		@Override
		protected void onPostExecute(Boolean accepted) {
			showStats(appState.settings.maxNumbers);
			if (accepted != null) status(rootView, activity.getString(accepted ? R.string.columnPasses : R.string.columnFails));
			callback.refreshFilters();
		}
	}

	/**
	 * The caller must close the database through PrefsUtil.closeDatabase.
	 */
	static SQLiteDatabase open(Context context, AppState appState, String databaseName) {
		SQLiteDatabase db = PrefsUtil.openDatabase(context, appState, databaseName);
		// Without draw data the tables may not exist yet.
		DbSetup.createTables(db);
		return db;
	}

	static List<int[]> draws(Context context, AppState appState, String databaseName, int drawId) {
		SQLiteDatabase db = open(context, appState, databaseName);
		List<int[]> draws = FilterCriteria.readDraws(db, drawId);
		PrefsUtil.closeDatabase(db);
		return draws;
	}

	/**
	 * Highest draw_id compared as an integer, plus one; with no rows it falls back to lastDrawId,
	 * so lastDrawId 120 gives 121.
	 */
	private static int nextDrawId(SQLiteDatabase db, AppState appState) {
		return (int) DatabaseUtils.longForQuery(db, "select ifnull(max(cast(draw_id as integer)), ?) + 1 from drawsnumbers",
				new String[]{String.valueOf(appState.settings.lastDrawId)});
	}

	/**
	 * Counts stored columns for one draw id; the id is bound as text.
	 */
	private static int storedCount(SQLiteDatabase db, int drawId) {
		return (int) DatabaseUtils.longForQuery(db, "select count(*) from userarchive where draw_id = ?", new String[]{String.valueOf(drawId)});
	}

	/**
	 * Returns {draw numbers sorted ascending and joined by spaces, date of the last row read}, or
	 * null when the draw has no rows; rows 7, 3 and 21 give "3 7 21".
	 */
	private static String[] draw(SQLiteDatabase db, int drawId) {
		Cursor c = db.rawQuery("select cast(draw_number as integer) n, draw_date from drawsnumbers where cast(draw_id as integer) = ? order by n",
				new String[]{String.valueOf(drawId)});
		String[] draw = c.getCount() == 0 ? null : new String[]{"", ""};
		while (c.moveToNext()) {
			draw[0] += (c.isFirst() ? "" : " ") + c.getInt(0);
			draw[1] = c.getString(1);
		}
		c.close();
		return draw;
	}

	// {draws since the number last came out, times it came out} by number
	static int[][] numberStats(List<int[]> draws, int numbersCount) {
		// Walking from the last draw to index 0 leaves the lowest index where a number appears in
		// s[0], while s[1] counts every appearance: a number in draws 4 and 1 gets {1, 2}, and an
		// absent one keeps draws.size(); index 0 is unused and numbers above numbersCount are
		// ignored.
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

	/**
	 * sorted must be ascending for binarySearch; a value repeated in numbers is counted once per
	 * occurrence.
	 */
	static int common(int[] sorted, int[] numbers) {
		int n = 0;
		for (int x : numbers) if (Arrays.binarySearch(sorted, x) >= 0) n++;
		return n;
	}

	/**
	 * Builds 1..count in ascending order, leaving out selected and excluded values and, when
	 * standard is given, anything outside it.
	 */
	private static List<Integer> pool(int count, List<Integer> selected, List<Integer> excluded, List<Integer> standard) {
		List<Integer> pool = new ArrayList<>();
		for (int x = 1; x <= count; x++) {
			if (!selected.contains(x) && !excluded.contains(x) && (standard == null || standard.contains(x))) pool.add(x);
		}
		return pool;
	}

	/**
	 * Text that is not an integer after trimming gives -1, which callers treat like an empty slot.
	 */
	static int parse(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Pads to two digits, so 7 shows as "07".
	 */
	private static String format(int number) {
		return String.format(Locale.US, "%02d", number);
	}

	/**
	 * Arrays.toString gives "[1, 5, 9]"; brackets and spaces are removed, then each comma is
	 * replaced by separator.
	 */
	static String join(int[] numbers, String separator) {
		return Arrays.toString(numbers).replaceAll("[\\[\\] ]", "").replace(",", separator);
	}

	/**
	 * Strips the brackets from the list's text, leaving "1, 5" style.
	 */
	static String join(List<Integer> numbers) {
		String s = numbers.toString();
		return s.substring(1, s.length() - 1);
	}

	private static int[] sorted(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++) a[i] = list.get(i);
		Arrays.sort(a);
		return a;
	}

	/**
	 * Only values that parse to a positive number are kept, so {"07", "--", ""} gives [7].
	 */
	private static ArrayList<Integer> toList(String[] texts) {
		ArrayList<Integer> list = new ArrayList<>();
		for (String t : texts) if (parse(t) > 0) list.add(parse(t));
		return list;
	}

	/**
	 * Reads at most count views and returns their positive numbers sorted.
	 */
	static int[] values(TextView[] views, int count) {
		return sorted(toList(texts(Arrays.copyOf(views, Math.min(count, views.length)))));
	}

	private static String[] texts(TextView[] views) {
		String[] t = new String[views.length];
		for (int i = 0; i < t.length; i++) t[i] = views[i].getText().toString();
		return t;
	}

	private static ArrayList<Integer> ints(Bundle bundle, String key) {
		ArrayList<Integer> list = bundle.getIntegerArrayList(key);
		return list != null ? list : new ArrayList<Integer>();
	}

	/**
	 * Gives a fresh copy when the option is used and an empty list otherwise, so criteria never
	 * share the state's lists.
	 */
	private static ArrayList<Integer> copy(boolean used, ArrayList<Integer> list) {
		return used ? new ArrayList<>(list) : new ArrayList<Integer>();
	}

	/**
	 * Patterns use MessageFormat placeholders such as {0}.
	 */
	private static String msg(Context context, int pattern, Object... args) {
		return MessageFormat.format(context.getString(pattern), args);
	}

	private static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Always returns false so callers can return its result directly.
	 */
	private static boolean refuse(Context context, int pattern, Object arg) {
		toast(context, msg(context, pattern, arg));
		return false;
	}

	private static void setText(View rootView, int id, CharSequence text) {
		((TextView) rootView.findViewById(id)).setText(text);
	}

	private static String getText(View rootView, int id) {
		return ((TextView) rootView.findViewById(id)).getText().toString();
	}

	private static void status(View rootView, String text) {
		setText(rootView, R.id.txtViewGenerateStatus, text);
	}

	private static void clearColumns(View rootView, String status) {
		((ViewGroup) rootView.findViewById(R.id.generatedColumnsContainer)).removeAllViews();
		status(rootView, status);
	}

	private static void addRow(View rootView, String text, int color) {
		TextView row = new TextView(rootView.getContext());
		row.setText(text);
		row.setTextColor(color);
		row.setPadding(8, 4, 8, 4);
		((ViewGroup) rootView.findViewById(R.id.generatedColumnsContainer)).addView(row);
	}

	private static void countLabel(Activity activity, View rootView, int numbers) {
		setText(rootView, R.id.countGenerate, msg(activity, R.string.countGenerateFormat, numbers));
	}

	/**
	 * An empty list gives a toast instead of a dialog; args fill both patterns.
	 */
	private static void showList(Activity activity, List<String> items, int title, int empty, Object... args) {
		if (items.isEmpty()) toast(activity, msg(activity, empty, args));
		else new AlertDialog.Builder(activity).setTitle(msg(activity, title, args)).setItems(items.toArray(new String[0]), null)
				.setPositiveButton(R.string.wordAcceptValueWindowButton, null).show();
	}

	private static void listen(View view, GenerateCallback clickHandler, GenerateCallback longClickHandler) {
		view.setOnClickListener(clickHandler);
		view.setOnLongClickListener(longClickHandler);
	}

	/**
	 * Counts only the first count flags, and never beyond the array.
	 */
	private static int countSelected(boolean[] selected, int count) {
		int n = 0;
		for (int i = 0; i < count && i < selected.length; i++) if (selected[i]) n++;
		return n;
	}

	/**
	 * Collects numbers of selected slots that hold a positive value, bounded by the max slot count
	 * and both array lengths.
	 */
	private static ArrayList<Integer> selectedValues(NumberViews numberViews, boolean[] selected, AppState appState, boolean isJoker) {
		TextView[] views = isJoker ? numberViews.jokers : numberViews.numbers;
		ArrayList<Integer> values = new ArrayList<>();
		for (int i = 0; i < (isJoker ? appState.settings.maxJokers : appState.settings.maxNumbers) && i < views.length && i < selected.length; i++) {
			int x = parse(views[i].getText().toString());
			if (selected[i] && x > 0) values.add(x);
		}
		return values;
	}

	/**
	 * Selected slots get colorAccent and the rest the given color.
	 */
	private static void colorSlots(Context context, TextView[] views, boolean[] selected, int count, int color) {
		for (int i = 0; i < count && i < views.length; i++) {
			views[i].setTextColor(context.getResources().getColor(i < selected.length && selected[i] ? R.color.colorAccent : color));
		}
	}

	/**
	 * The max becomes the selected count; a bar at its max or forced by toMax follows to the new
	 * max, otherwise progress is clamped, so max 3 at 3 moving to 5 gives 5, while progress 1
	 * stays 1.
	 */
	private static void updateNumbersToFind(SeekBar seekBar, int selected, boolean toMax) {
		boolean atMax = toMax || seekBar.getProgress() >= seekBar.getMax();
		seekBar.setMax(selected);
		seekBar.setProgress(atMax ? selected : Math.min(seekBar.getProgress(), selected));
	}

	/**
	 * Uses the given database when open and closes only a connection it opened itself.
	 */
	public static void setupUserArchive(Activity activity, AppState appState, String databaseName, SQLiteDatabase database, View rootView,
			String drawID, String fromScreen) {
		SQLiteDatabase db = database != null && database.isOpen() ? database : open(activity, appState, databaseName);
		int next = nextDrawId(db, appState);
		String[] last = draw(db, next - 1);
		// An empty or null drawID stores for the next draw.
		String storeId = drawID != null && drawID.length() > 0 ? drawID : String.valueOf(next);
		setText(rootView, R.id.txtViewNextDrawId, String.valueOf(next));
		setText(rootView, R.id.txtViewLastDrawNumbers, last == null ? "" : msg(activity, R.string.lastDraw, String.valueOf(next - 1), last[0]));
		// Tag {draw id, date} is read back by getNumberInfo; null when no last draw exists.
		rootView.findViewById(R.id.txtViewLastDrawNumbers).setTag(last == null ? null : new String[]{String.valueOf(next - 1), last[1]});
		setText(rootView, R.id.txtViewDrawIDToStoreCol, storeId);
		setText(rootView, R.id.txtViewNextDrawColCount, String.valueOf(storedCount(db, parse(storeId))));
		if (db != database) PrefsUtil.closeDatabase(db);
	}

	/**
	 * Unless disabled, a slot showing the placeholder text loses its selection, and flags are
	 * never set here.
	 */
	public static void updateNumberViews(boolean disableAutoSelectedNumbers, boolean showErrorMessages, AppState appState, View rootView,
			NumberViews numberViews, String numberNull, String jokerNull, GenerateCallback clickHandler,
			GenerateCallback longClickHandler) {
		GenerateState state = clickHandler.getGenerateState();
		int count = appState.settings.maxNumbers;
		numberViews.showSlots(count, appState.settings.maxJokers);
		for (TextView[] group : numberViews.all) for (TextView v : group) listen(v, clickHandler, longClickHandler);
		for (int i = 0; !disableAutoSelectedNumbers && i < state.selectedNumbers.length && i < numberViews.numbers.length; i++) {
			state.selectedNumbers[i] &= !numberViews.numbers[i].getText().toString().equals(numberNull);
		}
		for (int i = 0; !disableAutoSelectedNumbers && i < state.selectedJokers.length && i < numberViews.jokers.length; i++) {
			state.selectedJokers[i] &= !numberViews.jokers[i].getText().toString().equals(jokerNull);
		}
		colorSlots(rootView.getContext(), numberViews.numbers, state.selectedNumbers, count, R.color.numbersColor);
		colorSlots(rootView.getContext(), numberViews.jokers, state.selectedJokers, appState.settings.maxJokers, R.color.jockerColor);
	}

	/**
	 * Stores the entered column once per draw id and, for draws already in drawsnumbers, reports
	 * how many numbers match and the rank.
	 */
	public static void checkDrawResults(Activity activity, AppState appState, String databaseName, String url, Object apiKey,
			ArrayList<DrawItem> drawItems, ListView drawerList, View rootView, NumberViews numberViews, GenerateCallback unusedCallback,
			GenerateCallback unusedCallback2, int[] drawIdsToFetchResults, String[] foundNumbers, String[] foundJokers) {
		// toList drops blanks and text that is not a number, so only valid entries count toward
		// the minimum.
		int[] column = sorted(toList(foundNumbers)), jokers = sorted(toList(foundJokers)), ids = drawIdsToFetchResults;
		if (column.length < appState.settings.numbersToPick) {
			refuse(activity, R.string.noMinNumbersSelected, appState.settings.numbersToPick);
			return;
		}
		// Database work runs in doInBackground; stored is handed to onPostExecute through the
		// field.
		new AsyncTask<Void, Void, String>() {
			private int stored;

			@Override
			protected String doInBackground(Void... params) {
				SQLiteDatabase db = open(activity, appState, databaseName);
				// The report title names the single id or the first and last ids of the range.
				StringBuilder report = new StringBuilder(msg(activity, R.string.columnStored,
						ids[0] + (ids.length > 1 ? " - " + ids[ids.length - 1] : "")));
				// date_added is the current local date as yyyy-MM-dd.
				String added = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				for (int drawId : ids) {
					String[] draw = draw(db, drawId);
					db.execSQL("insert into userarchive (draw_id, draw_date, numbers, jokers, date_added) values (?, ?, ?, ?, ?)",
							new Object[]{drawId, draw == null ? "" : draw[1], join(column, ","), join(jokers, ","), added});
					// A draw without numbers is still stored, with an empty date and no match
					// line.
					if (draw == null) continue;
					int matches = common(column, sorted(toList(draw[0].split(" "))));
					String rank = "";
					// When several ranks share the match count, the last one in the table wins.
					for (Rank r : appState.settings.rankTable) if (r != null && r.matches == matches) rank = " (" + r.label + ")";
					report.append("\n").append(msg(activity, R.string.columnMatches, String.valueOf(drawId), matches, rank));
				}
				// Only the first draw id's stored count is shown.
				stored = storedCount(db, ids[0]);
				PrefsUtil.closeDatabase(db);
				return report.toString();
			}

			@Override
			protected void onPostExecute(String report) {
				setText(rootView, R.id.txtViewNextDrawColCount, String.valueOf(stored));
				toast(activity, report);
				FilterActions.updateDrawerItems(activity, appState, databaseName, drawItems, drawerList, "", "");
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// A selection stored for the next draw (storeUserSelection) comes back.
	public static void setupGenerateButtons(Activity activity, AppState appState, boolean statsChosen, GenerateState state, View rootView,
			NumberViews numberViews, GenerateCallback clickHandler, View.OnClickListener checkDrawsListener,
			GenerateCallback longClickHandler, GenerateCallback unusedCallback) {
		// Listeners go to the fixed id lists; the stats containers get both click and long click.
		for (int id : CLICK_IDS) rootView.findViewById(id).setOnClickListener(clickHandler);
		for (int id : LONG_CLICK_IDS) rootView.findViewById(id).setOnLongClickListener(longClickHandler);
		for (int id : STATS_CONTAINER_IDS) listen(rootView.findViewById(id), clickHandler, longClickHandler);
		View check = rootView.findViewById(R.id.btnCheckNewDraws);
		check.setOnClickListener(checkDrawsListener);
		check.setVisibility(statsChosen ? View.VISIBLE : View.GONE);
		// Joker controls are hidden when the game has no jokers.
		int jokers = appState.settings.jokersCount > 0 ? View.VISIBLE : View.GONE;
		for (int id : new int[]{R.id.cbUSelectedJokers, R.id.cbSelectedExcludedJokers, R.id.btnUserColumnJokerHistoryMainContainer,
				R.id.jokersSlotsContainer}) {
			rootView.findViewById(id).setVisibility(jokers);
		}
		((View) rootView.findViewById(R.id.userChosenJokersInfo).getParent()).setVisibility(jokers);
		SharedPreferences prefs = PrefsUtil.getPreferences(activity);
		// The stored standard and excluded lists come back only when their draw id equals the one
		// now shown, so setupUserArchive must fill txtViewNextDrawId first.
		if (getText(rootView, R.id.txtViewNextDrawId).equals(prefs.getString("generateSelectionDrawId", null))) {
			state.standardNumbers = toList(prefs.getString("generateSelectionStandard", "").split(","));
			state.excludedNumbers = toList(prefs.getString("generateSelectionExcluded", "").split(","));
		}
	}

	public static boolean handleCommonClick(Activity activity, AppState appState, String databaseName, View rootView,
			ArrayList<DrawItem> drawItems, ListView drawerList, int viewId, boolean longClick) {
		// Returns false for other views so the caller handles them.
		if (viewId != R.id.txtViewNextDrawColCount) return false;
		// Text that is not a number becomes "-1", which matches no stored row.
		String drawId = String.valueOf(parse(getText(rootView, R.id.txtViewDrawIDToStoreCol)));
		SQLiteDatabase db = open(activity, appState, databaseName);
		Cursor c = db.rawQuery("select numbers from userarchive where draw_id = ? order by id", new String[]{drawId});
		List<String> columns = new ArrayList<>();
		while (c.moveToNext()) columns.add(c.getString(0).replace(",", "  "));
		c.close();
		PrefsUtil.closeDatabase(db);
		showList(activity, columns, R.string.storedColumnsTitle, R.string.noStoredColumns, drawId);
		return true;
	}

	public static NumberInfo getNumberInfo(View rootView, Activity activity, View v, AppState appState) {
		NumberInfo info = new NumberInfo();
		// Other views get an empty info with null value and details.
		if (v.getId() != R.id.txtViewLastDrawNumbers) return info;
		String[] draw = (String[]) v.getTag();
		info.value = draw == null ? activity.getString(R.string.wordNEVER) : draw[0];
		if (draw != null) info.details = ((TextView) v).getText() + " (" + draw[1] + ")";
		return info;
	}

	public static boolean isColumnStatsEnabled(View rootView) {
		return rootView.findViewById(R.id.extraStatsViewConteiner).isEnabled();
	}

	public static void restoreGenerateState(GenerateState state, Bundle bundle) {
		// Without saved flags nothing is restored; missing lists come back empty.
		if (bundle.getBooleanArray("selectedNumbersToBundle") == null) return;
		state.selectedNumbers = bundle.getBooleanArray("selectedNumbersToBundle");
		state.selectedJokers = bundle.getBooleanArray("selectedJokersToBundle");
		state.excludedNumbers = ints(bundle, "excludedNumbersToBundle");
		state.excludedJokers = ints(bundle, "excludedJokersToBundle");
		state.standardNumbers = ints(bundle, "standardNumbersToBundle");
	}

	public static void restoreNumberViews(AppState appState, Activity activity, View rootView, NumberViews numberViews, Bundle bundle,
			boolean statsChosen) {
		// k is 0 for number slots and 3 for joker slots, matching the keys written by
		// saveScreenState.
		for (int k = 0; k < 6; k += 3) {
			String[] texts = bundle.getStringArray("slotsToBundle" + k);
			for (int i = 0; texts != null && i < texts.length && i < numberViews.all[k].length; i++) numberViews.all[k][i].setText(texts[i]);
		}
		numberViews.showSlots(appState.settings.maxNumbers, appState.settings.maxJokers);
		boolean[] checks = bundle.getBooleanArray("checkBoxesToBundle");
		// The checked states are stored in CHECK_BOX_IDS order.
		for (int i = 0; checks != null && i < CHECK_BOX_IDS.length; i++) ((CheckBox) rootView.findViewById(CHECK_BOX_IDS[i])).setChecked(checks[i]);
		int[] numbersToFind = bundle.getIntArray("numbersToFindToBundle");
		SeekBar seekBar = rootView.findViewById(R.id.sbSelectedNumbersToFind);
		if (numbersToFind != null) {
			// Max is set before progress so the saved progress is not clamped by the old max.
			seekBar.setMax(numbersToFind[0]);
			seekBar.setProgress(numbersToFind[1]);
		}
		String[] texts = bundle.getStringArray("textsToBundle");
		if (texts != null) setText(rootView, R.id.countColumnsToGenerate, texts[0]);
		ArrayList<String> rejected = bundle.getStringArrayList("rejectedGeneratedNumbersStoreToBundle");
		setText(rootView, R.id.txtViewExcludedCombinationsCount, String.valueOf(rejected == null ? 0 : rejected.size()));
		String[] rows = bundle.getStringArray("generatedColumnsToBundle");
		int[] colors = bundle.getIntArray("generatedColorsToBundle");
		clearColumns(rootView, texts != null ? texts[1] : "");
		// colors was saved with rows and must have the same length.
		for (int i = 0; rows != null && i < rows.length; i++) addRow(rootView, rows[i], colors[i]);
		new StatsPanel(activity, rootView, statsChosen, appState.settings.maxNumbers, appState);
	}

	public static void initNumberViews(Activity activity, AppState appState, View rootView, NumberViews numberViews) {
		numberViews.showSlots(appState.settings.maxNumbers, appState.settings.maxJokers);
		countLabel(activity, rootView, appState.settings.maxNumbers);
	}

	public static void updateFilterViews(Activity activity, AppState appState, View rootView, NumberViews numberViews, GenerateState state,
			boolean changedBySelection, boolean fullUpdate) {
		// Refreshes the chosen-number texts, the numbers-to-find bar and the summary from the
		// current state.
		ArrayList<Integer> numbers = selectedValues(numberViews, state.selectedNumbers, appState, false);
		ArrayList<Integer> jokers = selectedValues(numberViews, state.selectedJokers, appState, true);
		setText(rootView, R.id.userChosenNumbersDetails, join(numbers));
		setText(rootView, R.id.userChosenJokersDetails, join(jokers));
		rootView.findViewById(R.id.userChosenNumbersInfo).setEnabled(!numbers.isEmpty());
		rootView.findViewById(R.id.userChosenJokersInfo).setEnabled(!jokers.isEmpty());
		SeekBar seekBar = rootView.findViewById(R.id.sbSelectedNumbersToFind);
		updateNumbersToFind(seekBar, numbers.size(), changedBySelection);
		// The shown count never exceeds the number of selected slots.
		String summary = msg(activity, R.string.summaryFind, Math.min(seekBar.getProgress(), numbers.size()), numbers.size());
		if (!state.excludedNumbers.isEmpty()) summary += "\n" + msg(activity, R.string.summaryExcluded, join(state.excludedNumbers));
		if (!state.standardNumbers.isEmpty()) summary += "\n" + msg(activity, R.string.summaryStandard, join(state.standardNumbers));
		setText(rootView, R.id.txtViewFiltersSummary, summary);
	}

	public static boolean selectNumber(Activity activity, AppState appState, String databaseName, NumberViews numberViews, boolean isJoker,
			boolean limitedByStandard, boolean[] selectedNumbers, int position, String drawId, boolean joker) {
		// Jokers are always allowed; a number is allowed while fewer than the limit are selected.
		int limit = appState.screen.maxSelectedNumbers;
		if (isJoker || countSelected(selectedNumbers, appState.settings.maxNumbers) < limit) return true;
		toast(activity, msg(activity, R.string.numbersStatsSelectMaxNumberAdvice, limit, appState.settings.numbersCount));
		return false;
	}

	public static ValueDialog createValueDialog(Activity activity) {
		ValueDialog dialog = new ValueDialog();
		// value_dialog must hold the info text, the input and the check box as its first three
		// children in that order.
		ViewGroup view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.value_dialog, null);
		dialog.info = (TextView) view.getChildAt(0);
		dialog.input = (EditText) view.getChildAt(1);
		dialog.checkBox = (CheckBox) view.getChildAt(2);
		dialog.builder = new AlertDialog.Builder(activity).setView(view);
		return dialog;
	}

	public static boolean applyValue(Activity activity, AppState appState, String databaseName, View rootView, NumberViews numberViews,
			boolean statsChosen, boolean exclude, boolean limitedByStandard, GenerateCallback unusedCallback, GenerateCallback unusedCallback2, GenerateCallback unusedCallback3,
			GenerateState state, int position, String drawId, boolean isJoker, String inputValue) {
		// Checks run in order: range, duplicate, then the exclude path, or the excluded and
		// standard checks before the slot is written.
		int max = isJoker ? appState.settings.jokersCount : appState.settings.numbersCount;
		int value = parse(inputValue);
		if (value < 1 || value > max) return refuse(activity, R.string.valueOutOfRange, max);
		TextView[] views = isJoker ? numberViews.jokers : numberViews.numbers;
		for (int i = 0; i < (isJoker ? appState.settings.maxJokers : appState.settings.maxNumbers); i++) {
			// When excluding, the slot itself also counts, so a number already shown in any slot
			// cannot be excluded.
			if ((exclude || i != position) && parse(views[i].getText().toString()) == value) {
				return refuse(activity, R.string.valueAlreadyPresent, value);
			}
		}
		ArrayList<Integer> excluded = isJoker ? state.excludedJokers : state.excludedNumbers;
		if (exclude) {
			// An excluded value is added only once and the slot is left unchanged.
			if (!excluded.contains(value)) excluded.add(value);
			return true;
		}
		if (excluded.contains(value)) return refuse(activity, R.string.valueExcluded, value);
		if (!isJoker && limitedByStandard && !state.standardNumbers.isEmpty() && !state.standardNumbers.contains(value)) {
			return refuse(activity, R.string.valueNotStandard, value);
		}
		views[position].setText(format(value));
		return true;
	}

	/**
	 * Unchecked boxes give empty lists; numbersToFind is capped by how many numbers are selected.
	 */
	public static FilterCriteria buildFilterCriteria(Activity activity, AppState appState, GenerateState state, NumberViews numberViews,
			FilterHelper filterHelper, TextView drawIdView, CheckBox limitedByStandard, CheckBox selectedNumbers, CheckBox selectedJokers,
			CheckBox excludedNumbers, CheckBox excludedJokers, SeekBar numbersToFind, boolean forColumn, boolean overrideFilterProtect) {
		FilterCriteria c = new FilterCriteria(appState);
		FilterActions.readCriteria(filterHelper, c, overrideFilterProtect);
		c.drawId = parse(drawIdView.getText().toString());
		c.selectedNumbers = copy(selectedNumbers.isChecked(), selectedValues(numberViews, state.selectedNumbers, appState, false));
		c.selectedJokers = copy(selectedJokers.isChecked(), selectedValues(numberViews, state.selectedJokers, appState, true));
		c.excludedNumbers = copy(excludedNumbers.isChecked(), state.excludedNumbers);
		c.excludedJokers = copy(excludedJokers.isChecked(), state.excludedJokers);
		// The standard limit applies only when its box is checked and the list has values.
		c.limitedByStandard = limitedByStandard.isChecked() && !state.standardNumbers.isEmpty();
		c.standardNumbers = copy(c.limitedByStandard, state.standardNumbers);
		c.numbersToFind = Math.min(numbersToFind.getProgress(), c.selectedNumbers.size());
		return c;
	}

	public static void setupValueDialog(Activity activity, AppState appState, ValueDialog dialog, NumberViews numberViews,
			boolean[] selectedNumbers, boolean[] selectedJokers, ArrayList<Integer> excludedNumbers, ArrayList<Integer> excludedJokers,
			int position, boolean isJoker, boolean onlyEnteredDrawID) {
		// A slot holding a valid number prefills the input.
		int value = parse((isJoker ? numberViews.jokers : numberViews.numbers)[position].getText().toString());
		if (value > 0) dialog.input.setText(String.valueOf(value));
		dialog.input.setHint(msg(activity, R.string.valueOutOfRange, isJoker ? appState.settings.jokersCount : appState.settings.numbersCount));
		dialog.info.setText(msg(activity, R.string.valueDialogInfo, join(selectedValues(numberViews, isJoker ? selectedJokers : selectedNumbers,
				appState, isJoker)), join(isJoker ? excludedJokers : excludedNumbers)));
		dialog.builder.setTitle(msg(activity, R.string.valueDialogTitle, position + 1)).setNegativeButton(R.string.Cancel, null).show();
	}

	/**
	 * Lists are saved comma-and-space joined; setupGenerateButtons splits on commas and parse
	 * trims the spaces.
	 */
	public static void storeUserSelection(Activity activity, GenerateState state, String drawId) {
		PrefsUtil.getPreferences(activity).edit()
				.putString("generateSelectionDrawId", drawId)
				.putString("generateSelectionStandard", join(state.standardNumbers))
				.putString("generateSelectionExcluded", join(state.excludedNumbers))
				.apply();
	}

	public static void updateSeekBar(AppState appState, SeekBar seekBar, GenerateState state) {
		// Forces the bar to the selected count.
		updateNumbersToFind(seekBar, countSelected(state.selectedNumbers, appState.settings.maxNumbers), true);
	}

	public static void toggleViewVisibility(View rootView, int containerId, int imageId, int duration) {
		View container = rootView.findViewById(containerId);
		// Hidden or invisible containers are shown, visible ones hidden; the arrow turns to 180
		// when shown.
		boolean show = container.getVisibility() != View.VISIBLE;
		container.setVisibility(show ? View.VISIBLE : View.GONE);
		rootView.findViewById(imageId).animate().rotation(show ? 180f : 0f).setDuration(duration);
	}

	public static void onSelectedNumbersClicked(AppState appState, GenerateState state, CheckBox selectedNumbers, CheckBox limitedByStandard) {
		// Unchecks the box when no number is selected.
		uncheck(selectedNumbers, countSelected(state.selectedNumbers, appState.settings.maxNumbers) == 0, R.string.noNumberSelected);
	}

	public static void onLimitedByStandardClicked(Activity activity, AppState appState, GenerateState state, NumberViews numberViews,
			CheckBox selectedNumbers, CheckBox limitedByStandard) {
		uncheck(limitedByStandard, state.standardNumbers.isEmpty(), R.string.noStandardNumbers);
	}

	// Using the check box's part needs something to use.
	private static void uncheck(CheckBox box, boolean nothing, int message) {
		// Does nothing unless the box is checked and there is nothing to use.
		if (!box.isChecked() || !nothing) return;
		box.setChecked(false);
		toast(box.getContext(), box.getContext().getString(message));
	}

	public static void showUserChosenDetails(AppState appState, View rootView) {
		for (int id : new int[]{R.id.userChosenNumbersDetails, R.id.userChosenJokersDetails}) {
			View v = rootView.findViewById(id);
			v.setVisibility(v.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Returns null for views that are not stats containers.
	 */
	public static TextView getAnimatedButton(View v, View rootView, Animation animation) {
		for (int i = 0; i < STATS_CONTAINER_IDS.length; i++) if (v.getId() == STATS_CONTAINER_IDS[i]) return rootView.findViewById(STATS_VALUE_IDS[i]);
		return null;
	}

	public static View setupPurchaseMenuItem(Activity activity, MenuItem item, int userLevel) {
		// An action view is created once and reused.
		if (item.getActionView() == null) item.setActionView(new TextView(activity));
		((TextView) item.getActionView()).setText(msg(activity, R.string.purchaseItem, userLevel));
		return item.getActionView();
	}

	public static void initScreen(Activity activity, AppState appState, String databaseName, View rootView, Activity mainActivity,
			boolean statsChosen) {
		countLabel(activity, rootView, appState.settings.maxNumbers);
		clearColumns(rootView, statsChosen ? "" : activity.getString(R.string.noDataChosenMsg));
	}

	public static void setupCheckBoxes(View rootView, GenerateCallback clickHandler, CheckBox limitedByStandard, CheckBox selectedNumbers,
			CheckBox selectedJokers, CheckBox excludedNumbers, CheckBox excludedJokers) {
		limitedByStandard.setOnClickListener(clickHandler);
		selectedNumbers.setOnClickListener(clickHandler);
		// All four boxes start checked, though only two get click listeners here.
		for (CheckBox c : new CheckBox[]{selectedNumbers, selectedJokers, excludedNumbers, excludedJokers}) c.setChecked(true);
	}

	public static DrawIdViews setupDrawIdViews(View rootView, GenerateCallback clickHandler, GenerateCallback longClickHandler) {
		DrawIdViews views = new DrawIdViews();
		views.drawIdView = rootView.findViewById(R.id.txtViewNextDrawId);
		for (int id : new int[]{R.id.txtViewLastDrawNumbers, R.id.txtViewNextDrawColCount}) listen(rootView.findViewById(id), clickHandler, longClickHandler);
		return views;
	}

	public static GenerateState loadGenerateStateFromArguments(Activity activity, AppState appState, Bundle arguments,
			NumberViews numberViews, SeekBar seekBar) {
		// Slot arrays use the screen's default sizes, not maxNumbers.
		GenerateState state = new GenerateState(appState.screen.defaultNumbers, appState.screen.defaultJokers);
		ArrayList<Integer> numbers = ints(arguments, "selectedNumbers");
		loadSlots(numbers, numberViews, 0, state.selectedNumbers, appState.settings.maxNumbers);
		loadSlots(ints(arguments, "selectedJokers"), numberViews, 3, state.selectedJokers, appState.settings.maxJokers);
		// Numbers beyond maxNumbers become standard numbers, so 8 given with 5 slots put 5 in the
		// slots and 3 in the standard list.
		if (numbers.size() > appState.settings.maxNumbers) state.standardNumbers.addAll(numbers.subList(appState.settings.maxNumbers, numbers.size()));
		state.standardNumbers.addAll(ints(arguments, "standardNumbers"));
		state.excludedNumbers.addAll(ints(arguments, "excludedNumbers"));
		state.excludedJokers.addAll(ints(arguments, "excludedJokers"));
		colorSlots(activity, numberViews.numbers, state.selectedNumbers, appState.settings.maxNumbers, R.color.numbersColor);
		updateSeekBar(appState, seekBar, state);
		return state;
	}

	/**
	 * first is 0 for number slots and 3 for joker slots in numberViews.all; given values mark
	 * their slots selected.
	 */
	private static void loadSlots(List<Integer> values, NumberViews numberViews, int first, boolean[] selected, int count) {
		numberViews.clear(first, selected, 0);
		for (int i = 0; i < values.size() && i < count && i < numberViews.all[first].length; i++) {
			numberViews.all[first][i].setText(format(values.get(i)));
			if (i < selected.length) selected[i] = true;
		}
	}

	public static void setControlsVisibility(View view, ArrayList<Integer> controlIds, int visibility, ArrayList<Integer> layoutIds) {
		// Either list may be null, and ids without a view are skipped.
		for (List<Integer> ids : Arrays.asList(controlIds, layoutIds)) {
			for (int i = 0; ids != null && i < ids.size(); i++) {
				View v = view.findViewById(ids.get(i));
				if (v != null) v.setVisibility(visibility);
			}
		}
	}

	public static void setupHotColdViews(Activity activity, View rootView, AppState appState, View.OnClickListener purchaseListener,
			int color, int draws) {
		List<int[]> recent = draws(activity, appState, DATABASE, 0);
		// Only the first draws entries are counted.
		recent = recent.subList(0, Math.min(draws, recent.size()));
		final int[] counts = numberStats(recent, appState.settings.numbersCount)[1];
		List<Integer> order = new ArrayList<>();
		for (int x = 1; x <= appState.settings.numbersCount; x++) order.add(x);
		// Sorted by count descending, ties by lower number first; reversing it for the cold list
		// puts the lowest counts first, ties by higher number.
		Collections.sort(order, (a, b) -> counts[b] != counts[a] ? counts[b] - counts[a] : a - b);
		// With no draws nothing is listed; otherwise numbersToPick numbers are.
		int n = recent.isEmpty() ? 0 : Math.min(appState.settings.numbersToPick, order.size());
		int[] ids = {R.id.txtViewHotNumbers, R.id.txtViewColdNumbers};
		for (int k = 0; k < 2; k++) {
			if (k == 1) Collections.reverse(order);
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < n; i++) s.append(i > 0 ? ", " : "").append(order.get(i)).append(" (").append(counts[order.get(i)]).append(")");
			TextView v = rootView.findViewById(ids[k]);
			v.setText(msg(activity, k == 0 ? R.string.hotNumbers : R.string.coldNumbers, recent.size(), s.toString()));
			// The tag names the top number of each list, or null when the list is empty.
			v.setTag(n == 0 ? null : "number:" + order.get(0));
			v.setTextColor(color);
			// The purchase listener is attached only when given and outside stats mode.
			if (purchaseListener != null && !appState.screen.statsMode) v.setOnClickListener(purchaseListener);
		}
	}

	public static Bundle saveScreenState(Activity activity, AppState appState, View rootView, NumberViews numberViews, boolean statsChosen,
			GenerateState state, ArrayList<String> rejected, int rejectedHash) {
		Bundle b = new Bundle();
		b.putInt("maxNumbersToBundle", appState.settings.maxNumbers);
		b.putInt("maxJokersToBundle", appState.settings.maxJokers);
		b.putBooleanArray("selectedNumbersToBundle", state.selectedNumbers);
		b.putBooleanArray("selectedJokersToBundle", state.selectedJokers);
		b.putIntegerArrayList("excludedNumbersToBundle", state.excludedNumbers);
		b.putIntegerArrayList("excludedJokersToBundle", state.excludedJokers);
		b.putIntegerArrayList("standardNumbersToBundle", state.standardNumbers);
		if (rejected != null) {
			// Only the newest SAVED_REJECTED keys are kept, so 1500 rejects save the last 1000.
			b.putStringArrayList("rejectedGeneratedNumbersStoreToBundle",
					new ArrayList<>(rejected.subList(Math.max(0, rejected.size() - SAVED_REJECTED), rejected.size())));
		}
		b.putInt("rejectedGeneratedNumbersHASHcodeStoreToBundle", rejectedHash);
		// Without number views or archive views only the state part is saved.
		if (numberViews == null || rootView.findViewById(R.id.txtViewDrawIDToStoreCol) == null) return b;
		b.putString("userArchiveDrawIDToBundle", getText(rootView, R.id.txtViewDrawIDToStoreCol));
		for (int k = 0; k < 6; k += 3) b.putStringArray("slotsToBundle" + k, texts(numberViews.all[k]));
		boolean[] checks = new boolean[CHECK_BOX_IDS.length];
		for (int i = 0; i < checks.length; i++) checks[i] = ((CheckBox) rootView.findViewById(CHECK_BOX_IDS[i])).isChecked();
		b.putBooleanArray("checkBoxesToBundle", checks);
		SeekBar seekBar = rootView.findViewById(R.id.sbSelectedNumbersToFind);
		b.putIntArray("numbersToFindToBundle", new int[]{seekBar.getMax(), seekBar.getProgress()});
		b.putStringArray("textsToBundle", new String[]{getText(rootView, R.id.countColumnsToGenerate), getText(rootView, R.id.txtViewGenerateStatus)});
		ViewGroup container = rootView.findViewById(R.id.generatedColumnsContainer);
		TextView[] rows = new TextView[container.getChildCount()];
		int[] colors = new int[rows.length];
		// Each row's text color is saved beside its text so restoreNumberViews can redraw it.
		for (int i = 0; i < rows.length; i++) colors[i] = (rows[i] = (TextView) container.getChildAt(i)).getCurrentTextColor();
		b.putStringArray("generatedColumnsToBundle", texts(rows));
		b.putIntArray("generatedColorsToBundle", colors);
		return b;
	}

	public static void showExcludedCombinations(Activity activity, GenerateState state, String drawId, GenerateCallback callback) {
		ArrayList<String> rejected = callback.getRejectedGeneratedNumbers();
		int n = rejected == null ? 0 : rejected.size();
		List<String> items = new ArrayList<>();
		// Listed newest first; n and drawId fill the title and empty message.
		for (int i = n - 1; i >= 0; i--) items.add(rejected.get(i).replace(",", "  "));
		showList(activity, items, R.string.rejectedTitle, R.string.noRejected, n, drawId);
	}

	// The settings still hold the old sizes.
	public static void updateNumberCounts(Activity activity, View rootView, AppState appState, NumberViews numberViews, SeekBar seekBar,
			int newNumbers, int newJokers, GenerateCallback callback, GenerateCallback unusedCallback, boolean statsChosen) {
		// Slots are cleared to the new sizes before being shown, and generated rows are dropped.
		GenerateState state = callback.getGenerateState();
		numberViews.clear(0, state.selectedNumbers, newNumbers);
		numberViews.clear(3, state.selectedJokers, newJokers);
		numberViews.showSlots(newNumbers, newJokers);
		countLabel(activity, rootView, newNumbers);
		clearColumns(rootView, "");
		// The bar follows the new selected count without being forced to its max.
		updateNumbersToFind(seekBar, countSelected(state.selectedNumbers, newNumbers), false);
	}

	public static void reloadDrawViews(Activity activity, AppState appState, String databaseName, View fragmentView,
			MainActivityListener listener, boolean statsChosen) {
		// Does nothing when the fragment view is missing or not yet laid out.
		if (fragmentView == null || fragmentView.findViewById(R.id.txtViewNextDrawId) == null) return;
		setupUserArchive(activity, appState, databaseName, null, fragmentView, "", "");
		new StatsPanel(activity, fragmentView, statsChosen, appState.settings.maxNumbers, appState);
		// The number of recent draws for hot and cold defaults to 20.
		setupHotColdViews(activity, fragmentView, appState, null, Color.DKGRAY,
				PrefsUtil.getPreferences(activity).getInt("hotColdNoOfDraws", 20));
	}
}
