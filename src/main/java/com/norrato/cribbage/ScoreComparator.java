/*
 * Orders scores by type, then card count, then points, all ascending; if either score is null the
 * pair compares as equal.
 */
package com.norrato.cribbage;

import com.norrato.cribbage.model.Score;

import java.util.Comparator;

class ScoreComparator implements Comparator<Score> {
	@Override
	public int compare(Score s1, Score s2) {
		int result = 0;

		if (s1 != null && s2 != null) {
			result = s1.getType().compareTo(s2.getType());

			if (result == 0) {
				// The scores are of the same type so compare the sub-scores
				if (s1.getCardCount() == s2.getCardCount()) {
					// Then the scores have the same number of cards so sub-compare the points
					result = s1.getPoints() - s2.getPoints();

				} else {
					// The scores have different card counts so compare the card counts
					result = s1.getCardCount() - s2.getCardCount();
				}

			}
		}

		return result;
	}
}
