/*
 * Builds and shows purchase-related popups through PurchaseHelper and FilterPopups, and wires
 * their buttons to open the purchase options. The constructor stores the context, title,
 * application state, price flag, levels and anchor view, which the popup-building instance methods
 * read. Each purchase button dismisses its popup, casts the context to MainActivityFragment to
 * call preparePurchase, then calls PurchaseHelper.showPurchaseOptions, so the context must be that
 * activity. The upgrade popups show an extra upgrade message and button only when the application
 * state's upgradeVersion is above zero. The helper also acts as the PopupItemsHolder given to
 * createActionPopup.
 */
package com.jallevo.timemanianumbers;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jallevo.educatednumbers.FilterPopups;
import com.jallevo.educatednumbers.FilterViews;
import com.jallevo.educatednumbers.PopupItem;
import com.jallevo.educatednumbers.PopupItemsHolder;
import com.jallevo.educatednumbers.PurchaseHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

public class PopupDialogHelper implements PopupItemsHolder {
    private Context context;
    /**
     * Set only through setItems and null until then.
     */
    private ArrayList<PopupItem> items;
    private String popupTitle;
    private com.jallevo.educatednumbers.AppState userSettings;
    /**
     * Forwarded to showPurchaseOptions as its price flag.
     */
    private boolean allowPurchase;
    /**
     * Passed unchanged to showPurchaseOptions.
     */
    private int[] levels;
    /**
     * Anchor given to showPurchaseOptions when the purchase options are opened.
     */
    View anchorView;

    PopupDialogHelper(Context context, String popupTitle, com.jallevo.educatednumbers.AppState userLevelPrefs, boolean showPrices, int[] levels, View anchorView) {
        this.context = context;
        this.popupTitle = popupTitle;
        userSettings = userLevelPrefs;
        allowPurchase = showPrices;
        this.levels = levels;
        this.anchorView = anchorView;

    }


    /**
     * @return purchase popup with its purchase button bound to the purchase options.
     */
    PurchaseHelper.Popup createPurchasePopup() {
        PurchaseHelper.Popup popup = FilterPopups.createPurchasePopup(this.context);

        Button btn = popup.view.findViewById(R.id.filtersWindowPurchase);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before the purchase options open, so the two are not left on
                // screen together.
                popup.dialog.dismiss();
                Context cnt = context;
                MainActivityFragment activity = (MainActivityFragment) context;
                activity.preparePurchase();
                // The user level comes from the stored savedUserLevel preference and defaults to 1
                // when it was never saved.
                PurchaseHelper.showPurchaseOptions(cnt, activity, MainActivityFragment.iapEnabled, allowPurchase, levels, com.jallevo.educatednumbers.PrefsUtil.getPreferences(context).getInt("savedUserLevel", 1), anchorView);
            }
        });
        return popup;
    }

    @Override
    public ArrayList<PopupItem> getItems() {
        return items;
    }

    @Override
    public void setItems(ArrayList<PopupItem> itemsPopupWindow) {
        items = itemsPopupWindow;
    }

    /**
     * Shows a message popup; its purchase listener uses the same dismiss, preparePurchase and
     * showPurchaseOptions steps as the other popups, and fillMessagePopup receives it together
     * with the memo and the restore listener.
     */
    void showMessagePopup(String memo, FilterViews.RestoreListener restoreListener) {

        PurchaseHelper.Popup popup = PurchaseHelper.createMessagePopup(context, null);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dialog.dismiss();
                Context cnt = context;
                MainActivityFragment activity = (MainActivityFragment) context;
                activity.preparePurchase();
                PurchaseHelper.showPurchaseOptions(cnt, activity, MainActivityFragment.iapEnabled, allowPurchase, levels, com.jallevo.educatednumbers.PrefsUtil.getPreferences(context).getInt("savedUserLevel", 1), anchorView);
            }
        };
        PurchaseHelper.fillMessagePopup(context, userSettings, popupTitle, popup, listener, memo, restoreListener, MainActivityFragment.iapEnabled);
    }

    /**
     * Shows the levels popup for the given jokers; the upgrade block below depends only on
     * upgradeVersion, not on the arguments.
     */
    void showUpgradePopup(Map<Integer, String> jokers, final String jokersText, String drawId, String title, String note) {


        final PurchaseHelper.Popup popup = PurchaseHelper.createLevelsPopup(context, userSettings, popupTitle, jokers, jokersText, drawId, title, note, MainActivityFragment.iapEnabled);


        if (userSettings.screen.upgradeVersion > 0) {
            LinearLayout linearLayout = popup.view.findViewById(R.id.upgradeMsgContainer);
            linearLayout.setVisibility(View.VISIBLE);
            TextView tviewUpgrade = popup.view.findViewById(R.id.popupWindowTvUpgrade);
            // MessageFormat fills the placeholders of the string resource with the upgrade
            // version.
            String fullMsg = MessageFormat.format(context.getString(R.string.purchaseMsgToUpgradeVersion), userSettings.screen.upgradeVersion);
            tviewUpgrade.setText(fullMsg);

            Button btnUpgrade = popup.view.findViewById(R.id.popupWindowBtnUpgrade);
            btnUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dialog.dismiss();
                    Context cnt = context;
                    MainActivityFragment activity = (MainActivityFragment) context;
                    activity.preparePurchase();
                    PurchaseHelper.showPurchaseOptions(cnt, activity, MainActivityFragment.iapEnabled, allowPurchase, levels, com.jallevo.educatednumbers.PrefsUtil.getPreferences(context).getInt("savedUserLevel", 1), anchorView);
                }
            });

        } else {
            // GONE hides the upgrade container and also removes its space from the layout.
            LinearLayout linearLayout = popup.view.findViewById(R.id.upgradeMsgContainer);
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same flow as showUpgradePopup, with the inArchive flag forwarded to the popup builder.
     */
    void showUpgradePopupWithFlag(Map<Integer, String> numbers, final String numbersText, String drawId, String title, String note, boolean inArchive) {


        // Argument order differs from createLevelsPopup: inArchive comes after
        // numbers, and note comes before numbersText and title.
        final PurchaseHelper.Popup popup = PurchaseHelper.createLevelsPopupWithFlag(context, userSettings, popupTitle, numbers, inArchive, drawId, note, numbersText, title, MainActivityFragment.iapEnabled);


        if (userSettings.screen.upgradeVersion > 0) {
            LinearLayout linearLayout = popup.view.findViewById(R.id.upgradeMsgContainer);
            linearLayout.setVisibility(View.VISIBLE);
            TextView tviewUpgrade = popup.view.findViewById(R.id.popupWindowTvUpgrade);
            String fullMsg = MessageFormat.format(context.getString(R.string.purchaseMsgToUpgradeVersion), userSettings.screen.upgradeVersion);
            tviewUpgrade.setText(fullMsg);

            Button btnUpgrade = popup.view.findViewById(R.id.popupWindowBtnUpgrade);
            btnUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dialog.dismiss();
                    Context cnt = context;
                    MainActivityFragment activity = (MainActivityFragment) context;
                    activity.preparePurchase();
                    PurchaseHelper.showPurchaseOptions(cnt, activity, MainActivityFragment.iapEnabled, allowPurchase, levels, com.jallevo.educatednumbers.PrefsUtil.getPreferences(context).getInt("savedUserLevel", 1), anchorView);
                }
            });

        } else {
            LinearLayout linearLayout = popup.view.findViewById(R.id.upgradeMsgContainer);
            linearLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Builds an action popup for one number, passing this helper as its items holder, and returns
     * it to the caller; the upgrade block follows the same upgradeVersion rule as the show
     * methods.
     */
    PurchaseHelper.Popup createUpgradePopup(int number, String statsText, String label, final boolean isJoker, final boolean history) {
        PurchaseHelper.Popup popup = PurchaseHelper.createActionPopup(context, userSettings, popupTitle, this, MainActivityFragment.iapEnabled, number, statsText, label, isJoker, history);

        if (this.userSettings.screen.upgradeVersion > 0) {
            LinearLayout linearLayout = popup.view.findViewById(R.id.upgradeMsgContainer);
            linearLayout.setVisibility(View.VISIBLE);
            TextView tviewUpgrade = popup.view.findViewById(R.id.popupWindowTvUpgrade);
            String fullMsg = MessageFormat.format(context.getString(R.string.purchaseMsgToUpgradeVersion), userSettings.screen.upgradeVersion);
            tviewUpgrade.setText(fullMsg);


            Button btnUpgrade = popup.view.findViewById(R.id.popupWindowBtnUpgrade);
            btnUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dialog.dismiss();
                    Context cnt = context;
                    MainActivityFragment activity = (MainActivityFragment) context;
                    activity.preparePurchase();
                    PurchaseHelper.showPurchaseOptions(cnt, activity, MainActivityFragment.iapEnabled, allowPurchase, levels, com.jallevo.educatednumbers.PrefsUtil.getPreferences(context).getInt("savedUserLevel", 1), anchorView);
                }
            });
        } else {
            LinearLayout linearLayout = popup.view.findViewById(R.id.upgradeMsgContainer);
            linearLayout.setVisibility(View.GONE);
        }

        return popup;
    }

    /**
     * Create popup containing two sliders; changed values are passed to the activity.
     *
     * @param context               activity showing the popup
     * @param userLevel             application state
     * @param sliderControl         scroll view hosting the popup
     * @param filterTextView        text view of the filter
     * @param requestedValue        current value of the first slider
     * @param totalValue            current value of the second slider
     * @param requiredUserCapacity  value passed on together with the slider values
     */
    static void showSliderPopup(Context context, com.jallevo.educatednumbers.AppState userLevel, ScrollView sliderControl, TextView filterTextView, final int requestedValue, final int totalValue, final int requiredUserCapacity) {
        // Static, so it uses the context argument instead of a stored one; that context must also
        // be a MainActivityFragment for the OK button to work.
        final PurchaseHelper.SliderPopup popup = PurchaseHelper.createSliderPopup(context, userLevel, sliderControl, filterTextView, requestedValue, totalValue);
        popup.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filters are refreshed only when either slider moved; opening at 5 and 10 and
                // pressing OK without changes only dismisses the dialog.
                if (requestedValue != popup.firstSeekBar.getProgress() || totalValue != popup.secondSeekBar.getProgress())
                    ((MainActivityFragment) context).refreshNumberFilters(popup.firstSeekBar.getProgress(), popup.secondSeekBar.getProgress(), requiredUserCapacity);
                popup.dialog.dismiss();
            }
        });
    }

}
