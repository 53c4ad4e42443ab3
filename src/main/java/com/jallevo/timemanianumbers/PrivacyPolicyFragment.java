/*
 * Shows the privacy policy screen: it asks the activity to show HTML message 13, inflates the
 * layout, clears the keep-screen-on flag set during the import, and applies the shared layout and
 * style. onStart reports the screen name.
 */
package com.jallevo.timemanianumbers;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevo.educatednumbers.ViewStyler;

public class PrivacyPolicyFragment extends Fragment {
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		((MainActivityFragment)getActivity()).showHtmlMessage(13,false);
    	
		View view = inflater.inflate(R.layout.privacy_policy, container, false);
       	getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       	
    	// Ad slot 13 matches the id passed to showHtmlMessage above.
    	ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, view, 13);
       	ViewStyler.applyStyle(view);
        return view;
    }


    @Override
    public void onStart() {
      super.onStart();
      MainActivityFragment.setScreenName(getActivity(), this.getResources().getString(R.string.screenPrivacyPolicy));
    }
}
