/*
 * Runs the screen where the user picks numbers and jokers, sets filters and generates columns.
 * Nearly all of the work is handed to FilterViews, PurchaseHelper and the popup helpers, which
 * share MainActivityFragment.appState and receive this fragment as their listener and callback.
 * User picks are kept in generateState. buildFilterCriteria turns that state and the checkbox and
 * seek-bar views into a FilterCriteria, which a GenerateTask or ColumnTask then runs on the
 * thread-pool executor. Rejected combinations are kept in a list tied to the hash of the criteria
 * that produced them. Screen state is written to a bundle in onSaveInstanceState or onDestroyView
 * and read back in onActivityCreated or the next onCreateView.
 */
package com.jallevo.timemanianumbers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevo.educatednumbers.ColorHelper;
import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.FilterCriteria;
import com.jallevo.educatednumbers.FilterHelper;
import com.jallevo.educatednumbers.FilterViews;
import com.jallevo.educatednumbers.GenerateCallback;
import com.jallevo.educatednumbers.GenerateResult;
import com.jallevo.educatednumbers.NumberViews;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PurchaseHelper;
import com.jallevo.educatednumbers.ScreenHelper;
import com.jallevo.educatednumbers.DetailsDialog;
import com.jallevo.educatednumbers.SeekBarHelper;
import com.jallevo.educatednumbers.StatsPanel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements GenerateCallback so that the tasks and dialogs it passes itself to can read or
 * replace generateState, read the rejected list and ask for a filter redraw. The same instance
 * also serves as the click and long-click listener, so onClick and onLongClick must recognise
 * every view the helpers wire to it.
 */
public class GenerateFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, GenerateCallback {

    /**
     * Both animations are static, so every instance of the fragment shares them. They are reloaded
     * from resources and bound to the current activity each time onCreateView runs. Only the
     * add-column branch of onClick starts them.
     */
    private static Animation shrinkExpandAnimation;
    private static Animation plusIconAnimation;
    /**
     * This handle is passed to the user-archive setup. PrefsUtil.closeDatabase closes it before
     * draw results are fetched, and checkDrawResults then receives only the database name, not
     * this handle.
     */
    SQLiteDatabase database;
    /**
     * Holds the current picks by column position: selected and excluded numbers and jokers. Three
     * things replace the whole object: setGenerateState, the argument loading in onCreateView and
     * a fresh construction in onCreateView. restoreState fills the existing object from a bundle
     * instead.
     */
    FilterViews.GenerateState generateState;
    /**
     * Holds the most recently started generation. Its status is checked for PENDING or RUNNING, so
     * a second tap on the generate button, or onDestroyView, can cancel a run that is still in
     * progress.
     */
    FilterViews.GenerateTask generateTask;
    /**
     * The hashCode of the FilterCriteria whose runs filled rejectedGeneratedNumbers. If
     * startGeneration sees a different hash, it starts a new list. A bundle that lacks the key
     * reads back as 0.
     */
    int rejectedGeneratedNumbersHash = 0;
    /**
     * A new object is created in each onCreateView. The reference is attached to every
     * FilterCriteria built for a generation or a column task, so all runs from one view share the
     * same result object.
     */
    GenerateResult generateResult = null;
    /**
     * A bundle waiting to be restored, or null when nothing is pending. onDestroyView writes one
     * only while this is null. onCreateView and onActivityCreated clear it after restoring, so the
     * same state is never applied twice.
     */
    private Bundle savedScreenState = null;
    private View rootView;
    private NumberViews numberViews;
    private SeekBar selectedNumbersSeekBar;
    private CheckBox limitedByStandardCheckBox;
    private TextView drawIdView;
    private CheckBox selectedNumbersCheckBox, selectedJokersCheckBox;
    private CheckBox excludedNumbersCheckBox, excludedJokersCheckBox;
    /**
     * Opens the purchase options after preparing the purchase. It is set in onCreateView, before
     * the menu or the hot/cold views can use it.
     */
    private View.OnClickListener purchaseClickListener;
    /**
     * Holds the combinations rejected under the current criteria hash. It is handed to the
     * generate task through getRejectedGeneratedNumbers and is saved and restored with the screen.
     * It can be null until the first generation, or after restoring a bundle that has no list
     * under its key.
     */
    private ArrayList<String> rejectedGeneratedNumbers;

    /**
     * Fills the user-archive section of rootView for one draw ID. It is called with empty strings
     * on a fresh view and with the saved draw ID when a bundle is restored.
     */
    private void loadUserArchive(String drawID, String fromScreen) {
        FilterViews.setupUserArchive(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                database, rootView, drawID, fromScreen);
    }

    /**
     * Redraws the number and joker views from appState. The two flags pass straight through, the
     * placeholder strings mark empty positions, and this fragment is passed twice as callback.
     */
    private void refreshNumberViews(boolean disableAutoSelectedNumbers, boolean showErrorMessages) {

        FilterViews.updateNumberViews(disableAutoSelectedNumbers, showErrorMessages,
                MainActivityFragment.appState, rootView,
                numberViews, getString(R.string.numberDefaultNull),
                getString(R.string.jokerDefaultNull), this,
                this);
    }

    /**
     * Checks draw results for the given IDs against the displayed numbers and jokers. The arrays
     * may still hold the placeholder text for empty positions. The draw list and drawer list from
     * the activity are passed along, presumably so they can be updated.
     */
    private void fetchDrawResults(int[] drawIdsToFetchResults, String[] foundNumbers, String[] foundJokers) {

        PrefsUtil.closeDatabase(database);

        FilterViews.checkDrawResults(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                "https://timemania.example", MainActivityFragment.getApiKey(),
                MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(),
                rootView, numberViews, this, this,
                drawIdsToFetchResults, foundNumbers, foundJokers);
    }

    /**
     * Starts a background generation for the given criteria and number of columns. If hashCode
     * returns the same value for two taps with unchanged filters, the second run sees what the
     * first one rejected. A different hash starts an empty list.
     */
    private void startGeneration(FilterCriteria filterCriteria, int useGenerateColumns) {

        int hash = filterCriteria.hashCode();

        // A new filter set starts a new list of rejected combinations
        if (rejectedGeneratedNumbers == null || rejectedGeneratedNumbersHash != hash) {
            rejectedGeneratedNumbers = new ArrayList<>();
            rejectedGeneratedNumbersHash = hash;
        }

        // A new task is created for every run, because an AsyncTask instance can execute only
        // once. The fragment is passed four times as callback, alongside the colours, ad manager
        // and stats flag taken from the activity.
        generateTask = new FilterViews.GenerateTask(getActivity(),
                MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                this, this, this, this, rootView, numberViews,
                ScreenBuilder.getColors(getActivity()),
                MainActivityFragment.adManager,
                MainActivityFragment.statsChosen, useGenerateColumns);

        // THREAD_POOL_EXECUTOR lets this run at the same time as other AsyncTasks, instead of
        // waiting behind them on the default serial executor.
        generateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterCriteria);
    }

    /**
     * Builds the listener for the generate buttons. It plays a short shrink/expand animation on
     * the tapped view and asks the activity to check for draws when that animation ends.
     * FilterViews attaches this listener together with the fragment's own handlers.
     */
    private void setupGenerateButton() {

        // One Animation instance is loaded here and captured by the listener, so every tap reuses
        // it.
        final Animation shrinkAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_anim_shrink_expand_min);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // The listener is set again on each tap. An Animation holds a single listener, so
                // the new one replaces the previous one rather than adding to it.
                shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        ((MainActivityFragment) getActivity()).checkForDraws(getActivity());
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                v.startAnimation(shrinkAnimation);
            }
        };

        FilterViews.setupGenerateButtons(getActivity(),
                MainActivityFragment.appState, MainActivityFragment.statsChosen,
                generateState, rootView, numberViews, this, onClickListener,
                this, this);
    }

    /**
     * Dispatches a click after its animation has finished. The order of checks matters. Shared
     * controls are tried first, then views for which getNumberInfo finds a value, then the
     * column-wide stats buttons, then joker history, and finally the number and joker positions
     * with their stats cells.
     */
    private void handleNumberClick(View v) {

        // The last argument, false, marks this as a short click; onLongClick passes true to the
        // same handler. If the shared handler takes the ID, nothing else runs.
        if (FilterViews.handleCommonClick(getActivity(),
                MainActivityFragment.appState, "jallevo.timemanianumbers.db", rootView,
                MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(),
                v.getId(), false)) {
            return;
        } else {

            FilterViews.NumberInfo numberInfo = FilterViews.getNumberInfo(rootView, getActivity(), v, MainActivityFragment.appState);

            // A non-null value means the view is tied to a number. If it has details, a message
            // popup opens for the current draw ID. Otherwise the stats dialog is tried.
            if (numberInfo.value != null) {

                if (numberInfo.details != null) {

                    new PopupDialogHelper(getActivity(),
                            "jallevo.timemanianumbers.db",
                            MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                            null, rootView)
                            .showMessagePopup(drawIdView.getText().toString(), numberInfo);

                } else {

                    if (!showStatsForView(v)) {

                        // This runs only when the stats dialog showed nothing. A value equal to
                        // the NEVER word gives the no-records message. Any other value gives the
                        // minimum-picks message, with numbersToPick put in its placeholder.
                        PrefsUtil.showMessage(getActivity(), numberInfo.value.equals(getString(R.string.wordNEVER)) ?
                                        getString(R.string.statsNoRecordsToShow) :
                                        MessageFormat.format(getString(R.string.noMinNumbersSelected),
                                                MainActivityFragment.appState.settings.numbersToPick),
                                0, true);
                    }
                }

            } else {

                // Column-wide stats need the whole user column
                if ((v.getId() == R.id.allNumbersStatsLastAppearPlusVersion
                        || v.getId() == R.id.txtViewUserColumnNumbersHistoryMainUserArchive
                        || v.getId() == R.id.btnViewUserColumnNumbersHistoryMainArchiveContainer
                        || v.getId() == R.id.statsCouplesAllContainer
                        || v.getId() == R.id.statsCouplesMultiplesContainer
                        || v.getId() == R.id.statsTripletsAllContainer
                        || v.getId() == R.id.statsTripletsMultiplesContainer) && MainActivityFragment.statsChosen) {

                    // Collects the filled number positions in display order, keyed 0 to n-1 with
                    // no gaps, and builds a comma-joined string from them. For example, views
                    // showing 5, the placeholder and 12 give {0:5, 1:12} and ",5,12".
                    Map<Integer, String> columnNumbers = new HashMap<>();
                    int numbersFound = 0;
                    String allNumbersStatsLastAppearPlusVersionValue = "";
                    String drawIDInput = drawIdView.getText().toString();

                    for (int i = 0; i < MainActivityFragment.appState.settings.maxNumbers; i++) {

                        if (!numberViews.numbers[i].getText()
                                .toString().equals(getString(R.string.numberDefaultNull))) {
                            columnNumbers.put(numbersFound, numberViews.numbers[i].getText().toString());
                            allNumbersStatsLastAppearPlusVersionValue += "," + numberViews.numbers[i].getText().toString();
                            numbersFound++;
                        }
                    }

                    // Column stats need at least numbersToPick filled positions and an enabled
                    // column-stats section. If either is missing, the generic stats dialog is
                    // shown for the same view.
                    if (numbersFound >= MainActivityFragment.appState.settings.numbersToPick
                            && FilterViews.isColumnStatsEnabled(rootView)) {

                        // Strips the leading comma, so ",5,12" becomes "5,12".
                        allNumbersStatsLastAppearPlusVersionValue = allNumbersStatsLastAppearPlusVersionValue.substring(1);

                        // Both history IDs open the popup with the flag set to true. The
                        // last-appear ID passes false. The couple and triplet containers go to the
                        // menu action handler instead.
                        if (v.getId() == R.id.txtViewUserColumnNumbersHistoryMainUserArchive
                                || v.getId() == R.id.btnViewUserColumnNumbersHistoryMainArchiveContainer) {

                            new PopupDialogHelper(getActivity(), "jallevo.timemanianumbers.db",
                                    MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                                    null, rootView)
                                    .showUpgradePopupWithFlag(columnNumbers, allNumbersStatsLastAppearPlusVersionValue,
                                            "", "", "", true);

                        } else if (v.getId() == R.id.allNumbersStatsLastAppearPlusVersion) {

                            new PopupDialogHelper(getActivity(), "jallevo.timemanianumbers.db",
                                    MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                                    null, rootView)
                                    .showUpgradePopupWithFlag(columnNumbers, allNumbersStatsLastAppearPlusVersionValue,
                                            "", "", "", false);

                        } else {

                            // Only when the menu action handler returns false is the purchase flow
                            // prepared and its options shown. The saved user level defaults to 1.
                            if (!PurchaseHelper.handleMenuAction(getActivity(),
                                    MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                                    "https://timemania.example", drawIDInput, columnNumbers,
                                    allNumbersStatsLastAppearPlusVersionValue, null, MainActivityFragment.statsChosen,
                                    MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(),
                                    MainActivityFragment.getApiKey(),
                                    null, null, -1,
                                    null, v.getId(), this)) {

                                ((MainActivityFragment) getActivity()).preparePurchase();

                                PurchaseHelper.showPurchaseOptions(getActivity(), ((MainActivityFragment) getActivity()),
                                        MainActivityFragment.iapEnabled, MainActivityFragment.iapAvailable,
                                        null, PrefsUtil.getPreferences(getActivity()).getInt("savedUserLevel", 1),
                                        rootView);
                            }

                        }
                    } else {

                        showStatsForView(v);

                    }

                } else if (v.getId() == R.id.btnUserColumnJokerHistoryMain
                        || v.getId() == R.id.btnUserColumnJokerHistoryMainContainer) {

                    // Collects the filled joker positions in the same gap-free way as the numbers.
                    // No minimum count applies here, so any joker at all is enough, and the empty
                    // case is detected by the string length.
                    Map<Integer, String> columnJokers = new HashMap<>();
                    int jokersFound = 0;
                    String userColumnJokersHistory = "";

                    for (int i = 0; i < MainActivityFragment.appState.settings.maxJokers; i++) {

                        if (!numberViews.jokers[i].getText()
                                .toString().equals(getString(R.string.jokerDefaultNull))) {

                            columnJokers.put(jokersFound, numberViews.jokers[i].getText().toString());
                            userColumnJokersHistory += "," + numberViews.jokers[i].getText().toString();
                            jokersFound++;
                        }
                    }

                    if (userColumnJokersHistory.length() > 0) {

                        userColumnJokersHistory = userColumnJokersHistory.substring(1);

                        new PopupDialogHelper(getActivity(), "jallevo.timemanianumbers.db",
                                MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                                null, rootView).showUpgradePopup(columnJokers, userColumnJokersHistory,
                                drawIdView.getText().toString(), "", "");

                    } else {

                        PrefsUtil.showMessage(getActivity(), getString(R.string.noNumberSelected),
                                0, true);
                    }


                } else {

                    // The loop goes through every number position without breaking, and each
                    // branch compares the clicked ID with one view at position i.
                    for (int i = 0; i < MainActivityFragment.appState.settings.maxNumbers; i++) {

                        if (v.getId() == numberViews.numbers[i].getId()) {

                            // A filled number toggles its selection. A position still showing the
                            // placeholder opens the value dialog so a number can be typed in.
                            if (!numberViews.numbers[i].getText()
                                    .toString().equals(getString(R.string.numberDefaultNull))) {

                                toggleNumber(i, drawIdView.getText().toString(), false);

                            } else {

                                showValueDialog(i, drawIdView.getText().toString(), false,
                                        limitedByStandardCheckBox.isChecked());
                            }

                        } else if (v.getId() == numberViews.numberStats[i].getId()) {

                            // A stats cell that still shows the stats placeholder has nothing to
                            // display. Otherwise the number is parsed from the number view at the
                            // same position, so that view must hold an integer by now. In the four
                            // stats branches, joker cells pass true as the first flag and
                            // extra-stats cells pass true as the second.
                            if (!numberViews.numberStats[i].getText()
                                    .toString().equals(getString(R.string.statsDefaultNull))) {

                                new PopupDialogHelper(getActivity(),
                                        "jallevo.timemanianumbers.db",
                                        MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                                        null, rootView).createUpgradePopup(
                                        Integer.parseInt(numberViews.numbers[i].getText().toString()),
                                        numberViews.numberStats[i].getText().toString(),
                                        numberViews.numberExtraStats[i].getText().toString(),
                                        false, false);

                            } else {

                                PrefsUtil.showMessage(getActivity(), getString(R.string.noNumberSelected),
                                        0, true);

                            }

                        } else if (v.getId() == numberViews.numberExtraStats[i].getId()) {

                            if (!numberViews.numberExtraStats[i].getText()
                                    .toString().equals(getString(R.string.statsDefaultNull))) {

                                new PopupDialogHelper(getActivity(),
                                        "jallevo.timemanianumbers.db",
                                        MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                                        null, rootView).createUpgradePopup(
                                        Integer.parseInt(numberViews.numbers[i].getText().toString()),
                                        numberViews.numberStats[i].getText().toString(),
                                        numberViews.numberExtraStats[i].getText().toString(),
                                        false, true);

                            } else {

                                PrefsUtil.showMessage(getActivity(), getString(R.string.noNumberSelected),
                                        0, true);
                            }
                        }
                    }

                    // Works the same way as the number loop, but runs over maxJokers positions and
                    // compares against the joker placeholder.
                    for (int i = 0; i < MainActivityFragment.appState.settings.maxJokers; i++) {

                        if (v.getId() == numberViews.jokers[i].getId()) {

                            if (!numberViews.jokers[i].getText()
                                    .toString().equals(getString(R.string.jokerDefaultNull))) {

                                toggleNumber(i, drawIdView.getText().toString(), true);

                            } else {

                                showValueDialog(i, drawIdView.getText().toString(), true,
                                        limitedByStandardCheckBox.isChecked());

                            }

                        } else if (v.getId() == numberViews.jokerStats[i].getId()) {

                            if (!numberViews.jokerStats[i].getText()
                                    .toString().equals(getString(R.string.statsDefaultNull))) {

                                new PopupDialogHelper(getActivity(),
                                        "jallevo.timemanianumbers.db",
                                        MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                                        null, rootView).createUpgradePopup(
                                        Integer.parseInt(numberViews.jokers[i].getText().toString()),
                                        numberViews.jokerStats[i].getText().toString(),
                                        numberViews.jokerExtraStats[i].getText().toString(),
                                        true, false);

                            } else {

                                PrefsUtil.showMessage(getActivity(), getString(R.string.noNumberSelected),
                                        0, true);

                            }

                        } else if (v.getId() == numberViews.jokerExtraStats[i].getId()) {

                            if (!numberViews.jokerExtraStats[i].getText()
                                    .toString().equals(getString(R.string.statsDefaultNull))) {

                                new PopupDialogHelper(getActivity(),
                                        "jallevo.timemanianumbers.db",
                                        MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                                        null, rootView).createUpgradePopup(
                                        Integer.parseInt(numberViews.jokers[i].getText().toString()),
                                        numberViews.jokerStats[i].getText().toString(),
                                        numberViews.jokerExtraStats[i].getText().toString(),
                                        true, true);

                            } else {

                                PrefsUtil.showMessage(getActivity(), getString(R.string.noNumberSelected),
                                        0, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores in a fixed order. The counts come first, because the view restores below loop up to
     * maxNumbers and maxJokers. Then come the generate state and the rejected list, and last the
     * views, the archive and the filter views. A missing count key keeps the current setting.
     */
    private void restoreState(Bundle savedInstanceState) {

        MainActivityFragment.appState.settings.maxNumbers = savedInstanceState
                .getInt("maxNumbersToBundle", MainActivityFragment.appState.settings.maxNumbers);

        MainActivityFragment.appState.settings.maxJokers = savedInstanceState
                .getInt("maxJokersToBundle", MainActivityFragment.appState.settings.maxJokers);

        FilterViews.restoreGenerateState(generateState, savedInstanceState);

        rejectedGeneratedNumbers = savedInstanceState
                .getStringArrayList("rejectedGeneratedNumbersStoreToBundle");

        rejectedGeneratedNumbersHash = savedInstanceState
                .getInt("rejectedGeneratedNumbersHASHcodeStoreToBundle");

        FilterViews.restoreNumberViews(MainActivityFragment.appState, getActivity(), rootView, numberViews,
                savedInstanceState, MainActivityFragment.statsChosen);

        // Redraws with error messages on, once the bundle's values are back in the number views.
        this.refreshNumberViews(false, true);
        loadUserArchive(savedInstanceState.getString("userArchiveDrawIDToBundle"), "");

        FilterViews.initNumberViews(getActivity(), MainActivityFragment.appState, rootView,
                numberViews);

        // Rebuilds the options menu, so onCreateOptionsMenu runs again and re-reads the user
        // level.
        getActivity().invalidateOptionsMenu();

        FilterViews.updateFilterViews(getActivity(), MainActivityFragment.appState, rootView, numberViews,
                generateState, false, true);
    }

    /**
     * Flips the selection at one position. Deselecting always happens and restores the plain
     * number or joker colour. Selecting happens only if FilterViews.selectNumber returns true; if
     * it returns false, the state is left as it was. In both cases the number views and the filter
     * summary are redrawn afterwards.
     */
    private void toggleNumber(final int numberColumnPos, final String drawIDInput, boolean isJoker) {

        if (isJoker ? generateState.selectedJokers[numberColumnPos]
                : generateState.selectedNumbers[numberColumnPos]) {

            if (isJoker) {

                generateState.selectedJokers[numberColumnPos] = false;
                numberViews.jokers[numberColumnPos].setTextColor(getResources().getColor(R.color.jockerColor));

            } else {

                generateState.selectedNumbers[numberColumnPos] = false;
                numberViews.numbers[numberColumnPos].setTextColor(getResources().getColor(R.color.numbersColor));

            }


        } else {

            if (FilterViews.selectNumber(getActivity(), MainActivityFragment.appState,
                    "jallevo.timemanianumbers.db", numberViews, isJoker, limitedByStandardCheckBox.isChecked(),
                    generateState.selectedNumbers, numberColumnPos, drawIDInput, isJoker)) {

                if (isJoker) {

                    generateState.selectedJokers[numberColumnPos] = true;

                } else {

                    generateState.selectedNumbers[numberColumnPos] = true;
                }
            }
        }

        this.refreshNumberViews(false, true);

        FilterViews.updateFilterViews(getActivity(), MainActivityFragment.appState, rootView, numberViews, generateState, true,
                false);
    }

    /**
     * Builds a dialog that cannot be cancelled, for typing a value at one position. The positive
     * button is set before setupValueDialog runs, and setupValueDialog receives the current
     * selection and exclusion arrays.
     */
    private void showValueDialog(final int numberColumnPos,
                                 final String drawIDInput,
                                 final boolean isJoker, final boolean onlyEnteredDrawID) {

        final FilterViews.ValueDialog dialog = FilterViews.createValueDialog(getActivity());

        dialog.builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.wordAcceptValueWindowButton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog2, int which) {

                        DialogHelper.hideKeyboard(getActivity(), dialog.input);

                        String inputValue = dialog.input.getText().toString();

                        // An empty input, or one that applyValue rejects, only dismisses the
                        // dialog. An accepted value also starts a ColumnTask.
                        if (inputValue.length() > 0) {

                            boolean okChecked = FilterViews.applyValue(getActivity(),
                                    MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                                    rootView, numberViews, MainActivityFragment.statsChosen,
                                    dialog.checkBox.isChecked(), limitedByStandardCheckBox.isChecked(),
                                    GenerateFragment.this,
                                    GenerateFragment.this,
                                    GenerateFragment.this,
                                    generateState,
                                    numberColumnPos, drawIDInput, isJoker, inputValue);

                            if (okChecked) {

                                dialog2.dismiss();

                                // The criteria are built after applyValue, so the new value is
                                // already part of them. The trailing flags are true, false here,
                                // against false, false for a generation started from the button.
                                FilterCriteria fC = FilterViews.buildFilterCriteria(getActivity(), MainActivityFragment.appState,
                                        generateState, numberViews,
                                        ((MainActivityFragment) getActivity()).getFilterHelper(),
                                        drawIdView, limitedByStandardCheckBox, selectedNumbersCheckBox,
                                        selectedJokersCheckBox, excludedNumbersCheckBox, excludedJokersCheckBox,
                                        selectedNumbersSeekBar, true, false);

                                fC.generateResult = generateResult;

                                FilterViews.ColumnTask columnTask = new FilterViews.ColumnTask(getActivity(),
                                        MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                                        rootView, MainActivityFragment.statsChosen,
                                        numberViews, generateState,
                                        GenerateFragment.this,
                                        GenerateFragment.this,
                                        GenerateFragment.this,
                                        GenerateFragment.this);

                                // A new ColumnTask is created for each accepted value and runs on
                                // the thread pool, like a generation.
                                columnTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fC);

                                // Returns so that the dismiss below is not called a second time on
                                // the same dialog.
                                return;
                            }
                        }

                        dialog2.dismiss();
                    }
                });

        FilterViews.setupValueDialog(getActivity(), MainActivityFragment.appState,
                dialog,
                numberViews, generateState.selectedNumbers, generateState.selectedJokers,
                generateState.excludedNumbers, generateState.excludedJokers,
                numberColumnPos, isJoker, onlyEnteredDrawID);
    }

    /**
     * Reads the current filter settings from the activity's FilterHelper into a new
     * FilterCriteria. DetailsDialog then decides whether the clicked ID has anything to show.
     * Callers treat false as nothing shown and display a message instead.
     */
    private boolean showStatsForView(View v) {

        PurchaseHelper.Popup popupHolder = new PopupDialogHelper(getActivity(),
                "jallevo.timemanianumbers.db", MainActivityFragment.appState,
                MainActivityFragment.iapAvailable, null, rootView)
                .createPurchasePopup();

        FilterHelper filterHelper = ((MainActivityFragment) getActivity()).getFilterHelper();

        FilterCriteria filterCriteria = new FilterCriteria(MainActivityFragment.appState);
        FilterActions.readCriteria(filterHelper, filterCriteria, true);

        return DetailsDialog.show(getActivity(), MainActivityFragment.appState,
                popupHolder, v.getId(), filterCriteria,
                filterHelper, rootView);
    }

    /**
     * Lets tasks and dialogs redraw the filter views from the current generateState, with the same
     * flags used after a restore.
     */
    @Override
    public void refreshFilters() {

        FilterViews.updateFilterViews(getActivity(), MainActivityFragment.appState, rootView,
                numberViews, generateState, false, true);
    }

    /**
     * Replaces the state object. A state loaded from a saved selection is stored under the current
     * draw ID. Any other state moves the selected-numbers seek bar to match it instead.
     */
    @Override
    public void setGenerateState(FilterViews.GenerateState gState, boolean loadedFromSelection) {

        this.generateState = gState;

        if (loadedFromSelection) {

            FilterViews.storeUserSelection(getActivity(), this.generateState, drawIdView.getText().toString());

        } else {

            FilterViews.updateSeekBar(MainActivityFragment.appState, selectedNumbersSeekBar, gState);
        }
    }

    @Override
    public FilterViews.GenerateState getGenerateState() {
        return generateState;
    }

    /**
     * Returns the field itself, so anything the caller adds stays in the list for the next run
     * with the same criteria hash.
     */
    @Override
    public ArrayList<String> getRejectedGeneratedNumbers() {
        return rejectedGeneratedNumbers;
    }

    /**
     * When the activity is recreated, restores from the bundle saved under SCREEN_GENERATE. The
     * field is cleared afterwards, so onDestroyView is free to save again.
     */
    @Override
    public void onActivityCreated(Bundle state) {

        super.onActivityCreated(state);

        if (state != null) {

            savedScreenState = state.getBundle("SCREEN_GENERATE");

            restoreState(savedScreenState);
            savedScreenState = null;
        }
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

            case R.id.showHideExtraStatsViewBtn:

                FilterViews.toggleViewVisibility(rootView, 
                        R.id.extraStatsViewConteiner, 
                        R.id.showHideExtraStatsViewImg, 150);

                break;

            case R.id.showHideFilterViewBtn:

                FilterViews.toggleViewVisibility(rootView, 
                        R.id.filtersViewConteiner, 
                        R.id.showHideFilterViewImg, 200);

                break;

            case R.id.buttonGenerateFab:

                // A second tap while generating cancels the running task
                if (generateTask != null && (generateTask.getStatus()
                        == AsyncTask.Status.PENDING
                        || generateTask.getStatus()
                        == AsyncTask.Status.RUNNING)) {

                    generateTask.cancel(true);

                } else {

                    // The criteria take a snapshot of the views and state at the moment of the
                    // tap. The column count is parsed from its text view, so that view must hold
                    // an integer.
                    FilterCriteria filterCriteria = FilterViews.buildFilterCriteria(getActivity(), MainActivityFragment.appState,
                            generateState, numberViews, ((MainActivityFragment) getActivity()).getFilterHelper(),
                            drawIdView, limitedByStandardCheckBox, selectedNumbersCheckBox,
                            selectedJokersCheckBox, excludedNumbersCheckBox, excludedJokersCheckBox,
                            selectedNumbersSeekBar, false, false);

                    filterCriteria.generateResult = generateResult;

                    startGeneration(filterCriteria, Integer.valueOf(
                            ((TextView) rootView.findViewById(R.id.countColumnsToGenerate)).getText().toString()));

                }
                break;

            case R.id.cbUSelectedNumbers:

                // The selected-numbers checkbox and the limited-by-standard checkbox are handled
                // together, because each one's state affects the other.
                FilterViews.onSelectedNumbersClicked(MainActivityFragment.appState,
                        generateState, selectedNumbersCheckBox,
                        limitedByStandardCheckBox);

                break;

            case R.id.cbLimitedByStandard:

                FilterViews.onLimitedByStandardClicked(getActivity(),
                        MainActivityFragment.appState, generateState, numberViews,
                        selectedNumbersCheckBox, limitedByStandardCheckBox);

                break;

            case R.id.userChosenExcludedCombinationsContainer:

                PurchaseHelper.showExcludedCombinationsDialog(getActivity(), MainActivityFragment.appState,
                        this, generateState);
                return;

            case R.id.countColumnsToGenerate:
                PurchaseHelper.selectColumnsToGenerate(getActivity(), MainActivityFragment.appState, rootView);
                return;

            case R.id.countGenerate:

                // The slider popup opens with the current number and joker counts and the draw ID
                // parsed from drawIdView.
                PopupDialogHelper.showSliderPopup(getActivity(),
                        MainActivityFragment.appState, (ScrollView) rootView.findViewById(R.id.appMainLayout),
                        (TextView) rootView.findViewById(R.id.countGenerate),
                        MainActivityFragment.appState.settings.maxNumbers,
                        MainActivityFragment.appState.settings.maxJokers,
                        Integer.valueOf(drawIdView.getText().toString()));

                return;

            case R.id.btnDrawIDToStoreCol:

                PurchaseHelper.selectDrawIdToStore(getActivity(), "jallevo.timemanianumbers.db",
                        MainActivityFragment.appState, (ScrollView) rootView.findViewById(R.id.appMainLayout),
                        (TextView) rootView.findViewById(R.id.txtViewDrawIDToStoreCol),
                        (TextView) rootView.findViewById(R.id.txtViewNextDrawColCount));

                return;

            default:

                // Plays the two shared static animations, then fetches results for the single draw
                // ID shown in the store field. Every displayed number and joker is compared,
                // placeholders included.
                if (v.getId() == R.id.addColumnButton) {

                    ((TextView) rootView.findViewById(R.id.txtViewNextDrawColPlusIcon)).startAnimation(plusIconAnimation);

                    ((TextView) rootView.findViewById(R.id.txtViewNextDrawColCount)).startAnimation(shrinkExpandAnimation);

                    int[] drawIdsToFetchResults = new int[]{
                            Integer.valueOf(((TextView) rootView.findViewById(R.id.txtViewDrawIDToStoreCol))
                                    .getText().toString())};
                    String[] foundNumbers = new String[MainActivityFragment.appState.settings.maxNumbers];

                    for (int i = 0; i < MainActivityFragment.appState.settings.maxNumbers; i++) {
                        foundNumbers[i] = numberViews.numbers[i].getText().toString();
                    }

                    String[] foundJokers = new String[MainActivityFragment.appState.settings.maxJokers];

                    for (int i = 0; i < MainActivityFragment.appState.settings.maxJokers; i++) {
                        foundJokers[i] = numberViews.jokers[i].getText().toString();
                    }

                    fetchDrawResults(drawIdsToFetchResults, foundNumbers, foundJokers);

                    return;

                } else if (v.getId() == R.id.userChosenNumbersInfo
                        || v.getId() == R.id.userChosenJokersInfo) {

                    // The details open when either info view is enabled and either details text is
                    // non-empty; the enabled view and the non-empty text need not belong to the
                    // same pair.
                    if ((((TextView) rootView.findViewById(R.id.userChosenNumbersInfo))
                            .isEnabled()
                            || ((TextView) rootView.findViewById(R.id.userChosenJokersInfo))
                            .isEnabled())
                            && (((TextView) rootView.findViewById(R.id.userChosenNumbersDetails))
                            .getText().toString().length() > 0
                            || ((TextView) rootView.findViewById(R.id.userChosenJokersDetails))
                            .getText().toString().length() > 0)) {

                        FilterViews.showUserChosenDetails(MainActivityFragment.appState, rootView);
                    }

                    return;

                } else if (DialogHelper.containsViewId(numberViews.jokerStats, v.getId())
                        || DialogHelper.containsViewId(numberViews.jokerExtraStats, v.getId())
                        || DialogHelper.containsViewId(numberViews.numberStats, v.getId())
                        || DialogHelper.containsViewId(numberViews.numberExtraStats, v.getId())) {

                    // Stats cells use the smaller min2 animation, played on the tapped cell
                    // itself.
                    Animation buttonAnimation = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.button_anim_shrink_expand_min2);

                    TextView btnNew = (TextView) v;

                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            if (v.getId() == R.id.txtViewuseCustomFromStatsTitle) {

                                ScreenHelper.showCustomFromStats(getActivity(), MainActivityFragment.appState,
                                        GenerateFragment.this, generateState, null, null);

                            } else {

                                handleNumberClick(v);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Animate button
                    btnNew.startAnimation(buttonAnimation);

                } else {

                    Animation buttonAnimation = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.button_anim_shrink_expand_min);

                    // getAnimatedButton may choose a different view to animate. If it returns
                    // null, the two container IDs animate their inner label and any other view
                    // animates itself.
                    TextView btnNew = FilterViews.getAnimatedButton(v, rootView, buttonAnimation);

                    if (btnNew == null) {

                        if (v.getId() == R.id.btnUserColumnJokerHistoryMainContainer) {

                            btnNew = (TextView) rootView.findViewById(R.id.btnUserColumnJokerHistoryMain);

                        } else if (v.getId() == R.id.btnViewUserColumnNumbersHistoryMainArchiveContainer) {

                            btnNew = (TextView) rootView.findViewById(R.id.txtViewUserColumnNumbersHistoryMainUserArchive);

                        } else {

                            btnNew = (TextView) v;
                        }
                    }

                    buttonAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // The check uses v, the clicked view, rather than btnNew, so the
                            // dispatch goes by the original ID even when a label was animated.
                            if (v.getId() == R.id.txtViewuseCustomFromStatsTitle) {

                                ScreenHelper.showCustomFromStats(getActivity(), MainActivityFragment.appState,
                                        GenerateFragment.this, generateState, null, null);

                            } else {

                                handleNumberClick(v);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Animate button
                    btnNew.startAnimation(buttonAnimation);
                }
        }
    }

    /**
     * Reads the user level from preferences, defaulting to 1. A NullPointerException is logged and
     * also treated as level 1. Levels below 4 get the purchase item wired to
     * purchaseClickListener; level 4 and above hide it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        int userLevel;

        try {

            userLevel = PrefsUtil.getPreferences(getActivity())
                    .getInt("savedUserLevel", 1);

        } catch (NullPointerException e) {

            PrefsUtil.logError("Fragment onCreateOptionsMenu", e.toString());

            userLevel = 1;
        }

        inflater.inflate(R.menu.actionbar_purchase, menu);

        if (userLevel < 4) {
            FilterViews.setupPurchaseMenuItem(getActivity(), menu.findItem(R.id.actionBar_purchase_choise), userLevel)
                    .setOnClickListener(purchaseClickListener);
        } else {
            menu.findItem(R.id.actionBar_purchase_choise).setVisible(false);
        }
    }

    /**
     * The order of setup matters. generateState and generateResult must exist before the helpers
     * read them, and numberViews before the checkboxes, the restore and generation. Pending state
     * is restored before the stats panel is built, before any generation started by arguments, and
     * before the layout pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // A fresh state sized from the screen defaults. It is replaced later if the arguments ask
        // for generation to start at once.
        generateState = new FilterViews.GenerateState(MainActivityFragment.appState.screen.defaultNumbers,
                MainActivityFragment.appState.screen.defaultJokers);

        ((MainActivityFragment) getActivity()).showHtmlMessage(0, false);

        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.generate_main_container_ver_1c, container, false);

        ((MainActivityFragment) getActivity()).setMainActivityFragmentView(rootView);

        generateResult = new GenerateResult();

        MainActivityFragment mainActivity = (MainActivityFragment) getActivity();

        mainActivity.preparePurchase();

        FilterViews.initScreen(getActivity(), MainActivityFragment.appState,
                "jallevo.timemanianumbers.db", rootView,
                mainActivity, MainActivityFragment.statsChosen);

        FilterActions.updateDrawerItems(getActivity(), MainActivityFragment.appState,
                "jallevo.timemanianumbers.db",
                MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(),
                "", "");

        loadUserArchive("", "");

        // numberViews is built after initScreen, and every later step that reads number or joker
        // views depends on it.
        numberViews = new NumberViews(MainActivityFragment.appState, getActivity(), rootView);

        SeekBarHelper sbH = new SeekBarHelper();

        SeekBar sbG = (SeekBar) rootView.findViewById(R.id.sbSelectedNumbersToFind);

        // The seek bar's range is tied to the current maxNumbers. setNumberCounts passes it back
        // to FilterViews when the counts change.
        sbH.setup(sbG, (TextView) rootView.findViewById(R.id.txtViewSelectedNumbersToFind),
                null, MainActivityFragment.appState.settings.maxNumbers, -1,
                getString(R.string.selectedNumbersToFind), null);

        selectedNumbersSeekBar = sbG;

        limitedByStandardCheckBox = (CheckBox) rootView.findViewById(R.id.cbLimitedByStandard);

        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.cbUSelectedNumbers);

        ColorHelper.tintCheckBox(getActivity(), checkBox,
                getResources().getColor(R.color.numbersColor));

        selectedNumbersCheckBox = checkBox;

        checkBox = (CheckBox) rootView.findViewById(R.id.cbUSelectedJokers);

        ColorHelper.tintCheckBox(getActivity(), checkBox,
                getResources().getColor(R.color.jockerColor));

        selectedJokersCheckBox = checkBox;

        checkBox = (CheckBox) rootView.findViewById(R.id.cbSelectedExcludedNumbers);

        // The excluded checkboxes are tinted green, while the selected ones use the number and
        // joker colours that toggleNumber restores.
        ColorHelper.tintCheckBox(getActivity(), checkBox, Color.GREEN);

        excludedNumbersCheckBox = checkBox;

        checkBox = (CheckBox) rootView.findViewById(R.id.cbSelectedExcludedJokers);

        ColorHelper.tintCheckBox(getActivity(), checkBox, Color.GREEN);

        excludedJokersCheckBox = checkBox;

        FilterViews.setupCheckBoxes(rootView, this,
                limitedByStandardCheckBox, selectedNumbersCheckBox, selectedJokersCheckBox,
                excludedNumbersCheckBox, excludedJokersCheckBox);

        drawIdView = FilterViews.setupDrawIdViews(rootView, this,
                this).drawIdView;

        setupGenerateButton();

        purchaseClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                ((MainActivityFragment) getActivity()).preparePurchase();

                PurchaseHelper.showPurchaseOptions(getActivity(), ((MainActivityFragment) getActivity()),
                        MainActivityFragment.iapEnabled, MainActivityFragment.iapAvailable,
                        null, PrefsUtil.getPreferences(getActivity()).getInt("savedUserLevel", 1),
                        rootView);
            }
        };

        // The static animations are reloaded here for this activity, before restoreState or a
        // click can need them.
        shrinkExpandAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_anim_shrink_expand);

        plusIconAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_anim_shrink_expand2);

        boolean autoLoadSavedFilters = false;

        // State left pending by an earlier onDestroyView is restored here. Otherwise the number
        // views are set up fresh and the flag is set. The flag's only use is deciding whether the
        // hot/cold views get purchaseClickListener.
        if (savedScreenState != null) {

            restoreState(savedScreenState);
            savedScreenState = null;

        } else {

            FilterViews.initNumberViews(getActivity(), MainActivityFragment.appState, rootView,
                    numberViews);

            autoLoadSavedFilters = true;
        }

        new StatsPanel(getActivity(), rootView, MainActivityFragment.statsChosen,
                MainActivityFragment.appState.settings.maxNumbers, MainActivityFragment.appState);

        // Skips a new filter refresh while the activity reports that one is already running.
        if (!((MainActivityFragment) getActivity()).isFilterTaskRunning()) {

            ((MainActivityFragment) getActivity()).refreshFilters(false, false);
        }

        Bundle autoStartGeneration = this.getArguments();

        // Non-empty arguments start a generation at once. clear() then empties that same Bundle,
        // so a later recreation of the view does not generate again, and the hot/cold views get no
        // purchase listener.
        if (autoStartGeneration != null && !autoStartGeneration.isEmpty()) {

            generateState = FilterViews.loadGenerateStateFromArguments(getActivity(), MainActivityFragment.appState,
                    autoStartGeneration, numberViews, selectedNumbersSeekBar);

            FilterViews.updateFilterViews(getActivity(), MainActivityFragment.appState, rootView,
                    numberViews, generateState, false, true);

            FilterCriteria filterCriteria = FilterViews.buildFilterCriteria(getActivity(), MainActivityFragment.appState,
                    generateState, numberViews, ((MainActivityFragment) getActivity()).getFilterHelper(),
                    drawIdView, limitedByStandardCheckBox, selectedNumbersCheckBox,
                    selectedJokersCheckBox, excludedNumbersCheckBox, excludedJokersCheckBox,
                    selectedNumbersSeekBar, false, false);

            startGeneration(filterCriteria, Integer.valueOf(
                    ((TextView) rootView.findViewById(R.id.countColumnsToGenerate)).getText().toString()));

            autoStartGeneration.clear();

            autoLoadSavedFilters = false;

        } else {

            // Without arguments, the number and filter views are just redrawn from the current
            // state.
            refreshNumberViews(false, true);

            FilterViews.updateFilterViews(getActivity(), MainActivityFragment.appState, rootView,
                    numberViews, generateState, false, true);
        }

        // Hides the controls listed for this screen before the layout is applied.
        FilterViews.setControlsVisibility(rootView, MainActivityFragment.appState.screen.fragmentControlIds,
                View.GONE, MainActivityFragment.appState.screen.fragmentLayoutIds);

        ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager,
                rootView, 0);

        // The number of draws for hot/cold comes from preferences and defaults to 20.
        FilterViews.setupHotColdViews(getActivity(), rootView, MainActivityFragment.appState,
                autoLoadSavedFilters ? purchaseClickListener : null, Color.DKGRAY,
                PrefsUtil.getPreferences(getActivity()).getInt("hotColdNoOfDraws", 20));

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // A pending or running generation is cancelled with interruption before its views are
        // destroyed.
        if (generateTask != null && (generateTask.getStatus() == AsyncTask.Status.PENDING
                || generateTask.getStatus() == AsyncTask.Status.RUNNING)) {

            generateTask.cancel(true);
        }

        if (savedScreenState == null) {

            // Saved only when no state is pending, and only here, so a view destroyed while the
            // fragment stays on the back stack hands this bundle to the next onCreateView. A
            // restore from onActivityCreated clears savedScreenState too, as onCreateView does.
            // When rootView is null the activity's main view is read instead.
            savedScreenState = FilterViews.saveScreenState(getActivity(), MainActivityFragment.appState,
                    rootView == null ? ((MainActivityFragment) getActivity()).getContentView()
                            : rootView,
                    numberViews, MainActivityFragment.statsChosen, generateState,
                    rejectedGeneratedNumbers, rejectedGeneratedNumbersHash);
        }

        super.onDestroyView();
    }

    /**
     * Long clicks go to the shared handler first, with the long flag set. After that, add-column
     * opens the multiple-draws dialog, the excluded-combinations container lists them, and any
     * other view opens the value dialog or its stats.
     */
    @Override
    public boolean onLongClick(View v) {

        if (FilterViews.handleCommonClick(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", rootView,
                MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(),
                v.getId(), true)) {

            return true;

        } else if (v.getId() == R.id.addColumnButton) {

            // Takes the same snapshot of displayed numbers and jokers as the short add-column
            // click, but the number of draws is chosen in the dialog.
            String[] foundNumbers = new String[MainActivityFragment.appState.settings.maxNumbers];

            for (int i = 0; i < MainActivityFragment.appState.settings.maxNumbers; i++) {
                foundNumbers[i] = numberViews.numbers[i].getText().toString();
            }

            String[] foundJokers = new String[MainActivityFragment.appState.settings.maxJokers];

            for (int i = 0; i < MainActivityFragment.appState.settings.maxJokers; i++) {
                foundJokers[i] = numberViews.jokers[i].getText().toString();
            }

            showMultipleDrawsDialog(getActivity(),
                    (ScrollView) rootView.findViewById(R.id.appMainLayout),
                    (TextView) rootView.findViewById(R.id.txtViewNextDrawColCount),
                    Integer.valueOf(((TextView) rootView.findViewById(R.id.txtViewDrawIDToStoreCol))
                            .getText().toString()), foundNumbers, foundJokers);
            return true;

        } else if (v.getId() == R.id.userChosenExcludedCombinationsContainer) {

            FilterViews.showExcludedCombinations(getActivity(), generateState, drawIdView.getText().toString(), this);

            return true;

        } else {

            // A long click on a number or joker opens the value dialog, anything else shows its stats
            boolean showStatsForNumber = true;

            // Once a position has opened its dialog, showStatsForNumber blocks any further match,
            // and the jokers and the stats fallback are skipped.
            for (int i = 0; i < MainActivityFragment.appState.settings.maxNumbers; i++) {

                if (showStatsForNumber && v.getId() == numberViews.numbers[i].getId()) {

                    showValueDialog(i, drawIdView.getText().toString(), false, limitedByStandardCheckBox.isChecked());
                    showStatsForNumber = false;
                }
            }

            if (showStatsForNumber) {

                for (int i = 0; i < MainActivityFragment.appState.settings.maxJokers; i++) {

                    if (showStatsForNumber && v.getId() == numberViews.jokers[i].getId()) {

                        showValueDialog(i, drawIdView.getText().toString(), true, limitedByStandardCheckBox.isChecked());
                        showStatsForNumber = false;
                    }
                }
            }

            if (showStatsForNumber) {

                showStatsForView(v);
            }
        }

        // The branches that open a value dialog or stats consume the long press too, so no click
        // follows on release.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Only the drawer item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {

            case R.id.actionBar_filters_drawer:
                ((MainActivityFragment) getActivity()).toggleDrawer();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Builds the bundle under SCREEN_GENERATE, the key onActivityCreated reads. If rootView is
        // null, the activity's content view is used instead.
        savedScreenState = FilterViews.saveScreenState(getActivity(), MainActivityFragment.appState,
                rootView == null ? ((MainActivityFragment) getActivity()).getContentView()
                        : rootView,
                numberViews, MainActivityFragment.statsChosen, generateState,
                rejectedGeneratedNumbers, rejectedGeneratedNumbersHash);

        outState.putBundle("SCREEN_GENERATE", savedScreenState);
        // Only the bundle keeps it, so a later onDestroyView saves the screen as it is then.
        savedScreenState = null;

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Sets the screen name on each start, not only on first creation.
        MainActivityFragment.setScreenName(getActivity(),
                getResources().getString(R.string.screenMain));
    }

    /**
     * Shows a popup whose seek bar starts from the stored count, and passes 2 and the screen's
     * column limit to the popup helper. Saving stores the progress and fetches a run of
     * consecutive draws. For example, initialDrawID 1500 with progress 3 gives five IDs, 1500 to
     * 1504.
     */
    public void showMultipleDrawsDialog(Context context, ScrollView layout,
                                        TextView initialDrawIDView, final int initialDrawID,
                                        final String[] foundNumbers, final String[] foundJokers) {

        final SharedPreferences prefs = PrefsUtil.getPreferences(context);

        final PurchaseHelper.Popup holder = PurchaseHelper.showMultipleDrawsPopup(context, layout,
                initialDrawIDView, 2, MainActivityFragment.appState.screen.columnLimit,
                prefs.getInt("userArciveMultipleDrawsStoredCount", 0));

        final SeekBar sb = (SeekBar) holder.view.findViewById(R.id.sbUserArciveMultipleDraws);

        Button btnMultipleDrawsCount = (Button) holder.view.findViewById(R.id.saveUserArciveMultipleDrawsCount);

        btnMultipleDrawsCount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // apply() writes in the background. The saved progress becomes the popup's
                // starting value next time.
                prefs.edit().putInt("userArciveMultipleDrawsStoredCount", sb.getProgress()).apply();

                // The seek bar starts at two draws
                int multipleDrawsIds = sb.getProgress() + 2;

                int[] drawIdsToFetchResults = new int[multipleDrawsIds];

                for (int i = 0; i < multipleDrawsIds; i++) {
                    drawIdsToFetchResults[i] = initialDrawID + i;
                }

                // The snapshot of numbers and jokers captured when the dialog opened is used, even
                // if the screen changed while it was open.
                fetchDrawResults(drawIdsToFetchResults, foundNumbers, foundJokers);

                holder.dialog.dismiss();
            }
        });
    }

    /**
     * The views are updated for the new counts before the settings change, so updateNumberCounts
     * can still read the old maxNumbers and maxJokers from appState while it works.
     */
    public void setNumberCounts(int newNumbers, int newJokers) {

        FilterViews.updateNumberCounts(getActivity(), rootView,
                MainActivityFragment.appState, numberViews,
                this.selectedNumbersSeekBar, newNumbers, newJokers, GenerateFragment.this,
                GenerateFragment.this, MainActivityFragment.statsChosen);

        MainActivityFragment.appState.settings.maxNumbers = newNumbers;
        MainActivityFragment.appState.settings.maxJokers = newJokers;
    }
}
