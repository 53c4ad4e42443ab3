/*
 * Builds the local draw database on the first-run prompt screen from the bundled drawdata.txt
 * asset, then tries to add newer draws from the server and hands the result to the statistics
 * filter. A click on the insert button starts a DrawDataLoader, or passes it to the activity when
 * there is no connection; onCreateView starts one at once when the "reImportData" argument is
 * true. The loader's onPreExecute shows the progress area, doInBackground imports in transactions
 * while publishing progress strings, and onProgressUpdate forwards them to ViewHelper.
 * onPostExecute reads the LoadResult to pick the toast and the last draw number for the filter
 * task. All steps share rootView and the static MainActivityFragment.appState.
 */
package com.jallevo.timemanianumbers;

import android.app.Activity;
import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jallevo.educatednumbers.DateFormatter;
import com.jallevo.educatednumbers.DbSetup;
import com.jallevo.educatednumbers.DialogHelper;
import com.jallevo.educatednumbers.FilterActions;
import com.jallevo.educatednumbers.FilterCriteria;
import com.jallevo.educatednumbers.FilterHelper;
import com.jallevo.educatednumbers.NetworkChecker;
import com.jallevo.educatednumbers.PrefsHelper;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PrivacyHelper;
import com.jallevo.educatednumbers.ServerClient;
import com.jallevo.educatednumbers.ViewHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports the initial draw data and displays the prompt bar
 */
public class InsertDataFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Created on the first click and kept for later clicks. It is either run at once or handed to
	 * the activity's setCheckDrawsTask when there is no connection.
	 */
	DrawDataLoader loadTask;
	
	/**
	 * Read from the fragment arguments in onCreateView; when true the import starts without
	 * waiting for a click and ViewHelper sets up the view for a re-import.
	 */
	boolean reImportData = false;

	/**
	 * Inflated in onCreateView and used by the click handler and every loader callback, so the
	 * loader must not run before onCreateView has set it.
	 */
	View rootView;
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnInsertInitialData) {
			if (loadTask == null) {
				loadTask = new DrawDataLoader();
			} 
			// Without a connection the task is not run here; the activity receives it through
			// setCheckDrawsTask.
			if (PrefsHelper.Connectivity.isConnected(getActivity())) 
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null,(Void)null,(Void)null);
			else ((MainActivityFragment)getActivity()).setCheckDrawsTask(loadTask);
		} else if (v.getId() == R.id.btnUseWithoutData) {
			// Choosing to go on without data clears the prompt, shows the bottom bar and records
			// the choice as false, false.
			ViewHelper.resetPromptBar(getActivity(), rootView);
			ViewHelper.showBottomBar(getActivity(), MainActivityFragment.appVersion, rootView, -1);
			((MainActivityFragment)getActivity()).saveStatsChoice(false, false);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Keeps the screen on while the import may run; the privacy and preferences screens clear
    	// this flag again.
    	getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	// The flag is only read when arguments exist and are not empty, so it stays false
    	// otherwise.
    	if (!this.getArguments().isEmpty()) reImportData = this.getArguments().getBoolean("reImportData");
		rootView = inflater.inflate(R.layout.activity_main_insert_data, container, false);
		
		ViewHelper.setupInsertView(getActivity(), MainActivityFragment.appState, rootView, this, reImportData);
		
		// A re-import skips the button and the connectivity check and runs its own loader.
		if (reImportData) {
	        DrawDataLoader drawLoader = new DrawDataLoader();
	        drawLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
        return rootView;
    }


    @Override
    public void onStart() {
      super.onStart();
      MainActivityFragment.setScreenName(getActivity(), this.getResources().getString(R.string.screenInsertData));
    } // of method onStart
    
	
    /*
     * Background process for loading data
     */
    class DrawDataLoader extends AsyncTask<Void, String, LoadResult> {
    	
    	/** Taken when the loader is made, so the background work still has it after a detach. */
    	final Activity activity = getActivity();
    	
		@Override
		protected LoadResult doInBackground(Void... params) {
			SQLiteDatabase db;
			InputStream inputStream;
			InputStreamReader isr;
			BufferedReader bufferedReader = null;
			
			LoadResult result = new LoadResult();
			
    		// The database is opened for each run with the mode from settings and closed before
    		// doInBackground returns, on every path that reaches the end.
    		db = activity.openOrCreateDatabase("jallevo.timemanianumbers.db",MainActivityFragment.appState.settings.dbMode,null);   		
			DrawRecordStore drawStore;
			drawStore = new DrawRecordStore(db);

			// Counts the rows inserted in the current pass; it is also the number sent to the
			// progress bar.
			int totalRecordsImported = 0;
			// set when the database was locked and the import has to start over
			boolean retryImport;
            
            // A pass repeats when the database was locked, or, since && binds tighter than ||,
            // when fewer than maxDraws rows have been counted and the last insert left a record in
            // initialData. The count is not reset between such passes, so they add up.
            do {
            	retryImport = false;
	            try {
	        		DbSetup.createTables(db);
	        		DbSetup.createIndexes(db);
	        		
			        // try to read initial data from file
			        inputStream = activity.getApplicationContext().getResources().getAssets().open("drawdata.txt");
			        if (inputStream != null) {
			            // prepare the file for reading
			        	isr = new InputStreamReader(inputStream);
			            bufferedReader = new BufferedReader(isr);
			            String line = "";
			            
			        	String [] drawData;
			        	
	    				// All lines of one pass go into a single transaction, so a lock or read
	    				// error rolls back the whole pass.
	    				db.beginTransaction();
	            		do {
			                line = bufferedReader.readLine();
				            if (line!=null) {
				        		// Each line holds one draw whose fields are separated by '#'.
				        		drawData = line.split("#");
				                // initialData is overwritten on every line, so after the loop it
				                // holds the record of the last line. Its drawId and drawDate later
				                // tell the server which draws to send.
				                result.initialData = drawStore.insertDrawFromArray(drawData);
				                // Publishes a single running count, for example "250" after the
				                // 250th line.
				                publishProgress(String.valueOf(++totalRecordsImported));
				            }
			            } while (line!=null);
			            bufferedReader.close();
			            isr.close();
			            inputStream.close();
			            
			            db.setTransactionSuccessful();
	    				db.endTransaction();	
			        }    		
				} catch (FileNotFoundException e) {
					Log.d("data insert", "File not found: " + e.toString());
			        // A null initialData ends the loop and leads onPostExecute into its failure
			        // branch.
			        result.initialData = null;
				} catch (IOException e) {
					Log.d("data insert", "Can not read file: " + e.toString());
			        result.initialData = null;
				} catch (SQLiteDatabaseLockedException e) {
					// The rollback in finally drops this pass's rows, so the count starts again at
					// zero for the retry.
					totalRecordsImported = 0;
					retryImport = true;
				} finally {
					// A pass that stopped part way rolls its rows back and releases the file, so a
					// retry starts clean.
					if (db.inTransaction()) db.endTransaction();
					if (bufferedReader != null) try { bufferedReader.close(); } catch (IOException e) { }
				}
            } while (retryImport || totalRecordsImported < MainActivityFragment.appState.settings.maxDraws && result.initialData != null);

            // The online fetch runs only after a successful import.
            if (result.initialData!= null) {
                // A null progress array marks the end of the file import for
                // ViewHelper.updateProgress.
                publishProgress((String[])null);    
                // fetch newer data online in case that internet connection is valid.
        		if ((new NetworkChecker(activity)).isConnected() && MainActivityFragment.hasValidLicense()) {
            		// The request starts from the last imported draw's id and date.
            		JSONObject jsObj = ServerClient.fetchNewDraws(activity, "https://draws.example", MainActivityFragment.getUserToken(), 
            				result.initialData.drawId, null, result.initialData.drawDate, true);
                	try {
                		JSONArray jsa;
            			
                		// org.json throws JSONException when the key is missing, which leaves
                		// updateData null below.
                		if (jsObj != null && jsObj.getJSONArray("JsonRespDrawData").length() > 0) {
                			jsa = jsObj.getJSONArray("JsonRespDrawData");
                			// Fetch progress is sent as "total,done"; for 12 fetched draws the
                			// first value is "12,1" and the loop then sends "12,1" up to "12,12".
                			publishProgress(String.valueOf(jsa.length())+','+String.valueOf(1));
                			PrefsUtil.reportError(100, null, null);
                			// import fetched data
                			db.beginTransaction();
                    		// updateData ends as the record of the last fetched draw, which
                    		// onPostExecute shows and uses as the last draw number.
                    		for (int i=0; i<jsa.length(); i++) {		
       	             			result.updateData = drawStore.insertDrawFromArray(
	      							jsa.getJSONObject(i).getString("drawdata").split("#"));
                    			publishProgress(String.valueOf(jsa.length()) + "," + String.valueOf(i+1));
        					}
                            db.setTransactionSuccessful();
    	    				db.endTransaction();
                    		
                		} else {
                			// A record with an empty drawId means "no newer draws", kept apart
                			// from null, which means the fetch failed.
                			result.updateData = new DrawRecordStore.DrawRecord();
                			result.updateData.drawId="";
                		}
                	} catch (JSONException e) {
             			PrefsUtil.logError("GetDrawData JSONException", e.toString());
             			result.updateData = null;
             		} catch (SQLiteDatabaseLockedException e) {
             			PrefsUtil.logError("GetDrawData SQLite", e.toString());
             			result.updateData = null;    
             		} finally {
             			// A fetch that failed part way rolls back its draws before the migration runs.
             			if (db.inTransaction()) db.endTransaction();
             		}
        		}
        	}	
    		// Runs on every path, including a failed import, while the database is still open.
    		DbSetup.migrate(MainActivityFragment.appState, db);
    			
            db.close();
    		return result;
		}
    	
		@Override
		protected void onPostExecute(LoadResult result) {
			super.onPostExecute(result);
			// The task can finish after the fragment was detached, when there is no activity to
			// show the result in.
			if (getActivity() == null || !isAdded()) return;
			
			// Failure: shows the error with the "use without data" label on one line, and records
			// the choice as false, false.
			if (result.initialData == null) {
				// prompt message
				Toast.makeText(getActivity(),getString(R.string.insertInitialDataProcedureFailed) + "\n" + 
						getString(R.string.btnUseWithoutData).replaceAll("(\\r|\\n)"," "), Toast.LENGTH_LONG).show();
				ViewHelper.showBottomBar(getActivity(), MainActivityFragment.appVersion, rootView, -1);
				((MainActivityFragment)getActivity()).saveStatsChoice(false, false);
			} else {
				Integer lastDraw;
				// prompt message
				if (result.updateData == null)  {
					Toast.makeText(getActivity(), MessageFormat.format(
							getString(R.string.checkForDrawsUpdateSuccess), 
							result.initialData.drawId + ", " + 
							DateFormatter.formatDate(result.initialData.drawDate)) +	
							"\n" + getString(R.string.insInitDataProcCompletedErrorUpdate), 
							Toast.LENGTH_LONG).show();
					lastDraw = Integer.valueOf(result.initialData.drawId);
				}else if (result.updateData.drawId.length() == 0) {
					Toast.makeText(getActivity(), MessageFormat.format(
							getString(R.string.checkForDrawsUpdateSuccess), 
							result.initialData.drawId + ", " + 
							DateFormatter.formatDate(result.initialData.drawDate)) +	
							"\n" + getString(R.string.checkForDrawsUpdateNoNewData), 
							Toast.LENGTH_LONG).show();
					lastDraw = Integer.valueOf(result.initialData.drawId);
				}else {
					Toast.makeText(getActivity(), MessageFormat.format(
							getString(R.string.checkForDrawsUpdateSuccess), 
							result.updateData.drawId + ", " + 
							DateFormatter.formatDate(result.updateData.drawDate)), 
							Toast.LENGTH_LONG).show();
					lastDraw = Integer.valueOf(result.updateData.drawId);
				}
				ViewHelper.showBottomBar(getActivity(), MainActivityFragment.appVersion, rootView, View.INVISIBLE);
				
				// load stats
				FilterActions.updateDrawerItems(getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", MainActivityFragment.getDrawItems(), MainActivityFragment.getDrawerList(), "", "");
				
				// The filter criteria are read into a fresh FilterCriteria and passed with
				// lastDraw to the activity's filter task.
				FilterHelper flt = ((MainActivityFragment)getActivity()).getFilterHelper();
				FilterCriteria criteria = new FilterCriteria(MainActivityFragment.appState);
				FilterActions.readCriteria(flt,criteria,false);
				
				((MainActivityFragment)getActivity()).startFilterTask(MainActivityFragment.appState.settings.maxNumbers, MainActivityFragment.appState.settings.maxJokers, criteria, false, lastDraw, true); 
				
               	DialogHelper.showStartupDialog(getActivity(), true);
               	
     			((MainActivityFragment)getActivity()).saveStatsChoice(true, false);
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Progress can arrive after the fragment is detached; it is dropped in that case.
			if (getActivity() == null || !isAdded()) return;
			ViewHelper.updateProgress(getActivity(), values, MainActivityFragment.appState.settings.maxDraws, rootView);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {   	
			LinearLayout infoContainer;
			
			infoContainer = (LinearLayout)rootView.findViewById(R.id.inserDrawsDataContainer);	
			Animation anim;
	    	anim = new AlphaAnimation((float) 0.0, (float) 1.0);
	    	anim.setInterpolator(new AccelerateInterpolator()); 
	    	// A container that is already visible gets a zero-length fade, so it does not fade in
	    	// a second time.
	    	anim.setDuration(infoContainer.getVisibility() == View.VISIBLE ? 0 : 300); 		
	    	infoContainer.startAnimation(anim);    
			infoContainer.setVisibility(View.VISIBLE);   
			anim.start();
        	// The privacy decision is only synced once the user has made one.
        	if (PrefsUtil.getPreferences(getActivity()).getBoolean("hasDecidedAboutPrivacyPolicy", false))
        		PrivacyHelper.syncDecision(getActivity(), MainActivityFragment.getUserToken(), "https://draws.example", false);
   				
			ViewHelper.resetPromptBar(getActivity(), rootView);
			// The progress bar is sized to maxDraws, the same limit the import loop counts
			// against.
			ViewHelper.initProgress(getActivity(), MainActivityFragment.appState.settings.maxDraws, rootView);
			super.onPreExecute();
		}
    } // of DrawDataLoader  	
    
    /**
     * Carries the last inserted record from the file import and from the online fetch. A null
     * field means that step failed or did not run.
     */
    class LoadResult {
    	DrawRecordStore.DrawRecord initialData = null;
		DrawRecordStore.DrawRecord updateData = null; 
    }
}
