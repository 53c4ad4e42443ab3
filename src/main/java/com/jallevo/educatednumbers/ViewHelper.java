/*
 * Drives the initial-data import screen: it wires the two choice buttons to one listener, locks
 * them once a choice is made, and shows the version line. It then reports import progress on a bar
 * and a text line. initProgress sets the bar up for the draws read from the file, and
 * updateProgress then moves between file counting, waiting for the server and storing the server's
 * draws.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;

public class ViewHelper {

    // A re-import starts at once, so it hides the two choices.
    public static void setupInsertView(Activity activity, AppState appState, View rootView, View.OnClickListener listener, boolean reImportData) {
        // Both buttons share one listener, which tells them apart by the view it receives.
        rootView.findViewById(R.id.btnInsertInitialData).setOnClickListener(listener);
        rootView.findViewById(R.id.btnUseWithoutData).setOnClickListener(listener);
        if (reImportData) rootView.findViewById(R.id.insertDataButtonsBar).setVisibility(View.GONE);
    }

    // A choice was made: the buttons take no more clicks.
    public static void resetPromptBar(Activity activity, View rootView) {
        rootView.findViewById(R.id.btnInsertInitialData).setEnabled(false);
        rootView.findViewById(R.id.btnUseWithoutData).setEnabled(false);
        ((TextView) rootView.findViewById(R.id.tvInsertDataPrompt)).setText(R.string.insertDataPleaseWait);
    }

    // buttonsVisibility -1 leaves the buttons bar as it is.
    public static void showBottomBar(Activity activity, String appVersion, View rootView, int buttonsVisibility) {
        ((TextView) rootView.findViewById(R.id.tvInsertDataVersion)).setText(MessageFormat.format(
                activity.getString(R.string.insertDataVersion), PrefsUtil.getVersionName(activity), appVersion));
        // Any other negative value is also ignored, because only values from 0 up are applied.
        if (buttonsVisibility >= 0) rootView.findViewById(R.id.insertDataButtonsBar).setVisibility(buttonsVisibility);
    }

    /**
     * Starts the bar at 0 of maxDraws and shows the matching text through updateProgress in file
     * mode.
     */
    public static void initProgress(Activity activity, int maxDraws, View rootView) {
        ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.pbInsertData);
        bar.setMax(maxDraws);
        bar.setProgress(0);
        updateProgress(activity, new String[]{"0"}, maxDraws, rootView);
    }

    // values: draws read from the file ("12"), null while the server is asked, "total,stored" while its draws are stored.
    public static void updateProgress(Activity activity, String[] values, int maxDraws, View rootView) {
        ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.pbInsertData);
        TextView text = (TextView) rootView.findViewById(R.id.tvInsertDataProgress);
        // Only the waiting state is indeterminate; the next call with values turns the bar back
        // into a determinate one.
        bar.setIndeterminate(values == null);
        if (values == null) {
            text.setText(R.string.insertDataCheckingServer);
        } else if (values[0].contains(",")) {
            String[] parts = values[0].split(",");
            bar.setMax(Integer.parseInt(parts[0]));
            bar.setProgress(Integer.parseInt(parts[1]));
            text.setText(MessageFormat.format(activity.getString(R.string.insertDataServerProgress), parts[1], parts[0]));
        } else {
            // File mode keeps the maximum from initProgress: {"12"} with maxDraws 500 shows 12 and
            // 500. Text that is not a number makes Integer.parseInt throw.
            bar.setProgress(Integer.parseInt(values[0]));
            text.setText(MessageFormat.format(activity.getString(R.string.insertDataProgress), values[0], maxDraws));
        }
    }
}
