/*
 * Holds a user's number choices as six separate integer lists: main numbers and jokers, each split
 * into selected, standard and excluded.
 */
package com.jallevo.educatednumbers;

import java.util.ArrayList;
import java.util.List;

public class CombinationUtils {

	public static class Selection {
		public List<Integer> selectedNumbers = new ArrayList<>();
		public List<Integer> standardNumbers = new ArrayList<>();
		public List<Integer> excludedNumbers = new ArrayList<>();
		public List<Integer> selectedJokers = new ArrayList<>();
		public List<Integer> standardJokers = new ArrayList<>();
		public List<Integer> excludedJokers = new ArrayList<>();
	}
}
