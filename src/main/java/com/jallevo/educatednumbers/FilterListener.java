package com.jallevo.educatednumbers;

import android.app.Activity;

/**
 * Receives the filters computed from the draws (FilterActions.calculateFilters, off the UI
 * thread) and puts them into the filters drawer on the UI thread.
 */
public interface FilterListener {

    void onFiltersCalculated(Activity activity, AppState appState, FilterHelper helper);
}
