/*
 * Adapts NumberRow items to list rows: title rows show only the title, and stat rows show eight
 * stat cells with the number cell tinted by its mark. When users is negative, the number, delay
 * and total cells pass their taps on as item clicks of the list.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.util.ArrayList;
import java.util.Locale;

public class NumbersStatsAdapter extends BaseAdapter {
    /**
     * Order matches the values array built in getView; index 1 is the users cell.
     */
    private static final int[] CELL_IDS = {R.id.txtViewNumbersStatsNumber, R.id.numberRowUsers, R.id.txtViewNumbersStatsDelay, R.id.numberRowDelayAvg,
            R.id.numberRowDelayPrevious, R.id.txtViewNumbersStatsTotal, R.id.numberRowPercent, R.id.numberRowHotCold};
    private final Activity activity;
    private final ArrayList<NumberRow> rows;

    public NumbersStatsAdapter(Activity activity, ArrayList<NumberRow> rows) {
        this.activity = activity;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id only separates title rows (0) from stat rows (1) and is not unique per position.
        return rows.get(position).stat == null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps what its previous row set, so texts, visibility and listeners are
        // set again below.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.number_row, parent, false);
        NumberRow item = rows.get(position);
        StatsHelper.NumberStat s = item.stat;
        TextView title = row.findViewById(R.id.numberRowTitle);
        title.setVisibility(s == null ? View.VISIBLE : View.GONE);
        title.setText(item.title);
        // Locale.US keeps a dot decimal separator, so 3.45 prints as 3.5 on any device locale.
        String[] values = s == null ? null : new String[]{String.valueOf(s.number), String.valueOf(s.users), String.valueOf(s.delay),
                String.format(Locale.US, "%.1f", s.delayAvg), String.valueOf(s.delayPrevious), String.valueOf(s.total),
                String.format(Locale.US, "%.1f", s.percent), String.valueOf(s.hotCold)};
        for (int i = 0; i < CELL_IDS.length; i++) {
            TextView cell = row.findViewById(CELL_IDS[i]);
            // Every cell hides on title rows; on stat rows only the users cell hides, and only
            // when users is negative.
            cell.setVisibility(s == null || i == 1 && s.users < 0 ? View.GONE : View.VISIBLE);
            if (s != null) cell.setText(values[i]);
        }
        if (s == null) {
            return row;
        }
        // Excluded wins over standard, which wins over selected; 0 clears the background to
        // transparent.
        int mark = item.excluded ? R.color.markExcluded : item.standard ? R.color.markStandard : item.selected ? R.color.markSelected : 0;
        row.findViewById(R.id.txtViewNumbersStatsNumber).setBackgroundColor(mark == 0 ? 0 : activity.getResources().getColor(mark));
        // Reports the tap as a click on this row's position; parent must be an AdapterView or the
        // cast fails.
        View.OnClickListener cellClick = v -> ((AdapterView<?>) parent).performItemClick(v, position, 0);
        for (int id : new int[]{R.id.txtViewNumbersStatsNumber, R.id.txtViewNumbersStatsDelay, R.id.txtViewNumbersStatsTotal}) {
            // A clickable cell takes the touch away from the row, so the listener re-sends it;
            // otherwise the cells are made non-clickable so row clicks pass through.
            row.findViewById(id).setOnClickListener(s.users < 0 ? cellClick : null);
            row.findViewById(id).setClickable(s.users < 0);
        }
        return row;
    }
}
