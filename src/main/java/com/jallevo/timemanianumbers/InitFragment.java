/*
 * Runs the startup sequence before any screen opens. onCreateView keeps the screen on, inflates
 * the progress layout and reads an optional selectedScreen argument, then calls runInitProcedure.
 * That method packs the views and stored version into InitParams and runs InitTask on the thread
 * pool. The task checks the database, may import data and walk every draw row, and may recalculate
 * filters. It publishes progress through one shared ProgressState. onPostExecute re-enables
 * interaction and passes the code, max draw id and filter result to the host.
 */
package com.jallevo.timemanianumbers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevo.educatednumbers.DataImporter;
import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.DrawRepository;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.FilterCriteria;
import com.jallevo.educatednumbers.FilterListener;
import com.jallevo.educatednumbers.PrefsUtil;

/**
 * Startup screen. It checks and imports data and calculates filters off the UI thread, then
 * reports a result code to the host through handleInitResult.
 */
public class InitFragment extends Fragment {

	private View rootView;

	/**
	 * Returns the highest draw id only when statistics are chosen and the row count divides evenly
	 * by numbersToPick, so every draw is complete. With 20 numbers per draw, 1,000 rows give an
	 * id and 1,010 rows give null. An empty table also gives null.
	 */
	private String queryMaxDrawId(SQLiteDatabase db) {

		String maxDrawId = null;

		if (MainActivityFragment.statsChosen) {
			Cursor c = db
					.rawQuery(
							"select (select max(draw_id) draw_id from drawsnumbers) maxDrawIdNumbers ,(select count(*) draw_id from drawsnumbers) numbersCount"
									+ ";", null);
			// The two scalar subqueries always yield exactly one row, so moveToFirst always lands
			// on data.
			c.moveToFirst();

			if (!c.isNull(c.getColumnIndex("maxDrawIdNumbers"))) {
				int maxDrawIdNumbers = c.getInt(c
						.getColumnIndex("maxDrawIdNumbers"));
				int numbersCount = c.getInt(c.getColumnIndex("numbersCount"));
				if (numbersCount
						% MainActivityFragment.appState.settings.numbersToPick == 0) {
					maxDrawId = String.valueOf(maxDrawIdNumbers);
				}
			}

			c.close();

		}

		return maxDrawId;

	}

	/**
	 * Drops both draw tables inside one transaction, but only when the database's stored version
	 * is between 1 and 115.
	 */
	private void dropOldTables(SQLiteDatabase db) {
		int storedVersion = db.getVersion();
		if (121 > storedVersion
				&& storedVersion > 0 && storedVersion < 116) {
			db.beginTransaction();
			db.execSQL("drop TABLE IF EXISTS drawsnumbers;");
			db.execSQL("drop TABLE IF EXISTS drawsjokers;");
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * defaultResult is the screen requested by the caller. It becomes the result code on the
	 * normal paths, with 0 used when it is null.
	 */
	private void runInitProcedure(
			final Activity hostActivity, final Integer defaultResult) {

		class InitParams {
			TextView messageView;
			ProgressBar spinner;
			Context context;
			Integer storedVersion;
			ProgressBar progressBar;
		}

		class ProgressState {
			TextView messageView;
			ProgressBar spinner;
			ProgressBar progressBar;
			String message;
			boolean determinate;
			int max;
			int progress;
		}

		class InitResult {
			String maxDrawId;
			Integer resultCode;
			FilterListener filterResult;
			FilterCriteria details;
		}

		InitParams args = new InitParams();

		// A stored version of 0 means none was saved, and the import and update steps below are
		// then skipped.
		args.storedVersion = PrefsUtil.getPreferences(hostActivity).getInt(
				"storedVersionNumber", 0);
		args.context = hostActivity;
		args.messageView = (TextView) rootView.findViewById(R.id.tvInitMsg);
		args.spinner = (ProgressBar) rootView.findViewById(R.id.pbInit);
		args.progressBar = (ProgressBar) rootView
				.findViewById(R.id.pbInitUpdateProcedure);

		class InitTask extends AsyncTask<InitParams, ProgressState, InitResult> {

			@Override
			protected InitResult doInBackground(InitParams... arg) {

				// One ProgressState is reused for every publishProgress call. onProgressUpdate
				// runs later on the UI thread, so it reads the fields as they are at that moment.
				ProgressState state = new ProgressState();
				state.messageView = arg[0].messageView;
				state.spinner = arg[0].spinner;
				state.progressBar = arg[0].progressBar;
				state.determinate = false;

				SQLiteDatabase db = PrefsUtil.openDatabase(arg[0].context,
						MainActivityFragment.appState,
						"jallevo.timemanianumbers.db");

				state.message = arg[0].context.getResources().getString(
						R.string.initProcedureMsgDBCheck);
				publishProgress(state);

				// The table drop and the verification run before any read, so queryMaxDrawId sees
				// the verified schema.
				dropOldTables(db);
				DataImporter.verifyDatabase(MainActivityFragment.appState, db, "Init procedure");

				String maxDrawId = null;

				if (arg[0].storedVersion > 0) {
					maxDrawId = queryMaxDrawId(db);

					// Importing and updating happen only when queryMaxDrawId found complete draws,
					// which means statistics are chosen and the row count is a multiple of
					// numbersToPick.
					if (maxDrawId != null) {

						DataImporter
								.importFromServer(hostActivity,
										MainActivityFragment.appState,
										"https://lottery-data.example",
										false,
										MainActivityFragment.getDrawItems(),
										MainActivityFragment.getDrawerList(),
										arg[0].storedVersion);

						// For stored versions below the "1.00" limit, the task steps through every
						// draw row in ascending order and switches the UI to the determinate bar.
						if (arg[0].storedVersion > 0
								&& arg[0].storedVersion < MainActivityFragment.appState.settings.versionLimits
										.get("1.00")) {

							state.determinate = true;

							// The query has no distinct, so each draw id comes back once for every
							// row it has.
							Cursor distinctedDrawIds = db
									.rawQuery(
											"select draw_id drawid from drawsnumbers order by draw_id asc",
											null);
							int distinctIdCounts = distinctedDrawIds
									.getCount() - 1;

							state.max = 100;

							state.message = arg[0].context.getResources()
									.getString(R.string.initProcedureMsgUpdate);

							while (distinctedDrawIds.moveToNext()) {
								String id = distinctedDrawIds
										.getString(distinctedDrawIds
												.getColumnIndex("drawid"));

								db.rawQuery(
										"select draw_number drawNumber,count(*) drawNumberCount from drawsnumbers where draw_id<="
												+ id
												+ " and draw_number in (select draw_number from drawsnumbers where draw_id="
												+ id
												+ ") group by draw_number",
										null).close();
								// Percent is position divided by the row count minus one. With 101
								// rows, position 50 gives 50/100 = 50%, and the last row gives
								// 100%.
								state.progress = Math.round((distinctedDrawIds
										.getPosition() / (float) distinctIdCounts) * 100);
								publishProgress(state);
							}
							distinctedDrawIds.close();
						}
					}
				}
				// The database is closed before the filter step, which receives the database name
				// rather than this handle.
				db.close();

				boolean recalculateFilters = false;
				FilterListener filterResult = null;
				Integer resultCode;

				state.determinate = false;

				// Older stored versions with statistics chosen end with every result field null,
				// which discards maxDrawId even after the update loop.
				if (arg[0].storedVersion < MainActivityFragment.appState.settings.versionLimits
						.get("1.00") && arg[0].storedVersion > 0
						&& MainActivityFragment.statsChosen) {
					filterResult = null;
					resultCode = null;
					maxDrawId = null;
				} else {
					if (maxDrawId != null) {
						// Filters are recalculated when maxDrawId plus drawMargin reaches
						// lastDrawId. For example, 500 + 10 against 505 recalculates, and against
						// 520 does not.
						recalculateFilters = Integer.valueOf(maxDrawId) + MainActivityFragment.appState.settings.drawMargin < MainActivityFragment.appState.settings.lastDrawId ? false
								: true;
					}

					if (recalculateFilters) {
						state.message = arg[0].context.getResources()
								.getString(R.string.initProcedureMsgFiltersCalc);
						publishProgress(state);
						filterResult = FilterActions
								.calculateFilters(
										hostActivity,
										MainActivityFragment.appState,
										"jallevo.timemanianumbers.db",
										Integer.valueOf(maxDrawId),
										MainActivityFragment.appState.settings.filterDepth,
										MainActivityFragment.appState.settings.filterLimit,
										null, false);
						// When the app version is 337 and an earlier different version is stored,
						// the code is 10 and the version is not saved. In every other case the
						// current version is saved and the default code is returned.
						if (arg[0].storedVersion < Integer
								.valueOf(MainActivityFragment.appVersion)
								&& Integer
										.valueOf(MainActivityFragment.appVersion) == 337
								&& arg[0].storedVersion != 337) {
							resultCode = 10;
						} else {
							PrefsUtil
									.getPreferences(arg[0].context)
									.edit()
									.putInt("storedVersionNumber",
											Integer.valueOf(MainActivityFragment.appVersion))
									.apply();
							resultCode = defaultResult == null ? 0
									: defaultResult;
						}
					} else {
						// From here on maxDrawId is null, so only statsChosen and the import flag
						// (default 0) decide the outcome.
						maxDrawId = null;
						// Any flag value above -1 with statistics chosen gives code 99 and no
						// filter result.
						if (maxDrawId == null
								&& MainActivityFragment.statsChosen
								&& PrefsUtil.getPreferences(arg[0].context).getInt(
										"initialDataImportSuccess", 0) > -1) {
							filterResult = null;
							resultCode = 99;
						} else {
							// Reaching this point with statistics chosen means the flag is below
							// -1. The code stays null unless the flag is exactly -1.
							if ((maxDrawId != null || MainActivityFragment.statsChosen)
									&& PrefsUtil.getPreferences(arg[0].context).getInt(
											"initialDataImportSuccess", 0) != -1) {
								resultCode = null;
							} else {
								// When statistics are not chosen, or the flag equals -1, the
								// current app version is saved and the default code is used.
								filterResult = null;
								PrefsUtil
										.getPreferences(arg[0].context)
										.edit()
										.putInt("storedVersionNumber",
												Integer.valueOf(MainActivityFragment.appVersion))
										.apply();
								resultCode = defaultResult == null ? 0
										: defaultResult;
							}
						}
					}
				}
				state.message = arg[0].context.getResources().getString(
						R.string.initProcedureMsgLoading);
				publishProgress(state);
				InitResult result = new InitResult();
				result.filterResult = filterResult;
				result.maxDrawId = maxDrawId;
				result.resultCode = resultCode;
				result.details = null;
				return result;
			}

			@Override
			protected void onPostExecute(InitResult result) {
				super.onPostExecute(result);
				// Interaction is re-enabled before the host gets the result, so the host starts
				// from a usable UI.
				DialogHelper.setInteractionEnabled(hostActivity, true);
				((MainActivityFragment) hostActivity)
						.handleInitResult(
								result.resultCode,
								result.maxDrawId, result.details,
								result.filterResult);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Interaction stays blocked from before the background work starts until
				// onPostExecute.
				DialogHelper.setInteractionEnabled(hostActivity, false);
			}

			@Override
			protected void onProgressUpdate(ProgressState... values) {
				// Indeterminate updates show the spinner and hide the bar. Determinate updates do
				// the reverse and apply max and progress.
				if (!values[0].determinate) {
					values[0].spinner.setVisibility(ProgressBar.VISIBLE);
					values[0].progressBar.setVisibility(ProgressBar.GONE);
					values[0].messageView.setText(values[0].message);
				} else {
					values[0].spinner.setVisibility(ProgressBar.GONE);
					values[0].progressBar.setVisibility(ProgressBar.VISIBLE);
					values[0].progressBar.setMax(values[0].max);
					values[0].progressBar.setProgress(values[0].progress);
					values[0].messageView.setText(values[0].message);
				}
				super.onProgressUpdate(values);
			}
		}

		new InitTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, args, null,
				null);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Keeps the display awake during startup. HelpFragment clears this flag.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		rootView = inflater.inflate(R.layout.init_screen, container, false);

		DrawRepository.setup(getActivity()
				.getPackageName(), false, null);

		// A missing or empty arguments bundle gives null, so the task falls back to 0. Otherwise
		// selectedScreen is read, and Bundle.getInt returns 0 if the key is absent.
		Integer defaultResult = getArguments() == null
				|| getArguments().isEmpty() ? null : Integer.valueOf(getArguments()
				.getInt("selectedScreen"));

		runInitProcedure(getActivity(), defaultResult);

		return rootView;

	}

}
