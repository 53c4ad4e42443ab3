/*
 * Edits user preferences and the choice to keep draw statistics. onCreateView binds the preference
 * widgets through PrefsViewHelper, clears the keep-screen-on flag, and shows only one of the
 * insert or use-without-data buttons, depending on the stored "usrChooseStats" choice. onClick
 * saves and returns to screen 0, asks the activity to start a data import, or, after a yes/no
 * dialog, rebuilds the draw database and records that statistics are off.
 */
package com.jallevo.timemanianumbers;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.jallevo.educatednumbers.DrawLoader;
import com.jallevo.educatednumbers.PrefsHelper;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PrefsViewHelper;

/**
 * Manages user preferences.
 */
public class UserPrefFragment extends Fragment implements View.OnClickListener {
	/**
	 * Inflated in onCreateView; save in onClick reads the widget values from it.
	 */
	private View rootView;

	
    @Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSaveUsrPref) {
     		// The activity is recreated only when save returns true; the toast and the switch to
     		// screen 0 follow in both cases.
     		if (PrefsViewHelper.save(rootView, PrefsUtil.getPreferences(getActivity()))) {
     			getActivity().recreate(); 
     		}
 	    	Toast.makeText(getActivity(),getString(R.string.saveUsrPrefWasDone), Toast.LENGTH_LONG).show();
 	    	((MainActivityFragment)getActivity()).showScreen(0);
		} else if (v.getId() == R.id.btnInsertInitialData) {
			((MainActivityFragment)getActivity()).saveStatsChoice(true, true);
		} else if (v.getId() == R.id.btnUseWithoutData) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.btnUseWithoutData).replace("\n", " "));
			builder.setMessage(getString(R.string.useWithoutDataMsg));
			
    		builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
		            // Ends the retry loop on the first rebuild that throws no SQLiteException.
		            boolean success = false;
		            // Rebuild is retried until it throws no SQLiteException, at most five times as
		            // the push handler does, and each failure is reported with code 200.
		            for (int attempt = 0; !success && attempt < 5; attempt++) {
		            	try {
		            		DrawLoader.rebuild(
		            				getActivity(), 
		            				"jallevo.timemanianumbers.db", 
		            				MainActivityFragment.appState, 
		            				null);
		            		success = true;
		            	} catch(SQLiteException e) {
	   	        			e.printStackTrace();
							PrefsUtil.reportError(200, null, null);
		            	}
		            }
		            ((MainActivityFragment)(getActivity())).saveStatsChoice(false, false);
				}
    		});
 			
			builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {  
      	// show menu bar
		((MainActivityFragment)getActivity()).showHtmlMessage(10,false);
		rootView = inflater.inflate(R.layout.user_pref, container, false);
		
       	ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView, 10);
       	
       	getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 		
		final Button btnSaveUsrPref = (Button)rootView.findViewById(R.id.btnSaveUsrPref);
		final Button btnInsertInitialData = (Button)rootView.findViewById(R.id.btnInsertInitialData);
		final Button btnUseWithoutData = (Button) rootView.findViewById(R.id.btnUseWithoutData);
		
		btnSaveUsrPref.setOnClickListener(this);
					
        SharedPreferences prefs = PrefsUtil.getPreferences(getActivity());
        
        PrefsViewHelper.bind(
        		getActivity(), 
        		MainActivityFragment.appState, 
        		rootView,  
       			prefs,
       			PrefsHelper.getSelectedTheme(getActivity())
       			);
         
        // Defaults to 0 when no version was stored; it is shown next to the current appVersion.
        int storedVersion = prefs.getInt("storedVersionNumber", 0);
        // The choice defaults to true, which shows only "use without data". The hidden button gets
        // no listener, so only the visible one can reach onClick.
        if (prefs.getBoolean("usrChooseStats", true)) {
        	btnInsertInitialData.setVisibility(View.GONE);
        	btnUseWithoutData.setOnClickListener(this);
        } else { 
            btnInsertInitialData.setOnClickListener(this);
        	btnUseWithoutData.setVisibility(View.GONE);
        }
        
        PrefsViewHelper.showVersion(getActivity(), rootView, storedVersion, MainActivityFragment.appVersion);
    
        return rootView;
    }


    @Override
    public void onStart() {
      super.onStart();
      MainActivityFragment.setScreenName(getActivity(), this.getResources().getString(R.string.screenUserPreferences));
    }

    
    
}
