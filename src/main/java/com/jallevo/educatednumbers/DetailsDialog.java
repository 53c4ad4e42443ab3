/*
 * Lists the stored draws in which a statistics value occurred. The value comes either from a row
 * of the statistics table currently shown, which brings its own draw ids, or from a view tagged
 * kind:value, which are matched here against every draw's values. The result is a summary line
 * plus one line per matching draw, shown in a plain list dialog or written into the purchase
 * popup.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DetailsDialog {

    /** The draws of a table row or of a view tagged "kind:value"; false when the id names neither. */
    public static boolean show(Activity activity, AppState appState, PurchaseHelper.Popup purchasePopup, int viewId,
                               FilterCriteria criteria, FilterHelper filterHelper, View rootView) {
        StatsAdapter table = StatsAdapter.shown;
        View view = rootView == null ? null : rootView.findViewById(viewId);
        String[] tag = view != null && view.getTag() instanceof String ? ((String) view.getTag()).split(":", 2) : new String[0];
        String label, value;
        List<Integer> drawIds = null;
        // A table row is used only when no root view is given. Its id is ROW_ID_BASE plus the row
        // index, so ROW_ID_BASE + 2 selects rows.get(2).
        if (rootView == null && table != null && viewId >= StatsAdapter.ROW_ID_BASE && viewId - StatsAdapter.ROW_ID_BASE < table.rows.size()) {
            StatsAdapter.Row row = table.rows.get(viewId - StatsAdapter.ROW_ID_BASE);
            label = row.label;
            value = row.value;
            drawIds = row.drawIds;
        } else if (tag.length == 2 && Arrays.asList(StatsAdapter.KINDS).contains(tag[0])) {
            label = StatsAdapter.label(activity, tag[0]);
            value = tag[1];
        } else {
            return false;
        }
        ArrayList<StatsHelper.Draw> draws = StatsHelper.readDraws(activity, appState, StatsHelper.DATABASE, false);
        // Tag case: a draw matches when its values for the tag's kind contain the value, so
        // drawIds follows the draw list order.
        if (drawIds == null) {
            drawIds = new ArrayList<>();
            ArrayList<Map<String, List<String>>> values = StatsAdapter.drawValues(draws, appState.settings.numbersCount);
            for (int i = 0; i < draws.size(); i++) {
                List<String> v = values.get(i).get(tag[0]);
                if (v != null && v.contains(value)) drawIds.add(draws.get(i).id);
            }
        }
        ArrayList<String> lines = new ArrayList<>();
        // The summary names the last entry of drawIds; get is only reached when the list is not
        // empty.
        lines.add(drawIds.isEmpty() ? activity.getString(R.string.detailsNone) : StatsHelper.format(activity, R.string.detailsSummary,
                drawIds.size(), draws.size(), String.valueOf(drawIds.get(drawIds.size() - 1))));
        // Draws are listed from the end of the list backwards, keeping only matching ids.
        for (int i = draws.size() - 1; i >= 0; i--) {
            StatsHelper.Draw d = draws.get(i);
            if (drawIds.contains(d.id)) lines.add(StatsHelper.format(activity, R.string.drawLine, String.valueOf(d.id), d.date, StatsHelper.join(d.numbers, ", ")));
        }
        String title = StatsHelper.format(activity, R.string.detailsTitle, label, value);
        // Without a popup the lines go to a list dialog. With one, the title is set and each line
        // is appended to its content view before it is shown.
        if (purchasePopup == null) {
            showLines(activity, title, lines);
            return true;
        }
        ((TextView) purchasePopup.view.findViewById(R.id.filtersWindowTitle)).setText(title);
        for (String line : lines) StatsHelper.addLine(purchasePopup.view.findViewById(R.id.filtersWindowContent), line);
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
