package com.jallevo.educatednumbers;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How the user's stored columns did: every archived column against the draw of its id, counted
 * per success category of the rules' rank table and per draw date.
 */
public class SuccessHelper {
    /** Dates listed while the level offers an upgrade. */
    static final int DATES_BEFORE_UPGRADE = 10;

    public static class SuccessInfo {
        /** Columns per category, indexed like the rank table. */
        int[] perCategory;
        int checked;
        int pending;
        /** Per draw (newest first): date, draw id, columns, columns per category. */
        final Map<Integer, Object[]> byDraw = new LinkedHashMap<>();
    }

    public static void loadStats(final int upgradeVersion, final Activity activity, final AppState appState,
                                 final String databaseName, final View view, final SuccessInfo successInfo) {
        new AsyncTask<Void, Void, SuccessInfo>() {
            @Override
            protected SuccessInfo doInBackground(Void... voids) {
                SuccessInfo info = successInfo != null ? successInfo : new SuccessInfo();
                Rank[] ranks = appState.settings.rankTable;
                info.perCategory = new int[ranks.length];
                info.byDraw.clear();
                SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, databaseName);
                Map<Integer, StatsHelper.Draw> draws = StatsAdapter.byId(StatsHelper.readDraws(db, false));
                Cursor c = db.rawQuery("select cast(draw_id as integer) id, numbers from userarchive order by id desc", null);
                while (c.moveToNext()) {
                    StatsHelper.Draw draw = draws.get(c.getInt(0));
                    if (draw == null) {
                        info.pending++;
                        continue;
                    }
                    info.checked++;
                    int matches = 0;
                    for (String s : c.getString(1).split(",")) {
                        for (int x : draw.numbers) if (s.trim().equals(String.valueOf(x))) matches++;
                    }
                    Object[] day = info.byDraw.get(draw.id);
                    if (day == null) info.byDraw.put(draw.id, day = new Object[]{draw.date, draw.id, 0, new int[ranks.length]});
                    day[2] = (Integer) day[2] + 1;
                    for (int i = 0; i < ranks.length; i++) {
                        if (ranks[i].matches == matches) {
                            info.perCategory[i]++;
                            ((int[]) day[3])[i]++;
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
                LinearLayout byCategory = view.findViewById(R.id.successInfoBySuccessCatContainer);
                LinearLayout byDate = view.findViewById(R.id.successInfoByDateContainer);
                byCategory.removeAllViews();
                byDate.removeAllViews();
                for (int i = ranks.length - 1; i >= 0; i--) {
                    addLine(byCategory, MessageFormat.format(activity.getString(R.string.hcSuccessCatLine), ranks[i].label, ranks[i].matches, info.perCategory[i]));
                }
                addLine(byCategory, MessageFormat.format(activity.getString(R.string.hcSuccessChecked), info.checked));
                if (info.pending > 0) addLine(byCategory, MessageFormat.format(activity.getString(R.string.hcSuccessPending), info.pending));
                if (info.byDraw.isEmpty()) addLine(byDate, activity.getString(R.string.hcSuccessNone));
                int shown = 0;
                for (Object[] day : info.byDraw.values()) {
                    if (upgradeVersion > 0 && shown++ == DATES_BEFORE_UPGRADE) {
                        addLine(byDate, MessageFormat.format(activity.getString(R.string.hcSuccessMoreDates), info.byDraw.size()));
                        break;
                    }
                    StringBuilder wins = new StringBuilder();
                    for (int i = ranks.length - 1; i >= 0; i--) {
                        int n = ((int[]) day[3])[i];
                        if (n > 0) wins.append(wins.length() > 0 ? ", " : "").append(n).append(" \u00D7 ").append(ranks[i].label);
                    }
                    addLine(byDate, MessageFormat.format(activity.getString(R.string.hcSuccessDateLine), day[0], String.valueOf(day[1]), day[2],
                            wins.length() > 0 ? wins.toString() : activity.getString(R.string.hcSuccessNoWin)));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void addLine(LinearLayout box, String text) {
        TextView line = new TextView(box.getContext());
        line.setPadding(8, 4, 8, 4);
        line.setText(text);
        box.addView(line);
    }
}
