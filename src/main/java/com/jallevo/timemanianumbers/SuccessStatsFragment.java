/*
 * Shows the user's success statistics: onCreateView asks the activity for HTML message 8, inflates
 * the layout, fills the header and ad slot 8, and then either offers an upgrade or hides that
 * area. It sets the two section titles from HTML strings and lets SuccessHelper.loadStats fill the
 * view from the app database, passing the same upgradeVersion that chose the upgrade prompt.
 * onStart reports the screen name.
 */
package com.jallevo.timemanianumbers;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevo.educatednumbers.PurchaseHelper;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.SuccessHelper;
import com.jallevo.educatednumbers.UserArchiveHelper;

import java.text.MessageFormat;

/**
 * Manages statistical information about user success in draws
 */
public class SuccessStatsFragment extends Fragment {
	SuccessHelper.SuccessInfo successInfo;
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {  
      	// show menu bar
		((MainActivityFragment)getActivity()).showHtmlMessage(8,false);
		
		View view = inflater.inflate(R.layout.success_info_2, container, false);
    	
		UserArchiveHelper.setupHeader(MainActivityFragment.appState, view,getString(R.string.successCat1),null,null);
		
		ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, view, 8);
		
		// The upgrade message and button appear only for a positive upgradeVersion; otherwise the
		// separator and message container are hidden.
		if (MainActivityFragment.appState.screen.upgradeVersion > 0) {
			((TextView)view.findViewById(R.id.popupWindowTvUpgrade)).setText(
					MessageFormat.format(getActivity().getString(R.string.purchaseMsgToUpgradeVersion),MainActivityFragment.appState.screen.upgradeVersion));
			Button myButton = (Button)view.findViewById(R.id.popupWindowBtnUpgrade);
			// The listener calls getActivity when clicked, not when the view was built.
			myButton.setOnClickListener(new View.OnClickListener() {
	             @Override
	             public void onClick(View v) {
	            	((MainActivityFragment)getActivity()).preparePurchase();
	     			PurchaseHelper.showPurchaseOptions(
	     					getActivity(), 
	     					((MainActivityFragment)getActivity()), 
	     					MainActivityFragment.iapEnabled, 
	     					MainActivityFragment.iapAvailable, 
	     					null, 
	     					PrefsUtil.getPreferences(getActivity()).getInt("savedUserLevel", 1),
	     					view);
	      		}
	      	});	
		} else {
			((ImageView)view.findViewById(R.id.upgradeButtonSeperator)).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.upgradeMsgContainer)).setVisibility(View.GONE);
		}
		
		((TextView)view.findViewById(R.id.tvSuccessInfoBySuccessCatTitle)).setText((Html.fromHtml(getString(R.string.successInfoBySuccessCatTitle))));
		((TextView)view.findViewById(R.id.tvSuccessInfoByDateTitle)).setText((Html.fromHtml(getString(R.string.successInfoByDateTitle))));
		// Statistics are loaded after the titles are set; upgradeVersion is passed as well as the
		// shared state.
		SuccessHelper.loadStats(MainActivityFragment.appState.screen.upgradeVersion, getActivity(), MainActivityFragment.appState, "jallevo.timemanianumbers.db", view, successInfo);	
		
        return view;
    }


    @Override
    public void onStart() {
      super.onStart();
      MainActivityFragment.setScreenName(getActivity(), this.getResources().getString(R.string.screenSuccessStats));
    }
}
