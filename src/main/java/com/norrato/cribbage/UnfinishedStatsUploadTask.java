/*
 * Sends each row of the local stats_unfin table to the game server in the background, then deletes
 * the rows the server acknowledged. For each Stat, doInBackground stores the Stat's context in the
 * shared context field and reads playerId from the default preferences. It uploads only when the
 * Stat is upload-only and the ID is positive. uploadUnfinishedStats posts one request per row and
 * collects the unfinId of each acknowledged row. After the cursor and database are closed, it
 * passes those IDs to deleteUploadedStats.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.model.Stat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class UnfinishedStatsUploadTask extends AsyncTask<Stat, Integer, Long> {
	
	private Context context;
	
	@Override
	protected Long doInBackground(Stat... stats) {
		Log.d("CribbagePro_USTATS", "Checking for unfinished stats...");
		
		for(Stat stat : stats) {
			// Both helper methods open the database through this field, so it must be set before
			// they run.
			context = stat.getCtx();

			// A missing ID reads as 0, which the check below treats as no registered player and
			// skips.
			long playerId = PreferenceManager.getDefaultSharedPreferences(stat.getCtx()).getLong("playerId", 0);
			
			if(stat.isUploadOnly() && playerId > 0) {
				try {
					uploadUnfinishedStats(playerId, stat.getSimSerial());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The result is always null, so callers learn nothing about upload success.
		return null;
	}
	
	private synchronized boolean uploadUnfinishedStats(long playerId, String simSerial) throws IOException {
		SQLiteDatabase sqldb = null;
		Cursor cursor = null;
		HttpURLConnection conn = null;
		
		ArrayList<Integer> uploaded = new ArrayList<Integer>();

		try {
			sqldb = context.openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
			cursor = sqldb.query("stats_unfin", null, null, null, null, null, null);

			if(cursor != null) {
				// On an empty table moveToFirst fails and isFirst is false, so no request is sent.
				cursor.moveToFirst();
				
				if(cursor.isFirst()) {
					do {
						String cols[] = cursor.getColumnNames();
						StringBuffer buff = new StringBuffer();
						buff.append("playerId=");
						buff.append(playerId);
						buff.append("&");
												
						// The ID is kept for deletion and is also sent in the body, because the
						// column loop covers every column.
						int unfinId = cursor.getInt(cursor.getColumnIndex("unfinId"));
						
						// Only dt, hg and GUID are read as URL-encoded strings; every other column
						// is read as an int. For a row with unfinId 7 and score 12 and player 5,
						// the body is "playerId=5&unfinId=7&score=12&", trailing ampersand
						// included.
						for(int i=0; i<cols.length; i++) {
							buff.append(cols[i]);
							buff.append("=");
							if(cols[i].equals("dt") || cols[i].equals("hg") || cols[i].equals("GUID"))
								buff.append(URLEncoder.encode(cursor.getString(i)));
							else
								buff.append(cursor.getInt(i));
							
							buff.append("&");
						}
						
						byte[] bytes = buff.toString().getBytes();
					
						URL url;
						CribbageApp app = (CribbageApp) context.getApplicationContext();
						url = new URL("https://www.cardgame.example/controller_22.php?v=2.6.5&m=uStats&"
							+ "playerId=" + playerId + "&"
							+ "onlineVersion=" + Integer.toString(app.isOnlineVersion() ? 1 : 0) + "&"
							+ "useCount=" + Integer.toString(app.getUseCount()) + "&"
							+ "sdkInt=" + Integer.toString(app.getSdkInt()) + "&"	
							+ "store=" + "G");
						
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setDoInput(true);
						conn.setUseCaches(false);
						// Because compression is offered, the reader below must undo whichever
						// encoding the server reports.
						conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
						conn.connect();
						
						OutputStream out = conn.getOutputStream();
						out.write(bytes);
						out.flush();
						out.close();
						
						// A non-200 reply leaves the row in the table, so it is sent again on a
						// later run.
						if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = null;
							String contentEncoding = conn.getContentEncoding();
							if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
								in = new GZIPInputStream(conn.getInputStream());
						    }
						    else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
						    	in = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
						    }
						    else
						    {
						    	in = conn.getInputStream();
						    }
							BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);
			
							// rows the server acknowledged are removed locally afterwards
							String read;
							while((read=reader.readLine()) != null) {
								if(read.equalsIgnoreCase("Processed")) {
									uploaded.add(unfinId);
								}
							}
							reader.close();
						}
	
						conn.disconnect();
					} while(cursor.moveToNext());
				}
			}
		} catch (StackOverflowError e) {
			e.printStackTrace();
		} catch (IncompatibleClassChangeError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(cursor != null)
					cursor.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			if(sqldb != null)
				sqldb.close();
			
			if(conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Deletion runs after the finally block has closed the database, so deleteUploadedStats
		// opens it again.
		if(uploaded != null && uploaded.size() > 0)
			deleteUploadedStats(uploaded);
		
	    return true;
	}
	private void deleteUploadedStats(ArrayList<Integer> unfinIds) {
		SQLiteDatabase sqldb = null;

		try {
			sqldb = context.openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
			
			// Joins the IDs into a WHERE clause, for example 3, 7 and 9 give "unfinId IN (3,7,9)".
			String sql = "unfinId IN (";
			int cnt;
			for(cnt=0; cnt<unfinIds.size(); cnt++) {
				sql += (cnt == 0 ? "" : ",") + Integer.toString(unfinIds.get(cnt));
			}
			// After the loop cnt equals the list size, so an empty list skips the delete.
			if(cnt > 0)
				sqldb.delete("stats_unfin", sql + ")", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(sqldb != null)
				sqldb.close();
		}
	}

}
