/*
 * Plain holder that pairs a display label with a count of matches.
 */
package com.jallevo.educatednumbers;

public class Rank {

    public String label;
    public int matches;
}
