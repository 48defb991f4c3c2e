/*
 * Holds a cribbage hand of four held cards plus the cut, scores it, and picks which two of six
 * dealt cards to discard. score() builds a list of Score entries for nobs, pairs, fifteens, runs
 * and flush. It then caches the total and the list until setCards or setCut clears the scored
 * flag, and setManualScore replaces that result with a player-entered one. selectDiscards builds
 * every four-card keep from six dealt cards and ranks them by difficulty, either by an index rule
 * or by summing scores over candidate cut cards.
 */
package com.norrato.cribbage.model;

import android.support.v4.util.SparseArrayCompat;

import com.norrato.cribbage.model.Score.ScoreType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class Hand implements Serializable
{
	private static final long serialVersionUID = -235029822237289854L;

	/**
	 * Eight fixed cut cards that CHALLENGING difficulty scores each candidate keep against; any of
	 * them that is among the six dealt cards is skipped.
	 */
	private static final Card[] challengingConcernedCutCards = new Card[] { new Card(4),
		new Card(17), new Card(30), new Card(43), new Card(9), new Card(22), new Card(35), new Card(48) };

	/**
	 * Slots 0-3 hold the kept cards and slot 4 holds the cut; a slot stays null until set, and
	 * setCards and setCut store new Card objects built from the given ordinals.
	 */
	private Card[] cards;
	private boolean dealer;
	private boolean scored;
	private boolean manuallyScored;
	/**
	 * Score the player asked for: score() sets it to the computed total, and setManualScore sets
	 * it to the given value.
	 */
	private int scoreRequested;
	private boolean isCrib;
	/**
	 * Cached result of score(): the Score entries and their total, valid only while scored is
	 * true.
	 */
	private Score[] scoredCardsList;
	private int handScore;

	public Hand()
	{
		cards = new Card[5];
		scored = false;
		manuallyScored = false;
		scoreRequested = 0;
		isCrib = false;
		scoredCardsList = null;
	}

	/**
	 * Deep copy: cards are rebuilt from their ordinals and each Score through its copy
	 * constructor, so changing the copy's arrays does not touch other.
	 */
	public Hand(Hand other)
	{
		scored = other.scored;
		handScore = other.handScore;
		dealer = other.dealer;
		manuallyScored = other.manuallyScored;
		scoreRequested = other.scoreRequested;
		isCrib = other.isCrib;

		cards = new Card[5];
		for (int j = 0; j < other.cards.length; j++)
		{
			cards[j] = other.cards[j] == null ? null : new Card(other.cards[j]
					.getOrdinal());
		}

		if (other.scoredCardsList != null)
		{
			scoredCardsList = new Score[other.scoredCardsList.length];
			for (int i = 0; i < scoredCardsList.length; i++)
			{
				scoredCardsList[i] = other.scoredCardsList[i] == null ? null :
						new Score(other.scoredCardsList[i]);
			}
		}
		else
			scoredCardsList = null;
	}

	/**
	 * Copies only the first four entries, so givenCards needs at least four slots and the cut in
	 * slot 4 is kept; clearing both flags forces the next score() to recompute.
	 */
	public void setCards(Card[] givenCards)
	{
		for (int i = 0; i < 4; i++)
		{
			cards[i] = givenCards[i] == null ? null
					: new Card(givenCards[i].getOrdinal());
		}
		scored = false;
		manuallyScored = false;
	}

	public Card[] getCards()
	{
		return cards;
	}

	public boolean contains(Card card)
	{
		if (cards != null)
		{
			int numCards = cards.length;
			for (int i = 0; i < numCards; i++)
			{
				if (cards[i] != null && cards[i].equals(card))
					return true;
			}
		}
		return false;
	}

	/**
	 * Replacing the cut invalidates the cached score, since nobs, fifteens, runs and flush all
	 * depend on it.
	 */
	public void setCut(Card card)
	{
		cards[4] = card == null ? null : new Card(card.getOrdinal());
		scored = false;
		manuallyScored = false;
	}

	public Card getCut()
	{
		return cards[4];
	}

	public void setCrib(boolean crib)
	{
		isCrib = crib;
	}

	public boolean isCrib()
	{
		return isCrib;
	}

	public int score()
	{
		return score(false);
	}

	/**
	 * Computes and caches the hand score. The checks after nobs read all five slots, so the four
	 * held cards and the cut must be set. If a held card is null, the nobs loop returns its
	 * partial total without caching. skipFlush leaves the flush out, as selectDiscards does for
	 * CHALLENGING. On a cached hand the stored total is returned unchanged, even one entered by
	 * setManualScore.
	 */
	private int score(boolean skipFlush)
	{
		int score = 0;

		if (scored)
			score = handScore;
		else
		{
			// Each entry is appended with a key equal to the current size, so keys run 0..n-1 in
			// order and convertSparseArray can read them back by index.
			SparseArrayCompat<Score> scoreList = new SparseArrayCompat<Score>();

			// Check if one of the four cards is a jack, and if so
			// check if it
			// is "his nobs".
			for (int i = 0; i < 4; i++)
			{
				// A held jack whose suit matches the cut scores 1; only slots 0-3 are checked, so
				// a jack that is the cut never counts here.
				if (cards[i] != null && cards[i].getType() == Card.JACK
						&& cards[i].getSuit() == (cards[4].getSuit()))
				{
					score++;
					scoreList.append(
							scoreList.size(),
							new Score(1, "'His Nobs' for 1",
									new Card[] { cards[i] },
									ScoreType.NOBS));
				}
				else if (cards[i] == null)
					return score;
			}  // for each i

			// Check for pairs and 15s

			for (int i = 0; i < 4; i++)
			{
				// Each of the ten card pairs, the cut included, is tried once. Three of a kind
				// gives three pairs for 6, and values 5, 5, 10 give two fifteens for 4.
				for (int j = i + 1; j < 5; j++)
				{
					if (cards[i] != null && cards[j] != null
							&& cards[i].getType() == cards[j].getType())
					{
						score += 2;
						scoreList.append(
								scoreList.size(),
								new Score(2, "2 of a Kind for 2", new Card[] {
										cards[i], cards[j] }, ScoreType.SET));
					}
					if (cards[i] != null
							&& cards[j] != null
							&& (cards[i].getValue() + cards[j]
									.getValue() == 15))
					{
						score += 2;
						scoreList.append(
								scoreList.size(),
								new Score(2, "15 for 2", new Card[] { cards[i],
										cards[j] }, ScoreType.COUNT_15));
					}
				}  // for each j
			}  // for each i

			// Check for five card run
			int[] types = new int[5];
			for (int i = 0; i < 5; i++)
			{
				types[i] = cards[i].getType();
			}

			// checkRun sorts types in place; calling it a second time on the same array gives the
			// same result because the array is already sorted.
			boolean foundFiveCardRun = checkRun(types) != 0;

			if (foundFiveCardRun)
			{
				int run = checkRun(types);
				if (run > 0)
				{
					score += run;
					scoreList.append(
							scoreList.size(),
							new Score(run, "Run of " + run + " for " + run,
									cards, ScoreType.RUN));
				}
			}

			// Check for four card runs, if there was not a five card run
			boolean foundFourCardRun = false;

			// Tries each of the five ways to drop one card: every four-card set is checked for
			// fifteen and, unless a five-card run was found, for a run. Duplicates repeat a run,
			// so types 3, 4, 5, 6, 6 give two runs of four for 8.
			for (int i = 0; i < 2; i++)
			{
				for (int j = i + 1; j < 3; j++)
				{
					for (int k = j + 1; k < 4; k++)
					{
						for (int l = k + 1; l < 5; l++)
						{
							if (cards[i] != null
									&& cards[j] != null
									&& cards[k] != null
									&& cards[l] != null
									&& (cards[i].getValue()
											+ cards[j].getValue()
											+ cards[k].getValue() + cards[l]
											.getValue()) == 15)
							{
								score += 2;
								scoreList.append(
										scoreList.size(),
										new Score(2, "15 for 2", new Card[] {
												cards[i], cards[j], cards[k],
												cards[l] }, ScoreType.COUNT_15));
							}
							if (!foundFiveCardRun
									&& checkRun(new int[] {
											cards[i].getType(),
											cards[j].getType(),
											cards[k].getType(),
											cards[l].getType() }) != 0)
							{
								foundFourCardRun = true;
								int run = checkRun(new int[] { cards[i].getType(), cards[j].getType(),
										cards[k].getType(), cards[l].getType() });
								if (run > 0)
								{
									score += run;
									scoreList.append(
											scoreList.size(),
											new Score(run, "Run of " + run + " for " + run,
													new Card[] { cards[i], cards[j], cards[k],
														cards[l] }, ScoreType.RUN));
								}
							}
						}  // for each l
					}  // for each k
				}  // for each j
			}  // for each i

			// Check for three card runs, if there was not a four card run or a
			// five card run
			for (int i = 0; i < 3; i++)
			{
				// Each of the ten three-card sets is checked for fifteen. Runs of three count only
				// when no longer run was found, so types 3, 4, 5, 5, 9 give two runs of three for
				// 6, while 3, 4, 5, 6, 9 give only the run of four.
				for (int j = i + 1; j < 4; j++)
				{
					for (int k = j + 1; k < 5; k++)
					{
						if (cards[i] != null
								&& cards[j] != null
								&& cards[k] != null
								&& (cards[i].getValue() + cards[j].getValue() + cards[k]
										.getValue()) == 15)
						{
							score += 2;
							scoreList.append(
									scoreList.size(),
									new Score(2, "15 for 2", new Card[] {
											cards[i], cards[j], cards[k] },
											ScoreType.COUNT_15));
						}
						if (!foundFiveCardRun && !foundFourCardRun)
						{
							int run = checkRun(new int[] {
									cards[i].getType(), cards[j].getType(),
									cards[k].getType() });
							if (run > 0)
							{
								score += run;
								scoreList.append(
										scoreList.size(),
										new Score(run, "Run of " + run + " for " + run,
												new Card[] { cards[i], cards[j], cards[k] },
												ScoreType.RUN));
							}
						}
					}  // for each k
				}  // for each j
			}  // for each i

			// Check for flush

			if (!skipFlush
					&& (cards[0].getSuit() == cards[1].getSuit()
							&& cards[1].getSuit() == cards[2].getSuit() && cards[2]
							.getSuit() == cards[3].getSuit()))
			{
				// A crib scores a flush only when the cut matches too, for 5. A hand scores 4 for
				// its held cards, or 5 when the cut matches, recorded as one Score either way.
				if (isCrib)
				{
					if (cards[4].getSuit() == cards[0].getSuit())
					{
						score += 5;
						scoreList.append(
								scoreList.size(),
								new Score(5, "Flush for 5", cards,
										ScoreType.FLUSH));
					}
				}
				else
				{
					score += 4;
					if (cards[4].getSuit() == cards[0].getSuit())
					{
						score++;
						scoreList.append(
								scoreList.size(),
								new Score(5, "Flush for 5", cards,
										ScoreType.FLUSH));
					}
					else
					{
						scoreList.append(
								scoreList.size(),
								new Score(4, "Flush for 4", new Card[] {
										cards[0], cards[1], cards[2], cards[3] },
										ScoreType.FLUSH));
					}
				}
			}

			// Check for total of 15 among all five cards
			if ((cards[0].getValue() + cards[1].getValue() + cards[2].getValue()
					+ cards[3].getValue() + cards[4].getValue()) == 15)
			{
				// All five values summing to 15, such as 1+2+3+4+5, add a fifteen that none of the
				// smaller sets covered.
				score += 2;
				scoreList.append(
						scoreList.size(),
						new Score(2, "15 for 2", cards, ScoreType.COUNT_15));
			}

			// The computed total also becomes the requested score, and the flag makes later calls
			// return this cache until setCards, setCut or selectDiscards clears it.
			handScore = score;
			scoreRequested = handScore;
			scoredCardsList = convertSparseArray(scoreList);
			scored = true;
		}

		return score;
	}

	/**
	 * Reads keys 0..size-1, which matches the order in which score() appended its entries.
	 */
	private Score[] convertSparseArray(SparseArrayCompat<Score> scoreCompat)
	{
		Score[] retVal = new Score[scoreCompat.size()];
		for (int i = 0; i < retVal.length; i++)
		{
			retVal[i] = scoreCompat.get(i);
		}
		return retVal;
	}

	/**
	 * Computes the breakdown on demand; a manually scored hand returns null instead of any cached
	 * entries.
	 */
	public Score[] getScores()
	{
		if (!scored || scoredCardsList == null)
			score();
		return manuallyScored ? null : scoredCardsList;
	}

	/**
	 * Bubble-sorts types in place, then returns the array length when each value is exactly one
	 * above the previous, else 0. Duplicates break the run, so 4, 5, 5 gives 0, while 6, 4, 5
	 * sorts to 4, 5, 6 and gives 3. Any exception is printed and yields 0.
	 */
	private int checkRun(int[] types)
	{
		boolean isStraight = true;
		boolean unsorted = true;

		try
		{
			while (unsorted)
			{
				unsorted = false;
				for (int i = 0; i < types.length - 1; i++)
				{
					if (types[i] > types[i + 1])
					{
						int value = types[i + 1];
						types[i + 1] = types[i];
						types[i] = value;
						unsorted = true;
					}
				}
			}
			for (int i = 0; i < types.length - 1; i++)
			{
				if ((types[i + 1] - types[i]) != 1)
				{
					isStraight = false;
					break;
				}
			}
			return isStraight ? types.length : 0;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return 0;
	}

	/**
	 * Bubble-sorts only the four held cards by type and leaves the cut in slot 4; every held slot
	 * must be non-null.
	 */
	public void sortCards()
	{
		boolean unsorted = true;
		Card card;
		while (unsorted)
		{
			unsorted = false;
			for (int i = 0; i < 3; i++)
			{
				if (cards[i].getType() > cards[i + 1].getType())
				{
					unsorted = true;
					card = cards[i + 1];
					cards[i + 1] = cards[i];
					cards[i] = card;
				}
			}
		}
	}

	/**
	 * Sorts the given array in place by type and returns that same array; nulls compare as larger,
	 * so they end up last.
	 */
	public static Card[] sortCards(Card[] cards)
	{
		Arrays.sort(cards, new Comparator<Card>()
		{
			@Override
			public int compare(Card arg0, Card arg1)
			{
				// A null slot (a card not known) sorts last.
				if (arg0 == null || arg1 == null)
					return (arg0 == null ? 1 : 0) - (arg1 == null ? 1 : 0);
				return arg0.getType() - arg1.getType();
			}
		});

		return cards;
	}

	@Override
	public String toString()
	{
		return Arrays.deepToString(cards);
	}

	/**
	 * Tries all 15 ways to keep four of the six dealt cards, so dealtCards needs six non-null
	 * cards. STANDARD takes its index from getStandardHighHandIndex. CHALLENGING sums each keep's
	 * flush-free score over the fixed cut cards not dealt. Any other difficulty sums the full
	 * score over every ordinal 0-51 not among the dealt cards. The highest sum wins, and ties or
	 * all-zero sums keep the earlier keep. The two cards left out go into discards, which needs
	 * room for two.
	 */
	public static Hand selectDiscards(Card[] dealtCards, Card[] discards,
			Difficulty difficulty, boolean isCrib)
	{
		int maxScore = 0;
		int indexOfMax = 0;
		Card[] dealtHand = new Card[4];

		// Index order follows the nested loops: 0 keeps dealt cards 0-3 and 14 keeps cards 2-5.
		Hand[] hands = new Hand[15];
		int numCards = 0;
		for (int i = 0; i < 3; i++)
		{
			for (int j = i + 1; j < 4; j++)
			{
				for (int k = j + 1; k < 5; k++)
				{
					for (int m = k + 1; m < 6; m++)
					{
						// dealtHand is reused for every keep, which works because setCards copies
						// each card into the new Hand.
						dealtHand[0] = dealtCards[i];
						dealtHand[1] = dealtCards[j];
						dealtHand[2] = dealtCards[k];
						dealtHand[3] = dealtCards[m];
						hands[numCards] = new Hand();
						hands[numCards].setCards(dealtHand);
						numCards++;
					}
				}
			}
		}

		if (difficulty == Difficulty.STANDARD)
			indexOfMax = getStandardHighHandIndex(dealtCards);
		else if (difficulty == Difficulty.CHALLENGING)
		{
			int numConcernedCards = challengingConcernedCutCards.length;

			for (int j = 0; j < 15; j++)
			{
				int cutScoreSum = 0;
				int cut;
				boolean cutExists;

				for (int k = 0; k < numConcernedCards; k++)
				{
					cutExists = false;
					cut = challengingConcernedCutCards[k].getOrdinal();
					for (int m = 0; m < 6; m++)
					{
						if (dealtCards[m].getOrdinal() == cut)
						{
							cutExists = true;
							break;
						}
					}
					if (!cutExists)
					{
						hands[j].setCut(new Card(cut));

						cutScoreSum += hands[j].score(true);

						// Clears the cache so the next cut is scored from scratch rather than
						// returning this total.
						hands[j].scoredCardsList = null;
						hands[j].scored = false;
					}
				}
				if (cutScoreSum > maxScore)
				{
					maxScore = cutScoreSum;
					indexOfMax = j;
				}
			}
		}
		else
		{
			for (int j = 0; j < 15; j++)
			{
				int cutScoreSum = 0;
				for (int k = 0; k < 52; k++)
				{
					boolean cutExists = false;
					for (int m = 0; m < 6; m++)
					{
						if (dealtCards[m].getOrdinal() == k)
						{
							cutExists = true;
							break;
						}
					}
					if (!cutExists)
					{
						hands[j].setCut(new Card(k));

						cutScoreSum += hands[j].score();

						// Same cache reset as above, so each of the undealt cuts gets its own
						// score.
						hands[j].scoredCardsList = null;
						hands[j].scored = false;
					}
				}
				if (cutScoreSum > maxScore)
				{
					maxScore = cutScoreSum;
					indexOfMax = j;
				}
			}
		}

		Card[] dealtCutArray = hands[indexOfMax].getCards();

		numCards = 0;
		boolean cardInArray;
		// Any dealt card not equal to one of the four kept cards is a discard, stored as a fresh
		// Card built from its ordinal.
		for (int i = 0; i < 6; i++)
		{
			cardInArray = false;
			for (int j = 0; j < 4; j++)
			{
				if (dealtCards[i].equals(dealtCutArray[j]))
				{
					cardInArray = true;
					break;
				}
			}
			if (!cardInArray)
			{
				discards[numCards++] = new Card(dealtCards[i].getOrdinal());
			}
		}

		return hands[indexOfMax];
	}

	private static int getStandardHighHandIndex(Card[] dealtCards)
	{
		return getStandardHighHandIndex(dealtCards, true);
	}

	/**
	 * Takes the card at the middle index, (length - 1) / 2 in integer division (2 for six cards),
	 * and returns its type. With checkForTenOrGreater, a type below 6 returns 0. A null array
	 * returns 0, and a failed lookup is printed and returns the index itself. selectDiscards uses
	 * the result directly as an index into its 15 candidate hands.
	 */
	private static int getStandardHighHandIndex(Card[] dealtCards,
			boolean checkForTenOrGreater)
	{
		int middleCard = 0;
		if (dealtCards != null)
		{
			// Get the middle card in the sorted array
			middleCard = (int) Math.floor((dealtCards.length - 1) / 2);
			try
			{
				middleCard = dealtCards[middleCard].getType();
				if (checkForTenOrGreater && middleCard < 6)
					return 0;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return middleCard;
	}

	public boolean isDealer()
	{
		return dealer;
	}

	public void setDealer(boolean dealer)
	{
		this.dealer = dealer;
	}

	/**
	 * Overrides the computed result: score() then returns score and getScores returns null, until
	 * setCards or setCut clears the flags.
	 */
	public void setManualScore(int scoreRequested, int score)
	{
		manuallyScored = true;
		this.scoreRequested = scoreRequested;
		handScore = score;
		scored = true;
	}

	public boolean isScored()
	{
		return scored;
	}

	public boolean isManuallyScored()
	{
		return manuallyScored;
	}

	public int getScoreRequested()
	{
		return scoreRequested;
	}
}
