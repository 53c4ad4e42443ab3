/*
 * Contract for a generate screen's handler: click and long-click handling, filter refresh, the
 * generate state and the rejected generated numbers.
 */
package com.jallevo.educatednumbers;

import android.view.View;

import java.util.ArrayList;

public interface GenerateCallback extends View.OnClickListener, View.OnLongClickListener {

	void refreshFilters();

	void setGenerateState(FilterViews.GenerateState gState, boolean loadedFromSelection);

	FilterViews.GenerateState getGenerateState();

	ArrayList<String> getRejectedGeneratedNumbers();
}
