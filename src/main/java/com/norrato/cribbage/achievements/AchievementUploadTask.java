/*
 * Uploads locally queued achievement rows to a game server in the background and deletes the rows
 * the server accepts. doInBackground resolves the stored player id. postAchievements then reads
 * every row of achievements_upload into memory, closes the database, and POSTs each row as a form
 * body with pauses and limited retries, collecting the GUIDs whose response mentions "processed".
 * removeAchievements deletes those GUIDs from the same table, and the task's result is the
 * accepted GUIDs it could not delete, or null.
 */
package com.norrato.cribbage.achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AchievementUploadTask extends AsyncTask<Void, Integer, ArrayList<String>> 
{
	/**
	 * Used for preferences, the database and the application object; the cast at the start of
	 * postAchievements needs the application to be a CribbageApp, otherwise the exception is
	 * caught there and nothing is posted.
	 */
	protected Context context;
	
	public AchievementUploadTask(Context context) 
	{
		this.context = context;
	}
	
	@Override
	protected ArrayList<String> doInBackground(Void... arg0) 
	{
		Log.d("CribbagePro_PostAch", "Uploading achievements...");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long playerId = 0;
		//Fix playerId preference to be long if necessary
		try
		{
			// getLong throws if the value was stored as an int, so the fallback reads the int and
			// rewrites it as a long; if that rewrite fails the int value is still used for this
			// run.
			playerId = prefs.getLong("playerId", 0);
		}
		catch (Exception e1)
		{
			playerId = prefs.getInt("playerId", 0);
			
			try
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("playerId");
				editor.putLong("playerId", playerId);
				editor.commit();
			}
			catch (Exception e)
			{
			}
		}
		
		Log.d("CribbagePro_PostAch", "Check for achievements with playerId:" + playerId);
		// A missing id reads as 0, so zero or a negative id skips the upload and the result is
		// null.
		if (playerId > 0)
		{
			ArrayList<String> achievementsPosted = postAchievements(playerId);
			if (achievementsPosted != null && achievementsPosted.size() > 0)
			{
				return achievementsPosted;
			}
		}
		return null;
	}
	
	private ArrayList<String> postAchievements(long playerId)
	{
		ArrayList<String> achievementsPosted = new ArrayList<String>();
		// Taken once per run, so the 6000 ms retry budget below is measured across all rows, not
		// per row.
		long startTime = System.currentTimeMillis();
		
		//Pull achievements out of db_achievements.achievements_upload and post to the server
		String line;
		Cursor uploadCursor = null;
		HttpURLConnection conn = null;
		SQLiteDatabase db = null;
		Log.d("CribbagePro_PostAch", "Check for achievements to POST...");
		try
		{
			CribbageApp cribbageApp = (CribbageApp ) context.getApplicationContext();
			db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
			uploadCursor = db.query("achievements_upload", null, null, null, null, null, null);
			
			ArrayList<HashMap<String, Object>> achievementsUploadList = new ArrayList<HashMap<String, Object>>();
			if ((uploadCursor != null))
			{
				// On an empty table moveToFirst fails, isFirst is false, and the list stays empty.
				uploadCursor.moveToFirst();		
				if(uploadCursor.isFirst())
				{
					do
					{
						String[] columnNames = uploadCursor.getColumnNames();
						HashMap<String, Object>achievementHash = new HashMap<String, Object>();
						for (int col = 0; col < columnNames.length; col++)
						{
							if (columnNames[col].equals("dt") || columnNames[col].equals("GUID") || columnNames[col].equals("hg"))
							{
								achievementHash.put(columnNames[col], uploadCursor.getString(col));
							}
							else
							{
								achievementHash.put(columnNames[col], uploadCursor.getInt(col));
							}
						}
						achievementsUploadList.add(achievementHash);
					}
					while (uploadCursor.moveToNext());
				}
			}
			// Cursor and database are closed before any network traffic and then nulled so the
			// finally block does not close them again; a null cursor makes close throw, which is
			// swallowed.
			try
			{
				uploadCursor.close();
			}
			catch (Exception e)
			{}
			uploadCursor = null;
			try
			{
				db.close();
			}
			catch (Exception e)
			{}
			db = null;
			
			Log.d("CribbagePro_PostAch", "Done checking for achievements to post.");
			if (achievementsUploadList != null && achievementsUploadList.size() > 0)
			{
				for (int itemNum = 0; itemNum < achievementsUploadList.size();  itemNum++)
				{
					//Sleep a bit between achievements POSTS
					if (itemNum > 0)
					{
						// Before every row after the first, the previous connection is dropped and
						// the thread sleeps 750 ms, so three rows add 1.5 s of sleep.
						if (conn != null)
						{
							try
							{
								conn.disconnect();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							conn = null;
						}
						System.gc();
						try
						{
							Log.d("CribbagePro_PostAch", "Sleeping between achievements...");
							Thread.sleep(750);
						}
						catch (InterruptedException e)
						{
						}
					}
					
					Log.d("CribbagePro_PostAch", "Trying to POST an achievement...");
					HashMap<String, Object>achievementHash = achievementsUploadList.get(itemNum);
					// Keys come from HashMap iteration, so field order in the body is not fixed,
					// and the body ends with a trailing "&", e.g.
					// playerId=42&GUID=ab&achievementId=7&.
					String[] achievementDataKeys = achievementHash.keySet().toArray(new String[achievementHash.keySet().size()]);
					
					StringBuilder postData = new StringBuilder();
					postData.append("playerId=" + playerId + "&");
					String guid = (String) achievementHash.get("GUID");
					// Unboxing throws if the row has no achievementId column; the outer catch then
					// ends all remaining posts, though GUIDs already accepted are still deleted.
					int achievementId = (Integer) achievementHash.get("achievementId");
					for (int col = 0; col < achievementDataKeys.length; col++)
					{
						postData.append(achievementDataKeys[col]).append("=");
						if (achievementDataKeys[col].equals("dt") || achievementDataKeys[col].equals("GUID") || achievementDataKeys[col].equals("hg"))
						{
							// Only the three string columns are URL-encoded; a null value in one
							// of them makes encode throw, which likewise stops the remaining rows.
							postData.append(URLEncoder.encode(  (String) achievementHash.get(achievementDataKeys[col])));
						}
						else
						{
							postData.append(achievementHash.get(achievementDataKeys[col]));
						}
						postData.append("&");
					}			
	
					// getBytes uses the platform default charset.
					byte[] byteStr = postData.toString().getBytes();
					
					URL url = new URL("https://www.cardgame.example/controller_22.php?v=2.6.5&m=ach&" + "playerId=" + playerId + "&" + "onlineVersion=" + Integer.toString( (cribbageApp.isOnlineVersion() ? 1 : 0) ) + "&" + "useCount=" + Integer.toString(cribbageApp.getUseCount()) + "&" + "sdkInt=" + Integer.toString(cribbageApp.getSdkInt()) + "&" + "store=" + "G");
					int responseStatus = -1;
					long maxWaitTime = 6000;
					// Reset for each row so the first attempt always runs; after it, elapsed time
					// is measured from startTime, so a retry happens only while the whole run is
					// still under 6 s.
					long elapsedTime = 0;
					int loopCounter = 0;
					// The loop repeats only when getResponseCode returns -1 for a response that is
					// not valid HTTP; any real status ends it, and an IOException from connecting
					// or writing escapes to the outer catch and stops all remaining rows.
					while (responseStatus < 0 && elapsedTime < maxWaitTime)
					{	
						Log.d("CribbagePro_PostAch", "Fetching achievements response:" + responseStatus + " loopCounter:" + loopCounter);
						//Sleep a bit between connection attempts
						if (loopCounter > 0)
						{
							if (conn != null)
							{
								try
								{
									conn.disconnect();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								conn = null;
							}
							System.gc();
							try
							{
								Log.d("CribbagePro_PostAch", "Sleeping between connection attempts...");
								Thread.sleep(750);
							}
							catch (InterruptedException e)
							{
							}
						}
						
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setDoInput(true);
						//Accept gzip and Deflate
						conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
						conn.setUseCaches(false);
						conn.connect();
						OutputStream os = conn.getOutputStream();
						os.write(byteStr);
						os.flush();
						os.close();
						responseStatus = conn.getResponseCode();
						
						elapsedTime = System.currentTimeMillis() - startTime;
						loopCounter += 1;
					}
					// Only status 200 is read; any other code, including other 2xx codes, leaves
					// the row unposted.
					if(responseStatus == HttpURLConnection.HTTP_OK)
					{
						String encoding = conn.getContentEncoding();
						InputStream conIn;
						if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
						{
							conIn = new GZIPInputStream(conn.getInputStream());
						} 
						else if (encoding != null && encoding.equalsIgnoreCase("deflate")) 
						{
		                    // Inflater(true) expects raw deflate data without a zlib header; a
		                    // zlib-wrapped body would fail to inflate and throw into the outer
		                    // catch.
		                    Inflater inf = new Inflater(true);
		                    conIn = new InflaterInputStream(conn.getInputStream(), inf);
						} 
						else 
						{
							conIn = conn.getInputStream();
						}
						InputStreamReader reader = new InputStreamReader(conIn);
						BufferedReader rd = new BufferedReader(reader, 8192);
						while ((line = rd.readLine()) != null) 
						{
							// Any line containing "processed", in any case, counts as accepted.
							// The GUID is added once, however many such lines there are.
							if (line.toLowerCase().contains("processed"))
							{
								Log.d("CribbagePro_PostAch", "Achievement POSTED:" + guid + " id:" + achievementId);
								if (!achievementsPosted.contains(guid)) achievementsPosted.add(guid);
							}
							else
							{
								Log.d("CribbagePro_PostAch", "Achievement POSTED RESPONSE:" + line);
							}
						}
						rd.close();
					}
					else
					{
						Log.d("CribbagePro_PostAch", "Achievement NOT POSTED RESPONSE:" + responseStatus);
					}
					// Dropped after each row so the next row starts with no open connection.
					if (conn != null)
					{
						try
						{
							conn.disconnect();
							conn = null;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			// These two Errors are caught alongside Exception so they only end posting; other
			// Errors still propagate out of the task.
			e.printStackTrace();
		}
		catch (NoSuchFieldError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes whatever an early exit left open; on the normal path cursor and database are
			// already null, so only the connection can remain.
			if (uploadCursor != null)
			{
				try
				{
					uploadCursor.close();
				}
				catch (Exception e)
				{
				}
			}
			if (db != null)
			{
				try
				{
					db.close();
				}
				catch (Exception e)
				{
				}
			}
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Runs even after a caught failure, so GUIDs accepted before it are still deleted.
		if (achievementsPosted != null && achievementsPosted.size() > 0)
		{
			return removeAchievements(achievementsPosted, context);
		}
		
		return null;
		
	}
	
	/**
	 * Deletes each given GUID from achievements_upload and returns those whose delete matched no
	 * row or never ran, or null when all were removed. Example: given [a, b] where only a's row
	 * exists, it returns [b]; if opening the database throws, the full copy is returned.
	 */
	public static ArrayList<String> removeAchievements(ArrayList<String> achievementsPosted, Context context)
	{
		Log.d("CribbagePro_PostAch", "Removing posted achievements after sleep...");
		try
		{
			Thread.sleep(250);
		}
		catch (Exception e1)
		{
		}
		
		int rowsToRemove = achievementsPosted.size();
		int rowsRemoved = 0;
		
		// Works on a copy so the caller's list is left unchanged.
		ArrayList<String> remainingAchievements = new ArrayList<String>(achievementsPosted);
		//delete the achievements from achievements_upload
		SQLiteDatabase db = null;
		try
		{
			db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
			String guidStr;
			int rowsDeleted;
			for (int itemNum = 0;  itemNum < achievementsPosted.size();  itemNum++)
			{
				guidStr = achievementsPosted.get(itemNum);
				rowsDeleted = db.delete("achievements_upload", "GUID=?", new String[] { guidStr });
				// Zero means no row had that GUID, so it stays in the returned list.
				if (rowsDeleted > 0)
				{
					remainingAchievements.remove(guidStr);
					rowsRemoved += 1;
				}
				else
				{
					Log.d("CribbagePro_PostAch", "Achievement NOT REMOVED:" + guidStr);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (db != null)
			{
				try
				{
					db.close();
				}
				catch (Exception e)
				{}
			}
		}
		Log.d("CribbagePro_PostAch", "removeAchievements rowsToRemove:" + rowsToRemove + " rowsRemoved:" + rowsRemoved);
		// The list is never null here; an empty result, including from empty input, is returned as
		// null.
		if (remainingAchievements != null && remainingAchievements.size() > 0)
		{
			return remainingAchievements;
		}
		else
		{
			return null;
		}
	}
	
}
