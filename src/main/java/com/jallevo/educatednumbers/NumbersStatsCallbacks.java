/*
 * Requests a numbers statistics screen makes of its host: load a list's data, refresh combinations
 * and apply a chosen one.
 */
package com.jallevo.educatednumbers;

public interface NumbersStatsCallbacks {

    void loadData(int listViewId, int hotColdNoOfDraws);

    void refreshCombinations(int optimiseWithDraws, String maxCurrentlyReached, Integer numbersCount);

    void applyCombinations(CombinationUtils.Selection singleCombination);
}
