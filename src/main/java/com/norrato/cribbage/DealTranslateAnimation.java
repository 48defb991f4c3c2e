package com.norrato.cribbage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A derived animation to keep track of the animation destination's normal imageView space, 
 * for later restoration of it.
 *
 */
public class DealTranslateAnimation extends TranslateAnimation
{
	/**
	 * Holder for what the animation's end handling needs: the destination view, the destination
	 * list and whether this is the last card dealt. All start as null or false.
	 */
	private ImageView destinationImageView = null;
	private ArrayList<ImageView> destinations = null;
	private boolean lastCard = false;

	public DealTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue)
	{
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
	}

	public DealTranslateAnimation(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * @return the destinationImageView
	 */
	public ImageView getDestinationImageView()
	{
		return destinationImageView;
	}

	/**
	 * @param destinationImageView the destinationImageView to set
	 */
	public void setDestinationImageView(ImageView destinationImageView)
	{
		this.destinationImageView = destinationImageView;
	}

	/**
	 * @return the destinations
	 */
	public ArrayList<ImageView> getDestinations()
	{
		return destinations;
	}

	/**
	 * @param destinations the destinations to set
	 */
	public void setDestinations(ArrayList<ImageView> destinations)
	{
		// Stores the caller's list itself rather than a copy, so later changes to it show through
		// getDestinations.
		this.destinations = destinations;
	}

	/**
	 * @return the lastCard
	 */
	public boolean isLastCard()
	{
		return lastCard;
	}

	/**
	 * @param lastCard the lastCard to set
	 */
	public void setLastCard(boolean lastCard)
	{
		this.lastCard = lastCard;
	}
}
