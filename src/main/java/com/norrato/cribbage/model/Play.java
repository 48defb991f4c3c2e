package com.norrato.cribbage.model;

import android.util.Log;

import java.util.ArrayList;

// Keeps a count of all cards dealt during a hand
//   scenarios
//     - you call opponentPlay when your opponent plays a card to keep an accounting of all cards played
//     - you call autoPlay when you know it is your turn
//
public class Play {
	/**
	 * Null or empty messages are dropped, so Log.d is only called with some text.
	 */
	public static void log(String message) {
		if(message!=null && message.length()>0)
		{
			Log.d("CribbagePro_Play", message);
		}
	}
	
	/**
	 * myCards[0..myCardsAvail) are the cards still in hand. Played cards are swapped past that
	 * range, so the array order changes as play goes on.
	 */
	private Card[] myCards;
	private int myCardsAvail;
	/**
	 * deckCards[0..deckCardsAvail) holds the cards this player has not seen yet: not in hand, not
	 * the cut, and not played by the opponent.
	 */
	private Card[] deckCards;
	private int deckCardsAvail;
	private Card startCard;
	private int total;
	private Card[] cardsInPlay; // for 15 pegs, runs, and sets in the current count
	private Card[] cardsPlayed; // for knowing what is left in deck...
	private int numCardsInPlay;
	private int numCardsPlayed;
	private Difficulty diffLevel;
	
	/**
	 * @param myHand the hand holding this player's cards and the cut card
	 */
	public Play(Hand myHand, Card[] cardsPlayed, Difficulty diffLevel) {
		this.diffLevel = diffLevel;
		// The hand is taken to hold four cards, as myCardsAvail = 4 and the slot < 4 loop below
		// assume.
		myCards = myHand.getCards();
		myCardsAvail = 4;
		startCard = myHand.getCut();
		total = 0;
		cardsInPlay = new Card[9];
		// The cardsPlayed argument is only used below to filter the deck. The field always starts
		// as a fresh empty array of 9.
		this.cardsPlayed = new Card[9];
		numCardsInPlay = 0;
		numCardsPlayed = 0;

		int ordinal, slot;
		deckCardsAvail = 0;
		// The unseen pool gets every one of the 52 card indices except the four hand cards, the
		// cut card and, when the argument has at least two entries, its first two. With no
		// argument the pool holds 47 cards; with two other played cards it holds 45.
		deckCards = new Card[52];
		for (ordinal = 0; ordinal < 52; ordinal++) {
			Card tempA = new Card(ordinal);
			
			// is the card in your hand?
			for (slot = 0; slot < 4; slot++) {
				if (tempA.equals(myCards[slot])) {
					tempA=null;
					break;
				}
			}
			if (tempA != null && !tempA.equals(startCard)) {
				// A null or single-entry argument removes nothing extra.
				if (cardsPlayed!=null) {
					if (cardsPlayed.length > 1) {
						if (!(tempA.equals(cardsPlayed[0])) && !(tempA.equals(cardsPlayed[1]))) {
							deckCards[deckCardsAvail++] = tempA;
						}
					}
					else {
						deckCards[deckCardsAvail++] = tempA;						
					}
				}
				else
				{
					deckCards[deckCardsAvail++] = tempA;					
				}
			}
		}
	}

	/**
	 * Check if the test card together with the most recent cards in play
	 * forms a run.
	 * @return the length of the longest run found, or 0
	 */
	private int checkRun(Card testCard) {
		Card[] runCards;
		int count, idx, run;
		boolean done;		
		int retval = 0;
	
		// Fewer than two cards in play plus the test card cannot make three, so the result is 0.
		if (numCardsInPlay > 1) {
	
			// runCards[0] is the test card, followed by the cards in play from newest to oldest.
			runCards=new Card[9];
	
			runCards[0] = testCard;
			
			for (count = 1; count <= numCardsInPlay && (count < cardsInPlay.length); count++)
				runCards[count] = cardsInPlay[numCardsInPlay - count];
	
			try {
				// Each window of count cards holds the test card plus the count-1 newest cards. Sorting is in
				// place but only within the first count slots, so each window still holds exactly
				// those cards. Every window is tried and the longest run wins, because a shorter
				// window can fail where a longer one succeeds. After 6,7,5 the card 4 gives 4,5,7
				// (no run) but 4,5,7,6 (run of 4).
				for (count = 3; count <= (numCardsInPlay + 1); count++) {
					do {
						done = true;
	
						for (idx = 0; idx < (count - 1); idx++) {
							Card tempA = runCards[idx + 1];
							Card tempB = runCards[idx];
							
							try {
								if ((tempB !=null && tempA != null) && (tempB.getType() > tempA.getType())) {
									runCards[idx + 1] = tempB;
									runCards[idx] = tempA;
									done = false;
								}
							} catch(Exception ex) { throw ex; }
						}
					} while (done == false);
	
					// Equal ranks differ by 0, so a pair inside the window spoils the run.
					run = 1;
	
					for (idx = 0; idx < (count - 1); idx++) {
						Card tempA = runCards[idx + 1];
						Card tempB = runCards[idx];
						if ((tempA != null && tempB != null) && ((tempA.getType() - tempB.getType()) != 1)) {
							run = 0;
						}
					}
	
					if (run == 1) {
						retval = count;
					}
				}
			} catch(Exception ex) { ex.printStackTrace(); }
		}
	
		return retval;
	}
	
	/**
	 * get the total score points of the list of scores
	 * @param score Score obj in this play
	 * @return the summed points, or -2 if score is null
	 */
	public int getTotalScore(Score[] score) {
		// -2 marks an unplayable card (getScores returned null), and callers test for it.
		int retVal = -2;
		if (score!=null)
		{
			retVal = 0;
			for(int i=0;i<score.length;i++)
			{
				retVal+=score[i].getPoints();
			}
		}
		
		return retVal;
	}
	
	/**
	 * get an array of scores for play
	 * @param c card played to get score
	 * @return array of score objects
	 */
	public Score[] getScores(Card c) {
		Score[] retVal = null;
		
		ArrayList<Score> scores = new ArrayList<Score>();
		
		// The first card of a count scores nothing and is accepted before the 31 check.
		if (numCardsInPlay == 0)
		{
			retVal = scores.toArray(new Score[scores.size()]);
		}
		else if ((c.getValue() + total) > 31) {
			retVal = null;
		}
		else {
			if ((c.getValue() + total) == 15) {
				scores.add(new Score(2, "15 for 2", Score.ScoreType.COUNT_15));
			}
			
			if ((c.getValue() + total) == 31) {
				scores.add(new Score(2, "31 for 2", Score.ScoreType.COUNT_31));
			}
	
			// Sets only count matching ranks that run back unbroken from the newest card: pair 2,
			// three 6, four 12.
			if (c.getType() == cardsInPlay[numCardsInPlay - 1].getType()) {
				if ((numCardsInPlay > 1) && (c.getType() == cardsInPlay[numCardsInPlay - 2].getType())) {
					if ((numCardsInPlay > 2) && (c.getType() == cardsInPlay[numCardsInPlay - 3].getType())) {
						scores.add(new Score(12, "4 of a kind for 12", Score.ScoreType.SET));
					}
					else {
						scores.add(new Score(6, "3 of a kind for 6", Score.ScoreType.SET));
					}
				}
				else {
					scores.add(new Score(2, "2 of a kind for 2", Score.ScoreType.SET));
				}
			}
	
			int runCount = checkRun(c);
			if (runCount > 0) {
				scores.add(new Score(runCount, "Run of " + runCount + " for " + runCount, Score.ScoreType.RUN));
			}
	
			retVal = scores.toArray(new Score[scores.size()]);
		}
		return retVal;
	}

	/**
	 * call this when the user plays a card
	 * @param mycard current selected card to play
	 */
	public Score[] myPlay(Card mycard) {
		// Nothing is recorded for an unplayable card; the null is passed back.
		Score[] score = getScores(mycard); 
		if (score != null) {
			cardsInPlay[numCardsInPlay++] = mycard;
			cardsPlayed[numCardsPlayed++] = mycard;
			total += mycard.getValue();

			// The played card is swapped to the last available slot and the range shrinks;
			// myUnPlay depends on it sitting there. A null slot in range also matches.
			for (int i = 0; i < myCardsAvail; i++) {
				if (myCards[i] == null || myCards[i].equals(mycard)) {
					Card mytmp = myCards[myCardsAvail - 1];
					myCards[myCardsAvail - 1] = myCards[i];
					myCards[i] = mytmp;
					myCardsAvail--;
					break;
				}
			}
		}
		return score;
	}

	/**
	 * used in logic for auto play, undoes a simulated play of a card
	 * @param mycard card to play from player in auto play
	 */
	private void myUnPlay(Card mycard) {
		// Undoes only the latest myPlay, so calls must come in reverse order of plays. Growing
		// myCardsAvail again brings back the card myPlay swapped to the end. The unseen pool is
		// not touched.
		cardsInPlay[numCardsInPlay-1]=null;
		cardsPlayed[numCardsPlayed-1]=null;

		numCardsInPlay--;
		numCardsPlayed--;
		total -= mycard.getValue();

		myCardsAvail++;
		if (myCardsAvail > 4) {
			myCardsAvail = 4;
		}
	}

	/**
	 * called when your opponent plays a card
	 * @param opcard current card played by opponent
	 */
	public Score[] opponentPlay(Card opcard) {
		Score[] score =  getScores(opcard);

		if (score != null) {
			cardsInPlay[numCardsInPlay++] = opcard;
			cardsPlayed[numCardsPlayed++] = opcard;
			total += opcard.getValue();

			// opponent may have passed in the go situation...
			for (int i = 0; i < deckCardsAvail; i++) {
				// A card not in the unseen pool leaves the pool unchanged, but the play is still
				// recorded above.
				if (deckCards[i].equals(opcard)) {
					Card optmp = deckCards[deckCardsAvail - 1];
					deckCards[deckCardsAvail - 1] = deckCards[i];
					deckCards[i] = optmp;
					deckCardsAvail--;
					break;
				}
			}
		}
		return score;
	}

	/**
	 * this method allows you to test what the opponent should do there response to test scenarios is to a card play in the stack
	 * @param card potential card to test playing
	 */
	public Card autoPlay(Card card) {
		Card retval = null;
		
		// Plays the card for real, lets the choice run on the smaller hand, then undoes it.
		// Returns null if the card is null or unplayable.
		if (card != null && myPlay(card) != null)
		{
			retval = autoPlay();
			myUnPlay(card);
		}
		
		return retval;
	}
	
	/**
	 * call if your opponent needs to pick a card to play
	 */
	public Card autoPlay() {
		Card retVal = null;
		if (myCardsAvail > 0)
		{
			int myIdx, deckIdx;
			
			int handvals[] = new int[myCardsAvail];
	
			// Outside STANDARD, a card's value is its immediate points. Except in CHALLENGING it
			// is multiplied by the unseen-card count so it weighs the same as the sum over every
			// reply: 2 points with 40 unseen cards starts at 80.
			if (diffLevel != Difficulty.STANDARD) {
				// calculate points
				for (myIdx = 0; myIdx < myCardsAvail; myIdx++) {
					int myscoreA = this.getTotalScore(this.getScores(this.myCards[myIdx]));
					int myscoreB = 0;
	
					handvals[myIdx] = myscoreA * (diffLevel == Difficulty.CHALLENGING ? 1 : deckCardsAvail);
	
					// For each unseen card that can legally follow, its points are subtracted and
					// the best reply left in this hand is added back. Cards are pushed onto the
					// count and popped again, and cardsPlayed is not touched. Unplayable cards
					// start negative and skip this.
					if (handvals[myIdx] >= 0 && diffLevel != Difficulty.CHALLENGING) {
						// simulate playing this card, then each possible opponent response
						cardsInPlay[numCardsInPlay++] = this.myCards[myIdx];
						total += this.myCards[myIdx].getValue();
						for (deckIdx = 0; deckIdx < deckCardsAvail; deckIdx++) {
							myscoreB = this.getTotalScore(this.getScores(this.deckCards[deckIdx]));
							if (myscoreB != -2 && myIdx < handvals.length) {
								handvals[myIdx] -= myscoreB;
								cardsInPlay[numCardsInPlay++] = this.deckCards[deckIdx];
								total += this.deckCards[deckIdx].getValue();
								int temppts = 0;
								for (int otherIdx = 0; otherIdx < myCardsAvail; otherIdx++) {
									if (otherIdx != myIdx) {
										int myscoreC = this.getTotalScore(this.getScores(this.myCards[otherIdx]));
										if (myscoreC != -2 && myscoreC > temppts) {
											temppts = myscoreC;
										}
									}
								}
								handvals[myIdx] += temppts;
								numCardsInPlay--;
								total -= this.deckCards[deckIdx].getValue();
							}
						}
						numCardsInPlay--;
						total -= this.myCards[myIdx].getValue();
					}
				}
			}
			else {
				// In STANDARD, the middle card by position gets its points plus 4 times its
				// ordinal; with 3 cards the index is 1. Other playable cards are capped at 2, and
				// unplayable ones stay at -2.
				int middle = (int)(Math.floor(myCardsAvail / 2));
				for (myIdx = 0; myIdx < myCardsAvail; myIdx++) {
					handvals[myIdx] = this.getTotalScore(this.getScores(this.myCards[myIdx]));
	
					if (handvals[myIdx] >= 0 && myIdx == middle)
						handvals[myIdx] += 4 * myCards[myIdx].getOrdinal();
					else if (handvals[myIdx] >= 0)
						handvals[myIdx] = Math.min(handvals[myIdx], 2);
				}
			}
	
			// In STANDARD the choice stops changing once max is above 0, so the first card valued
			// above 0 is kept: values -2, 0, 5, 7 pick the 5.
			int max = -7000;
			int maxidx = 0;
			for (myIdx = 0; myIdx < myCardsAvail; myIdx++) {
				if (handvals[myIdx] > max) {
					if (diffLevel != Difficulty.STANDARD || max <= 0) {
						max = handvals[myIdx];
						maxidx = myIdx;
					}
				}
			}
			// The chosen card is rechecked directly, because simulated values can be negative for
			// playable cards. Null means no card fits under 31.
			retVal = (getTotalScore(getScores(myCards[maxidx])) < 0) ? null : myCards[maxidx];
		}
		return retVal;		
	}

	/**
	 * Starts a new count. cardsPlayed and the unseen pool are kept, and old cardsInPlay slots are
	 * overwritten by later plays.
	 */
	public void newCount() {
		total = 0;
		numCardsInPlay = 0;
	}

	/**
	 * @return the total
	 */
	public int getTotal() {
		return total;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * @return the numCardsInPlay
	 */
	public int getNumCardsInPlay() {
		return numCardsInPlay;
	}

	/**
	 * @param numCardsInPlay the numCardsInPlay to set
	 */
	public void setNumCardsInPlay(int numCardsInPlay) {
		// Callers must keep this, total and cardsInPlay consistent, since scoring reads
		// cardsInPlay[numCardsInPlay - 1].
		this.numCardsInPlay = numCardsInPlay;
	}

	/**
	 * @return the cardsPlayed
	 */
	public Card[] getCardsPlayed() {
		// Returns the internal array itself, so changes made through it affect this Play.
		return cardsPlayed;
	}
	
	public boolean isCardPlayed(Card card)
	{
		boolean retval=false;
		
		// Only the first numCardsPlayed entries count.
		for(int idx=0; idx < numCardsPlayed; idx++)
		{
			if(cardsPlayed[idx]!=null
					&& cardsPlayed[idx].equals(card))
			{
				retval=true;
				break;
			}
		}
		
		return retval;
	}

	/**
	 * @param cardsPlayed the cardsPlayed to set
	 */
	public void setCardsPlayed(Card[] cardsPlayed) {
		// numCardsPlayed is not adjusted here; set it to match.
		this.cardsPlayed = cardsPlayed;
	}

	/**
	 * @return the numCardsPlayed
	 */
	public int getNumCardsPlayed() {
		return numCardsPlayed;
	}

	/**
	 * @param numCardsPlayed the numCardsPlayed to set
	 */
	public void setNumCardsPlayed(int numCardsPlayed) {
		this.numCardsPlayed = numCardsPlayed;
	}
}
