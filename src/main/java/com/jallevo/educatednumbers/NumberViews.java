/*
 * Builds and addresses the generate screen's number and joker slots, each a view group whose first
 * three children are the number, its stats and its extra stats. These are gathered into six
 * TextView arrays. Given an activity, the containers are rebuilt with the requested counts and the
 * slots are cleared; without one, the existing children are wrapped. fillStats, showSlots and
 * clear then work only through those arrays.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

public class NumberViews {
	public TextView[] numbers;
	public TextView[] jokers;
	public TextView[] numberStats;
	public TextView[] numberExtraStats;
	public TextView[] jokerStats;
	public TextView[] jokerExtraStats;
	// numbers, numberStats, numberExtraStats, jokers, jokerStats, jokerExtraStats
	final TextView[][] all = new TextView[6][];

	public NumberViews(AppState appState, Activity activity, View rootView) {
		// Makes enough slots for the larger count: a screen default of 12 and a settings maximum
		// of 15 give 15 number slots.
		this(rootView, activity, Math.max(appState.screen.defaultNumbers, appState.settings.maxNumbers),
				Math.max(appState.screen.defaultJokers, appState.settings.maxJokers));
	}

	// Without an activity the slots already in rootView are taken.
	NumberViews(View rootView, Activity activity, int numberCount, int jokerCount) {
		// Numbers fill all[0..2] and jokers all[3..5]; the last argument is that offset into all.
		slots(rootView.findViewById(R.id.numbersSlotsContainer), activity, numberCount, 0);
		slots(rootView.findViewById(R.id.jokersSlotsContainer), activity, jokerCount, 3);
		numbers = all[0];
		numberStats = all[1];
		numberExtraStats = all[2];
		jokers = all[3];
		jokerStats = all[4];
		jokerExtraStats = all[5];
	}

	private void slots(ViewGroup parent, Activity activity, int count, int first) {
		if (activity != null) parent.removeAllViews();
		for (int i = 0; activity != null && i < count; i++) parent.addView(activity.getLayoutInflater().inflate(R.layout.number_slot, parent, false));
		for (int k = 0; k < 3; k++) {
			all[first + k] = new TextView[parent.getChildCount()];
			for (int i = 0; i < parent.getChildCount(); i++) {
				// Child k of a slot is 0 number, 1 stats, 2 extra stats, so the slot layout must
				// keep that child order.
				all[first + k][i] = (TextView) ((ViewGroup) parent.getChildAt(i)).getChildAt(k);
				if (activity == null) continue;
				// The screen tells the slots apart by id.
				all[first + k][i].setId(View.generateViewId());
				// Only the number view (k 0) is coloured, with the number or joker colour.
				if (k == 0) all[first][i].setTextColor(activity.getResources().getColor(first == 0 ? R.color.numbersColor : R.color.jockerColor));
			}
		}
		// An empty selected array makes clear reset texts only.
		if (activity != null) clear(first, new boolean[0], 0);
	}

	// Each filled slot's draws since it last came out and times it came out (FilterViews.numberStats).
	void fillStats(int count, int[][] s) {
		for (int i = 0; i < numbers.length; i++) {
			int x = FilterViews.parse(numbers[i].getText().toString());
			for (int k = 0; k < 2; k++) {
				// s is indexed by the number itself, so a slot showing 7 gets s[0][7] and s[1][7].
				// Slots at or past count, values parsed as 0 or less, and numbers beyond s's
				// length show the null stats text.
				if (s != null && i < count && x > 0 && x < s[0].length) all[k + 1][i].setText(String.valueOf(s[k][x]));
				else all[k + 1][i].setText(R.string.statsDefaultNull);
			}
		}
	}

	void showSlots(int count, int jokerCount) {
		// GONE slots take no layout space, while the arrays keep their full size.
		for (int i = 0; i < numbers.length; i++) ((View) numbers[i].getParent()).setVisibility(i < count ? View.VISIBLE : View.GONE);
		for (int i = 0; i < jokers.length; i++) ((View) jokers[i].getParent()).setVisibility(i < jokerCount ? View.VISIBLE : View.GONE);
	}

	// Empties the number (first 0) or joker (first 3) slots from index from on and unselects them.
	void clear(int first, boolean[] selected, int from) {
		for (int i = from; i < all[first].length; i++) {
			all[first][i].setText(first == 0 ? R.string.numberDefaultNull : R.string.jokerDefaultNull);
			all[first + 1][i].setText(R.string.statsDefaultNull);
			all[first + 2][i].setText(R.string.statsDefaultNull);
			// selected may be shorter than the slots; only its existing entries are reset.
			if (i < selected.length) selected[i] = false;
		}
	}
}
