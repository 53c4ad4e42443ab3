/*
 * Builds the filters drawer at run time from the string array R.array.filterGroups and keeps, per
 * criterion key, its control, its value label and its limits. Each array entry becomes a vertical
 * group that is added to a fixed layout row or to the row last used, and enableGroup treats the
 * group's first child as the check box that enables the rest. The constructor calls setLimits
 * before anything reads values, because getValue and setValue need a key's limits. read copies the
 * controls into a FilterCriteria and apply writes one back, clamping through the limits.
 * Allocation cells keep an int[]{value, max} tag that onControlClick cycles and showCell draws.
 */
package com.jallevo.educatednumbers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The filters drawer, built from R.array.filterGroups: each control carries its criterion key as tag
public class FilterHelper {

    /**
     * ROW_KEYS, ROWS and MASTERS are parallel: a group whose first key sits at index r goes into
     * row ROWS[r], and its first control gets id MASTERS[r], so the joker row's first control
     * keeps no id.
     */
    private static final List<String> ROW_KEYS = Arrays.asList("filterDigitsLastAppear", "couplesFilter", "filterConsecutiveNumbersCount",
            "filterCommonNumbers", "filterSmallBigJoker", "oddEvenAllocationFilter");
    private static final int[] ROWS = {R.id.filterRowDigits, R.id.filterRowCouples, R.id.filterRowConsecutive, R.id.filterRowCommonNumbers,
            R.id.filterRowJokers, R.id.filterRowOddEvenAlloc};
    private static final int[] MASTERS = {R.id.cbDigitsLastAppear, R.id.cbCouplesFilter, R.id.cbConsecutiveNumbersCount, R.id.cbCommonNumbers,
            View.NO_ID, R.id.cbOddEvenAllocation};

    /**
     * Exposed so callers can reach the two small/big seek bars directly; the constructor assigns
     * them and gives them fixed ids.
     */
    public SeekBar sbSmallBig;
    public SeekBar sbSmallBigJoker;

    /**
     * Container of the filter rows; isLocked stops its walk up the parents here.
     */
    final ViewGroup root;
    final int numbersCount, numbersToPick;
    /**
     * Keyed by criterion key; holds a CheckBox, SeekBar or LinearLayout of cells depending on
     * FilterCriteria.TYPES.
     */
    final HashMap<String, View> views = new HashMap<>();
    /**
     * Only seek bar keys have a label; its tag keeps the prefix text that showValue puts before
     * the value.
     */
    final HashMap<String, TextView> labels = new HashMap<>();
    // {min, max} of each number criterion; {cells, max value} of each allocation
    final HashMap<String, int[]> limits = new HashMap<>();
    /**
     * Every group built, in array order, for refreshEnabled and setClickListener.
     */
    final ArrayList<ViewGroup> groups = new ArrayList<>();
    /**
     * Kept so cells that setLimits creates later get the same listener as the existing ones.
     */
    View.OnClickListener clickListener;

    public FilterHelper(View content, AppState appState) {
        root = content.findViewById(R.id.filterControlsRoot);
        numbersCount = appState.settings.numbersCount;
        numbersToPick = appState.settings.numbersToPick;
        Context context = root.getContext();
        // One listener is shared by all seek bars and finds the key to redisplay through the bar's
        // tag.
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValue((String) seekBar.getTag());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // Groups whose first key is not in ROW_KEYS go into the row found last, starting with the
        // root's second child.
        ViewGroup row = (ViewGroup) root.getChildAt(1);
        for (String spec : context.getResources().getStringArray(R.array.filterGroups)) {
            LinearLayout group = new LinearLayout(context);
            group.setOrientation(LinearLayout.VERTICAL);
            group.setPadding(0, 12, 0, 0);
            group.setTag("group");
            // Each "|"-separated control reads "key label": the key is the text before the first
            // space and the label is the trimmed rest, so "couplesFilter Couples only" gives key
            // couplesFilter and label "Couples only".
            for (String control : spec.split("\\|")) {
                String key = control.split(" ")[0], label = control.substring(key.length()).trim();
                // Every key in the array must be present in TYPES, since the looked-up character
                // is unboxed here.
                char type = FilterCriteria.TYPES.get(key);
                // 'b' makes a check box, 'i' a seek bar, and any other type an empty LinearLayout
                // whose cells setLimits adds later.
                View v = type == 'b' ? new CheckBox(context) : type == 'i' ? new SeekBar(context) : new LinearLayout(context);
                if (type == 'b') {
                    ((CheckBox) v).setText(label);
                } else if (type == 'i') {
                    // A seek bar gets a TextView placed above it in the group, which showValue
                    // fills with label and value.
                    TextView text = new TextView(context);
                    text.setTag(label);
                    group.addView(text);
                    labels.put(key, text);
                    ((SeekBar) v).setOnSeekBarChangeListener(seekListener);
                }
                // The key stored as tag lets listeners and read or apply map the control back to
                // its criterion.
                v.setTag(key);
                group.addView(v);
                views.put(key, v);
            }
            // The row is chosen by the key of the group's first control, the text of the spec
            // before its first space.
            int r = ROW_KEYS.indexOf(spec.substring(0, spec.indexOf(' ')));
            if (r >= 0) {
                row = root.findViewById(ROWS[r]);
                group.getChildAt(0).setId(MASTERS[r]);
            }
            row.addView(group);
            groups.add(group);
        }
        // Both keys must appear in the array; the fixed ids let other code find these bars by id.
        sbSmallBig = (SeekBar) views.get("minCountSmallBig");
        sbSmallBigJoker = (SeekBar) views.get("smallJokersSelected");
        sbSmallBig.setId(R.id.sbSmallBig);
        sbSmallBigJoker.setId(R.id.sbSmallBigJoker);
        // Hiding the joker row also locks its check boxes, since isLocked treats any hidden
        // ancestor as locked.
        if (!appState.settings.hasJokers) root.findViewById(R.id.filterRowJokers).setVisibility(View.GONE);
        // Limits from an empty history give every key a range before the first read; seek bars
        // start at their minimum.
        setLimits(FilterActions.computeLimits(appState, appState.settings.maxNumbers, appState.settings.maxJokers,
                new FilterCriteria.History(new ArrayList<int[]>(), numbersCount)));
        // Disables the controls of each group whose check box starts unchecked.
        refreshEnabled();
    }

    /**
     * Besides the group check boxes and existing cells, the listener goes to the four save,
     * restore, clear and suggested actions.
     */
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

    /**
     * Walks from v up to root; any view on the way set to GONE makes v locked, so v must lie
     * inside root.
     */
    private boolean isLocked(View v) {
        for (View p = v; p != root; p = (View) p.getParent()) {
            if (p.getVisibility() == View.GONE) return true;
        }
        return false;
    }

    // A check box locked for the level counts as off unless overridden
    void read(FilterCriteria criteria, boolean overrideLocks) {
        // Check boxes count only when checked and not locked, unless overrideLocks; seek bars give
        // min plus progress; cell values are copied into the criteria's own array in place, so 3
        // cells into an array of 5 leave the last two at 0 and extra cells are dropped.
        for (Map.Entry<String, Character> e : FilterCriteria.TYPES.entrySet()) {
            String key = e.getKey();
            if (e.getValue() == 'b') {
                criteria.values.put(key, ((CheckBox) views.get(key)).isChecked() && (overrideLocks || !isLocked(views.get(key))));
            } else if (e.getValue() == 'i') {
                criteria.values.put(key, getValue(key));
            } else {
                int[] cells = getCells(key), values = criteria.arr(key);
                for (int i = 0; i < values.length; i++) values[i] = i < cells.length ? cells[i] : 0;
            }
        }
    }

    // Values outside the limits are brought inside; null criteria clear the drawer
    void apply(FilterCriteria criteria) {
        // A missing criterion or null criteria turn check boxes off, put seek bars at their
        // minimum (0 is clamped up) and reset every cell to 0.
        for (Map.Entry<String, Character> e : FilterCriteria.TYPES.entrySet()) {
            String key = e.getKey();
            Object v = criteria != null ? criteria.values.get(key) : null;
            if (e.getValue() == 'b') ((CheckBox) views.get(key)).setChecked(v != null && (Boolean) v);
            else if (e.getValue() == 'i') setValue(key, v != null ? (Integer) v : 0);
            else setCells(key, v != null ? (int[]) v : new int[0]);
        }
        // setChecked does not go through the click listener, so group enabling is redone here for
        // every group.
        refreshEnabled();
    }

    /**
     * Progress runs from 0, so the value is min plus progress: limits {2, 6} and progress 3 give
     * 5.
     */
    int getValue(String key) {
        return limits.get(key)[0] + ((SeekBar) views.get(key)).getProgress();
    }

    /**
     * Clamps into the limits before converting to progress: with {2, 6}, value 9 becomes progress
     * 4 and shows 6.
     */
    void setValue(String key, int value) {
        int[] l = limits.get(key);
        ((SeekBar) views.get(key)).setProgress(Math.max(l[0], Math.min(l[1], value)) - l[0]);
        showValue(key);
    }

    /**
     * Skipped while the key has no limits yet, because getValue needs them.
     */
    private void showValue(String key) {
        TextView label = labels.get(key);
        if (limits.containsKey(key)) label.setText(label.getTag() + " " + getValue(key));
    }

    /**
     * Returns each cell's current value, tag[0], in child order.
     */
    int[] getCells(String key) {
        ViewGroup cells = (ViewGroup) views.get(key);
        int[] values = new int[cells.getChildCount()];
        for (int i = 0; i < values.length; i++) values[i] = ((int[]) cells.getChildAt(i).getTag())[0];
        return values;
    }

    /**
     * Each cell is clamped to 0..tag[1] and cells beyond the given array get 0; with max 2 a value
     * of 5 becomes 2.
     */
    void setCells(String key, int[] values) {
        ViewGroup cells = (ViewGroup) views.get(key);
        for (int i = 0; i < cells.getChildCount(); i++) {
            int[] tag = (int[]) cells.getChildAt(i).getTag();
            tag[0] = i < values.length ? Math.max(0, Math.min(tag[1], values[i])) : 0;
            showCell((TextView) cells.getChildAt(i));
        }
    }

    /**
     * For seek bars the old value is read before the limits are replaced, because getValue uses
     * the old minimum; a key seen for the first time starts at its new minimum.
     */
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
                ViewGroup cells = (ViewGroup) views.get(key);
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

    /**
     * Decades read index*10+1 to index*10+10, capped at numbersCount: index 4 with 45 numbers
     * gives "41-45"; other ranges split 1..numbersCount into count parts by integer division, so
     * index 1 of 5 over 45 gives "10-18".
     */
    private String cellLabel(String key, int index, int count) {
        if (key.equals("decadesSelected")) return (index * 10 + 1) + "-" + Math.min(numbersCount, index * 10 + 10);
        if (key.equals("oddEvenAllocLimitsValues")) return String.valueOf(index);
        return (index * numbersCount / count + 1) + "-" + ((index + 1) * numbersCount / count);
    }

    /**
     * A cell whose max is 1 is a toggle and shows a cross before its label when on; other cells
     * show the label with the value on a second line.
     */
    static void showCell(TextView cell) {
        int[] tag = (int[]) cell.getTag();
        CharSequence label = cell.getContentDescription();
        cell.setText(tag[1] == 1 ? (tag[0] == 1 ? "\u2715" + label : label) : label + "\n" + tag[0]);
    }

    /**
     * Cells step through 0..max and wrap, so with max 2 a cell goes 0, 1, 2, 0; a click on a view
     * inside a group refreshes that group's enabled state.
     */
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

    /**
     * The first child must be a CheckBox; every later child follows its checked state.
     */
    private static void enableGroup(ViewGroup group) {
        boolean on = ((CheckBox) group.getChildAt(0)).isChecked();
        for (int i = 1; i < group.getChildCount(); i++) setEnabled(group.getChildAt(i), on);
    }

    /**
     * Recurses so cells inside an allocation layout are enabled along with the layout.
     */
    private static void setEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) setEnabled(((ViewGroup) v).getChildAt(i), enabled);
        }
    }
}
