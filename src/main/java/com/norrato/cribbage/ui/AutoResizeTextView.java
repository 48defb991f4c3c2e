package com.norrato.cribbage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

/**
 * Text view that auto adjusts text size to fit within the view.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private RectF availableBounds;

    private int layoutWidth;
    private RectF measuredBounds = new RectF();

    private boolean sized;

    private float lineSpacingMultiplier = 1.0f;
    private float lineSpacingExtra = 0.0f;

    private int maxLines;
    private float minTextSize = 20.0f;

    private boolean autoResizeEnabled = true;

    private SparseIntArray textSizeCache;

    private TextPaint textPaint;
    private float textSize; //textSize as set to widget

    public AutoResizeTextView(Context context) {
        super(context);
        initialize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Measuring uses a copy of the view's paint, so trying sizes never changes the size the view
     * draws with.
     */
    private void initialize() {
        textPaint = new TextPaint(getPaint());
        textSize = getTextSize();

        availableBounds = new RectF();
        textSizeCache = new SparseIntArray();

        //if setMaxLines is never called, this will not be set yet and wrong sizes will get computed
        if(maxLines == 0) maxLines = -1;
    }

    /**
     * Only records the upper bound for the search, given in scaled points and stored in pixels; the
     * size actually shown is set in resizeText.
     */
    @Override
    public void setTextSize(float size) {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        textSizeCache.clear();
        refitText();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        refitText();
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        maxLines = 1;
        refitText();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        if(singleLine) maxLines = 1;
        else maxLines = -1;
        refitText();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLines = lines;
        refitText();
    }

    @Override
    public void setTextSize(int unit, float size) {
        Context c = getContext();
        Resources r;

        if(c == null) r = Resources.getSystem();
        else r = c.getResources();

        // Stored in pixels to match the COMPLEX_UNIT_PX size applied in resizeText. For example,
        // 14 dp at density 2 gives 28 px.
        textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        textSizeCache.clear();

        refitText();
    }

    /**
     * This does not refit. The new spacing is used by the next refit.
     */
    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        refitText();
    }

    /**
     *  Resize text to fit the view, once the view has been sized.
     *  */
    private void refitText() {
        // Until onSizeChanged has run, the measured sizes are 0, so there is nothing to fit
        // against.
        if(sized) resizeText(getText().toString());
    }

    private void resizeText(String text) {
        if(!sized) return; //check if view has actually been sized

        int targetHeight = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
        layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

        availableBounds.right =  layoutWidth;
        availableBounds.bottom = targetHeight;

        // Limits the wrapping view to the number of space-separated words. For example, "one two
        // three" with maxLines 5, or with no limit (-1), gives 3. The maxLines field itself is not
        // changed.
        int preferredLineCount = maxLines == -1 ? text.split(" ").length : Math.min(text.split(" ").length, maxLines);
        super.setMaxLines(preferredLineCount);

        // The casts truncate. Sizes from minTextSize up to one below textSize are tried.
        int fittedSize = binarySearchSize((int) minTextSize, (int) textSize, sizeTester, availableBounds);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedSize);
    }

    private interface SizeTester {
        /**
         * onTestSize is called with a size to test
         * @return a negative value if the text fits, a positive value if it is too big, and 0 for an exact fit.
         */
        public int onTestSize(int size, RectF availableItemSpace);
    }

    /**
     * Binary search for best size
     * @param start - lowest size to test
     * @param end - highest size
     * @param testSize - size checking object
     * @param spacing - container
     * @return best size to use
     */
    private static int binarySearchSize(int start, int end, SizeTester testSize, RectF spacing) {
        int size;
        int highEnd = end - 1;
        int lowEnd = start;
        int lastBest = start;

        while(lowEnd <= highEnd) {
            // The unsigned shift keeps the midpoint correct even if the sum overflows int.
            size = (lowEnd + highEnd) >>> 1;

            int test = testSize.onTestSize(size, spacing);

            if(test < 0) {
                lastBest = lowEnd;
                lowEnd = size + 1;
            }
            else if(test > 0) {
                highEnd = size - 1;
                lastBest = highEnd;
            }
            else return size;
        }
        return lastBest;
    }

    private final SizeTester sizeTester = new SizeTester() {
        @Override
        public int onTestSize(int textSize, RectF availableSpace) {
            textPaint.setTextSize(textSize);
            String text = getText().toString();
            // Single-line text is measured as one unwrapped line: the font height by the full text
            // width.
            boolean singleline = getMaxLines() == 1;

            if(singleline) {
                measuredBounds.bottom = textPaint.getFontSpacing();
                measuredBounds.right = textPaint.measureText(text);
            }
            else {
                // layoutWidth is set in resizeText before the search, so wrapping uses the current
                // content width.
                StaticLayout layout = new StaticLayout(text, textPaint, layoutWidth,
                                                             Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                                                             lineSpacingExtra, true);
                // Needing more lines than allowed counts as too big, whatever the height.
                if(getMaxLines() != -1 && layout.getLineCount() > getMaxLines()) return 1;

                measuredBounds.bottom = layout.getHeight();
                int w = -1;
                // The widest wrapped line becomes the measured width.
                for(int i = 0; i < layout.getLineCount(); i++) {
                    if(w < layout.getLineWidth(i)) w = (int) layout.getLineWidth(i);
                }
                measuredBounds.right = w;
            }

            // availableBounds has its left and top edges at 0, so the measured box must also start
            // at 0 before calling contains().
            measuredBounds.offsetTo(0,0);

            return availableSpace.contains(measuredBounds) ? -1 : 1;
        }
    };

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        refitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Set before the refit below, because refitText does nothing while this is false.
        sized = true;
        textSizeCache.clear();

        super.onSizeChanged(w, h, oldw, oldh);
        if(w != oldw || h != oldh) refitText();
    }
}
