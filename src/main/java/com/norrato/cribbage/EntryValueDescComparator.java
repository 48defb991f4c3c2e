/*
 * Orders map entries by value from largest to smallest by comparing rhs against lhs.
 */
package com.norrato.cribbage;

import java.util.Comparator;
import java.util.Map;

class EntryValueDescComparator implements Comparator<Map.Entry<Integer, Integer>> {
	@Override
	public int compare(Map.Entry<Integer, Integer> lhs, Map.Entry<Integer, Integer> rhs) {
		return rhs.getValue().compareTo(lhs.getValue());
	}
}
