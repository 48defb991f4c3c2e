package com.norrato.cribbage.model;

import android.content.Context;

import com.norrato.cribbage.R;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * The ordinal is suit * 13 + (type - 1), with S=0, H=1, D=2, C=3, giving the range 0..51. Equality
 * uses the ordinal alone.
 */
public class Card implements Serializable, Comparable<Card>{

	private static final long serialVersionUID = -7015716739605360672L;

	private int ordinal;
	private int pngResourceId = -1;
	private double sortKey;

	public static final byte ACE = 1;
	public static final byte JACK = 11;
	public static final byte QUEEN = 12;
	public static final byte KING = 13;


	/**
	 * A hash starts with the card type (A, 2-9, 1 for 10, J, Q or K)
	 * and ends with the suit (S, H, D or C), case-insensitive.
	 * @param hash - the hash representing the type of card
	 */
	public Card(String hash){
		this(hash, 0);
	}

	/**
	 * A hash starts with the card type (A, 2-9, 1 for 10, J, Q or K)
	 * and ends with the suit: S, H, D or C for Spade, Heart, Diamond, Club.
	 * @param hash - the hash representing the type of card
	 * @param priority - the priority, used for sort
	 */
	public Card(String hash, double priority){
		sortKey = priority;
		// Upper-casing lets lower-case hashes such as "qh" parse.
		hash = hash.toUpperCase();

		// An empty hash throws ArrayIndexOutOfBoundsException when the suit character is read.
		char chars[] = new char[hash.length()];
		hash.getChars(0, hash.length(), chars, 0);

		int suit = -1;
		// Suit is the last character in the hash
		switch(chars[chars.length - 1]){
			case 'C': suit = 3;
				break;
			case 'D': suit = 2;
				break;
			case 'H': suit = 1;
				break;
			case 'S': suit = 0;
				break;
			default: throw new IllegalArgumentException();
		}

		// cardNum is the first character in the hash
		int cardNum = -1;
		// Only the first character is read, so "10H" and "1H" both parse as the ten of hearts.
		switch(chars[0]){
			case '1': cardNum = 9;
				break;
			case '2': cardNum = 1;
				break;
			case '3': cardNum = 2;
				break;
			case '4': cardNum = 3;
				break;
			case '5': cardNum = 4;
				break;
			case '6': cardNum = 5;
				break;
			case '7': cardNum = 6;
				break;
			case '8': cardNum = 7;
				break;
			case '9': cardNum = 8;
				break;
			case 'A': cardNum = 0;
				break;
			case 'J': cardNum = 10;
				break;
			case 'Q': cardNum = 11;
				break;
			case 'K': cardNum = 12;
				break;
			default: throw new IllegalArgumentException();
		}

		// For example, "QH" gives 1 * 13 + 11 = 24.
		ordinal = (suit * 13) + cardNum;
	}

	/**
	 * Not range-checked. An ordinal outside 0..51 makes toString and getPngName throw.
	 */
	public Card(int ordinal, double priority){
		this.ordinal = ordinal;
		this.sortKey = priority;
	}

	public Card(int ordinal){
		this(ordinal, 0);
	}

	public int getOrdinal(){
		return ordinal;
	}

	public int getType(){
		// Ranges from 1 (ace) to 13 (king).
		return (ordinal % 13) + 1;
	}

	public int getValue(){
		int ret = getType();
		// Jack, queen and king all count as 10.
		if (ret >= JACK) {
			ret = 10;
		}
		return ret;
	}

	public int getSuit(){

		return ordinal / 13;
	}

	@Override
	public boolean equals(Object o){

		if(o == null)
			return false;
		else if(o instanceof Card){
			Card c = (Card)o;
			if(c.getOrdinal() == this.ordinal)
				return true;
		}

		return false;
	}

	@Override
	public int hashCode(){
		// Equal cards share an ordinal, so they hash alike.
		return ordinal;
	}

	public int getImageResourceId(Context ctx) {
		// -1 marks "not looked up yet". A failed lookup is not cached, so it is retried on every
		// call.
		if (pngResourceId != -1) {
			return pngResourceId;
		}

		String pngName = getPngName(ctx);
		int pngId = -1;
		try {
			Field field = R.drawable.class.getDeclaredField(pngName);
			pngId = field.getInt(null);
			pngResourceId = pngId;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return pngId;
	}

	private String getPngName(Context ctx) {
		String[] cardIds = {
			"a", "2", "3", "4", "5", "6", "7", "8", "9", "10", "j", "q", "k"
		};
		char[] suits = {'s', 'h', 'd', 'c'};
		int suit = getSuit();
		char suitChar = suits[suit];
		// For example, ordinal 24 gives "hq" and the ten of clubs gives "c10".
		String result = suitChar + cardIds[getType() - 1];
		return result;
	}

	public static final byte[] toByteArray(Card[] cards){
		if(cards.length <= 0)
			return new byte[0];

		byte[] ret = new byte[cards.length];
		for(int i=0; i<cards.length; i++){
			// Ordinals 0..51 fit in a byte without loss.
			ret[i] = (byte)cards[i].getOrdinal();
		}
		return ret;
	}

	public static final Card[] fromByteArray(byte[] bytes){
		if(bytes.length <= 0)
			return new Card[0];

		Card[] ret = new Card[bytes.length];
		for(int i=0; i<bytes.length; i++){
			// The byte widens to int, so the Card(int) constructor is used.
			ret[i] = new Card(bytes[i]);
		}
		return ret;
	}

	public static final String toString(int ordinal){
		String result = "";

		String[] cardType = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
		char[] suits = {'S', 'H', 'D', 'C'};

		int type = ordinal % 13 + 1;
		int suit = ordinal / 13;
		char suitChar = suits[suit];
		result = cardType[type - 1] + suitChar;

		return result;
	}

	@Override
	public String toString(){
		String result = "";

		String[] cardType = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };
		char[] suits = {'S', 'H', 'D', 'C'};

		int type = getType();
		int suit = getSuit();
		char suitChar = suits[suit];
		result = cardType[type - 1] + suitChar;

		return result;
	}

	/**
	 * 
	 * @return The card description or "Unavailable"
	 * Example: "Ace of Clubs"
	 */
	public String getDescription(){
		String[] cardType = {"Ace", "2", "3", "4", "5", "6", "7", "8", "9", "10", "Jack", "Queen", "King" };
		String[] suits = {"Spades", "Hearts", "Diamonds", "Clubs"};

		String result = "Unavailable";

		try{
			result = cardType[getType() - 1] + " of " + suits[getSuit()];
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public int compareTo(Card another) {
		if(another == null){
			return -1;
		}

		// Sorts in descending ordinal order, and this card sorts before null. sortKey plays no
		// part.
		return another.getOrdinal() - this.ordinal;
	}

	public double getSortKey(){
		return sortKey;
	}

	public void setSortKey(double key){
		sortKey = key;
	}
}
