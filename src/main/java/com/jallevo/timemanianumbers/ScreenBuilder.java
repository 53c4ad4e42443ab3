/*
 * Holds the fixed game configuration and builds the AppState that screens use. createDrawScreen
 * fills FilterSettings from buildConfig, derives the screen from them, then decides whether an ad
 * manager is created; applyLayout shows or hides ads in a screen's view according to the screen's
 * adsEnabled flag.
 */
package com.jallevo.timemanianumbers;

import android.content.Context;
import android.view.View;

import com.jallevo.educatednumbers.AdManager;
import com.jallevo.educatednumbers.AppState;
import com.jallevo.educatednumbers.LevelUtil;
import com.jallevo.educatednumbers.MainActivityListener;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.Rank;

import java.util.HashMap;

public class ScreenBuilder {

	public static boolean isActive;
	
	protected static final float[] weights = {0.7f, 0.8f, 0.8f, 0.8f, 0.8f, 0.85f, 0.75f, 0.85f};
	
	// The fixed criteria of MainActivityFragment.onClick fit a long draw history only, so the
	// suggestion computed from the stored draws is used
	static boolean useFixedSuggestedCriteria = false;
	
	/**
	 * Refers to the same array object as AppState.productIds, so an element changed through either
	 * is seen through both.
	 */
	static final String[] billingConfig = AppState.productIds;
	
	ScreenBuilder() {
		
	}
	
	private AppState.FilterSettings buildConfig() {
		AppState.FilterSettings c = new AppState.FilterSettings();
		
		// Both preference-backed values, this and suggestedCriteria below, are read again each
		// time the config is built, so a new AppState picks up their latest stored values.
		c.defaultSetting = PrefsUtil.getSetting(null);
		c.customFieldOn = false;
		
		c.layout = LevelUtil.getLayout(R.layout.generate_main_container_ver_1c);
		
		c.code = 1083;
		
		c.startIndex = 0;
		
		c.numbersCount = 28;
		
		c.segments = 0;
		
		c.numbersToPick = 7;
		c.columnCount = 7;
		c.maxNumbers = 7;
		
		c.jokersCount = 0;
		
		c.minLevel = 0;
		
		c.ratio = 80;
		
		c.foldMode = 0;
		
		c.advancedMode = false;
		
		c.autoFillMode = false;
		c.showJoker = true;
		c.showNumbers = true;
		
		c.rankTable = buildRankTable();
		
		c.lastDrawButton = null;
		
		c.versionLimits = new HashMap<String, Integer>();
		c.versionLimits.put("1.00", 337);
		c.versionLimits.put("9.1", 9999);
		
		// The bundled draws (assets/drawdata.txt): their count and the newest id
		c.maxDraws = 60;
		c.lastDrawId = 1083;
		c.drawMargin = 30;
		
		c.filterDepth = 50;
		c.filterLimit = 80;
		// The suggestion last computed from the draws (FilterActions stores it)
		c.suggestedCriteria = PrefsUtil.getSetting("suggestedCriteria");
		
    	return c;
	}
	
	static int[] getColors(Context c) {
		// Four colors: the first from jockerColor2, the other three all numbersTitleColor.
		return new int[] { c.getResources().getColor(R.color.jockerColor2), c.getResources().getColor(R.color.numbersTitleColor), c.getResources().getColor(R.color.numbersTitleColor), c.getResources().getColor(R.color.numbersTitleColor) };
	}
	
	private Rank[] buildRankTable() {
		// Five tiers indexed upward by match count: index 0 is 3 matches labelled 5th, index 4 is
		// 7 matches labelled 1st, equal to numbersToPick.
		Rank[] rankTable = new Rank[4+1];
		rankTable[4] = new Rank(); rankTable[4].label = "1st"; rankTable[4].matches = 7;
		rankTable[3] = new Rank(); rankTable[3].label = "2nd"; rankTable[3].matches = 6;
		rankTable[2] = new Rank(); rankTable[2].label = "3rd"; rankTable[2].matches = 5;
		rankTable[1] = new Rank(); rankTable[1].label = "4th"; rankTable[1].matches = 4;
		rankTable[0] = new Rank(); rankTable[0].label = "5th"; rankTable[0].matches = 3;
		return rankTable;
	}
	
	static void applyLayout(AppState mState, AdManager mAdManager, View v, int screenID) {
		AdManager.showAds(mState.screen.adsEnabled, mAdManager, v);
	}
	
	AppState createDrawScreen(int screenID, Context context, MainActivityListener listener) {
		
		AppState mState = new AppState();
		// Order matters: getScreen needs the settings, and the ads decision reads
		// screen.adsEnabled, so each step depends on the one before.
		mState.settings = buildConfig();
		mState.screen = LevelUtil.getScreen(screenID, mState.settings);
		// Ads are skipped only for users at level 4 or above when the screen does not force them
		mState.ads = (mState.screen.adsEnabled || (PrefsUtil.getPreferences(context).getInt("savedUserLevel", 1) < 4)?AdManager.create(listener):null);

		return mState;
		
	}
	
}
