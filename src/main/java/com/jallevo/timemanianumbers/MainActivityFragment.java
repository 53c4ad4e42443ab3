/*
 * Main screen of a number-generation app. It hosts a left navigation drawer that swaps content
 * fragments and a right drawer of filter controls, and it ties in purchases, ads, analytics and a
 * server check for new draws. onCreate builds the AppState for the user's level, the filter
 * helper, the ad manager and both drawers. On a fresh start it then shows InitFragment; on
 * recreation it replays the saved filter criteria instead. Static fields (appState, adManager,
 * statsChosen, the purchase flags, the drawer list and its items) are shared with other classes
 * through static getters. Filter runs are AsyncTasks held in filterTask, and while one is pending
 * or running, drawer toggling and back navigation do nothing.
 */
package com.jallevo.timemanianumbers;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.multidex.MultiDex;

import com.jallevo.educatednumbers.AdManager;
import com.jallevo.educatednumbers.AppState;
import com.jallevo.educatednumbers.BroadcastHelper;
import com.jallevo.educatednumbers.DateFormatter;
import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.DrawItem;
import com.jallevo.educatednumbers.DrawRepository;
import com.jallevo.educatednumbers.DrawerAdapter;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.FilterCriteria;
import com.jallevo.educatednumbers.FilterHelper;
import com.jallevo.educatednumbers.FilterListener;
import com.jallevo.educatednumbers.FilterViews;
import com.jallevo.educatednumbers.LevelUtil;
import com.jallevo.educatednumbers.ListenerHolder;
import com.jallevo.educatednumbers.MainActivityListener;
import com.jallevo.educatednumbers.PrefsHelper;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PurchaseHelper;
import com.jallevo.educatednumbers.ServerClient;
import com.jallevo.educatednumbers.TextStyler;
import com.jallevo.educatednumbers.loader.DrawLoaderTask;
import com.jallevo.stubs.LicenceChecker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFragment extends AppCompatActivity implements MainActivityListener, View.OnClickListener {

    /**
     * Database handle that onDestroy closes when it is still open, ending any open transaction
     * first, and then nulls.
     */
    SQLiteDatabase db;

    /**
     * Static so other classes reach the drawer list through getDrawerList; it holds the view
     * assigned by the most recent onCreate.
     */
    private static ListView _drawerList;

    /**
     * Built in onCreate by FilterActions.setupDrawer. A disabled indicator marks the initial data
     * screen: showInitFragment turns it off, the other showScreen paths turn it on, and
     * onBackPressed only navigates while it is on.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Styled app title; every showScreen call puts it back on the action bar, and setupDrawer
     * receives it too.
     */
    private SpannableString titleSpan;

    /**
     * Created lazily by getFilterHelper; onCreate forces its creation before
     * FilterActions.initFilters runs.
     */
    FilterHelper filterHelper;
    /**
     * Latest filter run. While its status is PENDING or RUNNING, toggleDrawer and onBackPressed
     * ignore input and isFilterTaskRunning returns true.
     */
    FilterActions.FilterTask filterTask;

    /**
     * Navigation entries built in onCreate from nav_drawer_items and the matching icon array;
     * drawer updates after a draw check or an init result rewrite them through the static getter.
     */
    private static ArrayList<DrawItem> _drawItems;

    /**
     * Labels from nav_drawer_items, indexed by drawer position; showHtmlMessage reads them by
     * position and the first is passed to setupDrawer.
     */
    private String[] navItems;

    private DrawerLayout drawerLayout;
    private LinearLayout drawerContainer;
    private LinearLayout drawerContainerRight;

    /**
     * Static, so it outlives a single activity instance: onCreate reuses an existing one, while
     * onDestroy and the level 4 upgrade destroy it and set it to null.
     */
    public static AdManager adManager;

    /**
     * Set in onCreate; setScreenName depends on onCreate having run first.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Read from usrChooseStats (true when the key is absent) and changed by saveStatsChoice. When
     * false, showScreen refuses positions 1, 3, 4, 5, 6 and 8 with a toast.
     */
    public static boolean statsChosen;

    /**
     * iapEnabled and iapPurchased come from the billing flags read in onCreate; iapAvailable is
     * set through setIabAvailable and gates store purchases in onPurchaseRequested.
     */
    public static boolean iapEnabled;
    public static boolean iapPurchased;
    public static boolean iapAvailable;

    /**
     * True when the configuration's screen size class is large or above, computed once in
     * onCreate.
     */
    public static boolean isTablet;

    /**
     * Ad layouts last handed in by requestRewardedVideo or onPurchaseRequested; purchase upgrades
     * and level changes pass them on so the ad area can be updated.
     */
    private LinearLayout adsLayout;
    private LinearLayout adsContainer;

    /**
     * Screen and settings for the current user level. onUserLevelChanged and purchase upgrades
     * replace the whole object, so a reference kept elsewhere can go stale.
     */
    public static AppState appState;

    /**
     * Cached generate screen reused by showScreen(0); showFragmentWithData swaps in a new instance
     * so its arguments take effect.
     */
    GenerateFragment generateFragment;
    /**
     * Root view set by setMainActivityFragmentView. When null, startFilterTask and refreshFilters
     * fall back to the activity content view.
     */
    View fragmentView;

    /**
     * Started in onCreate, or by preparePurchase when null, and disposed in onDestroy; store
     * purchases in onPurchaseRequested need it to exist.
     */
    private ListenerHolder listenerHolder;

    public static String getUserToken() {
        // Returns an empty string instead of null when no Firebase instance token exists yet, so
        // callers can send it to the server without null checks.
        String tokenRefreshed = FirebaseInstanceId.getInstance().getToken();
        if (tokenRefreshed == null) {

            return "";
        }
        else {
            return tokenRefreshed;
        }
    }

    //Drawer related
    public static ListView getDrawerList() {
        return _drawerList;
    }

    public static ArrayList<DrawItem> getDrawItems() {
        return _drawItems;
    }

    private static String apiKey;

    /**
     * The key the servers know this game by (set in onCreate).
     */
    public static String getApiKey() {
        return apiKey;
    }

    /**
     * Positions are drawer indexes plus 99 for the initial data screen. When the position equals
     * the current one, nothing is swapped, but the drawer selection is still refreshed and the
     * left drawer closed. Example: while on screen 3, tapping entry 11 sends a refresh request and
     * resets position to 3, so entry 3 stays highlighted.
     */
    void showScreen(int position) {

        getActionBarCompat().setTitle(titleSpan);

        // Current position is derived by FilterActions from the activity and its action bar, not
        // kept in a field here.
        int oldPosition = FilterActions.getCurrentPosition(this, getActionBarCompat());

        if (oldPosition != position) {
            // 99 stands for the initial data screen
            if (position == 99) {
                showInitFragment(false);
            }
            else {
                // Re-enabled here because showInitFragment turns the indicator off.
                drawerToggle.setDrawerIndicatorEnabled(true);

                switch (position) {
                    case 11:
                        // Refresh request: the current screen stays selected
                        ServerClient serverClient = new ServerClient();
                        serverClient.requestRefresh(this, "https://numbers-server.example", PrefsHelper.getServicesState(this), getUserToken(), appVersion);
                        position = oldPosition;

                        break;

                    default:
                        //Also show/Hide/initialize ads relative to current level
                        int maxAds = LevelUtil.getMaxAds(this, position);

                        if (appState.screen.adsEnabled) {
                            if (adManager != null) {
                                adManager.onScreenChanged(position, maxAds);
                            }
                        }

                        //Statistics fragments are not displayed if user has chosen not to generate based on statistics
                        if (statsChosen == false && (position == 1 || position == 3 || position == 4 || position == 5 || position == 6 || position == 8)) {
                            //Toast it
                            Toast.makeText(this, getResources().getString(R.string.noDataChosenMsg), Toast.LENGTH_LONG).show();
                        } else {
                            // update the main content by replacing fragments
                            android.app.FragmentManager fragmentManager = getFragmentManager();
                            // Position 0 reuses the cached generate screen; the other positions
                            // create a fresh fragment on each visit. Entry 11 is handled above,
                            // and an unknown position leaves the content as it is.
                            switch (position) {
                                case 0:
                                    if (generateFragment == null) generateFragment = new GenerateFragment();
                                    FilterActions.showFragment(this, fragmentManager, generateFragment);
                                    break;
                                case 1:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new NumbersStatsFragment());
                                    break;
                                case 2:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new UserArchiveFragment());
                                    break;
                                case 3:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new DrawsListFragment());
                                    break;
                                case 4:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new ExtendedStatisticsFragment());
                                    break;
                                case 5:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new AllocationsFragment());
                                    break;
                                case 6:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new CombinationsFragment());
                                    break;
                                case 7:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new UserSharedNumbersFragment());
                                    break;
                                case 8:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new SuccessStatsFragment());
                                    break;
                                case 9:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new DataInfoFragment());
                                    break;
                                case 10:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new UserPrefFragment());
                                    break;
                                case 12:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new HelpFragment());
                                    break;
                                case 13:
                                    fragmentManager = getFragmentManager();
                                    FilterActions.showFragment(this, fragmentManager, new PrivacyPolicyFragment());
                                    break;
                                default:
                                    break;
                            }
                        }
                }
            }
        }
        // update selected item, then close the drawer
        _drawerList.setItemChecked(position, true);
        // Runs on every path, including unchanged positions and statistics positions refused
        // above.
        _drawerList.setSelection(position);
        drawerLayout.closeDrawer(drawerContainer);
    }

    /**
     * reImportData goes to InsertDataFragment in its arguments: handleInitResult passes true when
     * it gets no result code, and showScreen(99) passes false. The drawer indicator is switched
     * off so back navigation stays inactive while initial data is loaded.
     */
    private void showInitFragment(boolean reImportData) {

        drawerToggle.setDrawerIndicatorEnabled(false);

        Fragment fragment = new InsertDataFragment();

        Bundle fragmentArguments = new Bundle();
        fragmentArguments.putBoolean("reImportData", reImportData);

        fragment.setArguments(fragmentArguments);

        FilterActions.showFragment(this, getFragmentManager(), fragment);
        FilterActions.setActionBarInfo(getActionBarCompat(), Html.fromHtml(getString(R.string.initialDbInserMsg)));
    }

    /**
     * Uses the tapped list position as the screen number, so the order of nav_drawer_items must
     * match the cases in showScreen.
     */
    private class NavItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showScreen(position);
        }
    }

    //Number generation related

    public void toggleDrawer() {

        // Do not allow to modify criteria view when any generation is occuring
        if (filterTask == null || (!(filterTask.getStatus() == AsyncTask.Status.PENDING
                || filterTask.getStatus() == AsyncTask.Status.RUNNING))) {

            // Closing the right drawer reapplies the edited filters through refreshFilters;
            // opening it first closes the left drawer, so only one drawer is open at a time.
            if (drawerLayout.isDrawerOpen(drawerContainerRight)) {
                drawerLayout.closeDrawer(drawerContainerRight);
                refreshFilters(false, true);
            } else {
                if (drawerLayout.isDrawerOpen(drawerContainer)) {
                    drawerLayout.closeDrawer(drawerContainer);
                }
                drawerLayout.openDrawer(drawerContainerRight);
            }
        }
    }

    /**
     * Asks the server for draws newer than the last stored one, inserts them and reports progress
     * as pairs of done and total. The constructor chooses what is refreshed afterwards: numbers
     * reload through DrawLoaderTask, buttons through refreshButtons, and otherwise the generate
     * screen's draw views. The result is null on failure, a record with an empty drawId when
     * nothing is new, and otherwise the last draw inserted.
     */
    public class CheckDrawsTask extends AsyncTask<Void, Integer[], DrawRecordStore.DrawRecord> {

        Context context;
        int[] numbers;
        View anchorView;
        ProgressDialog progressDialog;
        boolean reloadFlag;

        DrawRepository drawRepository;
        Button buttonOne, buttonTwo, buttonThree;

        /**
         * Both flags start false, so the context-only constructor takes the generate-screen path
         * in onPostExecute.
         */
        private boolean fromArray = false;
        private boolean fromButtons = false;

        CheckDrawsTask(Context context) {
            this.context = context;
            this.fromArray = false;

            // Each constructor creates its own dialog; onPreExecute configures and shows it.
            progressDialog = new ProgressDialog(context);
        }


        CheckDrawsTask(Context context, DrawRepository drawRepository, Button buttonOne, Button buttonTwo, Button buttonThree) {
            this.context = context;
            this.drawRepository = drawRepository;
            this.buttonOne = buttonOne;
            this.buttonTwo = buttonTwo;
            this.buttonThree = buttonThree;
            progressDialog = new ProgressDialog(context);
            this.fromButtons = true;
        }

        CheckDrawsTask(Context context, int[] numbers, View anchorView, boolean reloadFlag) {
            this.context = context;
            this.numbers = numbers;
            this.anchorView = anchorView;
            this.reloadFlag = reloadFlag;
            this.fromArray = true;
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // User interaction stays disabled until onPostExecute turns it back on at its end.
            DialogHelper.setInteractionEnabled(context, false);

            progressDialog.setTitle(context.getString(R.string.genMsgReadData));
            progressDialog.setMessage(context.getString(R.string.readingDataPleaseWait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            // The maximum of 100 is replaced by the number of received draws on the first progress
            // update.
            progressDialog.setMax(100);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected DrawRecordStore.DrawRecord doInBackground(Void... params) {

            // The worker opens its own connection and closes it before returning, so the
            // activity's db field is not used here.
            SQLiteDatabase db = PrefsUtil.openDatabase(this.context, appState, "jallevo.timemanianumbers.db");

            // The last stored draw's id and date are sent so the server answers with newer draws
            // only.
            DrawRepository.DrawData drawData = DrawRepository.getLastDrawData(db, appState);

            //Check for new draws from server by sending local data
            JSONObject jObject = ServerClient.fetchNewDraws(this.context, "https://numbers-server.example", getUserToken(), drawData.lastDrawId, null, drawData.lastDrawDate, false);

            DrawRecordStore.DrawRecord lastDraw = null;
            try {
                // A null response (no answer from the server) leaves lastDraw null, so the user gets
                // the error dialog, not the "no new data" toast.
                if(jObject != null && jObject.getJSONArray("JsonRespDrawData").length() > 0) {

                    DrawRecordStore drawRecordStore = new DrawRecordStore(db);

                    // One array is reused for every update. Example with three received draws: it
                    // publishes 0 of 3 before the loop, then 1, 2 and 3 of 3.
                    Integer[] progress = new Integer[2];
                    progress[0] = 0;
                    progress[1] = jObject.getJSONArray("JsonRespDrawData").length();

                    publishProgress(progress);
                    // lastDraw ends as the record of the final inserted entry, whose id and date
                    // appear in the success toast.
                    for (int i = 0; i < jObject.getJSONArray("JsonRespDrawData").length(); i++) {

                        lastDraw = drawRecordStore.insertDrawFromJson(jObject.getJSONArray("JsonRespDrawData").getJSONObject(i));
                        progress[0]++;
                        publishProgress(progress);
                    }

                }
                else if (jObject != null) {
                    //An empty draw id reports that no new draws were found
                    lastDraw = new DrawRecordStore.DrawRecord();
                    lastDraw.drawId = "";
                }

            } catch (SQLiteException e) {
                PrefsUtil.logError("GetDrawData SQLiteException", e.toString());
            } catch (JSONException e) {
                PrefsUtil.logError("GetDrawData JSONException", e.toString());
            }

            // Reached after a caught SQLite or JSON exception too, so the worker's connection is
            // closed in those cases.
            db.close();

            return lastDraw;
        }

        @Override
        protected void onPostExecute(DrawRecordStore.DrawRecord result) {
            super.onPostExecute(result);
            // An activity rotated away meanwhile has lost its dialog; the new one reads the stored draws.
            if (isDestroyed()) return;

            // Dismissed before any message, so the result dialog or toast is not hidden behind the
            // progress dialog.
            progressDialog.dismiss();

            // A null result comes from no server answer, or from a caught SQLite or JSON exception
            // before any draw was stored.
            if(result == null) {
                DialogHelper.showMessage(
                        this.context,
                        this.context.getResources().getString(R.string.unknownProblemTitle),
                        this.context.getResources().getString(R.string.unknownProblemText),
                        R.drawable.warning,
                        this.context.getResources().getString(R.string.wordAcceptValueWindowButton));
            }
            else if(result.drawId.length() == 0){
                Toast.makeText(this.context, this.context.getResources().getString(R.string.checkForDrawsUpdateNoNewData), Toast.LENGTH_LONG).show();
            }
            else {
                // The branch follows the constructor used: numbers first, then buttons, then the
                // generate screen.
                if (fromArray) {
                    new DrawLoaderTask(this.context, appState, "jallevo.timemanianumbers.db", false, anchorView, null, reloadFlag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, numbers, null, null);
                } else if (fromButtons) {
                    drawRepository.refreshButtons(buttonOne, buttonTwo, buttonThree);
                } else {
                    // Without a cached generate screen, the fragment in frame_container is used,
                    // and its view is handed to reloadDrawViews.
                    Fragment fragment;
                    if(generateFragment == null)
                        fragment = getFragmentManager().findFragmentById(R.id.frame_container);
                    else
                        fragment = generateFragment;

                    FilterViews.reloadDrawViews(MainActivityFragment.this, appState, "jallevo.timemanianumbers.db", fragment.getView(), asListener(), statsChosen);
                }

                //Update drawer items
                FilterActions.updateDrawerItems(this.context, appState, "jallevo.timemanianumbers.db", getDrawItems(), getDrawerList(), "", "");


                // Example: a result with drawId 512 fills the message argument with 512, a comma
                // and the formatted draw date.
                Toast.makeText(this.context, MessageFormat.format(this.context.getResources().getString(R.string.checkForDrawsUpdateSuccess), result.drawId + ", " + DateFormatter.formatDate(result.drawDate)), Toast.LENGTH_LONG).show();
            }

            DialogHelper.setInteractionEnabled(this.context, true);
        }

        @Override
        protected void onProgressUpdate(Integer[]... values) {

            // values[0] is the published array: index 0 is the count inserted so far, index 1 the
            // total.
            progressDialog.setProgress(values[0][0]);
            progressDialog.setMax(values[0][1]);
        }
    }

    /**
     * Request code of the sign-in flow; onActivityResult hands that result to the sign-in helper
     * and then runs loadResultsTask.
     */
    private static final int REQUEST_CODE_SIGN_IN = 9001;

    /**
     * Handles DISPLAY_MESSAGE broadcasts, registered as not exported in onCreate, by passing the
     * message and message_text extras to FilterActions.handleServerMessage together with the
     * current content view. The helper database is opened first and closed in finally whatever
     * happens. Exceptions, including a missing content fragment, are logged and not rethrown.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getExtras() != null) {

                    BroadcastHelper.openDatabase(getApplicationContext());

                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    FilterActions.handleServerMessage(
                            MainActivityFragment.this,
                            "jallevo.timemanianumbers.db",
                            appState,
                            getFragmentManager().findFragmentById(R.id.frame_container).getView(),
                            asListener(),
                            _drawItems,
                            _drawerList,
                            intent.getExtras().getString("message"),
                            intent.getExtras().getString("message_text"));
                }
            } catch (NullPointerException e) {
                PrefsUtil.logError("BroadcastReceiver on message", e.toString());
            } catch (Exception e) {
                PrefsUtil.logError("BroadcastReceiver on message", e.toString());
            } finally {
                BroadcastHelper.closeDatabase();
            }
        }
    };

    /**
     * Stored through setCheckDrawsTask and executed from onActivityResult once the sign-in result
     * arrives.
     */
    private AsyncTask<Void, String, InsertDataFragment.LoadResult> loadResultsTask;

    /**
     * Parses a criteria string into FilterCriteria. A restore starts a filter task with the counts
     * stored in the criteria, while the other callers only write the criteria into the filter
     * controls.
     */
    private void applyFilterCriteria(String loadCriteria, FilterHelper _filterHelper, boolean restoreAction, int numbersGenerateSelected, int jokersGenerateSelected) {
        FilterCriteria flCrit = FilterActions.parseCriteria(appState, loadCriteria, restoreAction);

        // Passed as savePrevFilters, so a restore run does not store the current filters as the
        // previous ones.
        boolean save = false;

        //in case of request by Restore we must proceed with a task, for the column sizes saved
        //with the criteria: the generate screen restores those sizes only after this starts
        if (restoreAction) {
            startFilterTask(flCrit.numbersToGenerate, flCrit.jokersToGenerate, flCrit, save, null, true);
        } else {
            FilterActions.applyCriteriaToFilters(appState, flCrit, _filterHelper);
        }
    }

    /**
     * Logged in here means a Firebase instance token exists; each checkForDraws variant does
     * nothing without one.
     */
    public static boolean isLoggedIn() {
        if (FirebaseInstanceId.getInstance().getToken() == null)
            return false;
        else
            return true;
    }

    /**
     * Licence check of the store's licence service.
     */
    public static boolean hasValidLicense() {
        // Passes the result of LicenceChecker.isLicensed straight through.
        return LicenceChecker.isLicensed();
    }

    public static void setScreenName(Activity activity, String screenName) {
        // Fails with a null analytics instance if called before any onCreate has set it.
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    public void checkForDraws(Context context) {
        // The context-only variant refreshes the generate screen's draw views after new draws
        // arrive.
        if (this.isLoggedIn()) {
            new CheckDrawsTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void checkForDraws(Context context, DrawRepository drawRepository, Button buttonOne, Button buttonTwo, Button buttonThree) {
        // After new draws arrive, this variant refreshes the three buttons through the given
        // repository.
        if (this.isLoggedIn()) {
            new CheckDrawsTask(context, drawRepository, buttonOne, buttonTwo, buttonThree).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void checkForDrawsWithNumbers(Context context, int[] numbers, View anchorView, boolean reloadFlag) {
        // After new draws arrive, this variant reloads draw data for the given numbers near
        // anchorView, passing reloadFlag on.
        if (this.isLoggedIn()) {
            new CheckDrawsTask(context, numbers, anchorView, reloadFlag).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Version code as text, set in onCreate; saveStatsChoice parses it with Integer.valueOf, so it
     * must stay numeric.
     */
    public static String appVersion;

    public void saveStatsChoice(boolean statsChoice, boolean requestCancelled) {
        // On confirmation, stores the choice and current version, updates statsChosen, reloads the
        // filter preferences and opens the generate screen. On cancel, it returns to the initial
        // data screen (99).
        if (!requestCancelled) {
            SharedPreferences.Editor editor = PrefsUtil.getPreferences(this).edit();
            editor.putBoolean("usrChooseStats", statsChoice);
            editor.putInt("storedVersionNumber", Integer.valueOf(appVersion));
            editor.apply();
            MainActivityFragment.statsChosen = statsChoice;

            FilterActions.loadFilterPreferences(this, appState, getFilterHelper(), PrefsUtil.getPreferences(this));

            showScreen(0);
        } else {
            showScreen(99);
        }
    }

    //AppCompat related----------------------------
    public ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }

    public View getContentView() {
        return getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public FilterHelper getFilterHelper() {
        // Created on first use against the content view, so the layout must already be set.
        if (filterHelper == null) {
            filterHelper = new FilterHelper(getContentView(), appState);
        }
        return filterHelper;
    }

    /**
     * Returns the maximum of the small/big seek bar for numbers, then for jokers, as strings.
     * Before the helper exists, it reads both bars from the layout by id.
     */
    public String[] getSeekBarMaxValues() {
        String[] maxValues;
        if (filterHelper == null) {
            maxValues = new String[]{String.valueOf(((SeekBar) findViewById(R.id.sbSmallBig)).getMax()), String.valueOf(((SeekBar) findViewById(R.id.sbSmallBigJoker)).getMax())};
        } else {
            maxValues = new String[]{String.valueOf(filterHelper.sbSmallBig.getMax()), String.valueOf(filterHelper.sbSmallBigJoker.getMax())};
        }
        return maxValues;
    }

    public int[] getColumnNumberCounts() {
        // Order is numbers first, jokers second, taken from the current level's settings.
        return new int[]{appState.settings.maxNumbers, appState.settings.maxJokers};
    }

    /**
     * Runs before every purchase or upgrade dialog: the store connection must be up for the
     * store to answer.
     */
    public void preparePurchase() {
        // Only creates and starts a holder when none exists, so repeated calls before a purchase
        // are harmless.
        if (listenerHolder == null) {
            listenerHolder = new ListenerHolder(this, this);
            listenerHolder.start();
        }
    }

    public MainActivityListener asListener() {
        // Hands this activity out as the listener interface that helpers expect.
        return this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached, so classes in secondary dex files
        // can load before onCreate.
        MultiDex.install(this);
    }

    /**
     * Handles what the initial data screen reports. A null code shows the insert screen again with
     * reimport. Otherwise a server response starts InitialSetupTask in the background while the
     * filter listener is notified at once. Code 0 loads filter preferences and ads; any other code
     * refreshes the drawer items. Finally the code is used as the screen position, so 0 opens the
     * generate screen.
     */
    public void handleInitResult(Integer resultCode, String initialSetupServerResponse, FilterCriteria savedCriteria, FilterListener filterListener) {
        if (resultCode == null) {
            showInitFragment(true);
        } else {
            if (initialSetupServerResponse != null) {
                FilterActions.InitialSetupTask asyncTask = new FilterActions.InitialSetupTask(
                        this,
                        appState,
                        "jallevo.timemanianumbers.db",
                        "https://numbers-server.example",
                        initialSetupServerResponse,
                        appVersion,
                        PrefsHelper.getLanguageAbbreviation(this),
                        findViewById(android.R.id.content),
                        getUserToken(),
                        false);

                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                FilterActions.notifyInitialSetup(this, appState, getFilterHelper(), filterListener, null);
            }

            // resultCode is unboxed here, which is safe because the null case was handled above.
            if (resultCode == 0) {
                FilterActions.loadFilterPreferences(this, appState, getFilterHelper(), PrefsUtil.getPreferences(this));

                // Ads load while enabled or with a positive reward count, and only with a manager.
                if ((appState.screen.adsEnabled || FilterActions.getRewardCount(this, null) > 0) && adManager != null) {
                    adManager.loadBannerAd(appState.stateListener.bannerAdType);
                    adManager.loadRewardedAd(appState.stateListener.rewardedAdType);
                }
            } else {
                FilterActions.updateDrawerItems(this, appState, "jallevo.timemanianumbers.db", _drawItems, _drawerList, "", "");
            }

            showScreen(resultCode);
        }
    }


    /**
     * The new task goes into filterTask before it starts, so the drawer and back guards see it as
     * pending. A null list of activity control ids is replaced by an empty one.
     */
    public void startFilterTask(int selectedNumbers, int selectedJokers, FilterCriteria usedCriteria, boolean savePrevFilters, Integer restoreSaveAppValue, boolean showWaitingDialog) {
        ArrayList<Integer> activityControlIds = (appState.screen.activityControlIds != null ? appState.screen.activityControlIds : new ArrayList<Integer>());
        filterTask = new FilterActions.FilterTask(this, appState, "jallevo.timemanianumbers.db", this.drawerLayout,
                this.drawerContainer, this.drawerContainerRight,
                (ProgressBar) findViewById(R.id.pBFilters),
                (ScrollView) findViewById(R.id.scrollViewFilterContainer),
                (fragmentView != null ? fragmentView : getContentView()),
                filterHelper,
                showWaitingDialog, restoreSaveAppValue,
                selectedNumbers, selectedJokers, usedCriteria, savePrevFilters,
                activityControlIds);


        filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    @Override
    public void requestRewardedVideo(LinearLayout adsLayout, LinearLayout ads) {

        // Without an ad manager the request is ignored. Otherwise the layouts are kept for later
        // ad updates, and a toast reports when no video could be shown.
        if (adManager != null) {
            this.adsLayout = adsLayout;
            adsContainer = ads;

            boolean visible = adManager.showRewardedVideo();
            if (!visible) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.purchaseWatchRewardedVideoAdNOVideoAdAvailable), Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void showFragmentWithData(Bundle ruleFiltersData, int currentItemPosition) {

        // update the main content by replacing fragments
        android.app.Fragment fragment;
        android.app.FragmentManager fragmentManager = getFragmentManager();
        switch (currentItemPosition) {
            case 0:
                generateFragment = new GenerateFragment();
                generateFragment.setArguments(ruleFiltersData);
                fragment = generateFragment;
                FilterActions.showFragment(this, fragmentManager, fragment);
                break;
            case 1:
                fragment = new NumbersStatsFragment();
                fragment.setArguments(ruleFiltersData);
                FilterActions.showFragment(this, fragmentManager, fragment);
                break;
            default:
                break;
        }

        _drawerList.setItemChecked(currentItemPosition, true);
        _drawerList.setSelection(currentItemPosition);
    }

    /**
     * Same status test that guards toggleDrawer and onBackPressed.
     */
    public boolean isFilterTaskRunning() {
        boolean taskStatus = false;

        if (filterTask != null && (filterTask.getStatus() == AsyncTask.Status.PENDING
                || filterTask.getStatus() == AsyncTask.Status.RUNNING)) {
            taskStatus = true;
        }

        return taskStatus;
    }

    @Override
    public void setStateListener(AppState.StateListener stl) {

        // The listener supplies the banner and rewarded ad types that handleInitResult loads.
        appState.stateListener = stl;
    }

    public void setCheckDrawsTask(AsyncTask<Void, String, InsertDataFragment.LoadResult> task) {
        // Stores an insert-data loader that onActivityResult runs after the sign-in result.
        loadResultsTask = task;
    }

    public void showHtmlMessage(int position, boolean async) {

        // position must be a valid index into navItems; the label is shown as HTML in the action
        // bar info.
        FilterActions.setActionBarInfo(getActionBarCompat(), Html.fromHtml(navItems[position]));
    }

    /**
     * Reads the current filter controls into fresh criteria and applies them to the fragment view,
     * or the content view when no fragment view is set. The first flag goes to readCriteria, the
     * second to applyFilters.
     */
    public void refreshFilters(boolean overrideFilterProtectFlag, boolean overrideGuiUpdatedFlag) {
        FilterHelper _filterHelper = getFilterHelper();
        FilterCriteria cr = new FilterCriteria(appState);
        FilterActions.readCriteria(_filterHelper, cr, overrideFilterProtectFlag);
        FilterActions.applyFilters(this, appState, (fragmentView != null ? fragmentView : getContentView()), cr, overrideGuiUpdatedFlag);
    }

    @Override
    public void setIabAvailable(boolean available) {

        iapAvailable = available;
    }

    @Override
    public void onUserLevelChanged() {
        int newUserLevel = FilterActions.resolveUserLevel(getApplicationContext(), PrefsUtil.getPreferences(this).getInt("savedUserLevel", 1), true);

        AppState newAppState = new ScreenBuilder().createDrawScreen(newUserLevel, getApplicationContext(), this);
        FilterActions.switchUserLevel(getApplicationContext(), appState, newAppState, newUserLevel, getContentView(), (generateFragment != null ? fragmentView : null), adsLayout, adsContainer, false);

        appState = newAppState;
    }

    /**
     * Starts a filter task with the new counts, saving the previous filters, then tells the
     * generate screen the counts. When no generate screen is cached, the fragment in
     * frame_container is cast to GenerateFragment, so it must be one.
     */
    public void refreshNumberFilters(int numbersToUse, int jokersToUse, Integer restoreSaveAppValue) {

        FilterHelper _filterHelper = getFilterHelper();
        FilterCriteria cr = new FilterCriteria(appState);
        FilterActions.readCriteria(_filterHelper, cr, false);
        startFilterTask(numbersToUse, jokersToUse, cr, true, restoreSaveAppValue, true);

        Fragment fragment;
        if (generateFragment == null)
            fragment = getFragmentManager().findFragmentById(R.id.frame_container);
        else
            fragment = generateFragment;

        ((GenerateFragment) fragment).setNumberCounts(numbersToUse, jokersToUse);
    }

    // Each purchased product raises the user level; the reached level is stored
    @Override
    public void onPurchasesVerified(String[] productIds) {
        SharedPreferences userPrefs = PrefsUtil.getPreferences(this);

        int newUserLevel = 1;
        if (productIds != null) {
            // A product applies only when both the level reached in this loop and the stored level
            // are below its tier. Example: remove_ads_simple then enable_extended_stats gives
            // level 2, then 3. The reverse order gives 3, and the ads product is then skipped
            // because 3 is not below 2.
            for (int i = 0; i < productIds.length; i++) {
                String productId = productIds[i];
                boolean extendedStats = productId.equals("enable_extended_stats")
                        || productId.equals("enable_extended_stats_update_ads");
                boolean extendedFilters = productId.equals("enable_extended_filters")
                        || productId.equals("enable_extended_filters_update_ads")
                        || productId.equals("enable_extended_filters_update_stats");

                if (productId.equals("remove_ads_simple") && newUserLevel < 2 && userPrefs.getInt("savedUserLevel", 1) < 2) {
                    // Level 2 only turns ads off on the current state; the screen itself is not
                    // rebuilt.
                    appState.screen.adsEnabled = false;
                    FilterActions.updateAdsLayout(this, adsLayout, adsContainer, false);
                    newUserLevel = 2;
                } else if (extendedStats && newUserLevel < 3 && userPrefs.getInt("savedUserLevel", 1) < 3) {
                    // Counts are kept because the rebuilt state starts from level defaults; they
                    // are copied back right after.
                    int numbersToGenerate = appState.settings.maxNumbers;
                    int jokersToGenerate = appState.settings.maxJokers;
                    if (generateFragment != null && fragmentView != null) {
                        FilterViews.setControlsVisibility(fragmentView, appState.screen.fragmentControlIds, View.VISIBLE, appState.screen.fragmentLayoutIds);
                    }
                    appState = new ScreenBuilder().createDrawScreen(FilterActions.resolveUserLevel(getApplicationContext(), 3, false), getApplicationContext(), this);
                    appState.settings.maxNumbers = numbersToGenerate;
                    appState.settings.maxJokers = jokersToGenerate;
                    FilterActions.updateAdsLayout(this, adsLayout, adsContainer, false);
                    newUserLevel = 3;
                } else if (extendedFilters && newUserLevel < 4 && userPrefs.getInt("savedUserLevel", 1) < 4) {
                    // Level 4 drops the ad manager entirely, matching onCreate, which creates none
                    // for stored level 4.
                    if (adManager != null) {
                        adManager.destroy();
                        adManager = null;
                    }
                    int numbersToGenerate = appState.settings.maxNumbers;
                    int jokersToGenerate = appState.settings.maxJokers;
                    // Controls that onCreate hid with GONE become visible for level 4.
                    FilterActions.setControlsVisibility(getContentView(), appState.screen.activityControlIds, View.VISIBLE, appState.screen.activityLayoutIds);
                    if (generateFragment != null && fragmentView != null) {
                        FilterViews.setControlsVisibility(fragmentView, appState.screen.fragmentControlIds, View.VISIBLE, appState.screen.fragmentLayoutIds);
                    }
                    appState = new ScreenBuilder().createDrawScreen(FilterActions.resolveUserLevel(getApplicationContext(), 4, false), getApplicationContext(), this);
                    appState.settings.maxNumbers = numbersToGenerate;
                    appState.settings.maxJokers = jokersToGenerate;
                    FilterActions.updateAdsLayout(this, adsLayout, adsContainer, false);
                    newUserLevel = 4;
                }
            }
        }

        // Written only after an upgrade. Each assignment above needs the stored level below the
        // new value, so the stored level never decreases here.
        if (newUserLevel > 1) {
            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putInt("savedUserLevel", newUserLevel);
            editor.apply();
        }
    }

    @Override
    public void onPurchaseRequested(String purchaseName, LinearLayout adsLayout, LinearLayout ads, boolean forceOverride) {

        // Layouts are kept only when both are given, so a call without them keeps the earlier
        // ones.
        if (adsLayout != null && ads != null) {

            this.adsLayout = adsLayout;
            this.adsContainer = ads;
        }

        PrefsHelper.getLanguageAbbreviation(this);

        // forceOverride treats AppState.productIds as verified without the store. Otherwise a
        // store purchase needs both availability and a started holder, else a failure toast is
        // shown.
        if (forceOverride) {
            onPurchasesVerified(AppState.productIds);
        } else if (iapAvailable && listenerHolder != null) {
            listenerHolder.purchase(purchaseName);
        } else {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.IABFailure), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        Log.d("onActivityResult", "onActivityResult(" + requestCode + "," + responseCode + "," +
                intent);
        // Only the sign-in code is handled; loadResultsTask must have been set through
        // setCheckDrawsTask before the result arrives.
        switch (requestCode) {

            case REQUEST_CODE_SIGN_IN:
                PrefsHelper.SignInHelper.onSignInResult(responseCode, intent);
                loadResultsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
                break;

        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Ignored while a filter task runs. Otherwise, in order: the left drawer closes, or the
        // right drawer closes with filters reapplied, or a non-generate screen goes back to the
        // generate one, or on the generate screen the cached fragment is detached and the activity
        // finishes. With the indicator off (the initial data screen), back does nothing.
        if (filterTask == null || (!(filterTask.getStatus() == AsyncTask.Status.PENDING
                || filterTask.getStatus() == AsyncTask.Status.RUNNING))) {
            if (drawerLayout.isDrawerOpen(drawerContainer)) {
                drawerLayout.closeDrawer(drawerContainer);
            }
            else if (drawerLayout.isDrawerOpen(drawerContainerRight)) {
                drawerLayout.closeDrawer(drawerContainerRight);
                refreshFilters(false, true);
            } else if (_drawerList.getCheckedItemPosition() != 0 && drawerToggle.isDrawerIndicatorEnabled()) {
                //If not on generate number window moves into it
                showScreen(0);
            } else if (drawerToggle.isDrawerIndicatorEnabled()) {
                if (generateFragment != null) {
                    android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction = transaction.detach(generateFragment);
                    FilterActions.commitTransaction(this, transaction);

                    finish();
                }
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {

        boolean extStatsBtn = false;
        // These four extended-criteria buttons are handled here; every other view goes to
        // FilterActions.handleFilterClick.
        if (view.getId() == R.id.tvExtendedCriteriaSave ||
                view.getId() == R.id.tvExtendedCriteriaRestore ||
                view.getId() == R.id.tvExtendedCriteriaClear ||
                view.getId() == R.id.tvExtendedCriteriaSetSuggested) {

            extStatsBtn = true;
            final SharedPreferences userPrefs = PrefsUtil.getPreferences(this);

            if (view.getId() == R.id.tvExtendedCriteriaSave) {
                FilterHelper fhelper = getFilterHelper();
                FilterCriteria cr = new FilterCriteria(appState);
                FilterActions.readCriteria(fhelper, cr, false);
                // The saved string lives under extendedStatsCriteriaSave. An empty value means
                // nothing is saved, which is also what clear-all writes.
                String tCriteria = FilterActions.criteriaToString(cr, false);
                userPrefs.edit().putString("extendedStatsCriteriaSave", tCriteria).apply();
                Toast.makeText(this, getString(R.string.extendedCriteriaSaveSuccesfulMsg), Toast.LENGTH_LONG).show();
            } else if (view.getId() == R.id.tvExtendedCriteriaRestore) {
                String restoreCriteria = userPrefs.getString("extendedStatsCriteriaSave", "");
                if (restoreCriteria.length() > 0) {
                    FilterHelper fhelper = getFilterHelper();
                    // Restores into the filter controls only; no filter task is started for a
                    // button restore.
                    applyFilterCriteria(restoreCriteria, fhelper, false, appState.settings.maxNumbers, appState.settings.maxJokers);
                    Toast.makeText(this, getString(R.string.extendedCriteriaRestoreSuccesfulMsg), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.extendedCriteriaRestoreNothingSavedMsg), Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.tvExtendedCriteriaClear) {
                final Context host = this;
                final android.app.AlertDialog helpDialog = new android.app.AlertDialog.Builder(host).create();
                helpDialog.setTitle(getResources().getString(R.string.extendedCriteriaClearChoiseAlertTitle));
                helpDialog.setMessage(getResources().getString(R.string.extendedCriteriaClearChoiseAlertMsg));
                // Positive clears only the controls; neutral also erases the saved criteria;
                // negative just closes the dialog.
                helpDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.extendedCriteriaClearChoiseAlertChoiseClearSelectedTitle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        FilterActions.clearFilters(getFilterHelper(), appState.settings.maxNumbers, appState.settings.maxJokers);

                        dialog.dismiss();
                        Toast.makeText(host, host.getResources().getString(R.string.extendedCriteriaClearSuccesfulMsg), Toast.LENGTH_LONG).show();
                    }
                });

                helpDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.extendedCriteriaClearChoiseAlertChoiseClearAllTitle), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        userPrefs.edit().putString("extendedStatsCriteriaSave", "").apply();

                        FilterActions.clearFilters(getFilterHelper(), appState.settings.maxNumbers, appState.settings.maxJokers);

                        dialog.dismiss();
                        Toast.makeText(host, host.getResources().getString(R.string.extendedCriteriaClearSuccesfulMsg), Toast.LENGTH_LONG).show();
                    }
                });

                helpDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                helpDialog.show();

            } else if (view.getId() == R.id.tvExtendedCriteriaSetSuggested) {
                // The criteria from the level settings are used unless ScreenBuilder selects the
                // fixed string below.
                String criteria = appState.settings.suggestedCriteria;
                if (ScreenBuilder.useFixedSuggestedCriteria) {
                    criteria = "{'checkSmallBig':true,'isRelativeSmallBig':true,'minCountSmallBig':2,'checkOddEven':true,'isRelativeOddEven':true,'minCountOddEven':2,'filterDecadesAlloc':true,'filterDecadesFilterLimits':false,'isSelectedDecadesRelative':false,'decadesSelected':[1,1,1,1,1],'filterDecadesLastAppear':true,'filterDecadesLastAppearDelay':21,'filterDelayAlloc':true,'filterDelayAllocFilterLimits':false,'isSelectedDelayAllocRelative':false,'delayAllocSelected':[1,1,1,1,1],'filterDelayAllocLastAppear':true,'filterDelayAllocationLastAppearDelay':10,'filterTotalAlloc':true,'filterTotalAllocFilterLimits':false,'isSelectedTotalAllocRelative':false,'totalAllocSelected':[1,1,1,1,1],'filterTotalAllocLastAppear':true,'filterTotalAllocationLastAppearDelay':9,'filterNumbersSummmaries':true,'filterNumbersSumFilterLimits':true,'filterNumbersSumInclude':true,'filterNumbersSumLastAppear':true,'minNumbersSum':89,'maxNumbersSum':146,'filterNumbersSumLastAppearDelay':21,'filterDelaySummmaries':true,'filterDelaySumFilterLimits':true,'filterDelaySumInclude':true,'filterDelaySumLastAppear':true,'minDelaySum':18,'maxDelaySum':66,'filterDelaySumLastAppearDelay':19,'filterTotalSummmaries':true,'filterTotalSumFilterLimits':true,'filterTotalSumInclude':true,'filterTotalSumLastAppear':true,'minTotalSum':1000,'maxTotalSum':1084,'filterTotalSumLastAppearDelay':21,'totalsSumAppearCountFilter':true,'totalsSumAppearCountValue':1,'filterDiffrenceSummmaries':true,'filterDiffrenceSumFilterLimits':true,'filterDiffrenceSumInclude':true,'filterDiffrenceSumLastAppear':true,'minDiffrenceSum':9,'maxDiffrenceSum':44,'filterDiffrenceSumLastAppearDelay':16,'filterDigitsLastAppear':true,'filterEndingDigitsLastAppear':true,'filterDigitsLastAppearDelay':1611,'filterEndingDigitsLastAppearDelay':1580,'couplesFilter':true,'couplesTotalAppearFilter':true,'couplesTotalAppearIncludeFilter':true,'couplesTotalAppearMinValue':170,'couplesTotalAppearMaxValue':210,'couplesDelayAppearFilter':true,'couplesDelayAppearIncludeFilter':true,'couplesDelayAppearMinValue':777,'couplesDelayAppearMaxValue':1210,'filterConsecutiveNumbersCount':true,'filterConsecutiveNumbersCountGroup':false,'consecutiveNumbersCountSelected':1,'consecutiveNumbersCountGroupSelected':1,'filterCommonNumbersCountSelectedValues':true,'filterCommonNumbers':true,'seekBarCommonNumbersCountSelectedValue':3,'filterCommonNumbersDelaySelectedValues':true,'seekBarCommonNumbersDelaySelectedValue':44,'filterSmallBigJoker':false,'isRelativeSmallBigJoker':false,'filterOddEvenJoker':false,'isRelativeOddEvenJoker':false,'smallJokersSelected':1,'oddJokersSelected':0,'oddEvenAllocationFilter':true,'oddEvenAllocLimitsFilter':false,'oddEvenAllocLimitsValues':[0,0,0,0,0,0,0,0,0,0],'oddEvenAllocLastAppearDelayFilter':true,'oddEvenAllocLastAppearDelayValue':9}";
                }
                FilterHelper fhelper = getFilterHelper();
                applyFilterCriteria(criteria, fhelper, false, appState.settings.maxNumbers, appState.settings.maxJokers);
                Toast.makeText(this, getString(R.string.extendedCriteriaSetSuggestedSuccesfulMsg), Toast.LENGTH_LONG).show();
            }
        }
        if (extStatsBtn == false) {
            FilterActions.handleFilterClick(this, view, getContentView());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwarded so the drawer toggle's icon follows the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedMainActivityFragmentState) {
        super.onCreate(savedMainActivityFragmentState);

        // Index 0 holds whether billing is enabled, index 1 whether a purchase was made.
        boolean[] iabs = PrefsUtil.getBillingFlags(this, ScreenBuilder.billingConfig);
        iapEnabled = iabs[0];
        iapPurchased = iabs[1];

        String heading = getText(R.string.action_settings).toString();

        String versionName = PrefsUtil.getVersionName(this);
        heading = heading + ": " + versionName;

        appVersion = String.valueOf(PrefsUtil.getVersionCode(this));
        apiKey = getString(R.string.gameID);
        // Only the size bits of screenLayout are compared.
        isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        SharedPreferences userPrefs = PrefsUtil.getPreferences(this);
        PrefsHelper.applyLanguage(this, userPrefs.getString("usrChooseLanguage", ""));

        statsChosen = userPrefs.getBoolean("usrChooseStats", true);

        setContentView(R.layout.activity_main_frame);

        PrefsUtil.initialize(this);

        IntentFilter filter = new IntentFilter("com.jallevo.timemanianumbers.DISPLAY_MESSAGE");
        // A non-exported receiver only gets broadcasts from this app.
        ContextCompat.registerReceiver(this, messageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Started here; preparePurchase only creates a holder when none exists.
        listenerHolder = new ListenerHolder(this, this);
        listenerHolder.start();

        // Obtain the Firebase Analytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // An unlocked build uses level 4 and a decorated heading whatever level is stored.
        // Otherwise the stored level is used, and restricted mode turns off ads and analytics
        // collection.
        if (PrefsHelper.isUnlockedBuild(false, null)) {
            heading = PrefsUtil.decorateHeading(this, heading, appVersion);
            appState = new ScreenBuilder().createDrawScreen(FilterActions.resolveUserLevel(getApplicationContext(), 4, false), getApplicationContext(), this);
        } else {
            appState = new ScreenBuilder().createDrawScreen(FilterActions.resolveUserLevel(getApplicationContext(), userPrefs.getInt("savedUserLevel", 1), false), getApplicationContext(), this);

            if (PrefsHelper.isRestrictedMode(this, null)) {
                appState.screen.adsEnabled = false;
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
            } else {
                mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
                mFirebaseAnalytics.setUserProperty("productFunctionsLevel", String.valueOf(userPrefs.getInt("savedUserLevel", 1)));
                mFirebaseAnalytics.setUserProperty("appGameID", getResources().getString(R.string.gameID));
            }
        }

        ((TextView) findViewById(R.id.drawer_slidermenu_versionDescr)).setText(Html.fromHtml(heading));

        // Stored default counts override the level defaults, which remain when no value is stored.
        appState.settings.maxNumbers = userPrefs.getInt("defaultNumbersToGenerate", appState.settings.maxNumbers);
        appState.settings.maxJokers = userPrefs.getInt("defaultJokersToGenerate", appState.settings.maxJokers);

        // Activity-level extra controls start hidden; the level 4 upgrade makes them visible.
        FilterActions.setControlsVisibility(getContentView(), appState.screen.activityControlIds, View.GONE, appState.screen.activityLayoutIds);
        filterHelper = getFilterHelper();

        FilterActions.initFilters(appState, filterHelper, this);

        // Users at level 4 never get an ad manager. An existing static one, from an activity
        // still open, is reused.
        if (userPrefs.getInt("savedUserLevel", 1) < 4 && adManager == null) {
            adManager = new AdManager(this, false, appState, this);
            adManager.initialize();
        }
        // A manager kept from an activity still open (a notification tap) gives this state its ad types
        if (adManager != null && appState.stateListener == null) {
            adManager.initialize();
        }

        titleSpan = TextStyler.styleTitle(getString(R.string.app_name), getString(R.string.wordFOR), PrefsUtil.getTitleSuffix(getApplicationContext()), Color.YELLOW);
        navItems = getResources().getStringArray(R.array.nav_drawer_items);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        _drawerList = (ListView) findViewById(R.id.list_slidermenu);
        drawerContainer = (LinearLayout) findViewById(R.id.drawer_container);
        drawerContainerRight = (LinearLayout) findViewById(R.id.drawer_containerRight);

        // Icons are taken from the typed array nav_drawer_icons, matched to navItems by index.
        _drawItems = FilterActions.buildDrawItems(navItems, getResources().obtainTypedArray(
                R.array.nav_drawer_icons));
        _drawerList.setOnItemClickListener(new NavItemClickListener());

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Must come before setupDrawer, which gets the support action bar through
        // getActionBarCompat.
        setSupportActionBar(toolbar);

        // Setup drawer toggle
        drawerToggle = FilterActions.setupDrawer(this, getActionBarCompat(), toolbar, _drawerList, new DrawerAdapter(getApplicationContext(), _drawItems), titleSpan, navItems[0], drawerLayout, drawerContainerRight,
                filterHelper,
                appState, getContentView());

        // Fresh start: the indicator is off and InitFragment decides what comes next, with launch
        // intent extras passed into its arguments. Recreation: the filters saved by
        // onSaveInstanceState are replayed as a restore.
        if (savedMainActivityFragmentState == null) {

            drawerToggle.setDrawerIndicatorEnabled(false);

            drawerLayout.closeDrawer(drawerContainer);

            // Setup action bar
            getActionBarCompat().setTitle(titleSpan);
            FilterActions.initActionBarInfo(getActionBarCompat(), new SpannableString(""));

            Fragment fragment = new InitFragment();
            Bundle fragmentArguments = FilterActions.buildInitArguments(this, appState, "jallevo.timemanianumbers.db", _drawItems, _drawerList, getIntent().getExtras());

            fragment.setArguments(fragmentArguments);
            FilterActions.commitTransaction(this, getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.fragment_slide_in_left, R.animator.fragment_slide_in_right)
                    .replace(R.id.frame_container, fragment));
        } else {
            String actionLoadCriteria = savedMainActivityFragmentState.getString("savedFilters");

            FilterHelper fhelper = filterHelper;
            // Passing true makes applyFilterCriteria start a filter task instead of only filling
            // the controls.
            applyFilterCriteria(actionLoadCriteria, fhelper, true, appState.settings.maxNumbers, appState.settings.maxJokers);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    protected void onDestroy() {

        // Ads are paused first, only while ads are enabled. The manager is destroyed near the end
        // in every case, since it holds this activity.
        if (appState.screen.adsEnabled) {
            if (adManager != null) {
                adManager.pause();
            }
        }

        // Disposed before the filter preferences are saved, so a purchase can no longer arrive
        // during teardown.
        if (listenerHolder != null) {
            listenerHolder.dispose();
            listenerHolder = null;
        }

        // Saves the current filter controls so the next onCreate can reload them through
        // loadFilterPreferences.
        FilterActions.saveFilterPreferences(appState, getFilterHelper(), PrefsUtil.getPreferences(this));

        if (db != null) {
            if (db.isOpen()) {
                if (db.inTransaction()) {
                    db.endTransaction();
                }

                db.close();
            }
            db = null;
        }

        // Unregistering is wrapped because failures are only logged, so teardown continues.
        try {
            this.unregisterReceiver(messageReceiver);
        } catch (Exception e) {
            Log.e("Main Activity onDestroy", "UnRegister Receiver Error:" + e.getMessage());
        }

        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Snapshots the fields and current criteria for FilterActions.handleOptionsItem. A null
        // answer means the item was not handled, so the framework default runs.
        FilterActions.FilterTask asyncTask = filterTask;
        ActionBarDrawerToggle toggle = drawerToggle;
        DrawerLayout dLayout = drawerLayout;
        LinearLayout dLeft = drawerContainer;
        LinearLayout dRight = drawerContainerRight;
        AppState astate = appState;
        View currentView = fragmentView;
        FilterHelper _filterHelper = getFilterHelper();
        FilterCriteria cr = new FilterCriteria(appState);
        FilterActions.readCriteria(_filterHelper, cr, false);
        Boolean caught = FilterActions.handleOptionsItem(item, asyncTask, toggle, dLayout, dLeft, dRight, this, astate, currentView, cr);
        return caught != null ? caught : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after state restore so the toggle's icon matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        FilterHelper _filterHelper = getFilterHelper();
        FilterCriteria cr = new FilterCriteria(appState);
        // Reads with the override flag set and serialises it under savedFilters, which onCreate
        // replays through applyFilterCriteria.
        FilterActions.readCriteria(_filterHelper, cr, true);
        String filters = FilterActions.criteriaToString(cr, true);
        savedInstanceState.putString("savedFilters", filters);

    }

    public void setMainActivityFragmentView(View fragmentView) {
        // Fragments register their root view here; filter runs and refreshFilters then target it.
        this.fragmentView = fragmentView;
    }

    @Override
    public void showPurchaseWindow(View view) {
        // Passes the stored user level (1 when absent) and the purchase flags so the helper can
        // show the right offers.
        PurchaseHelper.showPurchaseOptions(this, asListener(), iapEnabled, iapAvailable, null, PrefsUtil.getPreferences(this).getInt("savedUserLevel", 1), view);
    }

}
