/*
 * Shows a list row for each item with an image, a check mark on one chosen row, and a lock icon on
 * every row from a given position onward.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

public class ImageListAdapter extends ArrayAdapter<CharSequence> {

    private int checkedIndex = 0;
    private int lockFromIndex = 99;
    private int[] imageResIds = null;

    public ImageListAdapter(Context context, int textViewResourceId, CharSequence[] items, int[] imageResIds, int checkedIndex, int lockFromIndex) {
        super(context, textViewResourceId, items);
        this.checkedIndex = checkedIndex;
        this.imageResIds = imageResIds;
        this.lockFromIndex = lockFromIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context is cast to Activity, so the adapter must be built with one.
        LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
        View view = inflater.inflate(R.layout.imagelistitem, parent, false);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        ImageView lockImage = (ImageView) view.findViewById(R.id.lockImage);
        // imageResIds is read by position, so it needs at least one entry per item.
        image.setImageResource(imageResIds[position]);

        CheckedTextView tv = (CheckedTextView) view.findViewById(R.id.check);
        tv.setText(getItem(position));

        // Each call inflates a fresh, unchecked view, so only the chosen row needs setting.
        if (position == checkedIndex) {
            tv.setChecked(true);
        }

        // With lockFromIndex 3, rows 0–2 hide the lock and rows 3 onward show it.
        if (position >= lockFromIndex) {
            lockImage.setVisibility(View.VISIBLE);
        } else {
            lockImage.setVisibility(View.GONE);
        }

        return view;
    }
}
