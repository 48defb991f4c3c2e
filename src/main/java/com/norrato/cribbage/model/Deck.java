/*
 * Holds a 52-card deck as card ordinals and deals it from a moving top index. Shuffling first runs
 * an in-place swap shuffle, then reorders the cards by sorting them on random keys. The keys come
 * from a generator seeded from a remote seed cache, from a locally seeded generator, or, if both
 * fail, from one more swap shuffle. The two generators and their reseed time are static, so every
 * deck shares them. The remote cache is refilled on a single-thread scheduler, either before it
 * runs low or once a seed request has been refused.
 */
package com.norrato.cribbage.model;

import android.content.Context;
import android.util.Log;

import com.norrato.cribbage.CryptoUtils;
import com.norrato.cribbage.util.ShuffleRNG;
import com.norrato.cribbage.util.RemoteSeedGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.uncommons.maths.random.SecureRandomSeedGenerator;
import org.uncommons.maths.random.SeedException;

public class Deck
{
	/**
	 * Each byte is a card ordinal from 0 to 51; positions before topCard have already been dealt.
	 */
	private byte[] cards = new byte[52];
	private int topCard;
	private boolean preventShuffling = false;
	private static final String CRIBBAGE_PRO_DECK = "CribbagePro_Deck";
	/**
	 * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms.
	 */
	private static final int RE_SEED_TIME_MS = 1000 * 60 * 60 * 24 * 7; // one week
	private static ShuffleRNG rand;
	private static ShuffleRNG trueRand = null;
	/**
	 * Shared by both generators, so reseeding either one restarts the week for the other too.
	 */
	private static long lastReSeed = 0;
	private static final int SEED_LENGTH = 32;
	private static final Lock cacheLock = new ReentrantLock();
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private static final RemoteSeedGenerator mSeedGenerator = new RemoteSeedGenerator();

	public Deck()
	{
		for (int i = 0; i < 52; i++)
			cards[i] = (byte) i;
		topCard = 0;
		preventShuffling = false;
	}

	/*Set a new deck in straight order (i.e. sequential)*/
	public void setNewDeck()
	{
		topCard = 0;
		cards = new byte[52];
		for (int i = 0; i < 52; i++)
			cards[i] = (byte) i;
		preventShuffling = false;
	}
	
	/*Set a new deck with the given sequence. DO NOT USE unless you are preventing shuffling and passing in predetermined deck order */
	public void setNewDeck(byte[] sequence, boolean lockSequence)
	{
		topCard = 0;
		
		cards = new byte[52];
		System.arraycopy(sequence, 0, cards, 0, 52);
		
		preventShuffling = lockSequence;
	}
	
	public boolean isPreventShuffling()
	{
		return preventShuffling;
	}
	
	public void resetDeckPositions()
	{
		topCard = 0;
	}
	
	private void baseShuffle(boolean resetDeck)
	{
		if(preventShuffling)
		{
			topCard = 0;
			return;
		}
		
		if (resetDeck)
			setNewDeck();
		// Fisher–Yates: for i from 52 down to 2, swap position i-1 with a random j in [0, i), so
		// each card ends in any position with equal chance.
		Random r = new Random();
		// Fisher–Yates shuffle
		for (int i = cards.length; i > 1; i--)
		{
			int j = r.nextInt(i);
			byte a = cards[j];
			cards[j] = cards[i - 1];
			cards[i - 1] = a;
		}
	}
	
	public int getTopCard()
	{
		return topCard;
	}

	// Randomized shuffle
	public void shuffle(Context context, boolean useTrueRand)
	{
		if(preventShuffling)
		{
			topCard = 0;
			return;
		}
		
		// Starts from sequential order on every call, so the outcome never depends on earlier
		// deals.
		setNewDeck();
		boolean didBaseShuffle = false;
		ArrayList<Card> sortableDeck = new ArrayList<Card>(cards.length);

		// first do a basic shuffle
		baseShuffle(false);

		// now do a randomized sorting from any to any position
		if (useTrueRand)
		{
			try
			{
				long now = System.currentTimeMillis();
				// Reseeds when there is no generator yet or the last reseed was more than a week
				// ago.
				boolean needReseed = trueRand == null || (now - lastReSeed) > RE_SEED_TIME_MS;
				if (needReseed)
				{
					try
					{
						cacheLock.lock();
						lastReSeed = System.currentTimeMillis();
						byte[] seed = generateSeed(context);
						trueRand = new ShuffleRNG(seed);
						needReseed = false;
					}
					catch (Exception ex)
					{
						// A refused or failed seed keeps needReseed true, which skips the key sort
						// below and leaves the deck to the local generator.
						needReseed = true;
						// fall back to the local random source below
						ex.printStackTrace();
					}
					finally
					{
						cacheLock.unlock();
					}
				}
	
				if (!needReseed)
				{
					for (int i = 0; i < cards.length; i++)
						sortableDeck.add(new Card(cards[i], trueRand.nextDouble()));
					// The generator also picks ascending or descending order, a second random step
					// on top of the keys.
					Collections.sort(sortableDeck, new CardSortByKey(trueRand.nextBoolean()));
					for (int i = 0; i < cards.length; i++)
						cards[i] = (byte) sortableDeck.get(i).getOrdinal();
					didBaseShuffle = true;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// fall back to the local random source below
				didBaseShuffle = false;
			}
		}
		
		if (!didBaseShuffle)
		{
			try
			{
				long now = System.currentTimeMillis();
				boolean needReseed = rand == null || (now - lastReSeed) > RE_SEED_TIME_MS;
				if (needReseed)
				{
					try
					{
						lastReSeed = System.currentTimeMillis();
						// Runs only when reseeding is due; otherwise the existing local generator
						// is reused.
						rand = new ShuffleRNG(new SecureRandomSeedGenerator());
						needReseed = false;
					}
					catch (Exception ex)
					{
						needReseed = true;
						ex.printStackTrace();
						// last resort, just basic shuffle
						baseShuffle(false);
						didBaseShuffle = true;
					}
				}
				
				if (!didBaseShuffle && !needReseed)
				{
					for (int i = 0; i < cards.length; i++)
						sortableDeck.add(new Card(cards[i], rand.nextDouble()));
					Collections.sort(sortableDeck, new CardSortByKey(rand.nextBoolean()));
					for (int i = 0; i < cards.length; i++)
						cards[i] = (byte) sortableDeck.get(i).getOrdinal();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// last resort, just basic shuffle
				baseShuffle(false);
			}
			
				
		}
	}

	/**
	 * Swaps the chosen card into the top position and deals it. For example, with topCard 3 and
	 * index 10, the cards at 3 and 10 swap, the card is returned and topCard becomes 4, so the
	 * undealt range stays contiguous.
	 */
	public Card pullCardAtIndex(int index)
	{
		byte tCard = cards[index];
		cards[index] = cards[topCard];
		cards[topCard] = tCard;
		return nextCard();
	}

	// pull a specific card out of the remaining deck
	public Card pullCard(Card pCard)
	{
		// prevent pulling older cards
		for (int i = 0; i < 52; i++)
		{
			// Matches by compareTo; a card found before topCard has already been dealt and yields
			// null, and a card that is not found also yields null.
			if (pCard.compareTo(new Card(cards[i])) == 0)
			{
				if (i < topCard)
					return null; // already dealt
				return pullCardAtIndex(i);
			}
		}
		return null;
	}

	public int getIndexOfCard(Card pCard)
	{
		int cardPos = pCard.getOrdinal();
		for (int i = 0; i < 52; i++)
		{
			// Returns the position even when that card has already been dealt; -1 means the
			// ordinal is not in the deck.
			if (cardPos == cards[i])
				return i;
		}
		return -1;
	}

	public Card nextCard()
	{
		// Post-increment: returns the card at the current top, then advances past it.
		return new Card(cards[topCard++]);
	}

	public class CardSortByKey implements Comparator<Card>
	{
		boolean ascending = true;

		public CardSortByKey(boolean ascending)
		{
			this.ascending = ascending;
		}

		@Override
		public int compare(Card lhs, Card rhs)
		{
			int result = 0;

			if (ascending)
			{
				// Ties compare as 0, so equal keys keep their relative order under
				// Collections.sort.
				result = lhs.getSortKey() > rhs.getSortKey() ? 1 : (lhs.getSortKey() < rhs.getSortKey() ? -1 : 0);
			}
			else
			{
				result = lhs.getSortKey() < rhs.getSortKey() ? 1 : (lhs.getSortKey() > rhs.getSortKey() ? -1 : 0);
			}
			return result;
		}

	}
	
	private static byte[] generateSeed(Context context) throws SeedException
	{		
		byte[] seed;
		boolean needRefresh = false;
		
        Log.d(CRIBBAGE_PRO_DECK, "Using random seed");
        // Locked on the generator so that checking the cache and taking a seed happen as one step
        // for every caller.
        synchronized (mSeedGenerator)
        {
        	int curOffset = RemoteSeedGenerator.getCacheOffset();
        	int curSize = RemoteSeedGenerator.getCacheSize();
        	// With 32-byte seeds, once fewer than 33 bytes remain the request is refused and a
        	// refresh is scheduled. If fewer than 65 remain, the seed is served and a refresh
        	// follows. For example, with size 1024 and offset 980: 1012 < 1024 serves, but 1044 >=
        	// 1024 also triggers a refresh.
        	if (curOffset + SEED_LENGTH >= curSize)
        	{
        		refreshCacheInBackground(true, context);
        		throw new SeedException("Insufficient cache to process seed request.");
        	}
        	else if (curOffset + SEED_LENGTH * 2 >= curSize)
        	{
        		needRefresh = true;
        	}
        	seed = mSeedGenerator.generateSeed(context, SEED_LENGTH);
        }
        if (needRefresh)
        	refreshCacheInBackground(true, context);
        
        return seed;
	}
	
	public static void refreshCacheInBackground(final boolean blocking, final Context context)
	{
		// refresh cache in background
		int curOffset = RemoteSeedGenerator.getCacheOffset();
		int curSize = RemoteSeedGenerator.getCacheSize();
		boolean needRefresh = false;
		// When the flag is true the refresh is always scheduled; otherwise it runs only when 32 or
		// fewer bytes remain.
		if (blocking || curOffset + SEED_LENGTH >= curSize)
		{
			needRefresh = true;
		}
		
		if (needRefresh)
		{
			Log.d(CRIBBAGE_PRO_DECK, "Refreshing random cache in background - curOffset:" + curOffset + ":curSize:" + curSize);
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					try 
					{
						refreshCache(context);
					}
					catch (Exception ev)
					{
						ev.printStackTrace();
					}
					
				}
			};
			// Runs on the single shared scheduler thread after 15 ms and returns at once; failures
			// are only printed.
			scheduler.schedule(r, 15, TimeUnit.MILLISECONDS);
		}
	}
	
	private static void refreshCache(Context context) throws IOException
	{
		// size minus (size minus offset) is simply the current offset, which is what gets passed
		// on.
		int remainingSize = RemoteSeedGenerator.getCacheSize() - RemoteSeedGenerator.getCacheOffset();
		mSeedGenerator.refreshCache(RemoteSeedGenerator.getCacheSize() - remainingSize, context);
	}
	
	public String toHexString()
	{
		return CryptoUtils.toHex(cards, true);
	}
	
	@Override
	public String toString() 
	{
		return Arrays.toString(Card.fromByteArray(cards));
	}
}
