package com.norrato.cribbage.model;

import java.io.Serializable;
import java.util.Arrays;

public class Score implements Serializable {
	private static final long serialVersionUID = 2L;

	public enum ScoreType {COUNT_15, RUN, SET, FLUSH, NOBS, COUNT_31};
	
	private int points=0;
	private String description="";
	private Card[] cards;
	private ScoreType type;
	
	public Score(int points, String description, ScoreType type) {
		this.points=points;
		this.description=description;
		// This always holds five slots, all empty until filled.
		this.cards = new Card[5];
		this.type=type;
	}
	public Score(int points, String description, Card[] cards, ScoreType type) {
		this.points=points;
		this.description=description;
		this.cards = cards;
		this.type=type;
	}
	/**
	 * Makes an independent copy. Each card is rebuilt from its ordinal, so the two scores share no
	 * Card objects.
	 */
	public Score(Score clonemePlease) {
		this.points=clonemePlease.points;
		this.description=clonemePlease.description;
		this.type=clonemePlease.type;
		
		// The copy has as many slots as the source.
		this.cards = new Card[clonemePlease.cards.length];
		for (int i=0; i<clonemePlease.cards.length; i++) {
			// Empty source slots stay null in the copy.
			if (clonemePlease.cards[i]==null) continue;
			cards[i]=(clonemePlease.cards[i]==null)?null:new Card((clonemePlease.cards[i]).getOrdinal());
		}
		
	}
	/**
	 * @return the points
	 */
	public int getPoints() {
		return points;
	}
	/**
	 * @param points the points to set
	 */
	public void setPoints(int points) {
		this.points = points;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the cards
	 */
	public Card[] getCards() {
		return cards;
	}
	
	public int getCardCount() {
		// Counts slots, not cards. A score built without cards still reports 5.
		return cards.length;
	}
	/**
	 * @param cards the cards to set
	 */
	public void setCards(Card[] cards) {
		this.cards = cards;
	}
	/**
	 * @return the type
	 */
	public ScoreType getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(ScoreType type) {
		this.type = type;
	}
	public String toString() {
		return "Score:"+getType()+"("+getPoints()+"pts) - "+getDescription()+": "+Arrays.deepToString(cards);
	}
	
}
