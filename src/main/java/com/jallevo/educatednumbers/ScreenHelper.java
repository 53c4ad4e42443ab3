package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Toast;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ScreenHelper {

    /**
     * Offers the numbers chosen on the numbers statistics screen (or the given ones) for the
     * generate screen: once accepted the selected and standard numbers are the pool the columns
     * are limited to, and the excluded ones are excluded.
     */
    public static void showCustomFromStats(final Activity activity, AppState appState, final GenerateCallback callback,
                                           final FilterViews.GenerateState state, List<Integer> numbers, List<Integer> jokers) {
        CombinationUtils.Selection selection = StatsHelper.selectionFromPreferences(appState, PrefsUtil.getPreferences(activity));
        if (numbers != null) selection.selectedNumbers = numbers;
        if (jokers != null) selection.selectedJokers = jokers;
        final ArrayList<Integer> pool = new ArrayList<>(selection.selectedNumbers);
        for (Integer x : selection.standardNumbers) if (!pool.contains(x)) pool.add(x);
        final ArrayList<Integer> excluded = new ArrayList<>(selection.excludedNumbers);
        final ArrayList<Integer> excludedJokers = new ArrayList<>(selection.excludedJokers);
        if (pool.isEmpty() && excluded.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.hbNoStatsSelection), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.useCustomFromStatsTitle)
                .setMessage(MessageFormat.format(activity.getString(R.string.hbStatsSelection), FilterViews.join(pool), FilterViews.join(excluded)))
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.wordAcceptValueWindowButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        state.standardNumbers = pool;
                        state.excludedNumbers = excluded;
                        state.excludedJokers = excludedJokers;
                        callback.setGenerateState(state, true);
                        CheckBox limited = activity.findViewById(R.id.cbLimitedByStandard);
                        if (limited != null) limited.setChecked(!pool.isEmpty());
                        callback.refreshFilters();
                    }
                })
                .show();
    }
}
