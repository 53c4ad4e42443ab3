/*
 * Tallies the user's stored columns against known draws on a background thread, then lists the
 * results on the UI thread. doInBackground fills a SuccessInfo with per-rank counts, per-draw
 * counts and counts of columns with and without a known draw. onPostExecute reads that object to
 * rebuild the by-category and by-date containers. Both phases read the same rank table from
 * appState, so the per-rank arrays line up with it by index.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.jallevo.timemanianumbers.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SuccessHelper {
    /** Dates listed while the level offers an upgrade. */
    static final int DATES_BEFORE_UPGRADE = 10;

    public static class SuccessInfo {
        /**
         * perCategory is indexed like the rank table; checked counts archive rows whose draw is
         * known, and pending counts rows whose draw id is not among the read draws.
         */
        int[] perCategory;
        int checked, pending;
        /** Per draw, newest first: columns per rank of the rules' rank table, then all its columns. */
        final Map<StatsHelper.Draw, int[]> byDraw = new LinkedHashMap<>();
    }

    public static void loadStats(final int upgradeVersion, final Activity activity, final AppState appState,
                                 final String databaseName, final View view, final SuccessInfo successInfo) {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        new AsyncTask<Void, Void, SuccessInfo>() {
            @Override
            protected SuccessInfo doInBackground(Void... voids) {
                // A SuccessInfo that is passed in is filled in place, so the caller's reference
                // sees the results.
                SuccessInfo info = successInfo != null ? successInfo : new SuccessInfo();
                Rank[] ranks = appState.settings.rankTable;
                info.perCategory = new int[ranks.length];
                info.byDraw.clear();
                Map<Integer, StatsHelper.Draw> draws = new HashMap<>();
                for (StatsHelper.Draw d : StatsHelper.readDraws(activity, appState, databaseName, false)) draws.put(d.id, d);
                SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
                // Casting draw_id to integer makes it comparable with the Draw ids keyed in the
                // map; ordering by id descending, together with the LinkedHashMap, gives byDraw
                // its newest-first order.
                Cursor c = db.rawQuery("select cast(draw_id as integer) id, numbers from userarchive order by id desc", null);
                while (c.moveToNext()) {
                    StatsHelper.Draw draw = draws.get(c.getInt(0));
                    if (draw == null) {
                        info.pending++;
                        continue;
                    }
                    info.checked++;
                    int matches = 0;
                    // Each trimmed entry of the comma-separated column that equals a drawn number
                    // counts once: "3, 7,12" against draw numbers 7, 12 and 20 gives 2.
                    for (String s : c.getString(1).split(",")) {
                        for (int x : draw.numbers) if (s.trim().equals(String.valueOf(x))) matches++;
                    }
                    int[] day = info.byDraw.get(draw);
                    // The extra last slot holds the total number of columns for that draw.
                    if (day == null) info.byDraw.put(draw, day = new int[ranks.length + 1]);
                    day[ranks.length]++;
                    // A column adds to every rank whose match count equals its own, or to none.
                    for (int i = 0; i < ranks.length; i++) {
                        if (ranks[i].matches == matches) {
                            info.perCategory[i]++;
                            day[i]++;
                        }
                    }
                }
                c.close();
                PrefsUtil.closeDatabase(db);
                return info;
            }

            @Override
            protected void onPostExecute(SuccessInfo info) {
                Rank[] ranks = appState.settings.rankTable;
                ViewGroup byCategory = view.findViewById(R.id.successInfoBySuccessCatContainer);
                ViewGroup byDate = view.findViewById(R.id.successInfoByDateContainer);
                byCategory.removeAllViews();
                byDate.removeAllViews();
                for (int i = ranks.length - 1; i >= 0; i--) {
                    StatsHelper.addLine(byCategory, StatsHelper.format(activity, R.string.successCatLine, ranks[i].label, ranks[i].matches, info.perCategory[i]));
                }
                StatsHelper.addLine(byCategory, StatsHelper.format(activity, R.string.successChecked, info.checked));
                if (info.pending > 0) StatsHelper.addLine(byCategory, StatsHelper.format(activity, R.string.successPending, info.pending));
                if (info.byDraw.isEmpty()) StatsHelper.addLine(byDate, activity.getString(R.string.successNone));
                int shown = 0;
                for (Map.Entry<StatsHelper.Draw, int[]> day : info.byDraw.entrySet()) {
                    // When an upgrade is offered, the first ten dates are listed; on the eleventh,
                    // the total-dates line replaces the rest.
                    if (upgradeVersion > 0 && shown++ == DATES_BEFORE_UPGRADE) {
                        StatsHelper.addLine(byDate, StatsHelper.format(activity, R.string.successMoreDates, info.byDraw.size()));
                        break;
                    }
                    StringBuilder wins = new StringBuilder();
                    for (int i = ranks.length - 1; i >= 0; i--) {
                        int n = day.getValue()[i];
                        // Builds text like "2 × A, 1 × B" from the last rank to the first,
                        // skipping ranks with no columns.
                        if (n > 0) wins.append(wins.length() > 0 ? ", " : "").append(n).append(" \u00D7 ").append(ranks[i].label);
                    }
                    StatsHelper.addLine(byDate, StatsHelper.format(activity, R.string.successDateLine, day.getKey().date, String.valueOf(day.getKey().id),
                            day.getValue()[ranks.length], wins.length() > 0 ? wins.toString() : activity.getString(R.string.successNoWin)));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
