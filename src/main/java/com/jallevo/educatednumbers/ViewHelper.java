package com.jallevo.educatednumbers;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;

/**
 * The insert-data screen: its prompt bar (prompt and the two choices), the import progress and
 * the bottom bar with the version.
 */
public class ViewHelper {

    /** Wires the two choices; a re-import starts at once, so it hides them. */
    public static void setupInsertView(Activity activity, AppState appState, View rootView, View.OnClickListener listener, boolean reImportData) {
        rootView.findViewById(R.id.btnInsertInitialData).setOnClickListener(listener);
        rootView.findViewById(R.id.btnUseWithoutData).setOnClickListener(listener);
        if (reImportData) rootView.findViewById(R.id.insertDataButtonsBar).setVisibility(View.GONE);
    }

    /** A choice was made: the buttons stop taking clicks and the prompt asks to wait. */
    public static void resetPromptBar(Activity activity, View rootView) {
        rootView.findViewById(R.id.btnInsertInitialData).setEnabled(false);
        rootView.findViewById(R.id.btnUseWithoutData).setEnabled(false);
        ((TextView) rootView.findViewById(R.id.tvInsertDataPrompt)).setText(R.string.insertDataPleaseWait);
    }

    /** Shows the version; a visibility of 0 or more is given to the buttons bar (-1 keeps it). */
    public static void showBottomBar(Activity activity, String appVersion, View rootView, int buttonsVisibility) {
        ((TextView) rootView.findViewById(R.id.tvInsertDataVersion)).setText(MessageFormat.format(
                activity.getString(R.string.insertDataVersion), PrefsUtil.getVersionName(activity), appVersion));
        if (buttonsVisibility >= 0) rootView.findViewById(R.id.insertDataButtonsBar).setVisibility(buttonsVisibility);
    }

    public static void initProgress(Activity activity, int maxDraws, View rootView) {
        ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.pbInsertData);
        bar.setIndeterminate(false);
        bar.setMax(maxDraws);
        bar.setProgress(0);
        ((TextView) rootView.findViewById(R.id.tvInsertDataProgress)).setText(
                MessageFormat.format(activity.getString(R.string.insertDataProgress), 0, maxDraws));
    }

    /**
     * values: the count of draws read from the file ("12"), null when the server is asked for
     * newer draws, or "total,stored" while they are stored.
     */
    public static void updateProgress(Activity activity, String[] values, int maxDraws, View rootView) {
        ProgressBar bar = (ProgressBar) rootView.findViewById(R.id.pbInsertData);
        TextView text = (TextView) rootView.findViewById(R.id.tvInsertDataProgress);
        if (values == null) {
            bar.setIndeterminate(true);
            text.setText(R.string.insertDataCheckingServer);
        } else if (values[0].contains(",")) {
            String[] parts = values[0].split(",");
            bar.setIndeterminate(false);
            bar.setMax(Integer.parseInt(parts[0]));
            bar.setProgress(Integer.parseInt(parts[1]));
            text.setText(MessageFormat.format(activity.getString(R.string.insertDataServerProgress), parts[1], parts[0]));
        } else {
            int count = Integer.parseInt(values[0]);
            bar.setProgress(Math.min(count, maxDraws));
            text.setText(MessageFormat.format(activity.getString(R.string.insertDataProgress), count, maxDraws));
        }
    }
}
