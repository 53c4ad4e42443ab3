package com.jallevo.educatednumbers;

/**
 * A prize category: its label and the matching numbers it needs.
 */
public class Rank {

    public String label;
    public int matches;
}
