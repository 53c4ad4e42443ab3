package com.jallevo.educatednumbers;

/**
 * What the numbers statistics screen offers to its helpers: reloading the statistics, recounting
 * the combinations of the marked numbers and marking the numbers of one combination.
 */
public interface NumbersStatsCallbacks {

    void loadData(int listViewId, int hotColdNoOfDraws);

    void refreshCombinations(int optimiseWithDraws, String maxCurrentlyReached, Integer numbersCount);

    void applyCombinations(CombinationUtils.Selection singleCombination);
}
