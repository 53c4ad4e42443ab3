/*
 * Tints a check box's button drawable with one color for every state.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.widget.CheckBox;

public class ColorHelper {

	public static void tintCheckBox(Activity activity, CheckBox checkBox, int color) {
		checkBox.setButtonTintList(ColorStateList.valueOf(color));
	}
}
