package com.jallevo.educatednumbers;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

/**
 * State of the running app: the game rules (settings), what the user's level allows (screen),
 * the ad manager and the ad types reported by the ad listener.
 */
public class AppState {

    /** Products in the order onPurchasesVerified ranks them (levels 2, 3, 3, 4, 4, 4). */
    public static String[] productIds = {"remove_ads_simple", "enable_extended_stats", "enable_extended_stats_update_ads",
            "enable_extended_filters", "enable_extended_filters_update_ads", "enable_extended_filters_update_stats"};

    public FilterSettings settings;
    public Screen screen;
    public AdManager ads;
    public StateListener stateListener;

    /** The game rules, built by ScreenBuilder.buildConfig. */
    public static class FilterSettings {
        public String defaultSetting;
        public boolean customFieldOn;
        public int layout;
        public int code;
        public int startIndex;
        /** Numbers of the main pool (1..numbersCount) and of the extra pool. */
        public int numbersCount;
        public int jokersCount;
        public int segments;
        /** Numbers drawn per draw, and extra numbers drawn. */
        public int numbersToPick;
        public int jokersToPick;
        public int columnCount;
        /** Numbers and jokers of a generated column (the user's choice). */
        public int maxNumbers;
        public int maxJokers;
        public int minLevel;
        public int ratio;
        public int foldMode;
        public boolean advancedMode;
        public boolean autoFillMode;
        public boolean showJoker;
        public boolean showNumbers;
        public boolean hasJokers;
        public Rank[] rankTable;
        public View lastDrawButton;
        public Map<String, Integer> versionLimits;
        /** Mode of openOrCreateDatabase. */
        public int dbMode;
        /** Draws in assets/drawdata.txt and the id of the newest of them. */
        public int maxDraws;
        public int lastDrawId;
        /** Draws the local data may lag behind lastDrawId before a re-import is offered. */
        public int drawMargin;
        public int minOptimiseDraws;
        /** Recent draws the filter limits are computed from, and the share (percent) of them a limit must cover. */
        public int filterDepth;
        public int filterLimit;
        public String suggestedCriteria;
    }

    /** What the user's level shows, built by LevelUtil.getScreen. */
    public static class Screen {
        public boolean adsEnabled;
        /** Level offered by the upgrade prompts, 0 for none. */
        public int upgradeVersion;
        /** True when the extended statistics tables show every column. */
        public boolean statsMode;
        /** Locked controls of the generate screen and of the filters drawer, and their rows. */
        public ArrayList<Integer> fragmentControlIds;
        public ArrayList<Integer> fragmentLayoutIds;
        public ArrayList<Integer> activityControlIds;
        public ArrayList<Integer> activityLayoutIds;
        /** Columns listed at once in the archive, and draws a column can be stored for. */
        public int columnLimit;
        /** Numbers and jokers of a stored column. */
        public int standardCount;
        public int jokerCount;
        public int maxSelectedNumbers;
        public int maxSelectedJokers;
        /** Number and joker slots of the generate screen. */
        public int defaultNumbers;
        public int defaultJokers;
    }

    /** Ad types the ad listener reports for loading. */
    public static class StateListener {
        public String bannerAdType;
        public String rewardedAdType;
    }
}
