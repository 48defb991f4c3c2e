/*
 * Persists earned achievements in a private SQLite database named db_achievements, with one
 * achievements row per id holding counts, use counts and timestamps, and queues rows in
 * achievements_upload for later sending. Each method that touches the database opens it itself and
 * closes it in a finally block, so calls share no connection. saveAchievements is the batch entry
 * point: it saves each achievement with retries, then starts an AchievementUploadTask for the
 * queued rows.
 */
package com.norrato.cribbage.achievements;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.CryptoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class AchievementStore {
	
	public static boolean hasAchievement(int achievementId, Context context) {
		boolean hasAchievement = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
			// Only row existence matters; a missing row, a null cursor or any exception yields
			// false.
			cursor = db.query("achievements", null, "achievementId=" + achievementId, null, null, null, null);
			
			if (cursor == null) {
				hasAchievement = false;
			} else {
				cursor.moveToFirst();
				if (cursor.isFirst()) {
					hasAchievement = true;
				} else {
					hasAchievement = false;
				}
				
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return hasAchievement;
	}
	
	public static int getEarnedCount(int achievementId, Context context) {
		int earnedCount = 0;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
			// Reads the stored count, or 0 when the row is missing or the query fails.
			cursor = db.query("achievements", new String[] { "earnedCount" }, "achievementId=" + achievementId, null, null, null, null);
			
			if (cursor == null) {
				earnedCount = 0;
			} else {
				cursor.moveToFirst();
				if (cursor.isFirst()) {
					earnedCount = cursor.getInt(0);
					log("Found earnedCount of :" + earnedCount + " for achId:" + achievementId);
				} else {
					earnedCount = 0;
				}
				
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return earnedCount;
	}
	
	public static Achievement getAndIncrementAchievement(int achievementId, Context context) {
		Achievement achievement = null;
		
		try {
			// Builds an object with the stored count plus one but writes nothing; e.g. a stored 2
			// gives earnedCount 3, and a missing row gives 1.
			achievement = new Achievement(achievementId, (getEarnedCount(achievementId, context) + 1));
		} catch (Exception e) {
			e.printStackTrace();
			achievement = new Achievement(achievementId, 1);
		}
		log("getAndIncrementAchievement Achievement of :" + achievement);
		
		return achievement;
	}
	
	static void saveAchievements(ArrayList<Achievement> achievements, Context context) {
		for (int i = 0; i < achievements.size(); i++) {
			Achievement achievement = achievements.get(i);
			int result = 0;
			long startTime = System.currentTimeMillis();
			long timeElapsed = 0L;
			int count = 0;
			
			// Retries each save while the result is 0 or below, which here means the -1 database
			// error, for about 4.5 seconds, waiting 650 ms between tries; 1, 99 and the 199 set on
			// an exception all end the loop.
			while (result <= 0 && timeElapsed < 4500L) {
				if (count > 0) {
					try {
						Thread.sleep(650);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					result = AchievementStore.saveRanked(achievement, context);
					log("Achievement saved result:" + result);
				} catch (Exception e) {
					result = 199;
					e.printStackTrace();
				}
				timeElapsed = System.currentTimeMillis() - startTime;
				++count;
			}
		}
		
		// The upload task starts once after all saves, whatever their results.
		try {
			new AchievementUploadTask(context) {
				// A non-empty result lists uploaded achievements that could not be removed; schedule a retry.
				@Override
				protected void onPostExecute(ArrayList<String> result) {
					super.onPostExecute(result);
					if (result != null && result.size() > 0) {
						AchievementStore.log("Failed to remove all uploaded achievements; will flag to try and remove them again.");
						((CribbageApp) context.getApplicationContext()).retryRemoveAchievements(result);
					}
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Batch saves always apply the earned limit when queuing uploads.
	 */
	private static int saveRanked(Achievement achievement, Context context) {
		return saveAchievement(achievement, context, true);
	}
	
	/**
	 * Returns an INT defining the result of this operation:<br>
	 * <br><b>1</b> = Successful
	 * <br><b>-1</b> = Failed; database error.
	 * <br><b>99</b> = Failed; the upload hash could not be generated, or general error.
	 */
	public static int saveAchievement(Achievement achievement, Context context, boolean earnedLimitEnabled) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int returnVal = 0;
		
		try {
			int useCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("kAppiraterUseCount", 0);
			log("Opening achievements database...");
			db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
			cursor = db.query("achievements", null, "achievementId=" + achievement.getId(), null, null, null, null);
			
			boolean needsInsert = true;
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.isFirst()) {
					needsInsert = false;
				}
				
				try {
					cursor.close();
				} catch (Exception e) {}
			}
			
			// Local time, shared by the insert, the update and the upload row so all three carry
			// the same timestamp.
			String timestamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(Calendar.getInstance().getTime());
			
			// A new row starts at earnedCount 0, so the update below raises it to 1 for a
			// non-negative count.
			if (needsInsert) {
				try {
					ContentValues values = new ContentValues();
					
					values.put("achievementId", achievement.getId());
					values.put("earnedCount", 0);
					values.put("useCountFirstEarned", useCount);
					values.put("useCountLastEarned", useCount);
					values.put("dtFirstEarned", timestamp);
					values.put("dtLastEarned", timestamp);
					
					db.insert("achievements", null, values);
					
					log("ACHIEVEMENTS inserted.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("UPDATE achievements SET earnedCount=");
				// A negative count sets the stored value outright, e.g. -5 stores 5; any other
				// count adds 1 to the stored value, without using the object's own count.
				sb.append(achievement.getEarnedCount() < 0 ? Integer.toString(Math.abs(achievement.getEarnedCount())) : "earnedCount+1");
				sb.append(", useCountLastEarned=").append(useCount);
				sb.append(", dtLastEarned=\"").append(timestamp).append("\"");
				sb.append(" WHERE achievementId = ").append(achievement.getId()).append(";");
				db.execSQL(sb.toString());
				returnVal = 1;
				
				if (earnedLimitEnabled) {
					int earnedMax = achievement.getEarnedMax(context);
					// A negative count is compared as the absolute value stored above.
					int earnedCount = Math.abs(achievement.getEarnedCount());
					// An earnedMax of 0 means no limit; otherwise an upload row is queued only
					// while the count is within it, e.g. a max of 3 queues counts 1 to 3 but not
					// 4.
					if (earnedMax == 0 || earnedMax >= earnedCount) {
						try {
							String GUID = UUID.randomUUID().toString().replace("-", "");
							
							// Prepare hash: GUID + [scramblekey hex char values]
							String hg = null;
							try {
								String hashInput = GUID + CryptoUtils.toHex(CribbageApp.scrambleKey, true);
								hg = CryptoUtils.generateSHA1(hashInput, true);
							} catch (Exception e) {
								e.printStackTrace();
								// Returning here still runs the finally block, so the database is
								// closed; the achievements row has already been updated.
								return 99;
							}
							
							// An insert failure here is only logged; returnVal stays 1 because the
							// local count was already saved.
							ContentValues uploadValues = new ContentValues();
							uploadValues.put("GUID", GUID);
							uploadValues.put("hg", hg);
							uploadValues.put("achievementId", achievement.getId());
							uploadValues.put("dt", timestamp);
							uploadValues.put("useCount", useCount);
							
							db.insert("achievements_upload", null, uploadValues);
							log("ACHIEVEMENTS inserted into upload table.");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				returnVal = -1;
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				returnVal = -1;
			} catch (Exception e2) {
				returnVal = 99;
				e2.printStackTrace();
			}
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {}
			}
		}
		return returnVal;
	}
	
	/**
	 * All store messages go to the debug log under one tag.
	 */
	private static void log(String msg) {
		Log.d("CribbagePro_Achievement", msg);
	}
	
}
