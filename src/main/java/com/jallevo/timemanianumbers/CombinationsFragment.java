/*
 * Shows the combinations statistics screen: after inflating the layout and applying ads it shows
 * or hides an upgrade prompt, then fills statsAdapter with combination rows through a background
 * StatsAdapter.LoadStatsTask. One StatsAdapter, one AdapterState and one QueryParams live with the
 * fragment; every click hands them to StatsAdapter.handleClick, and a QueryParams it returns
 * becomes the one used by later clicks. Clicks the adapter does not handle and all long presses
 * open a details dialog using the activity's current filter criteria, and the export menu item
 * exports the adapter's contents.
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

import com.jallevo.educatednumbers.DataExporter;
import com.jallevo.educatednumbers.DetailsDialog;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.FilterCriteria;
import com.jallevo.educatednumbers.FilterHelper;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PurchaseHelper;
import com.jallevo.educatednumbers.StatsAdapter;

import java.text.MessageFormat;

public class CombinationsFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

	private StatsAdapter statsAdapter;
	private StatsAdapter.QueryParams queryParams;
	private StatsAdapter.AdapterState adapterState;
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Required for this fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
		setHasOptionsMenu(true);
		
		((MainActivityFragment)getActivity()).showHtmlMessage(6, true);
		
		rootView = inflater.inflate(R.layout.extened_statistics_screen_combinations, container, false);
		
		ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView, 6);
		
		// With upgradeVersion above zero the version fills the first MessageFormat argument of
		// purchaseMsgToUpgradeVersion and the button is wired; otherwise the upgrade container and
		// its separator are hidden.
		if(MainActivityFragment.appState.screen.upgradeVersion > 0) {
			((TextView)rootView.findViewById(R.id.popupWindowTvUpgrade))
			.setText(MessageFormat.format(getActivity().getString(R.string.purchaseMsgToUpgradeVersion), MainActivityFragment.appState.screen.upgradeVersion));
			((Button)rootView.findViewById(R.id.popupWindowBtnUpgrade)).setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	Activity activity = getActivity();
		        	MainActivityFragment ma = ((MainActivityFragment)getActivity());
		        	// The purchase is prepared first; a missing savedUserLevel preference is read
		        	// as level 1.
		        	ma.preparePurchase();
					PurchaseHelper.showPurchaseOptions(activity, ma, MainActivityFragment.iapEnabled, MainActivityFragment.iapAvailable, null, PrefsUtil.getPreferences(getActivity()).getInt("savedUserLevel", 1), rootView);
		        }
		    });
		} else {
			((ImageView)rootView.findViewById(R.id.upgradeButtonSeperator)).setVisibility(View.GONE);
			((LinearLayout)rootView.findViewById(R.id.upgradeMsgContainer)).setVisibility(View.GONE);
		}
		
		// StatsAdapter is configured with the screen's statsMode and View.GONE.
		StatsAdapter.configure(rootView, MainActivityFragment.appState.screen.statsMode, View.GONE);
		
		statsAdapter = new StatsAdapter(getActivity());
		
		adapterState = new StatsAdapter.AdapterState();
		
        // Only the combinations section is switched on, in ascending lastAppearDrawID order; the
        // same object is given to the task as constructor argument and first execute argument.
        queryParams = new StatsAdapter.QueryParams();
        queryParams.combinationsEnabled = true;
        queryParams.combinationsOrder = "order by lastAppearDrawID";
        queryParams.combinationsReversed = false;
        queryParams.activity = getActivity();
        queryParams.appState = MainActivityFragment.appState;
        queryParams.databaseName = "jallevo.timemanianumbers.db";
        queryParams.rootView = rootView;
		// Run on the thread pool rather than the default serial executor, so this load does not
		// wait for other AsyncTasks to finish.
		new StatsAdapter.LoadStatsTask(statsAdapter, queryParams, adapterState, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryParams, null, null);        
		
		// Clicks and long clicks on the views inside rootView come back to this fragment's onClick
		// and onLongClick.
		StatsAdapter.setClickListeners(rootView, this);
		StatsAdapter.setLongClickListeners(rootView, this);
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
        MainActivityFragment.setScreenName(getActivity(), getResources().getString(R.string.screenCombinations));
	}

	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		StatsAdapter.createOptionsMenu(menu, inflater);
	}
	
	/**
	 * Export is the only item consumed here; anything else is passed to the superclass, which
	 * returns false for items it does not handle.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.actionBar_exportData) {
        	DataExporter.exportStats(getActivity(), statsAdapter, rootView);
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onClick(View v) {
		
        // Set again before every click so handleClick sees the currently attached activity and
        // view, including on a QueryParams object that an earlier click returned.
        queryParams.activity = getActivity();
        queryParams.appState = MainActivityFragment.appState;
        queryParams.databaseName = "jallevo.timemanianumbers.db";
        queryParams.rootView = rootView;
		StatsAdapter.QueryParams newQUeryParams = StatsAdapter.handleClick(v.getId(), queryParams, statsAdapter, adapterState);
		// A null result means the click was not a query change, so the details are shown
		if(newQUeryParams == null)
			openDetails(v);
		else
			queryParams = newQUeryParams;
	}

	
	@Override
	public boolean onLongClick(View v) {
		openDetails(v);
		// The long press is consumed, so no click follows on release.
		return true;
	}
	

	/**
	 * A fresh purchase popup and FilterCriteria are made per call; the criteria are filled from
	 * the activity's FilterHelper by readCriteria, then the dialog opens for the clicked view's
	 * id.
	 */
	private void openDetails(View v) {

		PurchaseHelper.Popup purchasePopup = (new PopupDialogHelper(getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState, MainActivityFragment.iapAvailable, null, rootView)).createPurchasePopup();
        
		FilterHelper fHelper = ((MainActivityFragment)getActivity()).getFilterHelper();
		FilterCriteria criteria = new FilterCriteria(MainActivityFragment.appState);
		FilterActions.readCriteria(fHelper, criteria, true);
		DetailsDialog.show(getActivity(), MainActivityFragment.appState, purchasePopup, v.getId(), criteria, fHelper, null);
		
	}
	
}
