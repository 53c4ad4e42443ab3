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

/**
 * Rows of the numbers statistics list. A number row has item id 1; a tap on its number, delay or
 * total cell reaches the list's item click listener with that cell as the view and id 0.
 */
public class NumbersStatsAdapter extends BaseAdapter {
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
        return rows.get(position).stat == null ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.hc_number_row, parent, false);
        NumberRow item = rows.get(position);
        int[] cellIds = {R.id.txtViewNumbersStatsNumber, R.id.hcNumberRowUsers, R.id.txtViewNumbersStatsDelay, R.id.hcNumberRowDelayAvg,
                R.id.hcNumberRowDelayPrevious, R.id.txtViewNumbersStatsTotal, R.id.hcNumberRowPercent, R.id.hcNumberRowHotCold};
        TextView title = row.findViewById(R.id.hcNumberRowTitle);
        title.setVisibility(item.stat == null ? View.VISIBLE : View.GONE);
        title.setText(item.title);
        for (int id : cellIds) {
            row.findViewById(id).setVisibility(item.stat == null ? View.GONE : View.VISIBLE);
        }
        if (item.stat == null) {
            return row;
        }
        StatsHelper.NumberStat s = item.stat;
        String[] values = {String.valueOf(s.number), String.valueOf(s.users), String.valueOf(s.delay),
                String.format(Locale.US, "%.1f", s.delayAvg), String.valueOf(s.delayPrevious), String.valueOf(s.total),
                String.format(Locale.US, "%.1f", s.percent), String.valueOf(s.hotCold)};
        for (int i = 0; i < cellIds.length; i++) {
            ((TextView) row.findViewById(cellIds[i])).setText(values[i]);
        }
        row.findViewById(R.id.hcNumberRowUsers).setVisibility(s.users < 0 ? View.GONE : View.VISIBLE);
        TextView number = row.findViewById(R.id.txtViewNumbersStatsNumber);
        number.setBackgroundColor(item.excluded ? activity.getResources().getColor(R.color.hcMarkExcluded)
                : item.standard ? activity.getResources().getColor(R.color.hcMarkStandard)
                : item.selected ? activity.getResources().getColor(R.color.hcMarkSelected) : 0);
        View.OnClickListener cellClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AdapterView<?>) parent).performItemClick(v, position, 0);
            }
        };
        for (int id : new int[]{R.id.txtViewNumbersStatsNumber, R.id.txtViewNumbersStatsDelay, R.id.txtViewNumbersStatsTotal}) {
            row.findViewById(id).setOnClickListener(s.users < 0 ? cellClick : null);
            row.findViewById(id).setClickable(s.users < 0);
        }
        return row;
    }
}
