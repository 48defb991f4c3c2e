/*
 * Draws a countdown ring over the image view. A thick translucent green arc grows with the share
 * of `secondsTotal` already passed, a thinner blue arc tracks progress through the current minute,
 * and the remaining seconds are printed inside. Once no time remains, a red "!" replaces all of
 * it, and nothing is drawn while the timer is inactive. Callers set the two second counts and the
 * active flag; these setters only store values, which appear at the next draw.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

public class TimerView extends ImageView {

	//#region Declarations
	protected final int baseSize = 12;
	protected final Paint arcPaint;
	protected final Paint passedArcPaint;
	protected final Paint countdownTextPaint;
	protected final Paint alertTextPaint;
	protected int secondsPassed = 0;
	protected int secondsTotal = 0;
	private boolean timerActive = false;
	private RectF arcBounds = null;
	private float density = 1f;
	/**
	 * Pixel defaults used in the layout editor; outside it, `initialize` converts the same numbers
	 * from dp with the display metrics.
	 */
	private float largeTextSize = 20f;
	private float strokeWidth = 12;
	private float alertTextOffset = 14;
	private float textBaseline = 33;
	//#endregion

	//#region Public Constructor
	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		arcPaint = new Paint();
		passedArcPaint = new Paint();
		countdownTextPaint = new Paint();
		alertTextPaint = new Paint();
		initialize();
	}

	public TimerView(Context context) {
		super(context);
		arcPaint = new Paint();
		passedArcPaint = new Paint();
		countdownTextPaint = new Paint();
		alertTextPaint = new Paint();
		initialize();
	}
	//#endregion

	//#region Initialize
	private void initialize() {
		if (!isInEditMode()) {
			Context ctx = this.getContext();
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics(); 
			density = dm.density;
			largeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
			strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
			alertTextOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, dm);
			textBaseline = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33, dm);
		}
		
		countdownTextPaint.setARGB(255, 0, 0, 0);
		countdownTextPaint.setTextSize(largeTextSize);
		countdownTextPaint.setFakeBoldText(true);
		countdownTextPaint.setShadowLayer(1f, 1f, 1f, Color.WHITE);

		alertTextPaint.setARGB(255, 255, 10, 10);
		alertTextPaint.setTextSize(largeTextSize);
		alertTextPaint.setFakeBoldText(true);
		
		passedArcPaint.setARGB(150, 0, 153, 0);
		passedArcPaint.setAntiAlias(true);
		passedArcPaint.setStyle(Paint.Style.STROKE);
		passedArcPaint.setStrokeWidth(strokeWidth);
		
		arcPaint.setARGB(200, 0, 0, 153);
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		// The minute arc is half as thick as the elapsed arc, so both fit within the same bounds.
		arcPaint.setStrokeWidth(strokeWidth / 2);

		// Placeholder until `onSizeChanged` supplies bounds matching the view's size.
		arcBounds = new RectF(1f,1f,1f,1f);
	}
	//#endregion
	 
	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Strokes are centred on the arc path, so insetting by half the stroke keeps the whole
		// stroke inside the view.
		arcBounds = new RectF(strokeWidth / 2,strokeWidth / 2, 
				getWidth() - (strokeWidth / 2), getHeight() - (strokeWidth / 2));
	}
	
	//#region public overridden methods onDraw()
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!timerActive)
			return;
		int secondsRemaining = secondsTotal - secondsPassed;
		// Also covers a `secondsTotal` of 0 or `secondsPassed` beyond the total; the divisions
		// below run only while time remains.
		if (secondsRemaining <= 0) {
		    String text = "!";
		    float x = alertTextOffset;
		    x += (text.length() > 1) ? 0f : alertTextOffset/2;
		    canvas.drawText(text, x, textBaseline, alertTextPaint);
		    return;
		}

		// Both arcs start at 12 o'clock (-90 degrees). With 90 total and 30 passed, the passed
		// sweep is 30/90*360 = 120 and 60 remain, so the minute sweep is (60-0)/60*360 = 360; with
		// 45 remaining it is 15/60*360 = 90.
		float passedSweep = (1f * secondsPassed / secondsTotal) * 360;
		float remainingSweep = (1f * (60 - (secondsRemaining % 60)) / 60) * 360;

		canvas.drawArc(arcBounds, -90f, passedSweep, false,
				passedArcPaint);

		canvas.drawArc(arcBounds, -90f, remainingSweep,
				false, arcPaint);

		String text = Integer.toString(secondsRemaining);
		float x = alertTextOffset;
		// One-character text is shifted right by half the offset: with a 14 dp offset, "7" starts
		// at 21 dp and "45" at 14 dp.
		x += (text.length() > 1) ? 0f : alertTextOffset/2;
	    canvas.drawText(text, x, textBaseline, countdownTextPaint);
	}
	//#endregion

	public void updateSecondsPassed(int secondsPassed) {
		// Stores the value only; the ring reflects it when the view next draws.
		this.secondsPassed = secondsPassed;
	}

	public void updateSecondsTotal(int secondsTotal) {
		this.secondsTotal = secondsTotal;
	}

	public void setTimerActive(boolean timerActive) {
		this.timerActive = timerActive;
	}

	public boolean isTimerActive() {
		return timerActive;
	}
}
