/*
 * Tracks up to eight cards of one hand, with parallel per-slot flags for visible, overturned and
 * selected, plus the views that display them. Cards fill slots from index 0, and cardCount marks
 * how many slots are used. The flags are addressed by the same slot index, so sorting reorders
 * only the cards and leaves the flags where they were. Every selection change recounts
 * selectedCount over all eight slots. selectableCount is only stored and returned here. Lookups by
 * card use equals and scan the first cardCount slots, while the visibility counts scan all eight.
 */
package com.norrato.cribbage;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.norrato.cribbage.model.Card;

public class CardHand {		
	private Card[] cards;
	private boolean[] visible;
	private boolean[] overturned;
	private boolean[] selected;
	private int selectedCount;	
	private int selectableCount;		
	private int cardCount;
	private ImageView[] cardViews;
	private View container;

	public CardHand(View container, ImageView[] cardViews) {
		this.container = container;
		this.cardViews = cardViews;
		// Fixed capacity of eight slots; every array here and each all-slot loop depends on this
		// size.
		this.cards=new Card[8];
		this.visible=new boolean[8];
		this.overturned=new boolean[8];
		this.selected=new boolean[8];
		cardCount=0;
		selectedCount=0;
		selectableCount=2;
		for (int i=0;i<8;i++) {
			visible[i]=false;
			overturned[i]=false;
			selected[i]=false;
		}
	}
	
    public ImageView[] getCardsViews() {
		return cardViews;
    }	
		    
    public void setCardsViews(ImageView[] cardViews) {
		this.cardViews = cardViews;
    }	
	
	/**
	 * Non-null cards must come first and number at most 8, because each is stored at its own index
	 * while only the count is kept. Earlier cards and selections are cleared; visibility flags are kept.
	 */
	public void setCards(Card[] cards, boolean sort) {
		cardCount=0;
		selectedCount=0;
		this.cards=new Card[8];
		this.selected=new boolean[8];
		for (int i=0;i<cards.length;i++) {
			if (cards[i] != null) {
				this.cards[i]=(cards[i] == null) ? null : new Card(cards[i].getOrdinal());
		        cardCount++;
			}
		}
		// Sorting moves only the cards, so each kept visibility flag now applies to whatever card
		// lands in its slot.
		if (sort)
			sortCards();
	}
	
	public Card[] getCards() {
		return cards;
	}
	
	//bubble sort
	public void sortCards() {
		boolean swap;
		do {
			swap=false;
			// Orders by getType ascending, and the bound cardCount-1 keeps i+1 inside the used
			// slots. Example: types 3,1,2 become 1,3,2 and then 1,2,3 on the first pass; a second
			// pass makes no swap and ends the loop. Equal types never swap.
			for (int i=0;i<cardCount-1;i++) {
				if (cards[i] != null && cards[i+1] != null) {
					if (cards[i].getType() > cards[i+1].getType()) {
						swap=true;
						Card next=cards[i+1];
						cards[i+1]=cards[i];
						cards[i]=next;
					}
				}
			}			
		}
		while (swap);
	}
	
	public Card getCardByLocation(int l) {
		return cards[l];
	}

	public void addCard(Card c) {
		// Appends at the next free slot, and a ninth card is only logged and dropped. A null card
		// still takes a slot and raises the count.
		if ((cardCount+1) > cards.length) {
			Log.d("CribbagePro_Hand", "Attempt to add card would exceed max, with card:"+c);
		} else {
	        cards[cardCount++]=(c == null) ? null : new Card(c.getOrdinal());						
		}
	}

	public Card[] getSelectedCards() {
		// Two passes: the first sizes the result exactly, the second copies the selected cards in
		// slot order.
		int count=0;
		for (int i=0;i<cardCount;i++) {
			if (selected[i])
				count++;
		}
		Card[] sel = new Card[count];
		int index=0;
		for (int i=0;i<cardCount;i++) {
			if (selected[i]) {
				sel[index++]=cards[i];
			}
		}
		return sel;
	}
	
	public void removeAll() {
		// Unlike setCards, this also clears the visible and overturned flags.
		cardCount=0;
		selectedCount=0;
		cards=new Card[8];
		for (int i=0;i<8;i++) {
			visible[i]=false;
			overturned[i]=false;
			selected[i]=false;
		}
	}

	public void setNumSelectable(int s) {
		selectableCount=s;		
	}
	
	public int getNumSelected() {
		return selectedCount;
	}
	public int getNumSelectable() {
		return selectableCount;
	}
	
	public View getContainer() {
		return container;
	}

	public void setCardVisible(Card c, boolean s) {
		for (int i=0;i<cardCount;i++) {
			// Every matching slot is updated, so equal duplicate cards all change together.
			if (cards[i] != null && cards[i].equals(c))
				visible[i]=s;
		}
	}
	
	public boolean isInHand(Card c) {
		boolean inHand=false;
		for (int i=0;i<cardCount;i++) {
			if (cards[i] != null && cards[i].equals(c)) {
				inHand=true;
				break;
			}
		}
		return inHand;
	}

	public void setAllVisible(boolean s) {
		for (int i=0;i<cardCount;i++) {
			visible[i]=s;
		}
	}

	public void setAllOverturned(boolean s) {
		for (int i=0;i<cardCount;i++) {
			overturned[i]=s;
		}
	}

	

	public boolean isCardVisible(int position) {		
		return visible[position];
	}

	public int getNumVisible() {
		int num=0;
		// Counts over all eight slots, not just cardCount, so a flag left on a slot beyond the
		// count is still counted.
		for (int i=0;i<8;i++) {
			if (visible[i] == true) {
				num++;
			}
		}
		return num;
	}
	
	public int getNumVisibleAndOverturned(boolean s) {
		int num=0;
		for (int i=0;i<8;i++) {
			if (visible[i] == true && overturned[i]==s) {
				num++;
			}
		}
		return num;		
	}

	public Card[] getVisible() {
		int num=0;
		// The result always has length 8, with visible cards packed at the front and nulls after
		// them; getNumVisible gives how many are real.
		Card[] v=new Card[8];
		for (int i=0;i<8;i++) {
			if (visible[i] == true) {
				v[num]=cards[i];				
				num++;
			}
		}
		return v;
	}

	public boolean selectCard(Card c, boolean s) {
		boolean found=false;
		for (int i=0;i<cardCount;i++) {
			if (cards[i] != null && cards[i].equals(c)) {
				selected[i]=s;
				found=true;														
			}
		}
		// Recounted from scratch rather than adjusted, so selecting the same card twice cannot
		// push the count past the real number of flags.
		selectedCount=0;
		for(int i=0;i<8;i++) {			
			if (selected[i] == true) {
				selectedCount++;				
			}
		}	
		return found;
	}
	
	public void setVisibleSelected(boolean b) {
		for (int i=0;i<8;i++) {
			if (visible[i] == true) {
				selected[i]=b;
			}
		}	
		selectedCount=0;
		for(int i=0;i<8;i++) {			
			if (selected[i] == true) {
				selectedCount++;				
			}
		}			
	}

	public boolean isCardSelected(int position) {		
		return selected[position];		
	}

	public void setOverturned(Card c, boolean b) {
		for (int i=0;i<cardCount;i++) {
			if (cards[i] != null && cards[i].equals(c)) {
				overturned[i]=b;
			}
		}		
	}
	
	public boolean isOverturned(Card c) {
		// Returns the flag of the first match only; a card not in the hand reads as not
		// overturned.
		boolean flipped=false;
		for (int i=0;i<cardCount;i++) {
			if (cards[i] != null && cards[i].equals(c)) {
				flipped=overturned[i];
				break;
			}
		}	
		return flipped;
	}

	public void setContainer(View view) {
		container=view;
	}

	public int getNumCards() {
		return cardCount;
	}	
}
