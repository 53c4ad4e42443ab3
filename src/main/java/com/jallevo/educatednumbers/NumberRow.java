/*
 * One row of the number statistics list: a title row when stat is null, otherwise a number's stats
 * plus the selected, standard and excluded marks the adapter colours.
 */
package com.jallevo.educatednumbers;

public class NumberRow {
    final String title;
    final StatsHelper.NumberStat stat;
    final boolean joker;
    boolean selected, standard, excluded;
    private final String label, statsData;

    NumberRow(String title, StatsHelper.NumberStat stat, boolean joker, String label, String statsData) {
        this.title = title;
        this.stat = stat;
        this.joker = joker;
        this.label = label;
        this.statsData = statsData;
    }

    public String getNumberText() {
        // Title rows give empty text and a null value.
        return stat == null ? "" : String.valueOf(stat.number);
    }

    public Object getNumberValue() {
        return stat == null ? null : Integer.valueOf(stat.number);
    }

    public String getStatsData() {
        return statsData;
    }

    public String getLabel() {
        return label;
    }
}
