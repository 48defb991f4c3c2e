/*
 * Fills a grid or list with square image cells for one avatar part chosen by componentType (0 to
 * 11), each cell showing one choice for the given gender and skin color. getCount sizes the list
 * per type, and getItemId and getView map the same position to a drawable resource id or to a
 * color from avatar_bg_colors. Optional types reserve position 0 as an empty choice, so their real
 * choices are looked up at position minus one. Cells are reused, so getView clears any earlier
 * image and background before drawing the new one.
 */
package com.norrato.cribbage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norrato.cribbage.Preferences;
import com.norrato.cribbage.R;
import com.norrato.cribbage.model.Avatar;

public class AvatarComponentAdapter extends BaseAdapter {
    private Context context;
    private int componentSize = 125;

    private TypedArray backgroundColors;

    /**
     * Selects which switch branch getCount, getItemId and getView follow; values outside 0 to 11
     * give a count of zero.
     */
    int componentType = 0;
    int gender = 0;
    int skinColorIndex = 0;

    public AvatarComponentAdapter(Context c, int componentType, int gender, int skinIndex) {
        this.context = c;
        this.componentType = componentType;
        this.gender = gender;
        this.skinColorIndex = skinIndex;

        // Converts 125 density-independent units to whole pixels, adding 0.5 before truncation to
        // round to nearest: at density 2.0 this is 250.5, giving 250, and at 1.5 it is 188.
        componentSize = (int)(125 * c.getResources().getDisplayMetrics().density + 0.5f);
        Log.d("Crib_AvatarCompAdapter", "scaledDimension: " + componentSize);

        // The same color array AvatarImage reads, so a color index picked here paints the same
        // color there; types 9 and 11 index it by position.
        backgroundColors = c.getResources().obtainTypedArray(R.array.avatar_bg_colors);

        setup();
    }

    private void setup() { }

    /**
     * Types 4 to 7 and 10 add one to the combination count for the leading empty slot; mouth and
     * nose divide by five, so 20 mouth combinations list 4 cells, each drawn for the current skin
     * color.
     */
    @Override public int getCount() {
        int arrayCount = 0;

        switch(componentType) {
            case 0:
                arrayCount = Avatar.getHeadCombinations();
                break;
            case 1:
                arrayCount = Avatar.getEyeCombinations();
                break;
            case 2:
                arrayCount = Avatar.getMouthCombinations() / 5;
                break;
            case 3:
                arrayCount = Avatar.getNoseCombinations() / 5;
                break;
            case 4:
                arrayCount = Avatar.getHairCombinations() + 1;
                break;
            case 5:
                arrayCount = Avatar.getBeardCombinations() + 1;
                break;
            case 6:
                arrayCount = Avatar.getGlassesCombinations() + 1;
                break;
            case 7:
                arrayCount = Avatar.getNecklaceCombinations() + 1;
                break;
            case 8:
                arrayCount = Avatar.getShirtCombinations();
                break;
            case 9:
                arrayCount = Avatar.getBackgroundCombinations();
                break;
            case 10:
                arrayCount = Avatar.getPatternCombinations() + 1;
                break;
            case 11:
                arrayCount = Avatar.getForegroundCombinations();
        }

        return arrayCount;
    }

    @Override
    public Object getItem(int position) { return null; }

    /**
     * Returns the same resource id getView draws, or a color value for the background types, so
     * ids change with gender and skin; optional types leave the id at 0 for position 0, and
     * unknown types return R.id.empty_avatar_component.
     */
    @Override public long getItemId(int position) {
        long id = 0;

        switch(componentType) {
            case 0:
                id = Avatar.getAvatarComponentResourceId(gender, Avatar.headFactor, position);
                break;
            case 1:
                id = Avatar.getAvatarComponentResourceId(gender, Avatar.eyeFactor, position);
                break;
            case 2:
                // Mouth and nose indices are grouped by skin color in tens: skin index 2 at
                // position 3 gives (2 + 1) * 10 + 3 = 33.
                id = Avatar.getAvatarComponentResourceId(gender, Avatar.mouthFactor, ((skinColorIndex + 1) * 10) + position);
                break;
            case 3:
                id = Avatar.getAvatarComponentResourceId(gender, Avatar.noseFactor, ((skinColorIndex + 1) * 10) + position);
                break;
            case 4:
                if(position > 0) id = Avatar.getAvatarComponentResourceId(gender, Avatar.hairFactor, position - 1);
                break;
            case 5:
                if(position > 0) id = Avatar.getAvatarComponentResourceId(gender, Avatar.beardFactor, position - 1);
                break;
            case 6:
                if(position > 0) id = Avatar.getAvatarComponentResourceId(gender, Avatar.glassesFactor, position - 1);
                break;
            case 7:
                if(position > 0) id = Avatar.getAvatarComponentResourceId(gender, Avatar.necklaceFactor, position - 1);
                break;
            case 8:
                id = Avatar.getAvatarComponentResourceId(gender, Avatar.shirtFactor, position);
                break;
            case 9:
                // Background position 0 means no color, so position n reads color n - 1; type 11
                // below has no empty slot and reads color n directly.
                if(position > 0) id = backgroundColors.getColor(position - 1, 0);
                break;
            case 10:
                if(position > 0) id = Avatar.getAvatarComponentResourceId(gender, Avatar.patternFactor, position);
                break;
            case 11:
                id = backgroundColors.getColor(position, 0);
                break;
            default:
                id = R.id.empty_avatar_component;
        }

        return id;
    }

    // create a new ImageView for each item referenced by the Adapter
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        // New cells get a fixed componentSize square, a small padding and FIT_XY scaling; reused
        // cells keep these settings.
        if(convertView == null) { // no view to re-use
            // use context passed into the constructor to create a new ImageView
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(componentSize, componentSize));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(4,4,4,4);
        }
        else { imageView = (ImageView) convertView; }

        // A reused cell still holds the previous item's image and background, so both are cleared
        // and a dim translucent gray backdrop is set before the branch for this position draws.
        imageView.setImageResource(android.R.color.transparent);
        imageView.setBackgroundResource(0);
        imageView.setBackgroundColor(Color.argb(62, 12, 12, 12));

        // Types 1 to 3 are drawn at their own size and centered; every other type is stretched to
        // fill the cell, set each time because a reused cell may carry either mode.
        if(componentType > 0 && componentType < 4) imageView.setScaleType(ImageView.ScaleType.CENTER);
        else imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        switch(componentType) {
            case 0:
                imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.headFactor, position));
                break;
            case 1:
                imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.eyeFactor, position));
                break;
            case 2:
                imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.mouthFactor, ((skinColorIndex + 1) * 10) + position));
                break;
            case 3:
                imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.noseFactor, ((skinColorIndex + 1) * 10) + position));
                break;
            case 4:
                if(position == 0) imageView.setImageResource(android.R.color.transparent);
                else {
                    // For gender 1 the hair preview is composed into a fresh componentSize bitmap:
                    // an optional back layer first, then the front layer over it, so the front
                    // hair covers the back.
                    if(gender == 1) {
                        Bitmap b = Bitmap.createBitmap(componentSize, componentSize, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(b);
                        Rect r = new Rect(0, 0, b.getWidth(), b.getHeight()); //Destination

                        // Picks how far below position the back layer index lies: 1 for positions
                        // 1 to 7, 2 for 9 to 15, up to 5 for 33 to 39, and 1 again from 41;
                        // position 10 gives a back layer at index 8. Multiples of 8 draw no back
                        // layer.
                        int diff = 4;
                        if(position % 8 != 0) {
                            if(position < 8) diff = 1;
                            else if(position < 16) diff = 2;
                            else if(position < 24) diff = 3;
                            else if(position < 32) diff = 4;
                            else if(position < 40) diff = 5;
                            else diff = 1;
                            // The back layer is looked up with factor 0 at position - diff, while
                            // the front layer below uses hairFactor at position - 1.
                            Bitmap backHairLayer = Preferences.decodeSampledBitmapFromResource(this.context.getResources(), Avatar.getAvatarComponentResourceId(gender, 0, position - diff), componentSize, componentSize);
                            c.drawBitmap(backHairLayer, null, r, null);
                        }

                        Bitmap frontHairLayer = Preferences.decodeSampledBitmapFromResource(this.context.getResources(), Avatar.getAvatarComponentResourceId(gender, Avatar.hairFactor, position - 1), componentSize, componentSize);
                        c.drawBitmap(frontHairLayer, null, r, null);

                        imageView.setImageDrawable(new BitmapDrawable(this.context.getResources(), b));
                    }
                    else imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.hairFactor, position - 1));
                }
                break;
            case 5:
                // Beards are shown only for gender 0; other genders and the empty slot get a
                // transparent image.
                if(position != 0 && gender == 0) imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.beardFactor, position - 1));
                else imageView.setImageResource(android.R.color.transparent);
                break;
            case 6:
                if(position == 0) imageView.setImageResource(android.R.color.transparent);
                else imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.glassesFactor, position - 1));
                break;
            case 7:
                if(position == 0) imageView.setImageResource(android.R.color.transparent);
                else imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.necklaceFactor, position - 1));
                break;
            case 8:
                imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.shirtFactor, position));
                break;
            case 9:
                // Background choices are shown as the cell's background color, replacing the gray
                // backdrop set above; position 0 makes it transparent.
                if(position == 0) imageView.setBackgroundColor(Color.TRANSPARENT);
                else imageView.setBackgroundColor(backgroundColors.getColor(position - 1, 0));
                break;
            case 10:
                if(position == 0) imageView.setImageResource(android.R.color.transparent);
                else imageView.setImageResource(Avatar.getAvatarComponentResourceId(gender, Avatar.patternFactor, position));
                break;
            case 11:
                imageView.setBackgroundColor(backgroundColors.getColor(position, 0));
                break;
            default:
                imageView.setImageResource(R.drawable.ava_00);
        }

        return imageView;
    }

    /**
     * Takes effect only when ids and views are next requested; cells already bound keep the old
     * skin's mouths and noses until they are redrawn.
     */
    public void setSkinColorIndex(int index) { this.skinColorIndex = index; }
}
