/*
 * Holds generated columns and jokers as int arrays, plus a rejected count.
 */
package com.jallevo.educatednumbers;

import java.util.ArrayList;

public class GenerateResult {
	final ArrayList<int[]> columns = new ArrayList<>();
	final ArrayList<int[]> jokers = new ArrayList<>();
	int rejected;
}
