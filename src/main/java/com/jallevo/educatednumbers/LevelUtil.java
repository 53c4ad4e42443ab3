/*
 * Maps a user level and the game's filter settings to what screens offer: ad slots, the upgrade
 * target, the stats and filter controls tied to higher levels, and column and number limits.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;

import com.jallevo.timemanianumbers.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What each user level shows: 1 free with ads, 2 without ads, 3 extended statistics, 4 extended
 * filters.
 */
public class LevelUtil {

    /** Most number slots of a generated column. */
    static final int MAX_COLUMN_NUMBERS = 12;

    /** Ad slots a screen may show at the stored level. */
    public static int getMaxAds(Activity activity, int position) {
        // A device with no stored level reads the default 1 and gets one ad slot; level 2 and
        // above get none.
        return PrefsUtil.getPreferences(activity).getInt("savedUserLevel", 1) < 2 ? 1 : 0;
    }

    /** The generate screen's layout; this game has one for every level. */
    public static int getLayout(int layoutId) {
        return layoutId;
    }

    /**
     * Builds a fresh Screen each call; the id lists collect the controls and layouts of features
     * above the given level and stay empty once the level reaches them.
     */
    public static AppState.Screen getScreen(int level, AppState.FilterSettings settings) {
        AppState.Screen screen = new AppState.Screen();
        screen.adsEnabled = level < 2;
        // Levels 1 and 2 get 3 as upgrade version; from level 3 up the value is 0.
        screen.upgradeVersion = level < 3 ? 3 : 0;
        screen.statsMode = level >= 3;

        screen.fragmentControlIds = new ArrayList<Integer>();
        screen.fragmentLayoutIds = new ArrayList<Integer>();
        if (level < 3) {
            screen.fragmentControlIds.add(R.id.showHideExtraStatsViewBtn);
            screen.fragmentLayoutIds.add(R.id.extraStatsViewConteiner);
        }
        screen.activityControlIds = new ArrayList<Integer>();
        screen.activityLayoutIds = new ArrayList<Integer>();
        if (level < 4) {
            screen.activityControlIds.addAll(Arrays.asList(R.id.cbCouplesFilter, R.id.cbConsecutiveNumbersCount,
                    R.id.cbCommonNumbers, R.id.cbDigitsLastAppear, R.id.cbOddEvenAllocation));
            screen.activityLayoutIds.addAll(Arrays.asList(R.id.filterRowCouples, R.id.filterRowConsecutive,
                    R.id.filterRowCommonNumbers, R.id.filterRowDigits, R.id.filterRowOddEvenAlloc));
        }

        // 10 columns below level 3, 50 from level 3 on.
        screen.columnLimit = level < 3 ? 10 : 50;
        // Never below MAX_COLUMN_NUMBERS: settings.maxNumbers 7 gives 12, while 15 gives 15.
        screen.defaultNumbers = Math.max(MAX_COLUMN_NUMBERS, settings.maxNumbers);
        // A game with no jokers gets 0; otherwise at least 1, so jokersCount 2 with maxJokers 0
        // still gives 1.
        screen.defaultJokers = settings.jokersCount > 0 ? Math.max(1, settings.maxJokers) : 0;
        // The current counts start at the defaults.
        screen.standardCount = screen.defaultNumbers;
        screen.jokerCount = screen.defaultJokers;
        screen.maxSelectedNumbers = settings.numbersToPick;
        screen.maxSelectedJokers = settings.jokersToPick;
        return screen;
    }
}
