/*
 * Turns the saved number-statistics selection into settings for column generation once the user
 * accepts a confirmation dialog. The pool and the excluded list are built before the dialog opens.
 * The generate state is written only in the positive-button handler, so cancelling leaves it
 * untouched.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ScreenHelper {

	// Once accepted, the selected and standard numbers of the numbers statistics screen (or the given ones) are the
	// pool of the generated columns, and its excluded numbers are excluded.
	public static void showCustomFromStats(Activity activity, AppState appState, GenerateCallback callback,
			FilterViews.GenerateState state, List<Integer> numbers, List<Integer> jokers) {
		CombinationUtils.Selection selection = StatsHelper.selectionFromPreferences(appState, PrefsUtil.getPreferences(activity));
		// Given numbers replace the saved selected numbers, and saved standard numbers are
		// appended without duplicates. Example: given [3, 7] with standard [7, 12] gives the pool
		// [3, 7, 12].
		ArrayList<Integer> pool = new ArrayList<>(numbers != null ? numbers : selection.selectedNumbers);
		for (Integer x : selection.standardNumbers) if (!pool.contains(x)) pool.add(x);
		ArrayList<Integer> excluded = new ArrayList<>(selection.excludedNumbers);
		// With no pool and no exclusions there is nothing to apply, so only a toast is shown.
		if (pool.isEmpty() && excluded.isEmpty()) {
			Toast.makeText(activity, R.string.noStatsSelection, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.useCustomFromStatsTitle)
				.setMessage(MessageFormat.format(activity.getString(R.string.statsSelection), FilterViews.join(pool), FilterViews.join(excluded)))
				.setNegativeButton(R.string.Cancel, null)
				.setPositiveButton(R.string.wordAcceptValueWindowButton, (dialog, which) -> {
					state.standardNumbers = pool;
					state.excludedNumbers = excluded;
					state.excludedJokers = new ArrayList<>(selection.excludedJokers);
					// The state is handed back before the checkbox and filters are refreshed. The
					// checkbox is ticked only when the pool actually limits the columns.
					callback.setGenerateState(state, true);
					((CheckBox) activity.findViewById(R.id.cbLimitedByStandard)).setChecked(!pool.isEmpty());
					callback.refreshFilters();
				}).show();
	}
}
