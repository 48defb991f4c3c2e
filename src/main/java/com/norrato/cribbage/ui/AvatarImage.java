/*
 * Shows a player avatar either as an image loaded from the network or set locally, or as a picture
 * composed in onDraw from stacked drawable layers described by an Avatar. setLocalImageBitmap and
 * setImageUrl set usesLocalBitmap, which onLayout uses to push the local bitmap into the view and
 * onDraw uses to choose between the plain image, with an optional centered username, and the
 * layered avatar. setAvatar stores the model and triggers a redraw, and the layer bitmaps are
 * decoded on each draw at the view's inner size.
 */
package com.norrato.cribbage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.norrato.cribbage.BitmapCache;
import com.norrato.cribbage.Preferences;
import com.norrato.cribbage.R;
import com.norrato.cribbage.model.Avatar;

public class AvatarImage extends NetworkImageView {
    /**
     * Inner rectangle inside the padding, created on the first draw and reused afterwards as the
     * target for every layer bitmap.
     */
    Rect drawBounds;
    private Bitmap localBitmap;
    private boolean usesLocalBitmap;

    private TypedArray backgroundColors;
    protected final Paint textPaint = new Paint();

    private Avatar avatar = null;
    /**
     * These sizes are in dp; configurePaint converts them to pixels except in the layout editor.
     */
    private float usernameTextSize = 10.0f;
    private float usernamePadding = 2.0f;
    private float usernameLargeTextSize = 14.0f;
    private String usernameOverlay = null;

    public AvatarImage(Context context) {
        super(context);
        initialize(context);
    }

    public AvatarImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AvatarImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        this.usesLocalBitmap = false;
        this.drawBounds = null;

        this.usernameOverlay = null;

        Resources r = context.getResources();

        if(!isInEditMode()) backgroundColors = r.obtainTypedArray(R.array.avatar_bg_colors);

        configurePaint();
    }

    private void configurePaint() {
        if(!isInEditMode()) {
            Context c = getContext();
            Resources r = c.getResources();
            DisplayMetrics dm = r.getDisplayMetrics();

            // At density 2.0 the 10 dp username size becomes 20 pixels and the 2 dp padding
            // becomes 4 pixels.
            usernameTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, dm);
            usernamePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, dm);
            usernameLargeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, dm);
        }

        textPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
        textPaint.setTextSize(usernameTextSize);
        textPaint.setFakeBoldText(true);
    }

    public void setLocalImageBitmap(Bitmap bm) {
        // A null bitmap turns local mode off, letting onDraw fall back to the avatar or username;
        // requestLayout leads to onLayout, which hands the bitmap to the image view.
        usesLocalBitmap = bm != null;
        this.localBitmap = bm;
        this.requestLayout();
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // With a null url the view stays in local mode, so onDraw skips both the avatar layers and
        // the username text.
        usesLocalBitmap = url == null; //a null url doesn't need to mess with network stuff
        super.setImageUrl(url, imageLoader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base class draws any network or local image first; the username or avatar layers are
        // painted over it.
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int viewWidth = this.getWidth() - paddingLeft - paddingRight;
        int viewHeight = this.getHeight() - paddingTop - paddingBottom;

        if(drawBounds == null) drawBounds = new Rect(paddingLeft, paddingTop, this.getWidth() - paddingRight, this.getHeight() - paddingBottom);

        //usernameOverlay on null avatar, or show local bitmap; otherwise draw the avatar
        if(usesLocalBitmap || avatar == null || !avatar.isEnabled() || isInEditMode()) {
            // Reached for local images, a missing or disabled avatar, or the layout editor, where
            // the color array is never loaded; the username is drawn only when no local bitmap is
            // in use and the name is non-empty.
            if(!usesLocalBitmap && usernameOverlay != null && usernameOverlay.length() > 0) {
                textPaint.setTextSize(usernameTextSize);

                float width = textPaint.measureText(usernameOverlay);

                // Text wider than the whole view is drawn at 90 percent size; x centers using the
                // width measured at full size, and both coordinates are clamped to at least 1.
                if(width > this.getWidth()) {
                    textPaint.setTextSize(usernameTextSize * 0.9f);
                }

                float descent = textPaint.getFontMetrics().bottom;

                float x = (this.getWidth() - width) / 2;
                x = (x < 1) ? 1 : x;
                // y is the text baseline, so centering subtracts the font's bottom extent: in a
                // 100 pixel tall view with a bottom of 5 the baseline sits at 47.5.
                float y = (this.getHeight() - descent) / 2;
                y = (y < 1) ? 1 : y;

                canvas.drawText(usernameOverlay, x, y, textPaint);
            }
        }
        else {
            // Layers are drawn back to front, each stretched into drawBounds: background color,
            // tinted pattern, back hair for female avatars, head, eyes, mouth, nose, beard for
            // male avatars, glasses, shirt, necklace and finally front hair, so later layers cover
            // earlier ones.
            if(avatar != null) {
                try {
                    Resources r = this.getResources();

                    if(avatar.isEnabled()) {
                        Bitmap b;
                        boolean male = avatar.isMale();
                        int gender = male ? 0 : 1;
                        // Groups heads by four into skin tones: head 9 gives 9 / 4 = 2, then (2 +
                        // 1) * 10 = 30, the index used when mouth or nose is 0.
                        int defaultSkin = (int) (Math.floor(avatar.getHead() / 4) + 1) * 10;
                        int diff;
                        int hair = avatar.getHair();

                        int notSet = 0;
                        int bg = avatar.getBackground();
                        int pattern = avatar.getPattern();

                        // Background and pattern use 0 for none; background n paints color n - 1,
                        // while the foreground value indexes the colors directly and tints the
                        // pattern through SRC_ATOP, which colors only the pattern's opaque pixels.
                        if(bg > notSet) { canvas.drawColor(backgroundColors.getColor(bg - 1, 0)); }
                        int fg = avatar.getForeground();

                        if(pattern > notSet) {
                            Drawable p = r.getDrawable(Avatar.getAvatarComponentResourceId(gender, Avatar.patternFactor, pattern));
                            p.setBounds(paddingLeft, paddingTop, paddingLeft + viewWidth, paddingTop + viewHeight);
                            p.setColorFilter(backgroundColors.getColor(fg, 0), PorterDuff.Mode.SRC_ATOP);
                            p.draw(canvas);
                        }

                        if(!male && hair > notSet) {
                            diff = 0;
                            // Same back-layer offset as the component picker: hair 10 gives diff 2
                            // and back index 8, multiples of 8 have no back layer, and from 41 on
                            // diff stays 0.
                            if(hair % 8 != 0) {
                                if(hair < 8) diff = 1;
                                else if(hair < 16) diff = 2;
                                else if(hair < 24) diff = 3;
                                else if(hair < 32) diff = 4;
                                else if(hair < 40) diff = 5;
                                b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, 0, hair - diff), viewWidth, viewHeight);
                                canvas.drawBitmap(b, null, drawBounds, null);
                            }
                        }

                        b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.headFactor, avatar.getHead()), viewWidth, viewHeight);
                        canvas.drawBitmap(b, null, drawBounds, null);

                        b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.eyeFactor, avatar.getEye()), viewWidth, viewHeight);
                        canvas.drawBitmap(b, null, drawBounds, null);

                        int mouth = avatar.getMouth();
                        b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.mouthFactor, mouth > notSet ? mouth : defaultSkin), viewWidth, viewHeight);
                        canvas.drawBitmap(b, null, drawBounds, null);

                        int nose = avatar.getNose();
                        b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.noseFactor, nose > notSet ? nose : defaultSkin), viewWidth, viewHeight);
                        canvas.drawBitmap(b, null, drawBounds, null);

                        if(male) {
                            // Optional parts store their choice one above the resource index, with
                            // 0 meaning none, so beard 3 loads index 2; glasses, necklace and
                            // front hair follow the same rule.
                            int beard = avatar.getBeard();
                            if(beard > notSet) {
                                b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.beardFactor, beard - 1), viewWidth, viewHeight);
                                canvas.drawBitmap(b, null, drawBounds, null);
                            }
                        }

                        int glasses = avatar.getGlasses();
                        if(glasses > notSet) {
                            b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.glassesFactor, glasses - 1), viewWidth, viewHeight);
                            canvas.drawBitmap(b, null, drawBounds, null);
                        }

                        b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.shirtFactor, avatar.getShirt()), viewWidth, viewHeight);
                        canvas.drawBitmap(b, null, drawBounds, null);

                        int necklace = avatar.getNecklace();
                        if(necklace > notSet) {
                            b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.necklaceFactor, necklace - 1), viewWidth, viewHeight);
                            canvas.drawBitmap(b, null, drawBounds, null);
                        }

                        if(hair > notSet) {
                            b = Preferences.decodeSampledBitmapFromResource(r, Avatar.getAvatarComponentResourceId(gender, Avatar.hairFactor, hair - 1), viewWidth, viewHeight);
                            canvas.drawBitmap(b, null, drawBounds, null);
                        }
                    }
                }
                catch(OutOfMemoryError ome) {
                    // On running out of memory the view clears BitmapCache, requests garbage
                    // collection and blocks the drawing thread for 250 ms, then paints the whole
                    // canvas black for this frame.
                    ome.printStackTrace();
                    BitmapCache.cleanup();
                    System.gc();

                    try { Thread.sleep(250);  }
                    catch(InterruptedException ex) { ex.printStackTrace(); }

                    canvas.drawRGB(0,0,0);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Applied after the base layout step, so the local bitmap is the image set last.
        if(usesLocalBitmap) setImageBitmap(localBitmap);
    }

    public Avatar getAvatar() { return this.avatar; }

    public void setAvatar(Avatar a) {
        this.avatar = a;
        // invalidate schedules a redraw so onDraw rebuilds the layers for the new model.
        this.invalidate();
    }

    public void setUsernameOverlay(String name) {
        // No redraw is requested here; the text appears on the next draw.
        this.usernameOverlay = name;
    }
}
