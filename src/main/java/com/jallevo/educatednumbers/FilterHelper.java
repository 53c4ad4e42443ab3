package com.jallevo.educatednumbers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds the controls of the filters drawer (filter_controls): each criterion's view carries the
 * criterion key as its tag. Numbers are seek bars over the limits computed from the draws; the
 * allocations are rows of cells a click steps through.
 */
public class FilterHelper {

    public SeekBar sbSmallBig;
    public SeekBar sbSmallBigJoker;

    final View root;
    final int numbersCount, numbersToPick;
    final HashMap<String, View> views = new HashMap<>();
    /** {min, max} of each number criterion; {cells, max value} of each allocation. */
    final HashMap<String, int[]> limits = new HashMap<>();
    final ArrayList<ViewGroup> groups = new ArrayList<>();
    View.OnClickListener clickListener;

    public FilterHelper(View content, AppState appState) {
        root = content.findViewById(R.id.filterControlsRoot);
        numbersCount = appState.settings.numbersCount;
        numbersToPick = appState.settings.numbersToPick;
        for (final String key : FilterCriteria.TYPES.keySet()) {
            View v = root.findViewWithTag(key);
            views.put(key, v);
            if (v instanceof SeekBar) {
                ((SeekBar) v).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        showValue(key);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
        }
        collectGroups(root);
        sbSmallBig = (SeekBar) views.get("minCountSmallBig");
        sbSmallBigJoker = (SeekBar) views.get("smallJokersSelected");
        if (!appState.settings.hasJokers) {
            root.findViewById(R.id.filterRowJokers).setVisibility(View.GONE);
        }
        setLimits(FilterActions.computeLimits(appState, appState.settings.maxNumbers, appState.settings.maxJokers,
                new FilterCriteria.History(new ArrayList<int[]>(), numbersCount)));
        refreshEnabled();
    }

    private void collectGroups(View v) {
        if ("group".equals(v.getTag())) groups.add((ViewGroup) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectGroups(((ViewGroup) v).getChildAt(i));
        }
    }

    void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        for (ViewGroup g : groups) g.getChildAt(0).setOnClickListener(listener);
        for (String key : views.keySet()) {
            if (FilterCriteria.TYPES.get(key) == 'a') {
                ViewGroup cells = (ViewGroup) views.get(key);
                for (int i = 0; i < cells.getChildCount(); i++) cells.getChildAt(i).setOnClickListener(listener);
            }
        }
        for (int id : new int[]{R.id.tvExtendedCriteriaSave, R.id.tvExtendedCriteriaRestore, R.id.tvExtendedCriteriaClear, R.id.tvExtendedCriteriaSetSuggested}) {
            root.findViewById(id).setOnClickListener(listener);
        }
    }

    /** A control hidden for the user's level (or the game) is locked: its criterion stays off. */
    boolean isLocked(View v) {
        for (View p = v; p != null && p != root; p = (View) p.getParent()) {
            if (p.getVisibility() == View.GONE) return true;
        }
        return false;
    }

    boolean isChecked(String key) {
        return ((CheckBox) views.get(key)).isChecked();
    }

    void setChecked(String key, boolean checked) {
        ((CheckBox) views.get(key)).setChecked(checked);
    }

    int getValue(String key) {
        return limits.get(key)[0] + ((SeekBar) views.get(key)).getProgress();
    }

    void setValue(String key, int value) {
        int[] l = limits.get(key);
        ((SeekBar) views.get(key)).setProgress(Math.max(l[0], Math.min(l[1], value)) - l[0]);
        showValue(key);
    }

    private void showValue(String key) {
        TextView label = (TextView) root.findViewWithTag(key + "Value");
        if (label != null && limits.containsKey(key)) label.setText(String.valueOf(getValue(key)));
    }

    int[] getCells(String key) {
        ViewGroup cells = (ViewGroup) views.get(key);
        int[] values = new int[cells.getChildCount()];
        for (int i = 0; i < values.length; i++) values[i] = ((int[]) cells.getChildAt(i).getTag())[0];
        return values;
    }

    void setCells(String key, int[] values) {
        ViewGroup cells = (ViewGroup) views.get(key);
        for (int i = 0; i < cells.getChildCount(); i++) {
            int[] tag = (int[]) cells.getChildAt(i).getTag();
            tag[0] = i < values.length ? Math.max(0, Math.min(tag[1], values[i])) : 0;
            showCell((TextView) cells.getChildAt(i));
        }
    }

    /** New ranges; every value is kept as far as the new range allows. */
    void setLimits(HashMap<String, int[]> newLimits) {
        for (Map.Entry<String, int[]> e : newLimits.entrySet()) {
            String key = e.getKey();
            int[] l = e.getValue();
            if (FilterCriteria.TYPES.get(key) == 'i') {
                int value = limits.containsKey(key) ? getValue(key) : l[0];
                limits.put(key, l);
                ((SeekBar) views.get(key)).setMax(l[1] - l[0]);
                setValue(key, value);
            } else {
                int[] values = limits.containsKey(key) ? getCells(key) : new int[0];
                limits.put(key, l);
                LinearLayout cells = (LinearLayout) views.get(key);
                cells.removeAllViews();
                for (int i = 0; i < l[0]; i++) {
                    TextView cell = new TextView(cells.getContext());
                    cell.setTag(new int[]{0, l[1]});
                    cell.setContentDescription(cellLabel(key, i, l[0]));
                    cell.setPadding(12, 4, 12, 4);
                    cell.setOnClickListener(clickListener);
                    cells.addView(cell);
                }
                setCells(key, values);
            }
        }
    }

    private String cellLabel(String key, int index, int count) {
        if (key.equals("decadesSelected")) {
            return (index * 10 + 1) + "-" + Math.min(numbersCount, index * 10 + 10);
        }
        if (key.equals("oddEvenAllocLimitsValues")) return String.valueOf(index);
        int from = index * numbersCount / count;
        return (from + 1) + "-" + ((index + 1) * numbersCount / count);
    }

    /** A cell shows its group and its value; a 0/1 cell shows its group struck out when set. */
    static void showCell(TextView cell) {
        int[] tag = (int[]) cell.getTag();
        CharSequence label = cell.getContentDescription();
        cell.setText(tag[1] == 1 ? (tag[0] == 1 ? "\u2715" + label : label) : label + "\n" + tag[0]);
    }

    /** Cells step to their next value, a group's first check box switches its other controls. */
    static void onControlClick(View v) {
        if (v.getTag() instanceof int[]) {
            int[] tag = (int[]) v.getTag();
            tag[0] = tag[0] >= tag[1] ? 0 : tag[0] + 1;
            showCell((TextView) v);
        } else if (v.getParent() instanceof ViewGroup && "group".equals(((View) v.getParent()).getTag())) {
            enableGroup((ViewGroup) v.getParent());
        }
    }

    void refreshEnabled() {
        for (ViewGroup g : groups) enableGroup(g);
    }

    private static void enableGroup(ViewGroup group) {
        boolean on = ((CheckBox) group.getChildAt(0)).isChecked();
        for (int i = 1; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), on);
    }

    private static void setEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setEnabled(((ViewGroup) v).getChildAt(i), enabled);
        }
    }
}
