package com.jallevo.educatednumbers;

import android.view.View;

import java.util.ArrayList;

/**
 * The generate screen as the library sees it: it handles the clicks of the views the library
 * wires, and holds the generate state and the combinations the filters rejected.
 */
public interface GenerateCallback extends View.OnClickListener, View.OnLongClickListener {

    void refreshFilters();

    void setGenerateState(FilterViews.GenerateState gState, boolean loadedFromSelection);

    FilterViews.GenerateState getGenerateState();

    ArrayList<String> getRejectedGeneratedNumbers();
}
