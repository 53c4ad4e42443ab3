package com.jallevo.educatednumbers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

/**
 * The number and joker slots of the generate screen, each with two statistics views below it:
 * the draws since the number last came out and the times it came out. As many slots as the level
 * allows are built; the column size (settings.maxNumbers) decides how many are shown.
 */
public class NumberViews {
    public TextView[] numbers;
    public TextView[] jokers;
    public TextView[] numberStats;
    public TextView[] numberExtraStats;
    public TextView[] jokerStats;
    public TextView[] jokerExtraStats;

    private NumberViews() {
    }

    public NumberViews(AppState appState, Activity activity, View rootView) {
        int n = Math.max(appState.screen.defaultNumbers, appState.settings.maxNumbers);
        int j = Math.max(appState.screen.defaultJokers, appState.settings.maxJokers);
        numbers = new TextView[n];
        numberStats = new TextView[n];
        numberExtraStats = new TextView[n];
        jokers = new TextView[j];
        jokerStats = new TextView[j];
        jokerExtraStats = new TextView[j];
        build(activity, (ViewGroup) rootView.findViewById(R.id.numbersSlotsContainer), numbers, numberStats, numberExtraStats,
                activity.getString(R.string.numberDefaultNull), R.color.numbersColor);
        build(activity, (ViewGroup) rootView.findViewById(R.id.jokersSlotsContainer), jokers, jokerStats, jokerExtraStats,
                activity.getString(R.string.jokerDefaultNull), R.color.jockerColor);
    }

    private static void build(Activity activity, ViewGroup parent, TextView[] values, TextView[] stats, TextView[] extraStats,
                              String placeholder, int color) {
        parent.removeAllViews();
        for (int i = 0; i < values.length; i++) {
            View slot = activity.getLayoutInflater().inflate(R.layout.hb_number_slot, parent, false);
            values[i] = slot.findViewById(R.id.hbSlotNumber);
            stats[i] = slot.findViewById(R.id.hbSlotStats);
            extraStats[i] = slot.findViewById(R.id.hbSlotExtraStats);
            values[i].setText(placeholder);
            values[i].setTextColor(activity.getResources().getColor(color));
            // Every slot view gets its own id: the screen tells the slots apart by id.
            values[i].setId(View.generateViewId());
            stats[i].setId(View.generateViewId());
            extraStats[i].setId(View.generateViewId());
            parent.addView(slot);
        }
    }

    /** The slots already built in the screen's view. */
    static NumberViews find(View rootView) {
        NumberViews nv = new NumberViews();
        ViewGroup n = rootView.findViewById(R.id.numbersSlotsContainer);
        ViewGroup j = rootView.findViewById(R.id.jokersSlotsContainer);
        nv.numbers = new TextView[n.getChildCount()];
        nv.numberStats = new TextView[nv.numbers.length];
        nv.numberExtraStats = new TextView[nv.numbers.length];
        nv.jokers = new TextView[j.getChildCount()];
        nv.jokerStats = new TextView[nv.jokers.length];
        nv.jokerExtraStats = new TextView[nv.jokers.length];
        collect(n, nv.numbers, nv.numberStats, nv.numberExtraStats);
        collect(j, nv.jokers, nv.jokerStats, nv.jokerExtraStats);
        return nv;
    }

    private static void collect(ViewGroup parent, TextView[] values, TextView[] stats, TextView[] extraStats) {
        for (int i = 0; i < values.length; i++) {
            ViewGroup slot = (ViewGroup) parent.getChildAt(i);
            values[i] = (TextView) slot.getChildAt(0);
            stats[i] = (TextView) slot.getChildAt(1);
            extraStats[i] = (TextView) slot.getChildAt(2);
        }
    }

    /** The numbers in the first count slots, in slot order; empty slots are left out. */
    static int[] values(TextView[] views, int count) {
        int[] v = new int[count];
        int found = 0;
        for (int i = 0; i < count && i < views.length; i++) {
            int x = FilterViews.parse(views[i].getText().toString());
            if (x > 0) v[found++] = x;
        }
        return java.util.Arrays.copyOf(v, found);
    }

    /**
     * Writes each filled slot's draws since it last came out and times it came out
     * (FilterViews.numberStats), "-" for empty slots or without statistics (null).
     */
    void fillStats(int count, int[][] stats) {
        fill(numbers, numberStats, numberExtraStats, count, stats);
    }

    private static void fill(TextView[] values, TextView[] stats, TextView[] extraStats, int count, int[][] s) {
        for (int i = 0; i < values.length; i++) {
            int x = FilterViews.parse(values[i].getText().toString());
            boolean known = s != null && i < count && x > 0 && x < s[0].length;
            stats[i].setText(known ? String.valueOf(s[0][x]) : stats[i].getResources().getString(R.string.statsDefaultNull));
            extraStats[i].setText(known ? String.valueOf(s[1][x]) : stats[i].getResources().getString(R.string.statsDefaultNull));
        }
    }

    /** Shows the first count number slots and the first jokerCount joker slots. */
    void showSlots(int count, int jokerCount) {
        for (int i = 0; i < numbers.length; i++) ((View) numbers[i].getParent()).setVisibility(i < count ? View.VISIBLE : View.GONE);
        for (int i = 0; i < jokers.length; i++) ((View) jokers[i].getParent()).setVisibility(i < jokerCount ? View.VISIBLE : View.GONE);
    }
}
