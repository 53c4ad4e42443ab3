/*
 * Shows the user's saved columns in a paged list and hosts every action on them. onCreateView
 * loads the first ten rows, starts loading the sync device list and wires the click, long-click
 * and scroll listeners. Scrolling to the end pulls further pages. The add, edit, copy, delete and
 * sync actions each finish by calling refreshList, which reloads the rows with pageParams and a
 * remembered scroll position. pageParams, syncState, selectionMode and progressDialog are shared
 * with the listener classes of this package, which reach them through the fragment.
 */
package com.jallevo.timemanianumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.DrawFetcher;
import com.jallevo.educatednumbers.DrawItem;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.MainActivityListener;
import com.jallevo.educatednumbers.MenuHelper;
import com.jallevo.educatednumbers.MessageHelper;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PurchaseHelper;
import com.jallevo.educatednumbers.SpeechHelper;
import com.jallevo.educatednumbers.UserArchiveHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class UserArchiveFragment extends Fragment {

    /**
     * Text-to-speech helper, created with each view and shut down in onStop and onDestroy.
     */
    SpeechHelper speech;
    View rootView;
    /**
     * The listeners are built once per view and handed to every load task, so new rows get the
     * same handlers.
     */
    AdapterView.OnItemClickListener itemClickListener;
    AdapterView.OnItemLongClickListener itemLongClickListener;
    AbsListView.OnScrollListener scrollListener;
    /**
     * Holds the device list, the selected columns and the sync tasks used by the sync button and
     * its dialog.
     */
    UserArchiveHelper.SyncState syncState;
    /**
     * Latest page load; a new page is requested only after this one has finished.
     */
    UserArchiveHelper.PageLoadTask loadTask;
    /** The list size when the last page was asked for: a page that added nothing is not asked again. */
    int pageRequestedAt = -1;
    /**
     * start, count and the selected draw ids used by every refreshList; count grows as pages are
     * added, so a refresh reloads all rows shown.
     */
    UserArchiveHelper.PageParams pageParams = new UserArchiveHelper.PageParams();
    /**
     * Shared progress dialog, reused by refreshList while a sync still shows it.
     */
    UserArchiveHelper.ProgressHolder progressDialog;

    /**
     * True between the first and second press of the sync button; row taps then select columns
     * instead of opening details.
     */
    boolean selectionMode = false;

    /**
     * The hosting activity, used to open another screen with a column's numbers.
     */
    MainActivityListener callback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement MainActivityListener; otherwise attaching fails with a
            // ClassCastException.
            callback = (MainActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onButtonPressed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity context = getActivity();
        ((MainActivityFragment)getActivity()).showHtmlMessage(2, false);

        speech = new SpeechHelper(context);
        rootView =  inflater.inflate(R.layout.user_archive_list_main, container,false);
        // Needed so onCreateOptionsMenu runs and adds the sync button.
        setHasOptionsMenu(true);

        ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView, 2);

        UserArchiveHelper.setupHeader(MainActivityFragment.appState, rootView, getResources().getString(R.string.successCat1), null, null);

        itemClickListener = createItemClickListener();
        itemLongClickListener = createItemLongClickListener();
        scrollListener = createScrollListener();

        // Each new view starts over at row 0 with a page of 10, dropping counts grown by earlier
        // scrolling.
        pageParams = new UserArchiveHelper.PageParams();

        pageParams.start = "0";
        pageParams.count = "10";

        syncState = new UserArchiveHelper.SyncState();
        // Devices load in the background; until they arrive, the sync button only asks for a
        // status check.
        syncState.deviceLoadTask = new UserArchiveHelper.DeviceLoadTask(getActivity(), "https://lottery.example", MainActivityFragment.getUserToken());
        syncState.deviceLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Passes -1 because there is no scroll position yet.
        refreshList(pageParams, -1);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionBar_addNewUserColumn:

                // listView stays null before the view exists, and the dialog then gets -1 as
                // position.
                ListView listView = null;
                if(rootView!=null){
                    listView = (ListView)rootView.findViewById(R.id.user_archive_list_main_layout);
                }

                // Null id, date and number strings open the column dialog empty, for a new column.
                showColumnDialog(null, null, null, null, listView != null ? listView.getFirstVisiblePosition(): -1);
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {

        // Rebuilt with each options menu from the current selection mode and sync state.
        final ImageButton button = UserArchiveHelper.createSyncButton(getActivity(), menu, inflater, selectionMode, syncState);
        button.setOnClickListener(new SyncButtonClickListener(this, button));
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // A long press syncs all selected columns at once, behind a progress dialog
                // counting them; with none selected, it only shows a message.
                if(syncState.getSelectedCount()>0){
                    progressDialog = new UserArchiveHelper.ProgressHolder(
                            getActivity(),
                            getResources().getString(R.string.syncSelectedColumnsInProgress),
                            syncState.getSelectedCount());
                    // The first visible position is kept so refreshList gets it after the sync.
                    new LoadDrawsTask(((ListView) rootView.findViewById(R.id.user_archive_list_main_layout)).getFirstVisiblePosition()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else MessageHelper.show(getActivity(), getResources().getString(R.string.syncNonthingSelected));

                return true;
            }
        });

    }

    private class LoadDrawsTask extends AsyncTask<Void, Void, Void>{

        /**
         * Scroll position handed to refreshList when the sync ends.
         */
        int position = -1;

        LoadDrawsTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            // progressDialog was created by the long-press handler just before this task started.
            progressDialog.dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The sync task gets the progress dialog so it can report progress while this task
            // waits.
            syncState.syncTask = new UserArchiveHelper.SyncTask(getActivity(),
                    MainActivityFragment.appState, "jallevo.timemanianumbers.db", "https://lottery.example"
            , MainActivityFragment.getUserToken(), MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(), MainActivityFragment.getApiKey(), progressDialog);
            syncState.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // wait until the sync task has finished
            while(true) {
                PrefsUtil.reportError(100, null, null);
                if(syncState.syncTask.getStatus() != AsyncTask.Status.RUNNING
                        && syncState.syncTask.getStatus() != AsyncTask.Status.PENDING ) break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A screen rotated or left during the sync loads its own list.
            if (getActivity() == null || !isAdded()) return;
            // The progress dialog may still be showing here, in which case refreshList reuses it
            // for the reload.
            refreshList(pageParams, position);
        }
    }

    private void refreshList(UserArchiveHelper.PageParams pageParams, int position){

        // A dialog left showing, as after a sync, is reused with a read-data message and no count;
        // otherwise a new one is made.
        if(progressDialog==null || !progressDialog.dialog.isShowing()) {
            progressDialog = new UserArchiveHelper.ProgressHolder(getActivity(), getResources().getString(R.string.readingDataPleaseWait), null);
        } else {
            progressDialog.setMessage(getResources().getString(R.string.genMsgReadData));
            progressDialog.setCount(null);
        }

        // The load task receives the listeners so the rows it adds react to taps and the scroll
        // listener can request further pages.
        new UserArchiveHelper.ColumnLoadTask(getActivity(), MainActivityFragment.appState, rootView, "jallevo.timemanianumbers.db", itemClickListener, itemLongClickListener, scrollListener, progressDialog.dialog, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageParams, null, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // speech is null if the view was never created.
        if(speech!=null) speech.shutdown();
    }

    private AdapterView.OnItemClickListener createItemClickListener() {

        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, long l) {

                final DrawItem item = (DrawItem) adapterView.getItemAtPosition(i);

                // Outside selection mode, a tap flashes the row and then opens details; in
                // selection mode, selectColumn marks the column instead.
                if(!selectionMode) {

                    // Fades to half opacity, back, and out again (three 140 ms runs) before acting
                    // on the tap.
                    AlphaAnimation alphaAnim = new AlphaAnimation(1, 0.5f);
                    alphaAnim.setDuration(140);
                    alphaAnim.setRepeatMode(Animation.REVERSE);
                    alphaAnim.setRepeatCount(2);
                    alphaAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            String rawDrawId = item.getDrawId();
                            // Keeps the text after the first ':' up to the first ',', trimmed: "
                            // Draw: 1234, x" gives "1234"; with no ':' the start is 0, because
                            // indexOf returns -1.
                            final String drawId = rawDrawId.substring(rawDrawId.indexOf(':') + 1, rawDrawId.contains(",") ? rawDrawId.indexOf(',') : rawDrawId.length()).trim();
                            String numbers = item.getNumbers();

                            // Unnamed columns show their details; named columns let the user pick
                            // an entry to open with this column's numbers.
                            if (item.getCustomName().length() == 0) {
                                PurchaseHelper.showColumnDetails(getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState, drawId, numbers, item.getDate());
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.useCustomFromStatsTitle));
                                builder.setItems(MenuHelper.getDrawItems(getActivity()), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        UserArchiveHelper uaHelper = new UserArchiveHelper(getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState);
                                        // which is the index of the chosen entry, passed to the
                                        // activity along with the loaded numbers.
                                        callback.showFragmentWithData(uaHelper.loadDrawNumbers(drawId), which);
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                builder.create().show();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                    });

                    LinearLayout columnNumbers = (LinearLayout) view.findViewById(R.id.userArchiveColumnNumbers);
                    if (columnNumbers.getVisibility() == View.GONE) {
                        view.startAnimation(alphaAnim);
                    } else {
                        columnNumbers.startAnimation(alphaAnim);
                    }

                } else UserArchiveHelper.selectColumn(getActivity(), adapterView, i);
            }
        };

    }

    private AdapterView.OnItemLongClickListener createItemLongClickListener(){

        return new ColumnLongClickListener(this);
    }

    private AbsListView.OnScrollListener createScrollListener(){

        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView listView, int firstVisible, int visibleCount, int totalCount) {

                int lastVisiblePosition = listView.getLastVisiblePosition();

                // Requires a non-empty list whose visible rows reach its last row; the remaining
                // terms compare the last visible position and that child's bottom with the list's
                // count and height.
                boolean loadMore = totalCount > 0 && (firstVisible + visibleCount) == totalCount && (lastVisiblePosition != listView.getCount() - 1 ||
                        listView.getChildAt(lastVisiblePosition) == null || listView.getChildAt(lastVisiblePosition).getBottom() > listView.getHeight());

                // pageRequestedAt blocks a second request at the same list size, and an unfinished
                // page load blocks any new one.
                if(loadMore && totalCount != pageRequestedAt && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {

                    // from is the draw id of the last row and to is that of row 1; both must parse
                    // as integers, or valueOf throws NumberFormatException.
                    DrawItem fromItem = (DrawItem) listView.getItemAtPosition(totalCount - 1);
                    int from = Integer.valueOf(fromItem.getDrawId());

                    DrawItem toItem = (DrawItem) listView.getItemAtPosition(1);
                    int to = Integer.valueOf(toItem.getDrawId());

                    int limit = MainActivityFragment.appState.screen.columnLimit;

                    // A positive limit stops loading once the span to - from reaches it, after a
                    // warning naming the limit.
                    if(limit > 0 && to - from >= MainActivityFragment.appState.screen.columnLimit){
                        if(listView.getLastVisiblePosition() < totalCount) MessageHelper.show(getActivity(), MessageFormat.format(getString(R.string.userArchiveColumntLimitShowWarning), String.valueOf(MainActivityFragment.appState.screen.columnLimit)));
                        return;
                    }

                    UserArchiveHelper.PageParams params = new UserArchiveHelper.PageParams();

                    // Example: to=120, from=100, limit=23 gives start 21, and because 20+5 exceeds
                    // 23, count is 23-20=3 instead of 5, so loading ends exactly at the limit.
                    params.start = String.valueOf(to - from + 1);
                    params.count = String.valueOf(limit != 0 && (to - from + 5 > limit) ? limit - (to - from) : 5);
                    params.fromDrawId = String.valueOf(from);

                    // Set before the load starts, so scroll events during the load cannot request
                    // the same page again.
                    pageRequestedAt = totalCount;
                    loadMoreDraws(rootView, params);
                }
            }
        };
    }

    private void loadMoreDraws(View elementsParent, UserArchiveHelper.PageParams params) {

        loadTask = new UserArchiveHelper.PageLoadTask(getActivity(), MainActivityFragment.appState,  "jallevo.timemanianumbers.db", itemClickListener, itemLongClickListener, elementsParent);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params, null, null);

        // Example: start 21 and count 3 make pageParams.count 24, so the next refreshList reloads
        // every row loaded so far.
        pageParams.count = String.valueOf(Integer.valueOf(params.start) + Integer.valueOf(params.count));
    }

    final void copyColumn(final DrawItem item, final int position){

        final PurchaseHelper.Popup dialogViews = PurchaseHelper.showMultipleDrawsPopup(getActivity(), null, null, 1, MainActivityFragment.appState.screen.columnLimit, 0);

        final SeekBar drawsSeekBar = (SeekBar)dialogViews.view.findViewById(R.id.sbUserArciveMultipleDraws);
        final CheckBox afterLastCheckBox = (CheckBox)dialogViews.view.findViewById(R.id.cbUserArciveMultipleDrawsAfterLastDrawID);

        // For a column with numbers, the after-last-draw box is hidden when this column's draw id
        // equals the highest stored id, since both choices would then start at the same id; a
        // column without numbers leaves it unchecked.
        if(item.getNumbers().length() > 0) {

            SQLiteDatabase db = getActivity().openOrCreateDatabase("jallevo.timemanianumbers.db", MainActivityFragment.appState.settings.dbMode, null);
            Cursor cursor = db.rawQuery("select max(draw_id) from drawsnumbers;", null);
            cursor.moveToFirst();

            afterLastCheckBox.setVisibility(cursor.getInt(0) == Integer.valueOf(item.getDrawId())? View.GONE : View.VISIBLE);

            cursor.close();
            db.close();

        } else afterLastCheckBox.setChecked(false);

        final Button button = (Button)dialogViews.view.findViewById(R.id.saveUserArciveMultipleDrawsCount);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SQLiteDatabase db = getActivity().openOrCreateDatabase("jallevo.timemanianumbers.db", MainActivityFragment.appState.settings.dbMode, null);

                int id = 0;

                // When checked, copies start after the highest stored draw id; otherwise they
                // start right after this column's id.
                if(afterLastCheckBox.isChecked()){
                    // first draw id after the last stored draw
                    Cursor cursor = db.rawQuery("select max(draw_id)+1 from drawsnumbers;", null);
                    cursor.moveToFirst();
                    id = cursor.getInt(0);

                    cursor.close();
                } else id = Integer.valueOf(item.getDrawId())+1;

                // The seek bar is zero-based: progress 2 with start id 51 gives ids 51, 52, 53.
                int count = drawsSeekBar.getProgress() + 1;
                int [] ids = new int[count];
                for(int i=0;i<count;i++) ids[i] = id + i;

                List<String> standard = new ArrayList<String>();
                List<String> joker = new ArrayList<String>();

                // Null slots are dropped, so only entered numbers are copied.
                for(int i=0; i<MainActivityFragment.appState.screen.standardCount; i++) {

                    if (item.getStandardNumber(i) != null) standard.add(item.getStandardNumber(i));
                }

                for(int i = 0; i<MainActivityFragment.appState.screen.jokerCount; i++) {

                    if (item.getJokerNumber(i) != null) joker.add(item.getJokerNumber(i));
                }

                // The fetcher uses this open database, which is closed only after fetchDraws
                // returns.
                new DrawFetcher(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", "https://lottery.example", MainActivityFragment.getApiKey()).fetchDraws(
                        MainActivityFragment.getDrawItems(),
                        MainActivityFragment.getDrawerList(),
                        false,
                        ids,
                        standard.toArray(new String[standard.size()]),
                        joker.toArray(new String[joker.size()]),
                        db,
                        false
                );

                db.close();

                // Reloads at the saved position, then closes the copy popup.
                refreshList(pageParams, position);
                dialogViews.dialog.dismiss();
            }

        });
    }

    final void showColumnDialog(final String id, final String date, final String numbers, final String extra, final int position){

        // One fetcher builds, fills and answers the dialog, so both buttons read the draw it
        // holds.
        final DrawFetcher fetcher = new DrawFetcher(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", "https://lottery.example", MainActivityFragment.getApiKey());
        AlertDialog.Builder dialog = fetcher.buildDialog(id, date, numbers, extra);

        // Only the two buttons close the dialog, and each leaves interaction enabled.
        dialog.setCancelable(false);

        dialog.setPositiveButton(
                getString(R.string.addNewDrawButtonName),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Interaction is switched off around building the request and updating the
                        // drawer items, then back on before the list reloads.
                        DialogHelper.setLastDraw(getActivity(), fetcher.getDraw(0));
                        DialogHelper.setInteractionEnabled(getActivity(), false);
                        MessageHelper.show(getActivity(), fetcher.buildRequest(fetcher.getNextId()));
                        FilterActions.updateDrawerItems(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(), "", "");
                        DialogHelper.setInteractionEnabled(getActivity(), true);

                        refreshList(pageParams, position);
                    }
                }
        );
        dialog.setNegativeButton(
                getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.setLastDraw(getActivity(), fetcher.getDraw(0));
                        DialogHelper.setInteractionEnabled(getActivity(), true);
                        dialog.cancel();
                    }
                }
        );

        fetcher.populateDialog(dialog, id, date, numbers, extra);
    }

    final void confirmDelete(final String id, final String numbers, final String date, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.delUserListItemTitle));
        // The message shows the date and the id, plus ", " and the numbers when numbers is not
        // empty.
        builder.setMessage(MessageFormat.format(getString(R.string.delUserListItemMsgConfirm), date, id + (!numbers.equals("") ? ", " + numbers : "")));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Shows the text returned by deleteColumn, then refreshes the drawer items and the
                // list.
                MessageHelper.show(getActivity(), UserArchiveHelper.deleteColumn(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", id, numbers, date));
                FilterActions.updateDrawerItems(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(), "", "");
                refreshList(pageParams, position);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the screen name each time the fragment starts.
        MainActivityFragment.setScreenName(getActivity(), getResources().getString(R.string.screenUserArchive));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the speech helper when the fragment stops.
        speech.shutdown();
    }
}
