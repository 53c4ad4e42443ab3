/*
 * Acts on the entry picked from a column's popup menu. Delete and copy go straight to the
 * fragment. Every other entry first turns the column's standard numbers into a map and a
 * comma-separated string, and its jokers into a string when jokers are enabled. It then opens a
 * history popup, speaks the numbers, opens the edit dialog, or hands the entry to PurchaseHelper,
 * showing purchase options when that helper does not handle it.
 */
package com.jallevo.timemanianumbers;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PurchaseHelper;

import java.util.HashMap;
import java.util.Map;

class ColumnMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final ColumnMenuAnimationListener animationListener;

    ColumnMenuItemClickListener(ColumnMenuAnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public boolean onMenuItemClick(MenuItem item) {

        // drawId, numbers and date identify the column for the delete confirmation, the history
        // popups and purchase handling.
        String drawId = animationListener.item.getDrawId();
        String numbers = animationListener.item.getNumbers();
        String date = animationListener.item.getDate();

        // Delete and copy need no number strings, so they skip the string building below.
        if(item.getItemId() == R.id.action_UserArchiveDeleteColumn  || item.getItemId() == R.id.action_UserArchiveCopyColumn) {

            switch(item.getItemId()) {
                case R.id.action_UserArchiveDeleteColumn:
                    // The list's first visible position is passed through to refreshList once the
                    // action completes.
                    animationListener.longClickListener.fragment.confirmDelete(drawId, numbers, date, animationListener.listView.getFirstVisiblePosition());
                    break;
                case R.id.action_UserArchiveCopyColumn:
                    animationListener.longClickListener.fragment.copyColumn(animationListener.item, animationListener.listView.getFirstVisiblePosition());
                    break;
            }

        } else {
            Map<Integer, String> standard = new HashMap<Integer, String>();

            String standardNumbers = "";
            String joker = "";

            // j counts only non-null numbers, so the map keys stay dense: numbers 3, null, 17, 22
            // give {0=3, 1=17, 2=22}, and the string builds as ",3,17,22".
            int j = 0;
            for(int i=0; i<MainActivityFragment.appState.screen.standardCount; i++){

                if(animationListener.item.getStandardNumber(i)!=null) {

                    standard.put(j, animationListener.item.getStandardNumber(i));
                    standardNumbers += ("," + animationListener.item.getStandardNumber(i));
                    j++;
                }
            }

            // Drops the comma added before the first number, turning ",3,17,22" into "3,17,22".
            standardNumbers = standardNumbers.substring(1);

            if(MainActivityFragment.appState.settings.hasJokers) {
                for (int i = 0; i < MainActivityFragment.appState.screen.jokerCount; i++) {
                    // A missing joker adds nothing, so only present jokers appear, each preceded
                    // by a comma that the substring below strips from the first.
                    joker += ((animationListener.item.getJokerNumber(i) == null ? "" : "," + animationListener.item.getJokerNumber(i)));
                }
                joker = joker.substring(1);
            }

            switch(item.getItemId()) {
                case R.id.action_UserArchiveColumnConcurentHistoryDraws:
                    // The two history entries differ only in the last flag: false here, true for
                    // the user archive entry.
                    new PopupDialogHelper(animationListener.longClickListener.fragment.getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState, MainActivityFragment.iapAvailable, null, animationListener.longClickListener.fragment.rootView).showUpgradePopupWithFlag(standard, standardNumbers, drawId, numbers, date, false);
                    break;
                case R.id.action_UserArchiveColumnConcurentHistoryUserArchive:
                    new PopupDialogHelper(animationListener.longClickListener.fragment.getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState, MainActivityFragment.iapAvailable, null, animationListener.longClickListener.fragment.rootView).showUpgradePopupWithFlag(standard, standardNumbers, drawId, numbers, date, true);
                    break;
                case R.id.action_UserArchiveColumnToSpeech:
                    // With jokers, the spoken text is the standard numbers, a comma, the localized
                    // bonus-number label and the joker string; without jokers, it is just the
                    // standard numbers.
                    animationListener.longClickListener.fragment.speech.speak(MainActivityFragment.appState.settings.hasJokers ? (standardNumbers + ", " + animationListener.longClickListener.fragment.getString(R.string.bonusNumber)  + joker) : standardNumbers);
                    break;
                case R.id.action_UserArchiveEditColumn:
                    // Opens the edit dialog prefilled with this column's date and number strings.
                    animationListener.longClickListener.fragment.showColumnDialog(drawId, date, standardNumbers, joker, animationListener.listView.getFirstVisiblePosition());
                    break;
                default:

                    // handleMenuAction returns false when it does not act on the entry; only then
                    // are purchase options prepared and shown.
                    if (!PurchaseHelper.handleMenuAction(
                            animationListener.longClickListener.fragment.getActivity(),
                            MainActivityFragment.appState, "jallevo.timemanianumbers.db", "https://lottery.example",
                            drawId,
                            standard, standardNumbers, date,
                            MainActivityFragment.statsChosen,
                            MainActivityFragment.getDrawItems(),
                            MainActivityFragment.getDrawerList(),
                            MainActivityFragment.getApiKey(),
                            null, null, -1,
                            null,
                            item.getItemId(),
                            null)) {

                        // The hosting activity must be a MainActivityFragment for the casts below;
                        // the saved user level defaults to 1 when none is stored.
                        Activity activity = animationListener.longClickListener.fragment.getActivity();
                        ((MainActivityFragment) animationListener.longClickListener.fragment.getActivity()).preparePurchase();
                        PurchaseHelper.showPurchaseOptions(
                                activity,
                                ((MainActivityFragment) animationListener.longClickListener.fragment.getActivity()),
                                MainActivityFragment.iapEnabled,
                                MainActivityFragment.iapAvailable,
                                null,
                                PrefsUtil.getPreferences(animationListener.longClickListener.fragment.getActivity()).getInt("savedUserLevel", 1),
                                animationListener.longClickListener.fragment.rootView);
                    }
                    break;
            }
        }

        // Returns true for every entry, marking the click as handled.
        return true;
    }
}
