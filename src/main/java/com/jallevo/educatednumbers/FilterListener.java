/*
 * Declares one callback taking the activity, the app state and the FilterHelper.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;

public interface FilterListener {

    void onFiltersCalculated(Activity activity, AppState appState, FilterHelper helper);
}
