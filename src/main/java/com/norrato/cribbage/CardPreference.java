/*
 * Shows a horizontal gallery of eight card images as a preference and saves the position the user
 * settles on. onBindView builds the gallery each time the preference row is bound, restores the
 * last selection and then attaches a listener that writes the index on every change.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

public class CardPreference extends AvatarPreference
{
	public CardPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CardPreference(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
	    super.onBindView(view);

		TextView titleText = (TextView) view.findViewById(R.id.titleText);
		titleText.setText(getTitle());

    	// The gallery is looked up again on every bind, because the row view can be recreated; the
    	// previous selection is restored from selectedPosition.
    	gallery = (Gallery) view.findViewById(R.id.galleryview);
		gallery.setFocusable(true);
		gallery.setFocusableInTouchMode(true);
		gallery.setAdapter(new AvatarImageAdapter(getContext(), new int[] 
				{
					R.drawable.card1
					,R.drawable.card2
					,R.drawable.card3
					,R.drawable.card4
					,R.drawable.card5
					,R.drawable.card6
					,R.drawable.card7
					,R.drawable.card8
				}) );		

		gallery.setSpacing(2);
		// Passing false selects the item without animation, so the stored card appears already
		// centred when the row opens.
		gallery.setSelection(selectedPosition, false);
		
		AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int index, long id) {
				Log.d("view", "Gallery item selected");
				selectedPosition = index;
				if (v instanceof ImageView) {
					ImageView i = (ImageView) v;
					i.setBackgroundColor(0xFF);
				}
				// The index is saved as an int, and if that throws ClassCastException it is saved
				// as a decimal string, so position 3 becomes "3".
				try {
					persistInt(selectedPosition);
				} catch (ClassCastException ex) {
					// fall back to storing the value as a string
					persistString(Integer.toString(selectedPosition));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				try {
					persistInt(selectedPosition);
				} catch (ClassCastException ex) {
					// fall back to storing the value as a string
					persistString(Integer.toString(selectedPosition));
				}
			}
		};
		gallery.setOnItemSelectedListener(selectionListener);
	}

}
