package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Only the last row carries the check box. Every other row shows the icon from iconResIds at its
 * own position, so the array needs an entry for each row but the last.
 */
class HomeActivity$10 extends CheckableArrayAdapter<SpannableString>
{

	final HomeActivity this$0;
	final float val$density;
	final int[] val$iconResIds;

	HomeActivity$10(HomeActivity activity, Context context, int resource, int textViewResourceId, SpannableString aspannablestring[], float f, int ai[])
	{
		super(context, resource, textViewResourceId, aspannablestring);
		this$0 = activity;
		val$density = f;
		val$iconResIds = ai;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View goodView = super.getView(position, convertView, parent);
		TextView counter = (TextView)goodView.findViewById(R.id.difficulty_text1);
		CheckBox cb = (CheckBox)goodView.findViewById(R.id.difficulty_check1);
		if( position + 1 == getCount() )
		{
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(checkBoxSelected);
			cb.setOnCheckedChangeListener(new HomeActivity$10$1(this));
			// Listeners are attached on every bind because a recycled row may have held another
			// position.
			counter.setOnClickListener(new HomeActivity$10$2(this));
		} else
		{
			cb.setVisibility(8);
			counter.setOnClickListener(null);
			counter.setClickable(false);
			// Icons are 50dp rounded to whole pixels: density 1.5 gives 75 px and density 2.0
			// gives 100 px. The 10dp padding gives 15 px at density 1.5.
			int size = (int)(50F * val$density + 0.5F);
			Drawable icon = this$0.getResources().getDrawable(val$iconResIds[position]);
			// The drawable must be a BitmapDrawable for this cast to succeed.
			Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
			bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
			icon = new BitmapDrawable(this$0.getResources(), bitmap);
			counter.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			counter.setCompoundDrawablePadding((int)(10F * val$density + 0.5F));
		}
		return goodView;
	}

}
