/*
 * Paints a row of overlapping copies of one card image, decoded from a drawable resource, across
 * the view's width, with `cardsAvailable` copies spaced so that the row spans the view. Up to two
 * positions can be left undrawn, which leaves gaps in the row. The scale comes from screen
 * density, or is fixed at 1.5 when the large-layout resource flag is set. It sizes each drawn card
 * together with `scaleMultiplier` and the base card size. `onDraw` stores the spacing it used in
 * `lastOffsetX` for callers to read.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SpreadDeckView extends ImageView {
	
	//#region Declarations
	protected final Paint paint = new Paint();
	/**
	 * Display density by default, or 1.5 in large layouts; it multiplies the base card size in
	 * `onDraw`, so a 71x96 base at density 2 draws 142x192 pixels.
	 */
	private float scale;
	/**
	 * Integer factor applied with `scale` to the drawn card size; both constructors set it to 1.
	 */
	private int scaleMultiplier;
	/**
	 * Number of copies drawn and the divisor for their spacing; both constructors start it at 52.
	 */
	private int cardsAvailable;
	private float lastOffsetX;
	/**
	 * Base card size in unscaled units; only the drawn rectangle uses it, while the spacing uses
	 * the bitmap's own width.
	 */
	private int baseCardWidth = 71;
	private int baseCardHeight = 96;
	protected boolean useLargeLayout = false;
	private int cardBackResId;
	/**
	 * Index of a card left undrawn; -1 matches no loop index, so nothing is skipped.
	 */
	private int hiddenCardPosition = -1;
	private int secondHiddenCardPosition = -1;
	/**
	 * Shared by every decode in `loadCardBitmap`; an `inSampleSize` of 1 decodes at full
	 * resolution.
	 */
	private BitmapFactory.Options decodeOptions;
	/**
	 * Current decoded card image, recycled before each reload and decoded again in `onDraw` if
	 * still null.
	 */
	private Bitmap cardBitmap;
	//#endregion

	//#region Public Constructor
	public SpreadDeckView(Context context) {
		super(context);
		cardBackResId = R.drawable.card1;
		cardsAvailable = 52;
		scaleMultiplier = 1;
		scale = 1;
		lastOffsetX = 0;
		initialize();
	}

	public SpreadDeckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cardBackResId = R.drawable.card1;
		cardsAvailable = 52;
		scaleMultiplier = 1;
		scale = 1;
		lastOffsetX = 0;
		initialize();
	}
	//#endregion
	
	//#region Initialize
	@SuppressWarnings("deprecation")
	private void initialize() {
		paint.setAntiAlias(false);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		scale = dm.density;
		
		// Use the large layout
		useLargeLayout = false;
		// Resource lookups are skipped in the layout editor, where the flag stays false.
		if (!this.isInEditMode())
			useLargeLayout = getResources().getBoolean(R.bool.use_large);
		if (useLargeLayout)
			scale = 1.5f;

		// Create decode options
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = 1;
		
		hiddenCardPosition = -1;
		secondHiddenCardPosition = -1;
		
		// Decoding needs `decodeOptions` and `cardBackResId`, so it runs last, after the
		// constructors have assigned the resource id.
		loadCardBitmap();
	}
	//#endregion
	
	//#region public overridden methods onDraw()
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A failed earlier decode leaves the field null, so each draw retries the decode once
		// before logging and giving up.
		if (cardBitmap == null)
			loadCardBitmap();
		if (cardBitmap == null) {
			log("*** Unable to create spread deck view - missing card image!");
			return;
		}

		int vw = getWidth();
		getHeight();

		int cardWidth = 0;
		// `getScaledWidth(Canvas)` is looked up by reflection; if it cannot be found or invoked,
		// `cardWidth` stays 0 and the bitmap's unscaled pixel width is used.
		Method getWidthMethod = null;
		try {
			getWidthMethod = Bitmap.class.getMethod("getScaledWidth",
					new Class[] { Canvas.class });
		} catch (NoSuchMethodException e) {
			getWidthMethod = null;
		} catch (OutOfMemoryError e) {
			getWidthMethod = null;
			System.gc();
		}
		if (getWidthMethod != null) {
			try {
				cardWidth = (Integer) getWidthMethod.invoke(cardBitmap, canvas);
			} catch (IllegalArgumentException e) {
				cardWidth = 0;
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				cardWidth = 0;
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				// Exceptions thrown inside `getScaledWidth` itself are unwrapped and rethrown
				// unchanged rather than treated as a lookup failure.
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else if (cause instanceof Error) {
					throw (Error) cause;
				} else {
					throw new RuntimeException(e);
				}
			}
		}
		if (cardWidth == 0)
			cardWidth = cardBitmap.getWidth();

		// With vw 480 and width 71, 409 / 52 gives 7.87. cardsAvailable must be above 0.
		float offsetX = (vw - cardWidth) / (float) cardsAvailable;
		
		// Kept so callers can align other content with the row after a draw.
		lastOffsetX = offsetX;

		// Draw each card with the expected offset
		for (int i = 0; i < cardsAvailable; i++) {
			// Calculate the left offsets
			int left = (int) Math.ceil((1 + (i * offsetX)));
			// Calculate the top offsets
			int top = (int) Math.ceil(2);
			// Each card's left edge is 1 + i*offsetX rounded up: with offsetX 7.87, card 10 starts
			// at ceil(79.7) = 80 and, at scale 2 and multiplier 1, ends at 80 + 142 = 222 with a
			// bottom of 2 + 192 = 194.
			int right = (int) Math.ceil(left + (baseCardWidth * scaleMultiplier * scale));
			int bottom = (int) Math.ceil(top + (baseCardHeight * scaleMultiplier * scale));
			// Hidden cards still keep their slot, so the gap appears exactly where the card would
			// be.
			if (hiddenCardPosition != i&&secondHiddenCardPosition!=i) {
				canvas.drawBitmap(cardBitmap, null, new Rect(left, top, right,
						bottom), paint);
			}
		}
	}
	//#endregion
	
	public int getCardBackPreference() {
		return cardBackResId;
	}

	/**
	 * Decodes again only when the id changes; the new image shows at the next draw.
	 */
	public void setCardBackPreference(int cardBackResId) {
		if (this.cardBackResId != cardBackResId) {
			this.cardBackResId = cardBackResId;
			loadCardBitmap();
		}

	}

	//#region Private LoadCardBitmap()
	@SuppressWarnings("deprecation")
	private void loadCardBitmap() {
		
		// Get the bitmap
		Resources r = getResources();
		
		// The old bitmap is recycled before the new decode, so its memory can be freed first;
		// failures here are only printed.
		try {
			if (cardBitmap != null)
				cardBitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}
		try {
			cardBitmap = BitmapFactory.decodeResource(r,
					cardBackResId, decodeOptions);
		} catch (OutOfMemoryError e) {
			// After running out of memory, `BitmapCache.cleanup()`, a garbage collection and a
			// half-second pause run before a second attempt. That attempt decodes
			// `R.drawable.deck` instead of the chosen resource, and its errors are not caught
			// here.
			BitmapCache.cleanup();
			System.gc();
			try {Thread.sleep(500);} catch (InterruptedException ie) {ie.printStackTrace();}
			cardBitmap = BitmapFactory.decodeResource(r, R.drawable.deck,
					decodeOptions);
		} catch (Exception e) {
			e.printStackTrace();
			// Any other decode failure also falls back to `R.drawable.deck`.
			cardBitmap = BitmapFactory.decodeResource(r, R.drawable.deck,
					decodeOptions);
		}
	}
	//#endregion
	
	//#region Log() 
	public void log(String msg) {
		// Null or empty messages are dropped.
		if (msg == null || msg.length() <= 0) {
			return;
		}
		Log.d("Cribbage_SpreadDeckView", msg);
	}
	//#endregion
	
	//#region Public Properties
	public int getCardsAvailable() {
		return cardsAvailable;
	}

	/**
	 * Does not trigger a redraw; the new count is used at the next draw.
	 */
	public void setCardsAvailable(int cardsAvailable) {
		this.cardsAvailable = cardsAvailable;
	}

	public int getScaleMultiplyer() {
		return scaleMultiplier;
	}

	public void setScaleMultiplyer(int scaleMultiplier) {
		this.scaleMultiplier = scaleMultiplier;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getLastOffsetX() {
		return lastOffsetX;
	}

	public void setLastOffsetX(float lastOffsetX) {
		this.lastOffsetX = lastOffsetX;
	}

	public int getBaseCardWidth() {
		return baseCardWidth;
	}

	public void setBaseCardWidth(int baseCardWidth) {
		this.baseCardWidth = baseCardWidth;
	}

	public int getBaseCardHeight() {
		return baseCardHeight;
	}

	public void setBaseCardHeight(int baseCardHeight) {
		this.baseCardHeight = baseCardHeight;
	}
	//#endregion

	public void setBaseCardSizes(int width, int height) {
		// `requestLayout` asks for a new layout pass; the drawn card size changes at the next
		// `onDraw`.
		baseCardWidth = width;
		baseCardHeight = height;
		this.requestLayout();
	}
	
	/**
	 * Passing -1 shows every card again; `invalidate` schedules a redraw.
	 */
	public void setHiddenCardPosition(int position) {
		hiddenCardPosition = position;
		this.invalidate();
	}
	
	public int getHiddenCardPosition() {
		return hiddenCardPosition;
	}
	
	public void setSecondHiddenCardPosition(int position) {
		secondHiddenCardPosition = position;
		this.invalidate();
	}
	
	public int getSecondHiddenCardPosition() {
		return secondHiddenCardPosition;
	}
}
