/*
 * Checks the cribbage model through helpers that build Cards from rank-and-suit codes such as
 * "5H". It covers Hand scoring with a cut and the crib flag, copying of Hand and Score, Card
 * hashing, MessageCacheVO ordering, Hand.selectDiscards at every Difficulty, and Play's pegging.
 * Each pegging test reuses one Play whose count grows with every opponentPlay, so its calls must
 * stay in order.
 */
package com.norrato.cribbage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The game engine's rules: hand and crib scoring, the computer's discard and its pegging. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EngineTest {

	private static Card[] cards(String... hashes) {
		Card[] ret = new Card[hashes.length];
		for (int i = 0; i < hashes.length; i++)
			ret[i] = new Card(hashes[i]);
		return ret;
	}

	/**
	 * Cut and crib flag must be set before score(): the same cards with a KH cut give 4 as a hand
	 * but 0 as a crib.
	 */
	private static int score(boolean crib, String cut, String... hand) {
		Hand h = new Hand();
		h.setCards(cards(hand));
		h.setCut(new Card(cut));
		h.setCrib(crib);
		return h.score();
	}

	/**
	 * Prices a card without playing it (8C and 7C are both priced on a count of 7), and
	 * getTotalScore sums the list that getScores returns.
	 */
	private static int points(Play play, String card) {
		return play.getTotalScore(play.getScores(new Card(card)));
	}

	@Test
	public void handScoring() {
		// Worked: six pairs of fives give 12, four 5+5+5 and four 5+J fifteens give 16, and nobs
		// gives 1, so 29.
		assertEquals(29, score(false, "5S", "5H", "5D", "5C", "JS"));  // four fives and nobs
		assertEquals(4, score(false, "9D", "2S", "4H", "6C", "KD"));   // two fifteens
		assertEquals(10, score(false, "2C", "3S", "3H", "4D", "AC"));  // double run of four and a pair
		assertEquals(6, score(false, "KC", "8S", "8H", "QD", "JC"));   // a pair, a run of three and nobs
		assertEquals(13, score(false, "9H", "5S", "6S", "7S", "8S"));  // run of five, two fifteens, flush of four
		assertEquals(4, score(false, "KH", "2S", "6S", "8S", "QS"));   // a hand's flush of four
		assertEquals(0, score(true, "KH", "2S", "6S", "8S", "QS"));    // not in the crib
		assertEquals(7, score(true, "AS", "2S", "6S", "8S", "QS"));    // the crib's flush of five and a fifteen
		assertEquals(1, score(false, "9H", "AH", "JH", "3S", "7C"));   // nobs alone
	}

	@Test
	public void copiesAndKeys() {
		Hand h = new Hand();
		h.setCards(cards("5H", "5D", "5C", "JS"));
		h.setCut(new Card("5S"));
		h.score();
		assertEquals(29, new Hand(h).score());  // a scored hand's copy keeps its total
		Score run = new Score(21, "Run of 6", cards("AH", "2S", "3D", "4C", "5H", "6S"), Score.ScoreType.RUN);
		assertEquals(6, new Score(run).getCards().length);  // a six-card score copies whole
		assertEquals(1, new java.util.HashSet<Card>(java.util.Arrays.asList(cards("QH", "QH"))).size());  // equal cards hash alike
		MessageCacheVO low = new MessageCacheVO(1L, MessageCacheVO.MessageType.PLAYER, null);
		assertTrue(low.compareTo(new MessageCacheVO(3000000000L, MessageCacheVO.MessageType.PLAYER, null)) < 0);  // keys past the int range
		// 1 + 2^32 shares its low 32 bits with 1, and 3000000000 passes Integer.MAX_VALUE, so
		// narrowing either key to int would break the strict order these checks demand.
		assertTrue(low.compareTo(new MessageCacheVO(1L + (1L << 32), MessageCacheVO.MessageType.PLAYER, null)) < 0);
	}

	@Test
	public void computerDiscardsTwoForEachDifficulty() {
		for (Difficulty d : Difficulty.values()) {
			Card[] dealt = cards("5H", "5D", "JS", "KC", "2S", "9D");
			Card[] discards = new Card[2];
			Hand kept = Hand.selectDiscards(dealt, discards, d, true);
			// Six distinct ordinals, all from the deal, show that the kept four and the two
			// discards split the six cards with none lost or repeated.
			java.util.Set<Integer> all = new java.util.HashSet<Integer>();
			for (int i = 0; i < 4; i++)
				all.add(kept.getCards()[i].getOrdinal());
			all.add(discards[0].getOrdinal());
			all.add(discards[1].getOrdinal());
			assertEquals(d.name(), 6, all.size());
			for (Card c : dealt)
				assertTrue(d.name(), all.contains(c.getOrdinal()));
		}
		Hand kept = Hand.selectDiscards(cards("5H", "5D", "JS", "KC", "2S", "9D"), new Card[2], Difficulty.BRUTAL, true);
		assertTrue(kept.contains(new Card("5H")) && kept.contains(new Card("5D")));
	}

	@Test
	public void peggingScores() {
		Hand mine = new Hand();
		mine.setCards(cards("KS", "QS", "9D", "2C"));
		mine.setCut(new Card("AH"));
		Play play = new Play(mine, cards("4D", "4S"), Difficulty.CHALLENGING);
		assertEquals(0, points(play, "7H"));  // first card of a count
		play.opponentPlay(new Card("7H"));
		assertEquals(2, points(play, "8C"));  // 15
		assertEquals(2, points(play, "7C"));  // pair
		play.opponentPlay(new Card("8C"));
		// The count is 15 after 8C, so 6D makes 21, and its 3 points come from the run alone.
		assertEquals(3, points(play, "6D"));  // run of 3 (6 7 8)
		play.opponentPlay(new Card("6D"));
		assertEquals(2, points(play, "10H"));  // 31
		play.opponentPlay(new Card("3D"));
		assertEquals(24, play.getTotal());
		assertEquals(2, points(play, "7D"));  // 31
		// 24 + 8 = 32 passes 31, so getScores gives null, not a list.
		assertNull(play.getScores(new Card("8D")));  // would pass 31
	}

	@Test
	public void computerSaysGoWhenNoCardFits() {
		Hand mine = new Hand();
		mine.setCards(cards("KS", "QS", "JD", "10C"));
		mine.setCut(new Card("AH"));
		Play play = new Play(mine, cards("4D", "4S"), Difficulty.BRUTAL);
		// 9 + 9 + 5 makes 23; every computer card counts 10 and 23 + 10 = 33 passes 31, so
		// autoPlay gives null.
		play.opponentPlay(new Card("9H"));
		play.opponentPlay(new Card("9C"));
		play.opponentPlay(new Card("5D"));
		assertEquals(23, play.getTotal());
		assertNull(play.autoPlay());
		play.newCount();
		assertEquals(0, play.getTotal());
		assertNotNull(play.autoPlay());
	}
}
