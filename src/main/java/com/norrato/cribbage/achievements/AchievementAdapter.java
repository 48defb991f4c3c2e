/*
 * Feeds a list view with one row per Achievement, showing its icon, name, description, points and
 * earned count. Text and icon come from Achievement's static resource lookups using the adapter's
 * context.
 */
package com.norrato.cribbage.achievements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrato.cribbage.R;

import java.util.ArrayList;

public class AchievementAdapter extends BaseAdapter {
	private static final String TAG = AchievementAdapter.class.getName();
	
	private Context context = null;
	private LayoutInflater inflater = null;
	private ArrayList<Achievement> achievements = null;
	private long playerId = 0L;
	
	public AchievementAdapter(Context context, ArrayList<Achievement> achievements, long playerId) {
		super();
		
		this.context = context;
		this.achievements = achievements;
		this.playerId = playerId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return achievements.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty list or an out-of-range position instead of throwing.
		return (achievements == null || achievements.size() <= 0 || achievements.size() - 1 < position ? null : achievements.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Achievement achievement = achievements.get(position);
		
		// Recycled rows are reused as is; every view below is overwritten, so no text from a
		// previous achievement remains.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.achievementitem, null);
		}
		
		ImageView achImageView = (ImageView) convertView.findViewById(R.id.achImageView);
		TextView nameView = (TextView) convertView.findViewById(R.id.nameTextView);
		TextView descriptionView = (TextView) convertView.findViewById(R.id.descriptionTextView);
		TextView earnedCountView = (TextView) convertView.findViewById(R.id.earnedCountTextView);
		TextView pointsView = (TextView) convertView.findViewById(R.id.achPointsTextView);
		
		nameView.setText(achievement.getName(context));
		descriptionView.setText(achievement.getDescription(context));
		achImageView.setImageDrawable(achievement.getDrawable(context));
		// Bonus achievements (ids above 900) show "+10 Points!" because getPoints returns a fixed
		// 10 for them.
		pointsView.setText("+" + achievement.getPoints(context) + " Points!");
		// Shows the count held in the Achievement object, e.g. "Earned: 3x", not a fresh read from
		// the database.
		earnedCountView.setText("Earned: " + Integer.toString(achievement.getEarnedCount()) + "x");
		
		return convertView;
	}

}
