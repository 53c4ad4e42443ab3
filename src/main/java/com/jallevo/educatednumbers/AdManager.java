package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

/**
 * Ads without an ad network: the activity's ad slot (layout he_ad_slot) holds a house banner that
 * leads to the purchase options. The slot is shown on screens that allow ads while the level has
 * ads, and hidden otherwise. No rewarded video is ever available.
 */
public class AdManager {

    private Activity activity;
    private final MainActivityListener listener;
    /** Ads allowed on the current screen (LevelUtil.getMaxAds). */
    private int maxAds = 1;

    public AdManager(Activity activity, boolean personalized, AppState appState, MainActivityListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A manager for a state that is built before its activity is known; it only reports to the
     * listener.
     */
    public static AdManager create(MainActivityListener listener) {
        return new AdManager(null, false, null, listener);
    }

    /**
     * Applied on every screen: the slot shows only while ads are enabled, a manager exists and the
     * screen allows ads.
     */
    public static void showAds(boolean adsEnabled, AdManager manager, View screenView) {
        slot(activityOf(screenView.getContext())).setVisibility(
                adsEnabled && manager != null && manager.maxAds > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports the ad types to the listener; the house banner needs no network, so it is in the
     * slot at once.
     */
    public void initialize() {
        AppState.StateListener stateListener = new AppState.StateListener();
        stateListener.bannerAdType = "banner";
        stateListener.rewardedAdType = "rewarded";
        listener.setStateListener(stateListener);
        loadBannerAd(stateListener.bannerAdType);
    }

    public void onScreenChanged(int position, int maxAds) {
        this.maxAds = maxAds;
        if (maxAds == 0) {
            slot(activity).setVisibility(View.GONE);
        }
    }

    /**
     * Puts the house banner into the slot's container; a tap on it opens the purchase options.
     */
    public void loadBannerAd(String adType) {
        TextView banner = new TextView(activity);
        banner.setText(R.string.adBannerText);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showPurchaseWindow(v);
            }
        });
        LinearLayout container = activity.findViewById(R.id.adsContainer);
        container.removeAllViews();
        container.addView(banner);
    }

    public void loadRewardedAd(String adType) {
        // Without an ad network there is no video to load.
    }

    public boolean showRewardedVideo() {
        return false;
    }

    public void pause() {
        slot(activity).setVisibility(View.GONE);
    }

    public void destroy() {
        slot(activity).setVisibility(View.GONE);
        activity = null;
    }

    private static View slot(Activity activity) {
        return activity.findViewById(R.id.adsLayout);
    }

    private static Activity activityOf(Context context) {
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
