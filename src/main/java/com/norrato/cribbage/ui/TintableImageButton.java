/*
 * Image button whose color filter follows a ColorStateList from the tintColors attribute, resolved
 * against the button's current drawable state at creation and again whenever that state changes,
 * so pressed or focused states get their own color.
 */
package com.norrato.cribbage.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.norrato.cribbage.R;

@SuppressLint("AppCompatCustomView")
public class TintableImageButton extends ImageButton {
    private ColorStateList tintColors;

    /**
     * No attributes are read here, so no tint applies until setColorFilter is given a list.
     */
    public TintableImageButton(Context context) { super(context); }
    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }
    public TintableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyle, 0);
        tintColors = a.getColorStateList(R.styleable.TintableImageButton_tintColors);
        a.recycle();
        if(tintColors != null) applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if(tintColors != null && tintColors.isStateful()) applyTint();
    }

    /**
     * Requires a non-null list; the color is resolved once now, and later state changes resolve it
     * again through drawableStateChanged.
     */
    public void setColorFilter(ColorStateList colors) {
        tintColors = colors;

        int color = tintColors.getColorForState(getDrawableState(), 0);
        super.setColorFilter(color);
    }

    private void applyTint() {
        this.setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
    }
}
