/*
 * Shows the help screen. It displays the host's HTML message for id 12, inflates the help layout,
 * clears the keep-screen-on flag set during startup, applies the shared layout, and fills in the
 * help content.
 */
package com.jallevo.timemanianumbers;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jallevo.educatednumbers.HelpScreen;

public class HelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((MainActivityFragment) getActivity()).showHtmlMessage(12, false);

		View rootView = inflater.inflate(R.layout.help, container, false);

		// Clears the flag that InitFragment adds, so the display can sleep again while help is
		// shown.
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ScreenBuilder.applyLayout(MainActivityFragment.appState, MainActivityFragment.adManager, rootView,
				12);

		HelpScreen.populate(getActivity(), rootView);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		MainActivityFragment.setScreenName(getActivity(), getResources().getString(
				R.string.screenHelp));
	}

}
