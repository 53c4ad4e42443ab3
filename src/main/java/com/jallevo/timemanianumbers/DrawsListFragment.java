/*
 * Shows the list of draws: after inflating the layout and applying ads it prepares the list with
 * DrawLoader.setupList and, when the user has stats enabled, starts DrawLoader.LoadDrawsTask to
 * fill it. The fragment is the DrawListHost handed to that task and to search, and keeps the
 * DrawsHolder that host code reads and writes through the getter and setter. Menu items search,
 * add a draw, check the server for new draws or export, all against the same database name, and
 * showDraw opens a PopupDialogHelper popup for one draw.
 */
package com.jallevo.timemanianumbers;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jallevo.educatednumbers.DataExporter;
import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.DrawListHost;
import com.jallevo.educatednumbers.DrawLoader;
import com.jallevo.educatednumbers.MessageHelper;
import com.jallevo.educatednumbers.PrefsUtil;

import java.util.Map;

public class DrawsListFragment extends Fragment implements DrawListHost {

	/**
	 * Starts as true but is replaced in onCreateView from DialogHelper.isShowAll before any load
	 * or menu action reads it.
	 */
	boolean showAll = true;
	private View rootView;
    private DrawLoader.DrawsHolder drawsHolder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		((MainActivityFragment)getActivity()).showHtmlMessage(3, false);
		
		rootView = inflater.inflate(R.layout.draw_list_main_stats, container, false);
		
		showAll = DialogHelper.isShowAll(getActivity());
		ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView, 3);
		
        DrawLoader.setupList(getActivity(), MainActivityFragment.appState, rootView, MainActivityFragment.iapEnabled, MainActivityFragment.iapPurchased, showAll);
        
        // With usrChooseStats false (it defaults to true when unset) no menu is added and nothing
        // is loaded; the user only sees noDataChosenMsg.
        if (PrefsUtil.getPreferences(getActivity()).getBoolean("usrChooseStats", true)) {
			setHasOptionsMenu(true);
			loadDraws();
		} else
	    	MessageHelper.show(getActivity(), getString(R.string.noDataChosenMsg));
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
        MainActivityFragment.setScreenName(getActivity(), getResources().getString(R.string.screenDrawslist));
	}

	@Override
	public DrawLoader.DrawsHolder getDrawsHolder() {
		return drawsHolder;
	}
	
    @Override
	public void setDrawsHolder(DrawLoader.DrawsHolder drawHolder) {
    	drawsHolder = drawHolder;
    }
	
    @Override
	public void loadDraws() {
        
		// The int[][] is the varargs array itself, so the task receives three int[] parameters of
		// which only the first, {0, 30}, is non-null.
		new DrawLoader.LoadDrawsTask(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", "https://numbers.example", rootView, this, MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(), MainActivityFragment.isLoggedIn(), MainActivityFragment.iapAvailable, MainActivityFragment.statsChosen, MainActivityFragment.iapEnabled, showAll, ScreenBuilder.isActive)
		.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new int[][]{
						{0, 30},
						null,
						null
				});
        
    }
    
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		DrawLoader.createOptionsMenu(getActivity(), menu, MainActivityFragment.appState, inflater);
	}
    
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
        case R.id.actionBar_search:
        	DrawLoader.search(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", rootView, this);
        	return true;
        case R.id.actionBar_addNewDraw:
        	DrawLoader.addNewDraw(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(), "", "", rootView, this, showAll);
        	return true;
        // When not logged in the item is still consumed but no check runs; otherwise the range to
        // reload is read from rootView by DrawLoader.reloadRange.
        case R.id.actionBar_checkRemoteForNewDraw:
        	if(MainActivityFragment.isLoggedIn())
        		((MainActivityFragment)getActivity()).checkForDrawsWithNumbers(getActivity(), DrawLoader.reloadRange(rootView), rootView, showAll);
        	return true; 
        case R.id.actionBar_exportData:
      		DataExporter.exportDraws(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db");
        	return true; 
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void showDraw(Map<Integer, String> numbersMap, String drawId, String drawData, String msg, String webLink, boolean addNumbers) {
		PopupDialogHelper popupDialogHelper = new PopupDialogHelper(getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState, MainActivityFragment.iapAvailable, null, rootView);
        // Every occurrence of the userDrawExists text is removed from msg before it is shown.
        popupDialogHelper.showUpgradePopupWithFlag(numbersMap, drawId, drawData, msg.replace(getActivity().getResources().getString(R.string.userDrawExists), ""), webLink, addNumbers);
	}
}
