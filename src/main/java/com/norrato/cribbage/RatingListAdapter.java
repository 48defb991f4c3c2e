/*
 * Shows each (rating index, count) entry as one TextView such as "Name (3)". The name comes from a
 * string-array resource indexed by the entry's key, and the count part is bolded.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class RatingListAdapter extends BaseAdapter {
	
	private ArrayList<Map.Entry<Integer, Integer>> entries;
	private String[] ratingNames;
	private Context context;

	public RatingListAdapter(Context context, ArrayList<Map.Entry<Integer, Integer>> entries){
		this.context = context;
		this.entries = entries;
		this.ratingNames = this.context.getResources().getStringArray(R.array.entries_player_rating);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the entry's key (the rating) as its id. Returns -1 when the position is out of
		// range or the entry is null.
		if ((entries != null) && (entries.size() > position)){
			if (entries.get(position) != null){
				return entries.get(position).getKey();
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map.Entry<Integer, Integer> entry = entries.get(position);
		TextView textView;
		if (convertView == null){
			textView = new TextView(context);
		}else{
			// Recycled views are cast directly, since every view this adapter builds is a
			// TextView.
			textView = (TextView)convertView;
		}
		int rating = entry.getKey();
		int occurrences = entry.getValue();
		
		String ratingName = null;
		// A key at or beyond the array length falls back to "Other".
		if (rating < ratingNames.length){
			ratingName = ratingNames[rating];
		}
		if (ratingName == null){
			ratingName = "Other";
		}
		
		String ratingString = (ratingName+" ("+occurrences+")");
		int ratingNameLength = ratingName.length();
		
		SpannableString spannableString = new SpannableString(ratingString);
		// For example, "Good" (4 characters) with 3 occurrences gives "Good (3)". The span runs
		// from index 5 to the end, so "(3)" is bold.
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), ratingNameLength+1, spannableString.length(), 0);
		textView.setText(spannableString);
		
		return textView;
	}
}
