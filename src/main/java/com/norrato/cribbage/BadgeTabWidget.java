/*
 * A TabWidget that paints count badges over its tabs. setBadgeAtIndex records a count for a tab
 * index and invalidates the widget. dispatchDraw first lets the tabs draw themselves and then
 * paints a red disc with the white count on top of each tab whose count is positive. Sizes are
 * given in dp and scaled by the screen density, so a badge is 18 dp wide and its text is 11 dp
 * whatever the screen.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TabWidget;

/**
 * A TabWidget that draws a count badge (a red disc with the count in white) at the top right of
 * each tab whose count is above zero. BadgeTabManager sets the counts.
 */
public class BadgeTabWidget extends TabWidget {
	/**
	 * Maps a tab index to its count. Entries are never removed: setting 0 hides a badge, and
	 * setting an index again replaces its count.
	 */
	private final SparseIntArray badges = new SparseIntArray();
	private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BadgeTabWidget(Context context) {
		this(context, null);
	}

	public BadgeTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		discPaint.setColor(Color.RED);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
		textPaint.setTextSize(11 * density);
		setWillNotDraw(false);
	}

	public void setBadgeAtIndex(int index, int badgeCount) {
		badges.put(index, badgeCount);
		invalidate();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float radius = 9 * getResources().getDisplayMetrics().density;
		for (int i = 0; i < badges.size(); i++) {
			int index = badges.keyAt(i);
			int count = badges.valueAt(i);
			// Indexes past the current tab count are skipped rather than failing. A badge set
			// before its tab exists appears once the tab has been added and the widget redraws.
			if (count <= 0 || index >= getTabCount()) {
				continue;
			}
			View tab = getChildTabViewAt(index);
			// Tab bounds are relative to this widget, so the disc is placed 2 px in from the tab's
			// top-right corner. With density 2, for example, the radius is 18 and the centre is 20
			// px in from the right edge and 20 px down from the top.
			float cx = tab.getRight() - radius - 2;
			float cy = tab.getTop() + radius + 2;
			String text = count > 99 ? "99+" : Integer.toString(count);
			canvas.drawCircle(cx, cy, radius, discPaint);
			// Subtracting half of (ascent + descent) from cy centres the glyphs vertically,
			// because ascent is negative. With ascent -10 and descent 3, the baseline goes 3.5 px
			// below the disc centre.
			canvas.drawText(text, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
	}
}
