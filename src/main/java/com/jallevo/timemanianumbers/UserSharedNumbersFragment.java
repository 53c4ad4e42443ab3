/*
 * Shows, as a sortable list, statistics of numbers that users shared, downloaded from a server.
 * onCreateView sizes the stat arrays from the app settings and sets the default sort. If the user
 * chose to see stats and the database is ready, it starts a background download, and the refresh
 * menu item starts another. StatsHelper parses the response into numberStats and jokerStats, and
 * refreshStats sorts them by statsOptions, rebuilds the rows and sets a new list adapter. Tapping
 * a column header replaces the sort order with one that holds only that column's direction.
 */
package com.jallevo.timemanianumbers;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevo.educatednumbers.StatsHelper;
import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.NetworkChecker;
import com.jallevo.educatednumbers.ServerClient;
import com.jallevo.educatednumbers.NumberRow;
import com.jallevo.educatednumbers.NumbersStatsAdapter;
import com.jallevo.educatednumbers.TextStyler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSharedNumbersFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    /**
     * Rows currently in the list; null until the first refreshStats, and onClick ignores header
     * taps while it is null.
     */
    ArrayList<NumberRow> statsItems;

    /**
     * The main-number and the extra-number stats; a successful
     * load replaces each array as a whole.
     */
    StatsHelper.NumberStat[] numberStats, jokerStats;
    /**
     * Current sort; after any header tap it is a fresh SortOrder with only the tapped column set,
     * to 1 or 2.
     */
    StatsHelper.SortOrder statsOptions;

    @Override
    public void onStart() {
        super.onStart();
        MainActivityFragment.setScreenName(getActivity(), getResources().getString(R.string.screenUserSharedNumbers));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arrays are sized from the settings, but their elements stay null until a successful
        // download replaces the arrays.
        numberStats = new StatsHelper.NumberStat[MainActivityFragment.appState.settings.numbersCount];
        jokerStats = new StatsHelper.NumberStat[MainActivityFragment.appState.settings.jokersCount];
        // sort by the user numbers column by default
        statsOptions = new StatsHelper.SortOrder();
        // 2 is one of the two directions onClick toggles between; the first tap on the user column
        // header turns it into 1.
        statsOptions.userNumberOrder = 2;

        ((MainActivityFragment) getActivity()).showHtmlMessage(7, false);

        rootView = inflater.inflate(R.layout.numbers_stats_main_3, container, false);
        TextView tViewStatsMaxTotal = rootView.findViewById(R.id.tViewStatsTotalHotCold);
        // Kept hidden until a download succeeds, when onPostExecute shows it again.
        tViewStatsMaxTotal.setVisibility(View.INVISIBLE);


        ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView, 7);

        // usrChooseStats defaults to true; only when it is on are the data loaded, the header
        // clicks wired and the options menu enabled.
        if (com.jallevo.educatednumbers.PrefsUtil.getPreferences(getActivity()).getBoolean("usrChooseStats", true)) {
            if (StatsHelper.isDatabaseReady(getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState))
                loadSharedStats();

            TextView tviewDelay = rootView.findViewById(R.id.tViewStatsDelay);
            tviewDelay.setOnClickListener(this);
            TextView tviewNumber = rootView.findViewById(R.id.tViewStatsNumber);
            tviewNumber.setOnClickListener(this);
            TextView tviewTotal = rootView.findViewById(R.id.tViewStatsTotal);
            tviewTotal.setOnClickListener(this);
            TextView tviewNumberUser = rootView.findViewById(R.id.tViewStatsNumberUser);
            tviewNumberUser.setOnClickListener(this);

            setHasOptionsMenu(true);
        } else {
            Toast.makeText(getActivity(), getString(R.string.noDataChosenMsg), Toast.LENGTH_LONG).show();
        }

        // The combination and archive summary containers of this layout are hidden on this screen,
        // and the list's margins are set to zero.
        LinearLayout selectedNumbersCompinations = rootView.findViewById(R.id.selectedNumbersCompinationsConteiner);
        selectedNumbersCompinations.setVisibility(View.GONE);

        LinearLayout userArchiveNumberStatSummaries = rootView.findViewById(R.id.userArchiveNumberStatSummaries);
        userArchiveNumberStatSummaries.setVisibility(View.GONE);
        ListView lvData = rootView.findViewById(R.id.numbers_stats_main_layout);
        ViewGroup.MarginLayoutParams lvDataSettings = (ViewGroup.MarginLayoutParams) lvData.getLayoutParams();
        lvDataSettings.setMargins(0, 0, 0, 0);

        return rootView;
    }

    @Override
    public void onClick(final View v) {
        int newValue;
        SharedPreferences prefs = com.jallevo.educatednumbers.PrefsUtil.getPreferences(getActivity());
        boolean usrChooseData = prefs.getBoolean("usrChooseStats", true);
        // Header taps do nothing while stats are turned off or before any rows were built.
        if ((usrChooseData) && (statsItems != null)) {
            switch (v.getId()) {
                case R.id.tViewStatsDelay:
                    // The direction goes 0 to 1, then alternates 1 to 2 and 2 to 1, so a column
                    // that was not sorted starts at 1.
                    newValue = (statsOptions.delay == 0) ? 1 : (statsOptions.delay == 1 ? 2 : 1);
                    // Replacing the object instead of editing it discards whichever column was set
                    // before.
                    statsOptions = new StatsHelper.SortOrder();
                    statsOptions.delay = newValue;
                    break;
                case R.id.tViewStatsNumber:
                    newValue = (statsOptions.number == 0) ? 1 : (statsOptions.number == 1 ? 2 : 1);
                    statsOptions = new StatsHelper.SortOrder();
                    statsOptions.number = newValue;
                    break;
                case R.id.tViewStatsTotal:
                    newValue = (statsOptions.total == 0) ? 1 : (statsOptions.total == 1 ? 2 : 1);
                    statsOptions = new StatsHelper.SortOrder();
                    statsOptions.total = newValue;
                    break;
                case R.id.tViewStatsNumberUser:
                    newValue = (statsOptions.userNumberOrder == 0) ? 1 : (statsOptions.userNumberOrder == 1 ? 2 : 1);
                    statsOptions = new StatsHelper.SortOrder();
                    statsOptions.userNumberOrder = newValue;
                    break;
                default:
                    break;
            }
            refreshStats(statsOptions);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        StatsHelper.createOptionsMenu(menu, inflater, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if ((id == R.id.actionBar_userSharedNumbersRefresh)) {
            if (StatsHelper.isDatabaseReady(getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState))
                loadSharedStats();
        }
        // Returns true for every item, including items this fragment does not handle.
        return true;
    }

    /**
     * Load statistics of the numbers shared by users from the server
     */
    private void loadSharedStats() {
        NetworkChecker network = new NetworkChecker(getActivity());
        // A connection and a login are both required; otherwise a toast reports the first
        // condition that fails, checking the network first.
        if (network.isConnected() && MainActivityFragment.isLoggedIn()) {
            // Created here so onPreExecute can show it and onPostExecute can dismiss it on both
            // the success and the failure branch.
            final ProgressDialog progress = new ProgressDialog(getActivity());

            AsyncTask<Void, Void, JSONObject> dataDownloadTask = new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... arg0) {

                    // request the shared numbers statistics
                    return ServerClient.postForJson(getActivity(), "https://stats.example/getusrnumsstat.php", "regID=" + MainActivityFragment.getUserToken() + "&plusplus=" + (ScreenBuilder.isActive ? "1" : "0"));
                }

                @Override
                protected void onPostExecute(JSONObject jsonResponse) {
                    // A screen left or rotated while loading has no activity to show the result in.
                    if (getActivity() == null || !isAdded()) return;
                    if (jsonResponse != null) {
                        String maxDrawID = "";

                        try {

                            // The latest draw id is taken from the first element of
                            // JsonRespDrawID; if parsing fails, the error is logged and maxDrawID
                            // keeps its initial value.
                            maxDrawID = jsonResponse.getJSONArray("JsonRespDrawID").getJSONObject(0).getString("drawID");
                        } catch (JSONException js) {
                            com.jallevo.educatednumbers.PrefsUtil.logError("Shared numbers remote data JSONException", js.toString());
                        }

                        // A title that cannot be set is logged and the stats load goes on.
                        try {
                            // The title combines item 7 of nav_drawer_items with the latest draw
                            // id.
                            FilterActions.setActionBarInfo(
                                    ((MainActivityFragment) getActivity()).getActionBarCompat(),
                                    TextStyler.styleTitle(
                                            getActivity().getResources().getStringArray(R.array.nav_drawer_items)[7],
                                            getActivity().getString(R.string.addUserColumnDrawIDTitle),
                                            maxDrawID, null, true, false, null)
                            );
                        } catch (NullPointerException js) {
                            com.jallevo.educatednumbers.PrefsUtil.logError("Shared numbers remote data NullPointerException", js.toString());
                        }

                        StatsHelper statsHelper = new StatsHelper(getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState);
                        // Number of draws used as the stats period, 20 unless another value was
                        // saved.
                        int numberStatPeriodInDraws = com.jallevo.educatednumbers.PrefsUtil.getPreferences(getActivity()).getInt("hotColdNoOfDraws", 20);
                        // false reads the main-number stats; the call below passes true for the
                        // extra numbers.
                        numberStats = statsHelper.readNumberStats(false, jsonResponse, numberStatPeriodInDraws);

                        // Without extra numbers, jokerStats keeps the array created in
                        // onCreateView.
                        if (MainActivityFragment.appState.settings.hasJokers)
                            jokerStats = statsHelper.readNumberStats(true, jsonResponse, numberStatPeriodInDraws);

                        // Sorting with the current statsOptions lets the new data keep the order
                        // the user last chose.
                        refreshStats(statsOptions);
                        TextView tViewStatsMaxTotal = rootView.findViewById(R.id.tViewStatsTotalHotCold);
                        DialogHelper.showView(tViewStatsMaxTotal, true);


                        progress.dismiss();
                    } else {

                        progress.dismiss();
                        // A null response shows a generic problem dialog and leaves the previous
                        // stats arrays and rows in place.
                        DialogHelper.showMessage(getActivity(),
                                getString(R.string.unknownProblemTitle),
                                getString(R.string.unknownProblemText),
                                R.drawable.warning,
                                getActivity().getResources().getString(R.string.wordAcceptValueWindowButton));
                    }
                    // Re-enabled on both outcomes, undoing the block set in onPreExecute.
                    DialogHelper.setInteractionEnabled(getActivity(), true);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Blocks interaction until onPostExecute re-enables it; the progress dialog
                    // cannot be cancelled, so the user waits for the result.
                    DialogHelper.setInteractionEnabled(getActivity(), false);

                    progress.setTitle(getString(R.string.genMsgReadData));
                    progress.setMessage(getString(R.string.readingDataPleaseWait));
                    progress.setCancelable(false);
                    progress.show();
                }
            };
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            dataDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        } else {
            if (!network.isConnected()) {
                Toast.makeText(getActivity(), getResources().getString(R.string.noInternetTitle), Toast.LENGTH_LONG).show();
            } else if (!MainActivityFragment.isLoggedIn())
                Toast.makeText(getActivity(), getResources().getString(R.string.unknownProblemText), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recalculate statistic values concerning user stored numbers
     *
     * @param statsOptions which statistic is requested to recalculate
     */
    private void refreshStats(StatsHelper.SortOrder statsOptions) {
        // This StatsHelper is built without the database name and is used here only to sort the
        // stats, build rows and update the headers.
        StatsHelper statsHelper = new StatsHelper(getActivity(), MainActivityFragment.appState);
        statsHelper.sortStats(numberStats, statsOptions);
        // Extra-number stats are sorted only when the game has them, but buildRows always receives
        // the jokerStats array.
        if (MainActivityFragment.appState.settings.hasJokers)
            statsHelper.sortStats(jokerStats, statsOptions);

        // Rows are rebuilt and a new adapter is set on every refresh, replacing the whole list
        // content.
        statsItems = statsHelper.buildRows(numberStats, jokerStats, null, true);
        statsHelper.updateSortHeaders(rootView, statsOptions);

        ListView lvStatsItems = rootView.findViewById(R.id.numbers_stats_main_layout);
        lvStatsItems.setAdapter(new NumbersStatsAdapter(getActivity(), statsItems));

    }

}
