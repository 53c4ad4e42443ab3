/*
 * A data-management screen with five buttons: backup, restore, deletion of the user archive, an
 * internet update of the draws, and a re-run of the draw-data import. onCreateView inflates the
 * layout, wires every button to this fragment, creates the DrawRepository kept in backupManager
 * and fills the info area. onClick then picks the action by view id. The backup and update actions
 * go through backupManager, so they rely on onCreateView having run first. Restore and delete are
 * static calls that also receive the drawer items and drawer list from MainActivityFragment.
 */
package com.jallevo.timemanianumbers;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.jallevo.educatednumbers.DrawRepository;
import com.jallevo.educatednumbers.NetworkChecker;

public class DataInfoFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	/**
	 * Package-private and null until onCreateView builds it; onClick reads it without a null
	 * check.
	 */
	DrawRepository backupManager;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		((MainActivityFragment)getActivity()).showHtmlMessage(9, true);
		
		rootView = inflater.inflate(R.layout.data_info_main, container, false);
		
		// The screen ID 9 matches the setCurrentScreen call above.
		ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView, 9);
		
		// Each of the five buttons gets this fragment as its listener, and onClick tells them
		// apart by id.
		Button btnBackup = (Button)rootView.findViewById(R.id.btnBackup);
		btnBackup.setOnClickListener(this);
		Button btnRestore = (Button)rootView.findViewById(R.id.btnRestore);
		btnRestore.setOnClickListener(this);
		Button doInternetUpdate = (Button)rootView.findViewById(R.id.doInternetUpdate);
		doInternetUpdate.setOnClickListener(this);
	    Button btnDeleteUserArchive = (Button)rootView.findViewById(R.id.btnDeleteUserArchive);
		btnDeleteUserArchive.setOnClickListener(this);
		Button btnReInsertDrawData = (Button)rootView.findViewById(R.id.btnReInsertDrawData);
		btnReInsertDrawData.setOnClickListener(this);
	    
		// Set up before backupManager exists. The update button does not depend on it.
		DrawRepository.setupUpdateButton(getActivity(), doInternetUpdate, rootView);
		
		// onClick uses backupManager for backup and internet update, so clicks assume onCreateView
		// has run.
		backupManager = new DrawRepository(getActivity(), "jallevo.timemanianumbers.db", MainActivityFragment.appState, rootView, ScreenBuilder.isActive);
		// These are the same three buttons that onClick later looks up again and passes to backup.
		backupManager.setupButtons(btnBackup, btnRestore, btnDeleteUserArchive);
		
		// The info area gets a fixed base URL and the current user token from
		// MainActivityFragment.
		DrawRepository.showInfo(getActivity(), rootView, "https://numbers.example", MainActivityFragment.getUserToken());
		
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
        // Set in onStart rather than onCreateView, so the name is sent each time the fragment
        // starts.
        MainActivityFragment.setScreenName(getActivity(), getResources().getString(R.string.screenDataInfo));
	}
	
	@Override
	public void onClick(View v) {
		// An if-else chain on the id; a view whose id matches none of the five branches does
		// nothing.
		if(v.getId() == R.id.btnBackup) {
			// The same three buttons are fetched again from rootView so backup can change their
			// state together.
			Button btnBackup = (Button)rootView.findViewById(R.id.btnBackup);
			Button btnRestore = (Button)rootView.findViewById(R.id.btnRestore);
		    Button btnDeleteUserArchive = (Button)rootView.findViewById(R.id.btnDeleteUserArchive);
			
			backupManager.backup(btnBackup, btnRestore, btnDeleteUserArchive);
			
		} else if(v.getId() == R.id.btnRestore) {
			
			// Unlike backup, restore is static and builds on its own data, so it does not need
			// backupManager.
			DrawRepository.restore(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", rootView, ScreenBuilder.isActive, MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList());
        
		} else if(v.getId() == R.id.btnDeleteUserArchive) {
			
			DrawRepository.deleteArchive(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", rootView, ScreenBuilder.isActive, MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList());
		
		} else if(v.getId() == R.id.doInternetUpdate) {
	        // With no connection only a toast with title and message is shown. The update is not
	        // started.
	        if(!new NetworkChecker(getActivity()).isConnected()) {
					// Title and message are joined with a newline into one long toast.
					Toast.makeText(getActivity(), getResources().getString(R.string.noInternetTitle) + "\n" + getResources().getString(R.string.noInternetMsg), Toast.LENGTH_LONG).show();
	        } else {
	        	
	        	((MainActivityFragment)getActivity()).checkForDraws(getActivity(), backupManager, (Button)rootView.findViewById(R.id.btnBackup), (Button)rootView.findViewById(R.id.btnRestore), (Button)rootView.findViewById(R.id.btnDeleteUserArchive));
	        	
	        }
		} else if(v.getId() == R.id.btnReInsertDrawData) {
			
			((MainActivityFragment)getActivity()).handleInitResult(null, null, null, null);

		}
	  }
	
}
