/*
 * Binds a seek bar to a text label that always shows the bar's current value.
 */
package com.jallevo.educatednumbers;

import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarHelper {

	// The label reads "title: value", or "title: maxLabel" at the maximum; progress -1 starts at the maximum.
	public void setup(SeekBar seekBar, TextView label, SeekBar.OnSeekBarChangeListener listener, int max, int progress,
			String title, String maxLabel) {
		SeekBar.OnSeekBarChangeListener labelListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
				// A null maxLabel always shows digits.
				label.setText(title + ": " + (maxLabel != null && value == sb.getMax() ? maxLabel : String.valueOf(value)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar sb) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar sb) {
			}
		};
		seekBar.setOnSeekBarChangeListener(labelListener);
		seekBar.setMax(max);
		seekBar.setProgress(progress < 0 ? max : progress);
		// setProgress reports a change only when the value differs, so the label is filled
		// directly here. Example: max 10, progress -1 and maxLabel "All" give "title: All".
		labelListener.onProgressChanged(seekBar, seekBar.getProgress(), false);
	}
}
