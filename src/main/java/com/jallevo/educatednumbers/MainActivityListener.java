package com.jallevo.educatednumbers;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * What the library asks of the main activity: purchases, levels, ads and showing a screen with
 * arguments.
 */
public interface MainActivityListener {

    void requestRewardedVideo(LinearLayout adsLayout, LinearLayout ads);

    /** Shows the generate (0) or numbers statistics (1) screen with the given arguments. */
    void showFragmentWithData(Bundle ruleFiltersData, int currentItemPosition);

    void setStateListener(AppState.StateListener stl);

    void setIabAvailable(boolean available);

    void onUserLevelChanged();

    void onPurchasesVerified(String[] productIds);

    void onPurchaseRequested(String purchaseName, LinearLayout adsLayout, LinearLayout ads, boolean forceOverride);

    void showPurchaseWindow(View view);
}
