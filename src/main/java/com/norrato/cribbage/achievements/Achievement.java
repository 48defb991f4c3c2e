/*
 * Describes one achievement by id and how many times it was earned, with name, description,
 * points, earned limit and icon looked up from app resources. Each lookup lazily loads its
 * resource array once into a static field shared by all instances and indexes it at id minus 1.
 * Ids above 900 are bonus achievements that get fixed values instead of an array entry.
 */
package com.norrato.cribbage.achievements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.norrato.cribbage.R;

import java.io.Serializable;

public class Achievement implements Serializable, Comparable<Achievement> {
	private static final long serialVersionUID = 1L;
	
	private int id = 0;
	private int earnedCount = 0;
	
	/**
	 * Static caches filled from the first Context passed in; being static, they are not part of
	 * the serialized state.
	 */
	private static String[] names = null;
	private static String[] descriptions = null;
	private static int[] points = null;
	private static int[] earnedMaxes = null;
	private static TypedArray drawables = null;
	
	
	public Achievement(int id) {
		super();
		this.id = id;
	}
	public Achievement(int id, int earnedCount) {
		super();
		this.id = id;
		this.earnedCount = earnedCount;
	}
	
	/**
	 * Instance forms delegate to the static lookups with this achievement's id.
	 */
	public Drawable getDrawable(Context context) {
		return getDrawable(id, context);
	}
	
	public static Drawable getDrawable(int achievementId, Context context) {
		if (drawables == null) {
			drawables = context.getResources().obtainTypedArray(R.array.achievement_drawables);
		}
		
		// Bonus ids reuse the first icon; other ids map id 1 to index 0.
		if (achievementId > 900) {
			return drawables.getDrawable(0);
		} else {
			return drawables.getDrawable(achievementId - 1);
		}
	}
	
	public int getId() {
		return id;
	}
	
	public String getName(Context context) {
		return getName(id, context);
	}
	
	public static String getName(int achievementId, Context context) {
		if (names == null) {
			names = context.getResources().getStringArray(R.array.achievement_names);
		}
		
		if (achievementId > 900) {
			return "Bonus Achievement";
		} else {
			return names[achievementId - 1];
		}
	}

	public String getDescription(Context context) {
		return getDescription(id, context);
	}
	
	public static String getDescription(int achievementId, Context context) {
		if (descriptions == null) {
			descriptions = context.getResources().getStringArray(R.array.achievement_descriptions);
		}
		
		if (achievementId > 900) {
			return "Deja Vu Bonus Achievement";
		} else {
			return descriptions[achievementId - 1];
		}
	}
	
	public int getPoints(Context context) {
		return getPoints(id, context);
	}
	
	public static int getPoints(int achievementId, Context context) {
		if (points == null) {
			points = context.getResources().getIntArray(R.array.achievement_points);
		}
		
		if (achievementId > 900) {
			return 10; // bonus achievement = 10 points.
		} else {
			return points[achievementId - 1];
		}
	}
	
	public int getEarnedMax(Context context) {
		return getEarnedMax(id, context);
	}
	
	public static int getEarnedMax(int achievementId, Context context) {
		if (earnedMaxes == null) {
			earnedMaxes = context.getResources().getIntArray(R.array.achievement_earnedMax_id);
		}
		
		if (achievementId > 900) {
			return 0; // bonus achievement are unlimited
		} else {
			return earnedMaxes[achievementId - 1];
		}
	}
	
	@Override
	public String toString() {
		return "Achievement ID:" + id + " earnedCount:" + this.earnedCount;
	}
	
	/**
	 * Ids are subtracted, e.g. this id 3 against 7 gives 4, placing 3 after 7; a null argument
	 * gives -1, placing this achievement first.
	 */
	@Override
	public int compareTo(Achievement compareAchievement) {
		// Descending order by id
		return (compareAchievement == null ? -1 : compareAchievement.getId() - this.id);
	}
	
	public int getEarnedCount() {
		return earnedCount;
	}
	
	public void setEarnedCount(int earnedCount) {
		this.earnedCount = earnedCount;
	}
	
}
