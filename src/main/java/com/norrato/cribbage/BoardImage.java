package com.norrato.cribbage;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/** Board image view that reports size changes to an optional listener.
 */
public class BoardImage extends ImageView {

	/**
	 * The drawn board is 433 by 140, so aspectRatio is 140 / 433, about 0.323 of the width.
	 */
	final float boardWidth = 433f;
	final float boardHeight = 140f;
	final float aspectRatio = boardHeight / boardWidth;

	/** Specifies which dimension of the imageview should be considered fixed. */
	public enum FixedAlong {width, height};
	
	/** Allow calling activity to specify a listener to receive the size changed event that we swallow.  */
	private OnSizeChangedListener onSizeChangedListener = null;
	
	/** Specifies which dimension of the imageview should be considered fixed. */
	private FixedAlong fixedAlong = BoardImage.FixedAlong.width;
	
	public BoardImage(Context context) {
		super(context);
		applyAttributes(null, 0);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#View(android.content.Context,
	 * android.util.AttributeSet)
	 */
	public BoardImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads the fixedAlong attribute; the other two keep the width
		// default. An unset attribute also means width, while a value that is not a FixedAlong
		// constant makes valueOf throw.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoardImage, 0, 0);
		String fa = a.getString(R.styleable.BoardImage_fixedAlong);
		this.fixedAlong = (fa == null) ? FixedAlong.width : FixedAlong.valueOf(fa);
		if (this.fixedAlong == null) this.fixedAlong = FixedAlong.width;
		a.recycle();
		applyAttributes(attrs, 0);
	}

	/* (non-Javadoc)
	 * @see android.view.View#View(android.content.Context,
	 * android.util.AttributeSet, int)
	 */
	public BoardImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(attrs, defStyle);
	}
	
	// No further attributes are applied
	private void applyAttributes(AttributeSet attrs, int defStyle) {
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		log( "*-*-* onSizeChanged h:" + h + " w:" + w + " oldh: " + oldh + " oldw:" + oldw);
		
		// The listener gets only the new size; the old size is just logged. With no listener set,
		// the change goes nowhere else.
		if (onSizeChangedListener != null)
			onSizeChangedListener.onSizeChanged(w, h);
	}

	/**
	 * OnSizeChangedListener
	 */
	public static abstract class OnSizeChangedListener {
		
		/**
		 * size changed
		 * @param w
		 * @param h
		 */
		public abstract void onSizeChanged(int w, int h);
	}

	/**
	 * Set listener for on size changed.
	 * @param listener
	 */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		// Passing null removes the listener.
		this.onSizeChangedListener = listener;
	}
	
	/**
	 * get listener for on size changed.
	 * @return listener
	 */
	public OnSizeChangedListener getOnSizeChangedListener() {
		return this.onSizeChangedListener;
	}
		
	private static void log(String msg) {
		Log.d("CribbagePro_BoardImage", msg);
	}

	
}
