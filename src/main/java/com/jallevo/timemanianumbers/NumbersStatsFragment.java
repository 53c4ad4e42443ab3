/*
 * Shows per-number draw statistics for standard and joker numbers in one sortable list, and lets
 * the user mark each number as selected, standard or excluded, which feeds a combinations count.
 * onCreateView restores the selection from fragment arguments or preferences and calls loadData,
 * whose background task fills the two NumberStat arrays; on completion, refreshStatsList turns
 * them into list rows and refreshCombinations runs. Every mark change goes through setNumberState,
 * which wraps the shared fields in a SelectionState for StatsHelper, copies the result back and
 * refreshes combinations when asked to. The code assumes a fixed list layout: standard header at
 * 0, standard rows 1 to numbersCount, joker header at numbersCount + 1, joker rows after it. Only
 * the combinations task is kept in loadTask, and a new refresh or onDestroyView cancels it.
 */
package com.jallevo.timemanianumbers;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevo.educatednumbers.AppState;
import com.jallevo.educatednumbers.CombinationUtils;
import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.DrawableUtils;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.FilterCriteria;
import com.jallevo.educatednumbers.FilterHelper;
import com.jallevo.educatednumbers.MainActivityListener;
import com.jallevo.educatednumbers.NumberRow;
import com.jallevo.educatednumbers.NumbersStatsAdapter;
import com.jallevo.educatednumbers.NumbersStatsCallbacks;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PurchaseHelper;
import com.jallevo.educatednumbers.StatsHelper;
import com.jallevo.educatednumbers.TextStyler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Also serves as the click listener for number views and sort headers, and as the
 * NumbersStatsCallbacks target handed to StatsHelper and PurchaseHelper, which call back into
 * loadData, refreshCombinations and applyCombinations.
 */
public class NumbersStatsFragment extends Fragment implements OnClickListener, NumbersStatsCallbacks {

    /**
     * Current selected, standard and excluded numbers and jokers; it is replaced wholesale by
     * restoreState after each state change, so other code must not hold on to an old reference.
     */
    CombinationUtils.Selection combinations;
    View rootView;
    /**
     * Sized from settings in onCreateView and then replaced by the background read in loadData;
     * row building and sorting use whatever arrays these fields hold at the time.
     */
    StatsHelper.NumberStat[] standardNumberStats;
    StatsHelper.NumberStat[] jokerNumberStats;
    /**
     * Each sort key holds 1 or 2 and flips between them on header clicks; onCreateView starts with
     * number = 1.
     */
    StatsHelper.SortOrder statsDelayOptions;
    TextView[] standardNumberViews;
    TextView[] jokerNumberViews;
    MainActivityListener listener;
    /**
     * Both stay null until onCreateOptionsMenu runs, and are passed to updateMenuItems as they
     * are.
     */
    MenuItem numbersMenuItem;
    MenuItem jokersMenuItem;
    /**
     * Holds only the task started by refreshCombinations; the loadData task is not stored here.
     */
    StatsHelper.CombinationsTask loadTask;

    /**
     * Builds the details popup for one list row, showing only the mark actions that change the
     * row's current state, and a button that swaps to the other statistics view of the same
     * number.
     */
    private void showNumberDetails(final Context ctx, final AppState appState,
                                   final String DB_NAME, final View anchor,
                                   final NumberRow row, final int rowPosition,
                                   final boolean isAdmin,
                                   final boolean advancedPurchased, final boolean chose,
                                   final boolean isJoker) {

        // Tablet layouts double the header height below; for example, chose = true on a tablet
        // gives dpToPx(25) * 2 pixels.
        int marginRatio = MainActivityFragment.isTablet ? 2 : 1;

        final PurchaseHelper.Popup popUp = new PopupDialogHelper(ctx, DB_NAME, appState, advancedPurchased, null, anchor)
                .createUpgradePopup(Integer.parseInt(row.getNumberText()),
                        row.getStatsData(), row.getLabel(), isJoker, chose);
        int popupHeaderHeight = DialogHelper.dpToPx(ctx, chose ? 25 : 37) * marginRatio;
        DialogHelper.setHeaderSize(popUp.view, (LinearLayout) popUp.view.findViewById(R.id.headerTitleNumberHistory), popupHeaderHeight, popupHeaderHeight);

        ((LinearLayout) popUp.view.findViewById(R.id.btnNumbersStatsActionsContainer)).setVisibility(View.VISIBLE);

        // Joker rows are checked against the three joker lists and standard rows against the three
        // number lists, because the same number text can occur in both groups.
        StatsHelper.NumberState selectionState = isJoker ?
                StatsHelper.getNumberState(Integer.parseInt(row.getNumberText()), combinations.selectedJokers, combinations.standardJokers, combinations.excludedJokers) :
                StatsHelper.getNumberState(Integer.parseInt(row.getNumberText()), combinations.selectedNumbers, combinations.standardNumbers, combinations.excludedNumbers) ;

        Button actionBtn = (Button) popUp.view.findViewById(R.id.btnNumbersStatsActionsSetDeselected);
        // A number in none of the three states has nothing to clear, so the clear button is
        // hidden.
        if (!selectionState.isSelected && !selectionState.isStandard && !selectionState.isExcluded) {
            actionBtn.setVisibility(View.GONE);
        } else {
            // Keeps only the label's first word, and picks the icon by priority: excluded first,
            // then standard, then selected.
            actionBtn.setText(actionBtn.getText().toString().split(" ")[0]);
            actionBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    ctx.getResources().getDrawable(selectionState.isExcluded ? R.drawable.numbers_stats_clear_excluded :
                            (selectionState.isStandard ? R.drawable.numbers_stats_unset_standard : R.drawable.numbers_stats_clear_selected)), null, null);
            actionBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All four flags off with refreshNumbersCount true clears the mark and lets
                    // setNumberState refresh the counts before the popup closes.
                    setNumberState(rowPosition, row.getNumberText(), isJoker, false, false, false, true, false);
                    popUp.dialog.dismiss();
                }
            });
        }

        actionBtn = (Button) popUp.view.findViewById(R.id.btnNumbersStatsActionsSetSelected);
        // Already plainly selected numbers need no select button; standard numbers still get it,
        // so they can be moved to plain selection.
        if (selectionState.isSelected && !selectionState.isStandard) {
            actionBtn.setVisibility(View.GONE);
        } else {
            // Reads the label of the standard button while it still has spaces; that button's
            // spaces become newlines further down, and split(" ") would then no longer cut out the
            // first word.
            actionBtn.setText(((Button) (popUp.view.findViewById(R.id.btnNumbersStatsActionsSetSelectedStandard))).getText().toString().split(" ")[0]);
            Drawable selectedDrawable = ctx.getResources().getDrawable(R.drawable.nums_stats_selected);
            DrawableUtils.tint(selectedDrawable, ctx.getResources().getColor(isJoker ? R.color.bgJokersColor : R.color.bgNumbersColor));
            actionBtn.setCompoundDrawablesWithIntrinsicBounds(null, selectedDrawable, null, null);
            actionBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNumberState(rowPosition, row.getNumberText(), isJoker, true, false, false, true, false);
                    popUp.dialog.dismiss();
                }
            });
        }

        actionBtn = (Button) popUp.view.findViewById(R.id.btnNumbersStatsActionsSetSelectedStandard);
        // The standard and exclude actions appear only when the number is not already in that
        // state, and their two-word labels wrap onto two lines.
        if (!selectionState.isStandard) {
            actionBtn.setText((actionBtn.getText().toString()).replace(" ", "\n"));
            actionBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNumberState(rowPosition, row.getNumberText(), isJoker, false, true, false, true, false);
                    popUp.dialog.dismiss();
                }
            });
        } else {
            actionBtn.setVisibility(View.GONE);
        }

        actionBtn = (Button) popUp.view.findViewById(R.id.btnNumbersStatsActionsSetExcluded);
        if (!selectionState.isExcluded) {
            actionBtn.setText((actionBtn.getText().toString()).replace(" ", "\n"));
            actionBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNumberState(rowPosition, row.getNumberText(), isJoker, false, false, true, true, false);
                    popUp.dialog.dismiss();
                }
            });
        } else {
            actionBtn.setVisibility(View.GONE);
        }

        actionBtn = (Button) popUp.view.findViewById(R.id.btnNumbersStatsShowNewStatsPopUp);
        // chose picks which popup is showing (total view when true, delay view when false), so
        // this button names and opens the other one.
        actionBtn.setText(ctx.getString(chose ? R.string.numbersStatsNumberCountDelayButton : R.string.numbersStatsNumberHistoryTitleButton));
        actionBtn.setCompoundDrawablesWithIntrinsicBounds(
                null,
                ctx.getResources().getDrawable(chose ? R.drawable.counter_numbers_small : R.drawable.numbers_info_mini),
                null,
                null);
        actionBtn.setVisibility(View.VISIBLE);
        // Dismisses this dialog, then recurses with chose inverted, so at most one details popup
        // is open at a time.
        actionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide current popup
                popUp.dialog.dismiss();
                // Show new popup
                showNumberDetails(ctx, appState, DB_NAME, anchor, row, rowPosition, isAdmin, advancedPurchased, !chose, isJoker);
            }
        });

        DialogHelper.setContainerVisible(popUp.view, R.id.historyDataWindowsButtonsContainer, true);

    }

    /**
     * Clears every mark in one group by calling setNumberState for each stats entry, using
     * refreshOnInitOnly true and no count refresh. Rows are addressed from the group's first data
     * row: 1 for standard numbers, numbersCount + 2 for jokers, which skips both headers. For
     * example, with numbersCount 30, joker rows start at position 32.
     */
    private void clearSelections(boolean isJokers) {
        if (isJokers) {
            int rowsOffset = MainActivityFragment.appState.settings.numbersCount + 2;
            for (int i = 0; i < jokerNumberStats.length; i++) {
                setNumberState(i + rowsOffset, String.valueOf(jokerNumberStats[i].number), true, false, false, false, false, true);
            }
        } else {
            int rowsOffset = 1;
            for (int i = 0; i < standardNumberStats.length; i++) {
                setNumberState(i + rowsOffset, String.valueOf(standardNumberStats[i].number), false, false, false, false, false, true);
            }
            // Only the standard branch recomputes combinations afterwards, using the column count
            // shown in the view; that text must parse as an integer, or Integer.valueOf throws
            // NumberFormatException.
            refreshCombinations(0, "", Integer.valueOf(((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).getText().toString()));
        }
    }

    /**
     * Central path for every mark change. It snapshots the fragment fields, lets StatsHelper apply
     * the change to that snapshot and the views, then adopts the snapshot's selection and stats.
     * The order matters: updateMenuItems reads newState.summary, and the refresh below depends on
     * newState.refreshNeeded, both read after updateNumberState has run.
     */
    private void setNumberState(int rowPosition, String rowId, boolean isJoker,
                                boolean isSelected, boolean isStandard, boolean isExcluded,
                                boolean refreshNumbersCount, boolean refreshOnInitOnly) {
        // The SelectionState refers to the same selection and stats objects as the fields, not
        // copies.
        StatsHelper.SelectionState newState = captureState();
        StatsHelper.updateNumberState(getActivity(), MainActivityFragment.appState,
                newState, rootView, rowPosition, rowId,
                isJoker, isSelected, isStandard, isExcluded, refreshNumbersCount, refreshOnInitOnly);
        // Refresh action bar menu items
        StatsHelper.updateMenuItems(MainActivityFragment.appState, newState.summary, rootView, numbersMenuItem, jokersMenuItem);
        // Must run before refreshCombinations, which reads combinations.standardNumbers.
        restoreState(newState);
        // The selection now lives in the preferences, so a recreated screen reads it there.
        if (getArguments() != null) getArguments().clear();
        // Refresh the combinations when the selection requires it
        if (newState.refreshNeeded) {
            // The column count is read from the view text, so it must hold a plain integer.
            refreshCombinations(newState.summary.optimiseWithDraws, newState.summary.maxCurrentlyReached,
                    Integer.valueOf(((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).getText().toString()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (MainActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onButtonPressed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Recreate the data every time the view is created
        standardNumberStats = new StatsHelper.NumberStat[MainActivityFragment.appState.settings.numbersCount];
        jokerNumberStats = new StatsHelper.NumberStat[MainActivityFragment.appState.settings.jokersCount];
        statsDelayOptions = new StatsHelper.SortOrder();
        statsDelayOptions.number = 1; // Sort by number by default
        // Set current fragment
        ((MainActivityFragment) this.getActivity()).showHtmlMessage(1, false);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.numbers_stats_main_3, container, false);
        // Initialise the description popup
        StatsHelper.initDescription(MainActivityFragment.appState, rootView, getString(R.string.successCat1), this.getActivity().getResources().getString(R.string.successCat1));
        // Set users draw history so that it marks standard and joker numbers accordingly
        ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView, 1);
        // Fetched once here for the selection, the options check and the hot/cold draw count; the
        // combinations views read the preferences again separately.
        SharedPreferences appPreferences = PrefsUtil.getPreferences(this.getActivity());
        // Fragment arguments take precedence over the selection saved in preferences, until a
        // change of the selection clears them.
        combinations = getArguments() != null && !getArguments().isEmpty() ?
                StatsHelper.selectionFromArguments(getArguments()) :
                StatsHelper.selectionFromPreferences(MainActivityFragment.appState, appPreferences);
        // The initial column count comes from the activity's first column entry; filter validation
        // defaults to on when the preference is absent.
        StatsHelper.initCombinationsViews(rootView, this,
                ((MainActivityFragment) getActivity()).getColumnNumberCounts()[0],
                        PrefsUtil.getPreferences(getActivity()).getBoolean("combinationsValidateFilters", true));

        standardNumberViews = StatsHelper.getNumberViews(rootView, false);
        jokerNumberViews = StatsHelper.getNumberViews(rootView, true);
        // Only standard number views get this fragment as click listener; the joker views are
        // passed along to the helper in onClick.
        for(int i=0; i<standardNumberViews.length; i++) {
            standardNumberViews[i].setOnClickListener(this);
        }
        LinearLayout btnNumbersHistoryRows = (LinearLayout) rootView.findViewById(R.id.selectedNumbersCompinationsCountMarkedContainer);
        btnNumbersHistoryRows.setOnClickListener(this);

        // When no statistics are chosen, no options menu is enabled and no data is read; the user
        // only sees the toast.
        if (appPreferences.getBoolean("usrChooseStats", true)) {
            this.setHasOptionsMenu(true); // Enable options menu
            // Read data from database
            loadData(R.id.numbers_stats_main_layout, appPreferences.getInt("hotColdNoOfDraws", 20));
            // Initialise current view settings (column selections, buttons, etc.)
            StatsHelper.initViewSettings(this.getActivity(), rootView, this, this);
        } else {
            Toast.makeText(this.getActivity(), getResources().getString(R.string.noDataChosenMsg), Toast.LENGTH_LONG).show();
        }
        // Draws the sort headers for the default number-ascending order even when no data is
        // loaded.
        StatsHelper statsHelper = new StatsHelper(this.getActivity(), MainActivityFragment.appState);
        statsHelper.updateSortHeaders(rootView, statsDelayOptions);
        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu items are kept so that later state changes can update their badges without
        // rebuilding the menu.
        StatsHelper.createOptionsMenu(menu, inflater, false);
        numbersMenuItem = menu.findItem(R.id.actionNumbersToGenerate);
        jokersMenuItem = menu.findItem(R.id.actionJokersToGenerate);
        // Computes a summary from the current stats and selection; before loadData finishes, the
        // arrays may still hold only empty slots.
        StatsHelper.updateMenuItems(MainActivityFragment.appState, StatsHelper.getSelectionSummary(MainActivityFragment.appState, standardNumberStats, combinations), rootView, numbersMenuItem, jokersMenuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles the item and returns true when it consumed it; otherwise the platform
        // default runs.
        if (!StatsHelper.handleOptionsItem(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", MainActivityFragment.iapEnabled,
                MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(), "https://numbers-stats.example",
                MainActivityFragment.getUserToken(), item,
                combinations,listener,this)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Arrays.asList(...).contains uses View.equals, which for views is identity, so only the
        // exact views collected in onCreateView match.
        if (Arrays.asList(standardNumberViews).contains(v)) {
            StatsHelper.handleNumberViewClick(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                    MainActivityFragment.iapEnabled,
                    MainActivityFragment.getDrawItems(),
                    MainActivityFragment.getDrawerList(), "https://numbers-stats.example",
                    MainActivityFragment.getUserToken(), rootView, v,
                    standardNumberViews, jokerNumberViews);
        } else if (v.getId() == R.id.selectedNumbersCompinationsCountMarkedContainer) {
            // Same helper call as a number view click, but with a null view, which the helper
            // receives as "no particular number".
            StatsHelper.handleNumberViewClick(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                    MainActivityFragment.iapEnabled,
                    MainActivityFragment.getDrawItems(),
                    MainActivityFragment.getDrawerList(), "https://numbers-stats.example",
                    MainActivityFragment.getUserToken(), rootView, null,
                    standardNumberViews, jokerNumberViews);
        } else if (v.getId() == R.id.selectedNumbersCompinationsColumnNumberCount) {
            // The count dialog receives this fragment as callback, so a new count comes back
            // through refreshCombinations.
            PurchaseHelper.showNumberCountDialog(getActivity(), MainActivityFragment.appState,
                    rootView, this, standardNumberStats, combinations);
        } else {
            switch (v.getId()) {
                case R.id.tViewStatsNumber: {
                    // Each header toggles 1 to 2 and anything else to 1. For example, number 1
                    // becomes 2, while a key at 0 becomes 1. A fresh SortOrder is then built, so
                    // the key clicked last is the only one set.
                    int numberOrder = statsDelayOptions.number == 1 ? 2 : 1;
                    statsDelayOptions = new StatsHelper.SortOrder();
                    statsDelayOptions.number = numberOrder;
                    break;
                }
                case R.id.tViewStatsTotal: {
                    int totalOrder = statsDelayOptions.total == 1 ? 2 : 1;
                    statsDelayOptions = new StatsHelper.SortOrder();
                    statsDelayOptions.total = totalOrder;
                    break;
                }
                case R.id.tViewStatsTotalPerc: {
                    int totalPercOrder = statsDelayOptions.totalPerc == 1 ? 2 : 1;
                    statsDelayOptions = new StatsHelper.SortOrder();
                    statsDelayOptions.totalPerc = totalPercOrder;
                    break;
                }
                case R.id.tViewStatsTotalHotCold: {
                    int totalHotColdOrder = statsDelayOptions.totalHotCold == 1 ? 2 : 1;
                    statsDelayOptions = new StatsHelper.SortOrder();
                    statsDelayOptions.totalHotCold = totalHotColdOrder;
                    break;
                }
                case R.id.tViewStatsDelay: {
                    int delayOrder = statsDelayOptions.delay == 1 ? 2 : 1;
                    statsDelayOptions = new StatsHelper.SortOrder();
                    statsDelayOptions.delay = delayOrder;
                    break;
                }
                case R.id.tViewStatsDelayAvg:
                    // This key is flipped in place on the existing SortOrder, so the other keys
                    // keep their values.
                    statsDelayOptions.delayAvg = statsDelayOptions.delayAvg == 1 ? 2 : 1;
                    break;
                case R.id.tViewStatsDelayPrevious: {
                    int delayPreviousOrder = statsDelayOptions.delayPrevious == 1 ? 2 : 1;
                    statsDelayOptions = new StatsHelper.SortOrder();
                    statsDelayOptions.delayPrevious = delayPreviousOrder;
                    break;
                }
            }
            // Rebuilds the list with the new order at the current scroll position; -1 is passed
            // when the list view is missing, and refreshStatsList does not scroll for values up to
            // 0.
            ListView numbersList = (ListView) rootView.findViewById(R.id.numbers_stats_main_layout);
            refreshStatsList(statsDelayOptions, numbersList != null ? numbersList.getFirstVisiblePosition() : -1);
        }

    }

    @Override
    public void onDestroyView() {
        // Cancel running tasks, if not already completed
        if (loadTask != null && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
        }
        super.onDestroyView();

    }


    @Override
    public void loadData(final int viewsChangeModeId, final int hotColdNoOfDraws) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
            StatsHelper statsHelper;
            // Taken now, so the reading still has it when the screen is left or rotated meanwhile.
            final Activity activity = getActivity();
            @Override
            protected Void doInBackground(Integer... args) {
                statsHelper = new StatsHelper(activity, "jallevo.timemanianumbers.db", MainActivityFragment.appState);
                // Assigns the fragment fields from the worker thread; the main thread reads them
                // only in onPostExecute, which runs after this returns.
                standardNumberStats = statsHelper.readNumberStats(false, null, args[0]);
                // Without jokers, jokerNumberStats keeps the empty array created in onCreateView.
                if (MainActivityFragment.appState.settings.hasJokers) {
                    jokerNumberStats = statsHelper.readNumberStats(true, null, args[0]);
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DialogHelper.setInteractionEnabled(getActivity(), false);
                pd.setMessage(getString(R.string.readingDataPleaseWait));
                pd.setCancelable(false);
                pd.show();
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A screen left or rotated while loading has no activity; the new screen loads
                // its own.
                if (getActivity() == null || !isAdded()) return;
                // viewsChangeModeId is the list view's id here; its first visible row is kept so
                // the reload does not jump to the top.
                ListView listView = (ListView) rootView.findViewById(viewsChangeModeId);
                int firstVisiblePosition = listView != null ? listView.getFirstVisiblePosition() : -1;
                refreshStatsList(statsDelayOptions, firstVisiblePosition);
                // The summary decides whether the combinations refresh below runs as a background
                // task or directly.
                StatsHelper.SelectionSummary initialState =
                        StatsHelper.getSelectionSummary(MainActivityFragment.appState, standardNumberStats, combinations);
                refreshCombinations(initialState.optimiseWithDraws, initialState.maxCurrentlyReached,
                        Integer.valueOf(((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).getText().toString()));
                StatsHelper.updateMenuItems(MainActivityFragment.appState, initialState, rootView, numbersMenuItem, jokersMenuItem);
                pd.dismiss();
                // The title uses the second navigation drawer label, the draw-id caption and the
                // next draw id, which is read from the database on the main thread.
                FilterActions.setActionBarInfo(
                        ((MainActivityFragment) getActivity()).getActionBarCompat(),
                        TextStyler.styleTitle(getActivity().getResources().getStringArray(R.array.nav_drawer_items)[1],
                                getActivity().getString(R.string.addUserColumnDrawIDTitle),
                                String.valueOf(fetchNextDrawId()),
                                null, false, false, 0.5f));
                // Interaction is enabled again only after all view updates, so taps cannot reach
                // half-built rows.
                DialogHelper.setInteractionEnabled(getActivity(), true);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hotColdNoOfDraws);
    }

    @Override
    public void refreshCombinations(int ifNonZeroOptimiseWithDraws, String maxCurrentlyReached, Integer numbersCount) {
        StatsHelper.CombinationsParams refreshParams =
                StatsHelper.createCombinationsParams(getActivity(), rootView);
        refreshParams.numbersCount = numbersCount == null ?
                ((MainActivityFragment) getActivity()).getColumnNumberCounts()[0] :
                    numbersCount;

        // Cancels a pending or running task first, so a result from an older selection cannot
        // reach the views after this one.
        if (this.loadTask != null &&
                (this.loadTask.getStatus() == AsyncTask.Status.PENDING ||
        		this.loadTask.getStatus() == AsyncTask.Status.RUNNING)) {
            this.loadTask.cancel(true);
        }
        // If user decides to validate filters and standard combinations exceed the maximum allowed
        // then disable automatically standard filters
        if (PrefsUtil.getPreferences(getActivity()).getBoolean("combinationsValidateFilters", true)
                && PrefsUtil.getPreferences(getActivity()).getBoolean("combinationsValidateStandardFilters", false)
                && combinations.standardNumbers.size() >= refreshParams.numbersCount) {
            // Automatically disable standard filters if combinations count exceed maximum allowed
            PrefsUtil.getPreferences(getActivity()).edit().putBoolean("combinationsValidateStandardFilters", false).apply();
            PrefsUtil.showMessage(getActivity(),
                    MessageFormat.format(getResources().getString(R.string.combinationsValidateStandardFiltersDisabledMsg),
                            getResources().getString(R.string.combinationsValidateStandardFiltersInfo)),
                    Toast.LENGTH_LONG, true);
        }
        // Build parameters to send to asynctask to execute the task
        if (ifNonZeroOptimiseWithDraws > MainActivityFragment.appState.settings.minOptimiseDraws &&
                maxCurrentlyReached != null && maxCurrentlyReached.length() > 0) {
            refreshParams.standardNumbers = combinations.standardNumbers;
            FilterHelper filtersHelper = ((MainActivityFragment) getActivity()).getFilterHelper();
            FilterCriteria selectionCriteria = new FilterCriteria(MainActivityFragment.appState);
            FilterActions.readCriteria(filtersHelper, selectionCriteria, false);
            // The criteria object is assigned before its drawId is set; it is the same object, so
            // the draw id still reaches refreshParams.
            refreshParams.criteria = selectionCriteria;
            // Fetch the next draw id
            selectionCriteria.drawId = fetchNextDrawId();

            refreshParams.maxCurrentlyReached = maxCurrentlyReached;
            // The new task is stored so the next refresh or onDestroyView can cancel it.
            this.loadTask =
                    StatsHelper.startCombinationsTask(getActivity(), MainActivityFragment.appState,
                            "jallevo.timemanianumbers.db", "https://numbers-stats.example",
                            MainActivityFragment.iapEnabled,
                            MainActivityFragment.iapPurchased,
                            MainActivityFragment.getUserToken(),
                            ScreenBuilder.isActive,
                            MainActivityFragment.getDrawItems(),
                            MainActivityFragment.getDrawerList(),
                            ifNonZeroOptimiseWithDraws,
                            standardNumberStats, jokerNumberStats, rootView,
                            standardNumberViews, jokerNumberViews, refreshParams);
        } else {
            StatsHelper.updateCombinations(getActivity(), rootView, refreshParams);
        }
    }

    @Override
    public void applyCombinations(CombinationUtils.Selection singleCombination) {
        // Clear previous selections and reselect only these numbers
        ListView numbersList = (ListView) rootView.findViewById(R.id.numbers_stats_main_layout);
        // The cast relies on refreshStatsList having set a NumbersStatsAdapter on this list.
        NumbersStatsAdapter numbersAdapter = (NumbersStatsAdapter) numbersList.getAdapter();

        // Standard numbers
        if ((singleCombination.selectedNumbers != null && singleCombination.selectedNumbers.size() > 0)
                || (singleCombination.standardNumbers != null && singleCombination.standardNumbers.size() > 0)
                || (singleCombination.excludedNumbers != null && singleCombination.excludedNumbers.size() > 0)) {
            clearSelections(false);
            if (singleCombination.selectedNumbers != null && singleCombination.selectedNumbers.size() > 0) {
                // Positions 1 to numbersCount are the standard data rows; rows whose number value
                // is null are skipped.
                for (int i = 1; i <= MainActivityFragment.appState.settings.numbersCount; i++) {
                    if (((NumberRow) numbersAdapter.getItem(i)).getNumberValue() != null &&
                            singleCombination.selectedNumbers.contains(((NumberRow) numbersAdapter.getItem(i)).getNumberValue())) {
                        setNumberState(i, ((NumberRow) numbersAdapter.getItem(i)).getNumberText(), false, true, false, false, false, true);
                    }
                }
            }
            if (singleCombination.standardNumbers != null && singleCombination.standardNumbers.size() > 0) {
                for (int i = 1; i <= MainActivityFragment.appState.settings.numbersCount; i++) {
                    if (((NumberRow) numbersAdapter.getItem(i)).getNumberValue() != null &&
                            singleCombination.standardNumbers.contains(((NumberRow) numbersAdapter.getItem(i)).getNumberValue())) {
                        setNumberState(i, ((NumberRow) numbersAdapter.getItem(i)).getNumberText(), false, false, true, false, false, true);
                    }
                }
            }
            if (singleCombination.excludedNumbers != null && singleCombination.excludedNumbers.size() > 0) {
                for (int i = 1; i <= MainActivityFragment.appState.settings.numbersCount; i++) {
                    if (((NumberRow) numbersAdapter.getItem(i)).getNumberValue() != null &&
                            singleCombination.excludedNumbers.contains(((NumberRow) numbersAdapter.getItem(i)).getNumberValue())) {
                        setNumberState(i, ((NumberRow) numbersAdapter.getItem(i)).getNumberText(), false, false, false, true, false, true);
                    }
                }
            }
            // One refresh after all standard passes, instead of one for each number.
            refreshCombinations(0, "", Integer.valueOf(((TextView) rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount)).getText().toString()));
        }
        // Joker numbers
        if ((MainActivityFragment.appState.settings.hasJokers &&
                singleCombination.selectedJokers != null && singleCombination.selectedJokers.size() > 0)
                || (singleCombination.standardJokers != null && singleCombination.standardJokers.size() > 0)
                || (singleCombination.excludedJokers != null && singleCombination.excludedJokers.size() > 0)) {
            clearSelections(true);
            if (singleCombination.selectedJokers != null && singleCombination.selectedJokers.size() > 0) {
                // Joker data rows run from numbersCount + 2 to the end of the adapter, past both
                // headers.
                for (int i = MainActivityFragment.appState.settings.numbersCount + 2; i < numbersAdapter.getCount(); i++) {
                    if (((NumberRow) numbersAdapter.getItem(i)).getNumberValue() != null &&
                            singleCombination.selectedJokers.contains(((NumberRow) numbersAdapter.getItem(i)).getNumberValue())) {
                        setNumberState(i, ((NumberRow) numbersAdapter.getItem(i)).getNumberText(), true, true, false, false, false, true);
                    }
                }
            }
            if (singleCombination.standardJokers != null && singleCombination.standardJokers.size() > 0) {
                for (int i = MainActivityFragment.appState.settings.numbersCount + 2; i < numbersAdapter.getCount(); i++) {
                    if (((NumberRow) numbersAdapter.getItem(i)).getNumberValue() != null &&
                            singleCombination.standardJokers.contains(((NumberRow) numbersAdapter.getItem(i)).getNumberValue())) {
                        setNumberState(i, ((NumberRow) numbersAdapter.getItem(i)).getNumberText(), true, false, true, false, false, true);
                    }
                }
            }
            if (singleCombination.excludedJokers != null && singleCombination.excludedJokers.size() > 0) {
                for (int i = MainActivityFragment.appState.settings.numbersCount + 2; i < numbersAdapter.getCount(); i++) {
                    if (((NumberRow) numbersAdapter.getItem(i)).getNumberValue() != null &&
                            singleCombination.excludedJokers.contains(((NumberRow) numbersAdapter.getItem(i)).getNumberValue())) {
                        setNumberState(i, ((NumberRow) numbersAdapter.getItem(i)).getNumberText(), true, false, false, true, false, true);
                    }
                }
            }
        }
    }

    /**
     * Fetch the id of the next draw, i.e. max id of drawsnumbers + 1
     * @return The next Id of a draw
     */
    private int fetchNextDrawId() {
        SQLiteDatabase myDatabase = getActivity().openOrCreateDatabase("jallevo.timemanianumbers.db",
                MainActivityFragment.appState.settings.dbMode, null);
        Cursor drawId = myDatabase.rawQuery("select max(draw_id)+1 from drawsnumbers;", null);
        // An aggregate query without GROUP BY returns exactly one row, so moving to the first row
        // is enough.
        drawId.moveToFirst();
        int userDrawId = drawId.getInt(0);
        drawId.close();
        myDatabase.close();
        return userDrawId;
    }

    /**
     * Packs the selection and both stats arrays into a SelectionState sized from settings, for
     * StatsHelper to update.
     */
    private StatsHelper.SelectionState captureState() {
        StatsHelper.SelectionState
                currentState = new StatsHelper.SelectionState(MainActivityFragment.appState.settings.numbersCount, MainActivityFragment.appState.settings.jokersCount);
        currentState.selection = combinations;
        currentState.standardStats = standardNumberStats;
        currentState.jokerStats = jokerNumberStats;
        return currentState;
    }

    /**
     * Adopts whatever objects the helper left in the state; restoring the same references is
     * harmless.
     */
    private void restoreState(StatsHelper.SelectionState savedState) {
        combinations = savedState.selection;
        standardNumberStats = savedState.standardStats;
        jokerNumberStats = savedState.jokerStats;
    }

    /**
     * Sorts the stats with the given order and rebuilds the list from them with a new adapter and
     * a new item click listener. It then scrolls to viewsChangeModeId, which callers use as a row
     * position, but only when that position is above 0.
     */
    private void refreshStatsList(StatsHelper.SortOrder statsDelayOptions, final int viewsChangeModeId) {
        StatsHelper statsHelper = new StatsHelper(getActivity(), MainActivityFragment.appState);

        // Joker stats are sorted only when the game has jokers, with the same order as the
        // standard numbers.
        statsHelper.sortStats(standardNumberStats, statsDelayOptions);
        if (MainActivityFragment.appState.settings.hasJokers) {
            statsHelper.sortStats(jokerNumberStats, statsDelayOptions);
        }
        // Rows are built from the stats and the current selection, so marks show right away in the
        // new list.
        ArrayList<NumberRow> data = statsHelper.buildRows(standardNumberStats, jokerNumberStats, combinations, false);
        statsHelper.updateSortHeaders(rootView, statsDelayOptions);
        ListView listView = (ListView) rootView.findViewById(R.id.numbers_stats_main_layout);
        final NumbersStatsAdapter adapter = new NumbersStatsAdapter(this.getActivity(), data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position,
                                    long id) {
                // Header taps open a header menu and data-row taps open a number menu or act on
                // the tapped column; for example, with numbersCount 30, position 31 is the joker
                // header.
                PopupMenu popup = null;
                // Header rows are position 0 for standard numbers and numbersCount + 1 for jokers,
                // right after the standard rows.
                if (position == 0 || position == MainActivityFragment.appState.settings.numbersCount + 1) {
                    // Header row of the standard or the joker numbers
                    if (position == 0) {
                        // Each header menu gets its own group's selected and excluded lists.
                        popup = StatsHelper.createHeaderMenu(getActivity(), MainActivityFragment.appState,
                                view, position, combinations.selectedNumbers, combinations.excludedNumbers);
                    } else {
                        popup = StatsHelper.createHeaderMenu(getActivity(), MainActivityFragment.appState,
                                view, position, combinations.selectedJokers, combinations.excludedJokers);
                    }
                    popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_NumbersStatsSelectedNumbersDrawsHistory
                                    || item.getItemId() == R.id.action_NumbersStatsSelectedNumbersUserArchiveHistory) {
                                    // The archive item and the draws item share this code; the
                                    // flag passed on tells them apart.
                                    boolean isAdmin = item.getItemId() == R.id.action_NumbersStatsSelectedNumbersUserArchiveHistory;
                                    Map<Integer, String> combinationsMap = new HashMap<>();
                                    String standardCombinationsString = "";
                                    String jokerCombinationsString = "";
                                    // Builds an index-to-number map and a comma list of the
                                    // selected standard numbers. For example, [3, 17, 25] gives
                                    // {0:"3", 1:"17", 2:"25"} and ",3,17,25", which becomes
                                    // "3,17,25" after the leading comma is cut; an empty selection
                                    // stays empty. The joker string stays empty.
                                    for (int i=0; i < combinations.selectedNumbers.size(); i++) {
                                        combinationsMap.put(i, combinations.selectedNumbers.get(i).toString());
                                        standardCombinationsString += ","+combinations.selectedNumbers.get(i).toString();
                                    }
                                    if (standardCombinationsString.length() > 0) {
                                        standardCombinationsString = standardCombinationsString.substring(1);
                                    }

                                    PopupDialogHelper dialogHelper = new PopupDialogHelper(getActivity(),
                                            "jallevo.timemanianumbers.db",
                                            MainActivityFragment.appState, MainActivityFragment.iapAvailable,
                                            null, rootView);

                                    dialogHelper.showUpgradePopupWithFlag(combinationsMap,
                                            standardCombinationsString,
                                            jokerCombinationsString,
                                            "", "", isAdmin);
                            } else if (item.getItemId() == R.id.action_NumbersStatsClearSelectedNumbers) {
                                clearSelections(false);
                            } else if (item.getItemId() == R.id.action_NumbersStatsClearSelectedJokers) {
                                clearSelections(true);
                            }
                            return true;
                        }
                    });
                    popup.show();
                } else {
                    // Any position from numbersCount + 1 up counts as a joker, and the joker
                    // header was already handled above.
                    final NumberRow row = (NumberRow) parent.getItemAtPosition(position);
                    boolean isJoker = position >= MainActivityFragment.appState.settings.numbersCount + 1;
                    // Rows whose adapter id is 1 get the exclude/standard menu; other rows act on
                    // the view that was tapped.
                    if (id == 1) {
                        popup = StatsHelper.createNumberMenu(getActivity(), MainActivityFragment.appState,
                                view, position, isJoker, row, combinations);
                        popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.action_NumbersStatsSetExcludedNumber:
                                        // Each menu item maps to one flag set, with
                                        // refreshNumbersCount on; the unset items pass no flags,
                                        // which clears the mark.
                                        setNumberState(position, row.getNumberText(), isJoker, false, false, true, true, false); break;
                                    case R.id.action_NumbersStatsUnSetExcludedNumber:
                                        setNumberState(position, row.getNumberText(), isJoker, false, false, false, true, false);break;
                                    case R.id.action_NumbersStatsSetStandardAdd:
                                        setNumberState(position, row.getNumberText(), isJoker, false, true, false, true, false);break;
                                    case R.id.action_NumbersStatsSetStandardRemove:
                                        setNumberState(position, row.getNumberText(), isJoker, false, false, false, true, false);break;
                                }
                                return true;
                            }
                        });
                        popup.show();//showing popup menu
                    } else {
                        // find the selected view's listener
                        StatsHelper.NumberState numberState =
                                StatsHelper.getNumberState(Integer.parseInt(row.getNumberText()),
                                        isJoker ? combinations.selectedJokers : combinations.selectedNumbers,
                                        isJoker ? combinations.standardJokers : combinations.standardNumbers,
                                        isJoker ? combinations.excludedJokers : combinations.excludedNumbers);
                        // The column tapped decides the action: delay opens details in the delay
                        // view, total opens them in the total view, and the number toggles the
                        // mark.
                        switch (view.getId()) {
                            case R.id.txtViewNumbersStatsDelay:
                                showNumberDetails(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                                        rootView, row, position,
                                        MainActivityFragment.iapEnabled, MainActivityFragment.iapAvailable, false,
                                        position > MainActivityFragment.appState.settings.numbersCount + 1);
                                break;
                            case R.id.txtViewNumbersStatsNumber:
                                // A marked number is cleared on tap, whatever its mark was.
                                if (numberState.isSelected || numberState.isStandard || numberState.isExcluded) {
                                    setNumberState(position, row.getNumberText(), isJoker, false, false, false, true, false);
                                } else {
                                    // A number is selected only below the group's maximum. For
                                    // example, with a maximum of 10 and 9 selected, the tap
                                    // selects the 10th and shows the "maximum reached" toast; with
                                    // 10 already selected, the advice toast shows and nothing
                                    // changes.
                                    if (numberState.selectedCount < (isJoker ? MainActivityFragment.appState.screen.maxSelectedJokers : MainActivityFragment.appState.screen.maxSelectedNumbers)) {
                                        setNumberState(position, row.getNumberText(), isJoker, true, false, false, true, false);
                                        // Show popup to advice that maximum numbers are selected for the draw type
                                        if (numberState.selectedCount + 1 == (isJoker ? MainActivityFragment.appState.screen.maxSelectedJokers : MainActivityFragment.appState.screen.maxSelectedNumbers)) {
                                            Toast mToast = Toast.makeText(getActivity(),
                                                    MessageFormat.format(getString(R.string.numbersStatsSelectMaxNumber),
                                                            isJoker ? MainActivityFragment.appState.settings.jokersToPick : MainActivityFragment.appState.settings.numbersToPick,
                                                            isJoker ? MainActivityFragment.appState.settings.jokersCount : MainActivityFragment.appState.settings.numbersCount),
                                                    Toast.LENGTH_LONG);
                                            // The text is centred only when the toast's view is a
                                            // LinearLayout with at least one child; otherwise the
                                            // toast shows as built.
                                            LinearLayout layout = (LinearLayout) mToast.getView();
                                            if (layout != null && layout.getChildCount() > 0) {
                                                TextView tv = (TextView) layout.getChildAt(0);
                                                tv.setGravity(Gravity.CENTER);
                                            }
                                            mToast.show();
                                        }
                                    } else {
                                        // User tried to select more numbers than the limit, give advice
                                        Toast adviceToast = Toast.makeText(getActivity(),
                                                MessageFormat.format(getString(R.string.numbersStatsSelectMaxNumberAdvice),
                                                        isJoker ? MainActivityFragment.appState.settings.jokersToPick : MainActivityFragment.appState.settings.numbersToPick,
                                                        isJoker ? MainActivityFragment.appState.settings.jokersCount : MainActivityFragment.appState.settings.numbersCount),
                                                Toast.LENGTH_LONG);
                                        LinearLayout adviceLayout = (LinearLayout) adviceToast.getView();
                                        if (adviceLayout != null && adviceLayout.getChildCount() > 0) {
                                            TextView adviceText = (TextView) adviceLayout.getChildAt(0);
                                            adviceText.setGravity(Gravity.CENTER);
                                        }
                                        adviceToast.show();
                                    }
                                }
                                break;
                            case R.id.txtViewNumbersStatsTotal:
                                showNumberDetails(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db",
                                        rootView, row, position,
                                        MainActivityFragment.iapEnabled, MainActivityFragment.iapAvailable, true,
                                        position > MainActivityFragment.appState.settings.numbersCount + 1);
                                break;
                        }
                    }
                }
            }
        });

        // A value of 0 or -1 leaves the new adapter at the top.
        if (viewsChangeModeId > 0) {
            listView.setSelection(viewsChangeModeId);
        }

    }

}
