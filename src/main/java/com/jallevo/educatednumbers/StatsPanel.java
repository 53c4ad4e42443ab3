package com.jallevo.educatednumbers;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The statistics of the column in the slots, from the stored draws: each number's draws since it
 * last came out and times it came out, the draw that held most of the column, and how many of the
 * column's couples and triplets came out together (once, and more than once).
 */
public class StatsPanel {

    public StatsPanel(Activity activity, View rootView, boolean statsChosen, int maxNumbers, AppState appState) {
        List<int[]> draws = new ArrayList<>();
        if (statsChosen) {
            SQLiteDatabase db = FilterViews.open(activity, appState, "jallevo.timemanianumbers.db");
            draws = FilterCriteria.readDraws(db, 0);
            PrefsUtil.closeDatabase(db);
        }
        NumberViews slots = NumberViews.find(rootView);
        slots.fillStats(maxNumbers, statsChosen ? FilterViews.numberStats(draws, appState.settings.numbersCount) : null);
        int[] column = NumberViews.values(slots.numbers, maxNumbers);
        Arrays.sort(column);
        fill(rootView, column, draws, statsChosen);
    }

    /** Writes the column's statistics; column sorted, draws newest first. */
    static void fill(View rootView, int[] column, List<int[]> draws, boolean statsChosen) {
        rootView.findViewById(R.id.extraStatsViewConteiner).setEnabled(statsChosen);
        String none = rootView.getResources().getString(R.string.statsDefaultNull);
        TextView lastAppear = rootView.findViewById(R.id.allNumbersStatsLastAppearPlusVersion);
        String label = rootView.getResources().getString(R.string.allNumbersStatsLastAppear);
        int best = 0, bestDraw = 0, sum = 0;
        for (int d = 0; d < draws.size(); d++) {
            int common = 0;
            for (int x : draws.get(d)) if (Arrays.binarySearch(column, x) >= 0) common++;
            if (common > best) {
                best = common;
                bestDraw = d;
            }
        }
        for (int x : column) sum += x;
        lastAppear.setText(best == 0 ? label : label + ": " + MessageFormat.format(
                rootView.getResources().getString(R.string.hbLastAppear), best, column.length, bestDraw + 1));
        lastAppear.setTag(column.length > 0 ? "sum:" + sum : null);

        int[] ids = {R.id.statsCouplesAllValue, R.id.statsCouplesMultiplesValue, R.id.statsTripletsAllValue, R.id.statsTripletsMultiplesValue};
        int[] containers = {R.id.statsCouplesAllContainer, R.id.statsCouplesMultiplesContainer, R.id.statsTripletsAllContainer,
                R.id.statsTripletsMultiplesContainer};
        for (int k = 2; k <= 3; k++) {
            List<int[]> subsets = subsets(column, k);
            int once = 0, more = 0, bestCount = 0;
            int[] bestSubset = null;
            for (int[] s : subsets) {
                int count = 0;
                for (int[] draw : draws) if (contains(draw, s)) count++;
                if (count >= 1) once++;
                if (count >= 2) more++;
                if (count > bestCount) {
                    bestCount = count;
                    bestSubset = s;
                }
            }
            int i = (k - 2) * 2;
            boolean known = statsChosen && !subsets.isEmpty();
            ((TextView) rootView.findViewById(ids[i])).setText(known ? once + " / " + subsets.size() : none);
            ((TextView) rootView.findViewById(ids[i + 1])).setText(known ? more + " / " + subsets.size() : none);
            String tag = bestSubset == null ? null : (k == 2 ? "couple:" : "triplet:") + FilterViews.join(bestSubset, "-");
            rootView.findViewById(containers[i]).setTag(tag);
            rootView.findViewById(containers[i + 1]).setTag(tag);
        }
    }

    private static List<int[]> subsets(int[] column, int k) {
        List<int[]> subsets = new ArrayList<>();
        for (int a = 0; a < column.length; a++) {
            for (int b = a + 1; b < column.length; b++) {
                if (k == 2) subsets.add(new int[]{column[a], column[b]});
                else for (int c = b + 1; c < column.length; c++) subsets.add(new int[]{column[a], column[b], column[c]});
            }
        }
        return subsets;
    }

    private static boolean contains(int[] sortedDraw, int[] numbers) {
        for (int x : numbers) if (Arrays.binarySearch(sortedDraw, x) < 0) return false;
        return true;
    }
}
