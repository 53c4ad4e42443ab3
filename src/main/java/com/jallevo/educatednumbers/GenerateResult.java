package com.jallevo.educatednumbers;

import java.util.ArrayList;

/**
 * The columns (numbers and jokers, each sorted) of the last generation of the generate screen, and how many
 * combinations the filters rejected on the way.
 */
public class GenerateResult {
    final ArrayList<int[]> columns = new ArrayList<>();
    final ArrayList<int[]> jokers = new ArrayList<>();
    int rejected;
}
