package com.jallevo.educatednumbers;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Binds a seek bar to its label: "title: value", or "title: maxLabel" at the maximum when a
 * maxLabel is given.
 */
public class SeekBarHelper {

    /**
     * @param listener notified of the changes too, may be null
     * @param progress starting value, -1 for the maximum
     */
    public void setup(final SeekBar seekBar, final TextView label, final SeekBar.OnSeekBarChangeListener listener, int max,
                      int progress, final String title, final String maxLabel) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
                label.setText(text(sb, title, maxLabel));
                if (listener != null) listener.onProgressChanged(sb, value, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                if (listener != null) listener.onStartTrackingTouch(sb);
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                if (listener != null) listener.onStopTrackingTouch(sb);
            }
        });
        seekBar.setMax(max);
        seekBar.setProgress(progress < 0 ? max : progress);
        label.setText(text(seekBar, title, maxLabel));
    }

    private static String text(SeekBar seekBar, String title, String maxLabel) {
        int value = seekBar.getProgress();
        return title + ": " + (maxLabel != null && value == seekBar.getMax() ? maxLabel : String.valueOf(value));
    }
}
