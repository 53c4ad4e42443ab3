/*
 * Builds the statistics panel. When stats are chosen, it loads the draws and per-number stats,
 * fills the number slots, then passes the slot values as a column to fill for the best-draw and
 * couple/triplet lines. When stats are not chosen, draws stay empty and the slots get null stats,
 * so fill shows the default texts.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class StatsPanel {

	public StatsPanel(Activity activity, View rootView, boolean statsChosen, int maxNumbers, AppState appState) {
		List<int[]> draws = statsChosen ? FilterViews.draws(activity, appState, FilterViews.DATABASE, 0) : new ArrayList<int[]>();
		NumberViews slots = new NumberViews(rootView, null, 0, 0);
		slots.fillStats(maxNumbers, statsChosen ? FilterViews.numberStats(draws, appState.settings.numbersCount) : null);
		fill(rootView, FilterViews.values(slots.numbers, maxNumbers), draws, statsChosen);
	}

	// The draw that held most of the sorted column, and how many of its couples and triplets came out together
	// (once, more than once) in the draws, newest first.
	static void fill(View rootView, int[] column, List<int[]> draws, boolean statsChosen) {
		rootView.findViewById(R.id.extraStatsViewConteiner).setEnabled(statsChosen);
		TextView lastAppear = rootView.findViewById(R.id.allNumbersStatsLastAppearPlusVersion);
		String label = rootView.getResources().getString(R.string.allNumbersStatsLastAppear);
		int best = 0, bestDraw = 0, sum = 0;
		for (int d = 0; d < draws.size(); d++) {
			int common = FilterViews.common(column, draws.get(d));
			// The strict comparison keeps the earliest index on a tie, and best stays 0 when there
			// are no draws, which leaves the bare label.
			if (common > best) {
				best = common;
				bestDraw = d;
			}
		}
		for (int x : column) sum += x;
		lastAppear.setText(best == 0 ? label : label + ": " + MessageFormat.format(
				rootView.getResources().getString(R.string.lastAppear), best, column.length, bestDraw + 1));
		// The tag is null for an empty column.
		lastAppear.setTag(column.length > 0 ? "sum:" + sum : null);
		for (int k = 2; k <= 3; k++) {
			List<int[]> subsets = new ArrayList<>();
			// Collects every index-ordered pair or triple of the column: a column of 4 values
			// gives 6 pairs and 4 triplets.
			for (int a = 0; a < column.length; a++) {
				for (int b = a + 1; b < column.length; b++) {
					if (k == 2) subsets.add(new int[]{column[a], column[b]});
					else for (int c = b + 1; c < column.length; c++) subsets.add(new int[]{column[a], column[b], column[c]});
				}
			}
			int once = 0, more = 0, bestCount = 0;
			String tag = null;
			for (int[] s : subsets) {
				int count = 0;
				for (int[] draw : draws) if (FilterViews.common(draw, s) == k) count++;
				if (count >= 1) once++;
				if (count >= 2) more++;
				// The tag names the first subset that reaches the highest count, and it stays null
				// when no subset is counted in any draw.
				if (count > bestCount) {
					bestCount = count;
					tag = (k == 2 ? "couple:" : "triplet:") + FilterViews.join(s, "-");
				}
			}
			for (int i = 0; i < 2; i++) {
				// j is 0 and 1 for couples and 2 and 3 for triplets; i 0 shows subsets seen at
				// least once, and i 1 those seen at least twice.
				int j = (k - 2) * 2 + i;
				((TextView) rootView.findViewById(FilterViews.STATS_VALUE_IDS[j])).setText(statsChosen && !subsets.isEmpty()
						? (i == 0 ? once : more) + " / " + subsets.size() : rootView.getResources().getString(R.string.statsDefaultNull));
				rootView.findViewById(FilterViews.STATS_CONTAINER_IDS[j]).setTag(tag);
			}
		}
	}
}
