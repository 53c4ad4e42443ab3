package com.jallevo.educatednumbers;

/**
 * One row of the numbers statistics list: a group header (numbers, extra numbers) or a number with
 * its statistics and its marks (selected, standard, excluded).
 */
public class NumberRow {
    final String title;
    final StatsHelper.NumberStat stat;
    final boolean joker;
    boolean selected;
    boolean standard;
    boolean excluded;
    private final String label;
    private final String statsData;

    NumberRow(String title, boolean joker) {
        this(title, null, joker, title, "");
    }

    NumberRow(String title, StatsHelper.NumberStat stat, boolean joker, String label, String statsData) {
        this.title = title;
        this.stat = stat;
        this.joker = joker;
        this.label = label;
        this.statsData = statsData;
    }

    public String getNumberText() {
        return stat == null ? "" : String.valueOf(stat.number);
    }

    /** The number as an Integer, as the selection lists hold it; null for a header row. */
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
