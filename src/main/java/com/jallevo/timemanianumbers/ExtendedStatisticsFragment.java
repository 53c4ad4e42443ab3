/*
 * Builds the extended statistics screen and routes taps on it. onCreateView inflates the layout,
 * applies the shared screen layout, and either wires the upgrade message or hides it. It then
 * creates the adapter, the adapter state and the query parameters, and starts the first load on
 * the thread pool. Click listeners are attached only after those three fields exist, because
 * onClick needs them. A tap goes through StatsAdapter.handleClick, and the details dialog opens
 * when that returns null. A long press always opens the dialog, and the export menu item reads
 * from the same adapter.
 */
package com.jallevo.timemanianumbers;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevo.educatednumbers.AppState;
import com.jallevo.educatednumbers.DataExporter;
import com.jallevo.educatednumbers.DetailsDialog;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.FilterHelper;
import com.jallevo.educatednumbers.FilterCriteria;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PurchaseHelper;
import com.jallevo.educatednumbers.StatsAdapter;

import java.text.MessageFormat;

public class ExtendedStatisticsFragment extends Fragment implements
		View.OnClickListener, View.OnLongClickListener {

	/**
	 * Created once in onCreateView and shared by the load task, click handling and data export.
	 */
	private StatsAdapter statsAdapter;
	private View rootView;
	private StatsAdapter.AdapterState adapterState;
	/**
	 * Replaced on each click by the value handleClick returns, so order and filter choices carry
	 * over to the next click.
	 */
	private StatsAdapter.QueryParams filterState;

	public ExtendedStatisticsFragment() {
	}

	/**
	 * Reads the host's current filter values into a fresh FilterCriteria, then shows the details
	 * dialog for the widget that was pressed, along with a purchase popup. The host activity must
	 * be a MainActivityFragment because of the cast.
	 */
	private void openDrawDialog(View widget) {
		PopupDialogHelper popupDialogHelper = new PopupDialogHelper(
				getActivity(), "jallevo.timemanianumbers.db",
				MainActivityFragment.appState,
				MainActivityFragment.iapAvailable, null, rootView);
		PurchaseHelper.Popup purchasePopup = popupDialogHelper.createPurchasePopup();
		final FilterHelper filterHelper = ((MainActivityFragment) getActivity())
				.getFilterHelper();
		Activity activity = getActivity();
		AppState appState = MainActivityFragment.appState;
		int id = widget.getId();
		FilterCriteria filterValues = new FilterCriteria(
				MainActivityFragment.appState);
		FilterActions.readCriteria(filterHelper, filterValues, true);
		DetailsDialog.show(activity, appState, purchasePopup, id, filterValues,
				filterHelper, null);
	}

	/**
	 * The context fields are set again before every call, so the params passed on carry the
	 * current activity and root view even after an earlier click replaced filterState.
	 */
	public void onClick(final View view) {
		filterState.activity = getActivity();
		filterState.appState = MainActivityFragment.appState;
		filterState.databaseName = "jallevo.timemanianumbers.db";
		filterState.rootView = rootView;
		StatsAdapter.QueryParams newState = StatsAdapter.handleClick(
				view.getId(), this.filterState, this.statsAdapter,
				this.adapterState);
		// A null result falls back to the same details dialog that a long press opens.
		if (newState == null) {
			openDrawDialog(view);
		} else {
			this.filterState = newState;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		StatsAdapter.createOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this call the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		Activity activity = getActivity();

		((MainActivityFragment) getActivity()).showHtmlMessage(4, false);

		rootView = inflater.inflate(
				R.layout.extened_statistics_screen_nums_sums, container, false);

		ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView,
				4);

		// A positive upgradeVersion is formatted into the upgrade message. Zero or less hides both
		// the separator and the message container.
		if (MainActivityFragment.appState.screen.upgradeVersion > 0) {

			((TextView) rootView.findViewById(R.id.popupWindowTvUpgrade))
					.setText(MessageFormat.format(this.getActivity()
									.getString(R.string.purchaseMsgToUpgradeVersion),
							(MainActivityFragment.appState.screen.upgradeVersion)));

			((Button) rootView.findViewById(R.id.popupWindowBtnUpgrade))
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MainActivityFragment mainActivity = (MainActivityFragment) getActivity();
							mainActivity.preparePurchase();
							PurchaseHelper
									.showPurchaseOptions(getActivity(),
											mainActivity,
											MainActivityFragment.iapEnabled,
											MainActivityFragment.iapAvailable,
											null, PrefsUtil.getPreferences(
													getActivity()).getInt(
													"savedUserLevel", 1),
											rootView);
						}
					});
		} else {
			((ImageView) rootView.findViewById(R.id.upgradeButtonSeperator))
					.setVisibility(View.GONE);
			((LinearLayout) rootView.findViewById(R.id.upgradeMsgContainer))
					.setVisibility(View.GONE);
		}

		StatsAdapter.configure(rootView,
				MainActivityFragment.appState.screen.statsMode, View.GONE);

		statsAdapter = new StatsAdapter(activity);

		adapterState = new StatsAdapter.AdapterState();

		// The initial query is flagged as the first load and sorted ascending by lastAppearDrawID.
		filterState = new StatsAdapter.QueryParams();
		filterState.firstLoad = true;
		filterState.orderClause = "order by lastAppearDrawID";
		filterState.reverseOrder = false;
		filterState.activity = getActivity();
		filterState.appState = MainActivityFragment.appState;
		filterState.databaseName = "jallevo.timemanianumbers.db";
		filterState.rootView = rootView;
		// The thread pool executor lets the load run alongside other AsyncTasks instead of queuing
		// behind them. The same filterState object is passed both to the constructor and as the
		// execute parameter.
		new StatsAdapter.LoadStatsTask(
				statsAdapter, filterState, adapterState, null)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterState,
						null, null);

		StatsAdapter.setClickListeners(rootView, this);
		StatsAdapter.setLongClickListeners(rootView, this);

		return rootView;

	}

	public boolean onLongClick(final View view) {
		openDrawDialog(view);
		// The long press is consumed, so no click follows on release.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle the menu item
		int id = item.getItemId();
		// Export works from the adapter, so it covers whatever the last load or click left in it.
		if (id == R.id.actionBar_exportData) {
			DataExporter.exportStats(getActivity(), statsAdapter,
					rootView);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		// Reports the screen name every time the fragment starts, not only on first creation.
		super.onStart();
		MainActivityFragment.setScreenName(getActivity(), getResources().getString(
				R.string.screenExtenedStatistics));
	}
}
