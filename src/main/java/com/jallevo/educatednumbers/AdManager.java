/*
 * Shows a house text banner in the activity's ad container and switches the ad slot's visibility.
 * initialize builds a StateListener with the banner and rewarded types and passes it to the
 * MainActivityListener before the banner is built. onScreenChanged records the ad limit that
 * showAds reads when deciding whether the slot appears. pause and destroy hide the slot, and
 * destroy then drops the activity, so it comes last.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

/**
 * Ads without an ad network: a house banner in the activity's slot (ad_slot), shown while the
 * level and the screen allow ads; a tap opens the purchase options. No rewarded video is available.
 */
public class AdManager {

    private Activity activity;
    private final MainActivityListener listener;
    /**
     * Ad limit from the last onScreenChanged; it starts at 1, so showAds shows the slot even
     * before any screen reports a limit.
     */
    private int maxAds = 1;

    public AdManager(Activity activity, boolean personalized, AppState appState, MainActivityListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public static AdManager create(MainActivityListener listener) {
        return new AdManager(null, false, null, listener);
    }

    /**
     * Unwraps ContextWrapper layers of the view's context, such as a themed wrapper, until it
     * reaches the Activity. The slot is visible only when ads are enabled, a manager exists and
     * its limit is above zero.
     */
    public static void showAds(boolean adsEnabled, AdManager manager, View screenView) {
        Context context = screenView.getContext();
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        showSlot((Activity) context, adsEnabled && manager != null && manager.maxAds > 0);
    }

    public void initialize() {
        AppState.StateListener stateListener = new AppState.StateListener();
        stateListener.bannerAdType = "banner";
        stateListener.rewardedAdType = "rewarded";
        listener.setStateListener(stateListener);
        loadBannerAd(stateListener.bannerAdType);
    }

    public void onScreenChanged(int position, int maxAds) {
        this.maxAds = maxAds;
        // Only a zero limit hides the slot here; a positive limit does not show it again, which is
        // left to showAds.
        if (maxAds == 0) {
            showSlot(activity, false);
        }
    }

    public void loadBannerAd(String adType) {
        TextView banner = new TextView(activity);
        banner.setText(R.string.adBannerText);
        banner.setOnClickListener(listener::showPurchaseWindow);
        LinearLayout container = activity.findViewById(R.id.adsContainer);
        // Clearing first means repeated loads never stack banners; the container always holds
        // exactly one.
        container.removeAllViews();
        container.addView(banner);
    }

    public void loadRewardedAd(String adType) {
    }

    public boolean showRewardedVideo() {
        return false;
    }

    public void pause() {
        showSlot(activity, false);
    }

    public void destroy() {
        // Hides the slot while the activity reference is still set, since showSlot looks the slot
        // up through it.
        pause();
        activity = null;
    }

    private static void showSlot(Activity activity, boolean visible) {
        activity.findViewById(R.id.adsLayout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
