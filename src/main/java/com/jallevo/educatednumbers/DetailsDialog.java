package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The draws behind a statistic value: a row of an extended statistics table, or a view of the
 * generate screen whose tag is "kind:value" (kinds of StatsAdapter).
 */
public class DetailsDialog {

    /**
     * Shows the draws that had the value of the clicked row or view in the given popup (which
     * also offers the purchase of the next level). False when the id names no value.
     */
    public static boolean show(Activity activity, AppState appState, PurchaseHelper.Popup purchasePopup, int viewId,
                               FilterCriteria criteria, FilterHelper filterHelper, View rootView) {
        String kind;
        String label;
        String value;
        List<Integer> drawIds = null;
        StatsAdapter table = StatsAdapter.shown;
        View view = rootView == null ? null : rootView.findViewById(viewId);
        if (rootView == null && table != null && viewId >= StatsAdapter.ROW_ID_BASE && viewId - StatsAdapter.ROW_ID_BASE < table.rows.size()) {
            StatsAdapter.Row row = table.rows.get(viewId - StatsAdapter.ROW_ID_BASE);
            kind = row.kind;
            label = row.label;
            value = row.value;
            drawIds = row.drawIds;
        } else if (view != null && view.getTag() instanceof String && ((String) view.getTag()).indexOf(':') > 0
                && Arrays.asList(StatsAdapter.KINDS).contains(((String) view.getTag()).split(":", 2)[0])) {
            String[] tag = ((String) view.getTag()).split(":", 2);
            kind = tag[0];
            label = StatsAdapter.label(activity, kind);
            value = tag[1];
        } else {
            return false;
        }
        SQLiteDatabase db = PrefsUtil.openDatabase(activity, appState, StatsHelper.DATABASE);
        ArrayList<StatsHelper.Draw> draws = StatsHelper.readDraws(db, false);
        PrefsUtil.closeDatabase(db);
        if (drawIds == null) {
            drawIds = StatsAdapter.drawsWith(draws, appState.settings.numbersCount, kind, value);
        }
        Map<Integer, StatsHelper.Draw> byId = StatsAdapter.byId(draws);
        ArrayList<String> lines = new ArrayList<>();
        if (drawIds.isEmpty()) {
            lines.add(activity.getString(R.string.hcDetailsNone));
        } else {
            lines.add(MessageFormat.format(activity.getString(R.string.hcDetailsSummary), drawIds.size(), draws.size(),
                    String.valueOf(drawIds.get(drawIds.size() - 1))));
        }
        for (int i = drawIds.size() - 1; i >= 0; i--) {
            StatsHelper.Draw d = byId.get(drawIds.get(i));
            lines.add(MessageFormat.format(activity.getString(R.string.hcDrawLine), String.valueOf(d.id), d.date, StatsHelper.join(d.numbers)));
        }
        String title = MessageFormat.format(activity.getString(R.string.hcDetailsTitle), label, value);
        if (purchasePopup == null) {
            showLines(activity, title, lines);
            return true;
        }
        ((TextView) purchasePopup.view.findViewById(R.id.filtersWindowTitle)).setText(title);
        LinearLayout content = purchasePopup.view.findViewById(R.id.filtersWindowContent);
        for (String line : lines) {
            TextView text = new TextView(activity);
            text.setPadding(8, 4, 8, 4);
            text.setText(line);
            content.addView(text);
        }
        purchasePopup.dialog.show();
        return true;
    }

    static void showLines(Activity activity, String title, List<String> lines) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(lines.toArray(new String[0]), null)
                .setPositiveButton(R.string.wordAcceptValueWindowButton, null)
                .show();
    }
}
