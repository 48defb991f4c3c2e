/*
 * Uploads locally stored game statistics in the background. For each Stat passed in, it reads the
 * player id from the default shared preferences. If that id is positive and the stat reports a
 * valid device, it reads every row of the private "stats" table that has uploaded=0 and POSTs each
 * row not played against a human as a form-encoded body. Rows whose server reply contains
 * "processed" are collected by statId, then flagged uploaded and deleted. The context field, taken
 * from each Stat, is the shared state that the upload and removal methods depend on.
 */
package com.norrato.cribbage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.norrato.cribbage.model.OpponentType;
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

public class StatUploadTask extends AsyncTask<Stat, Integer, Long> {
 
	/**
	 * Taken from the Stat being processed and null until then, so uploadStats and
	 * removePostedStats only work after doInBackground has set it.
	 */
	private Context context = null;
	
	/**
	 * Each Stat supplies only the context, the device check and the SIM serial; the rows sent come
	 * from the database, so each qualifying Stat triggers a full pass over all pending rows. The
	 * result is always null.
	 */
	protected Long doInBackground(Stat... stats) {
        int count = stats.length;
        for (int i = 0; i < count; i++) {
            Log.d("CribbagePro_PostStat", "Uploading stats...");
            
        	Stat stat = stats[i];
        	context = stat.getCtx();
        	long playerId = 0;
        	
        	SharedPreferences systemPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // getLong throws ClassCastException when the key was stored as an int; the catch
                // reads it as an int and rewrites it as a long so later reads succeed. A missing
                // key yields 0, which skips the upload.
                playerId = systemPrefs.getLong("playerId", 0L);
            } catch (Exception e) {
                playerId = systemPrefs.getInt("playerId", 0);
                try {
                    SharedPreferences.Editor editor = systemPrefs.edit();
                    editor.remove("playerId");
                    editor.putLong("playerId", playerId);
                    editor.commit();
                } catch (Exception e2) {
                	// A failed rewrite is ignored; the int value already read is still used for
                	// this pass.
                	;
                }
            }
            
        	Log.d("CribbagePro_PostStat", "Check for stats with playerId:" + playerId + " validDevice:" + stat.isValidDevice());
        	if (playerId > 0 && stat.isValidDevice()) {
        		if (playerId > 0) {
            		try {
						uploadStats(playerId, stat.getSimSerial());
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}
        	}
        }
        return null;
    }
    
	/**
	 * Every path that finishes returns true, because errors inside the try are printed rather than
	 * thrown. Because removal runs after the finally, stats confirmed before a later error are
	 * still removed.
	 */
	private synchronized boolean uploadStats(long playerId, String simSerial) throws IOException {
		
		ArrayList<SimpleArrayMap<String, Object>> stats = null;
		ArrayList<Integer> postedStats = new ArrayList<Integer>();
		StringBuffer sb = null;
		Cursor cursor = null;
		String[] colNames = null;
		SimpleArrayMap<String, Object> stat = null;
		HttpURLConnection connection = null;
		OutputStream os = null;
		String urlString = null;
		URL url = null;
		InputStream is = null;
		BufferedReader br = null;
		String line = null;
		
		SQLiteDatabase database = null;            
        Log.d("CribbagePro_PostStat", "Check for stats to POST...");
        try {
			database = context.openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
			cursor = database.query("stats", null, "uploaded=0", null, null, null, null);
				
			stats = new ArrayList<SimpleArrayMap<String, Object>>();
			if (cursor != null) {
		        cursor.moveToFirst();
		        // On an empty cursor moveToFirst finds no row and isFirst is false, so the loop is
		        // skipped and no stats are posted.
		        if (cursor.isFirst()) {
		        	do {
		        		colNames = cursor.getColumnNames();
		        		stat = new SimpleArrayMap<String, Object>();
		        		for (int i = 0; i < colNames.length; i++) {
		        			// Only these three columns are read as strings; every other column is
		        			// read as int and later cast back to Integer, so a new non-text column
		        			// must hold int values.
		        			if (colNames[i].equals("dt") || colNames[i].equals("hg") || colNames[i].equals("GUID")) {
		        				stat.put(colNames[i], cursor.getString(i));
		        			} else {
		        				stat.put(colNames[i], cursor.getInt(i));
		        			}
		        		}
		        		stats.add(stat);
                    } while (cursor.moveToNext());
                }
            }
			
			if (cursor != null) {
                try {
                	// The handles are closed and nulled here, so the database is not held open
                	// during the network calls and the finally block does not close them twice.
                	cursor.close();
                } catch (Exception e2) {
                	;
                }
                cursor = null;
            }
        	if (database != null) {
                try {
                	database.close();
                } catch (Exception e2) {
                	;
                }
                database = null;
            }
			
			Log.d("CribbagePro_PostStat", "Done checking for stats to post.");
	        if (stats != null && stats.size() > 0) {
	        	for (int i = 0; i < stats.size(); i++) {
	        		
		        	Log.d("CribbagePro_PostStat", "Trying to POST a stat...");
		        	stat = stats.get(i);
		        	
		        	// Rows against human opponents are never sent and keep uploaded=0, so they
		        	// stay in the table across runs.
		        	if ((Integer)stat.get("opponentType") != OpponentType.HUMAN.ordinal()) {
		        		
			        	sb = new StringBuffer();
		        		sb.append("playerId=");
		        		sb.append(playerId);
		        		sb.append("&");
		        		
		        		// Kept so the row can be marked once the server confirms it.
		        		int statId = (Integer)stat.get("statId");
		        		
		        		int count = stat.size();
		        		// Example: playerId 42 and a row with statId 7 and dt "a b" give a body
		        		// such as "playerId=42&statId=7&dt=a+b&". Every pair, the last included,
		        		// is followed by '&', and the pairs come in the map's key order.
		        		for (int j = 0; j < count; j++) {
		        			String colName = stat.keyAt(j);
		        			sb.append(colName);
		        			sb.append("=");
		        			if (colName.equals("dt") || colName.equals("hg") || colName.equals("GUID")) {
		        				sb.append(URLEncoder.encode((String)stat.get(colName)));
		        			} else {
		        				sb.append((Integer)stat.get(colName));
		        			}
		        			sb.append("&");
		        		}
			        	
			        	// getBytes uses the platform default charset; the encoded values are plain
			        	// ASCII after URL encoding.
			        	final byte[] b = sb.toString().getBytes();
			        	
			        	
			        	CribbageApp cribbageApp = (CribbageApp) context.getApplicationContext();
		            
			        	connection = null;
			            // The query string carries the player id and app details from CribbageApp:
			            // the online flag as 1 or 0, the use count and the SDK level.
			            urlString = "https://api.cardgame.example/controller_22.php?v=2.6.5&m=stats&playerId=" + playerId + "&" +
								"onlineVersion=" + Integer.toString(cribbageApp.isOnlineVersion() ? 1 : 0) + "&" +
								"useCount=" + Integer.toString(cribbageApp.getUseCount()) + "&" +
								"sdkInt=" + Integer.toString(cribbageApp.getSdkInt()) + "&" +
								"store=" + "G";

			            url = new URL(urlString);
			            connection = (HttpURLConnection) url.openConnection();
			            connection.setRequestMethod("POST");
			            connection.setDoOutput(true);
			            connection.setDoInput(true);
			        
			        	// Compressed replies are requested; the branch below picks the decoding
			        	// stream from Content-Encoding. Inflater(true) expects raw deflate data
			        	// without a zlib header.
			        	connection.setRequestProperty ( "Accept-Encoding", "gzip, deflate" );
			        	connection.setUseCaches(false);
			        	connection.connect();
			        
			        	os = connection.getOutputStream();
			        	os.write(b);
			        	os.flush();
			        	os.close();
			        
			        	// A non-200 reply leaves the row unconfirmed, so it stays pending for a
			        	// later run.
			        	int responseCode = connection.getResponseCode();
			        	if (responseCode == HttpURLConnection.HTTP_OK) {
			        		
			        		         String contentEncoding = connection.getContentEncoding();

			        		         if ( null != contentEncoding && contentEncoding.equalsIgnoreCase( "gzip" ) ) {
			        		            is = new GZIPInputStream(connection.getInputStream());
			        		         }
			        		         else if ( null != contentEncoding && contentEncoding.equalsIgnoreCase( "deflate" ) ) {
			        		            is = new InflaterInputStream( connection.getInputStream(), new Inflater(true));
			        		         }
			        		         else {
					            is = connection.getInputStream();
			        		         }

					            // retrieve response from server
					            br = new BufferedReader( new InputStreamReader(is), 8192 );
					    
					            line = null;
					            // Any line containing "processed", in any letter case, confirms
					            // the stat. Several such lines add the same id more than once,
					            // which only repeats the update.
					            while ((line = br.readLine()) != null) {
					                // look for the word processed
					                if (line.toLowerCase().contains("processed")) {
					                	Log.d("CribbagePro_PostStat", "Stat POSTED:" + statId);
					                	postedStats.add(statId);
					                }
					            }
					            br.close();
			        		
		        			
			        	}
			        	// Each connection is disconnected after its own stat; the finally
			        	// disconnects the last one again.
			        	connection.disconnect();
		        	}
		        }
	        }
			
		} catch (IncompatibleClassChangeError e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releases anything still open when an exception skipped the normal close above.
			if (cursor != null) {
                try {
                	cursor.close();
                } catch (Exception e) {
                	;
                }
            }
        	if (database != null) {
                try {
                	database.close();
                } catch (Exception e) {
                	;
                }
            }
        	if (connection != null) {
                try {
                	connection.disconnect();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
		}
		
        // postedStats is created at the start and never null here; the removal step is skipped
        // when nothing was confirmed.
        if (postedStats != null && postedStats.size() > 0) {
        	removePostedStats(postedStats);
        }
		
		return true;
		
		
	}
	
	/**
	 * Sets uploaded=1 on each confirmed statId, then deletes every row with uploaded=1, including
	 * rows flagged earlier. An exception stops the updates part way, but the database is still
	 * closed.
	 */
	private void removePostedStats(ArrayList<Integer> postedStats) {
		SQLiteDatabase database = null;            
        Log.d("CribbagePro_PostStat", "Removing posted stats...");
		try {
			database = context.openOrCreateDatabase("db_stats", Context.MODE_PRIVATE, null);
			ContentValues values = new ContentValues();
			values.put("uploaded", 1);
			for (int i = 0; i < postedStats.size(); i++) {
				database.update("stats", values, "statId=" + Integer.toString(postedStats.get(i)), null);
			}
			
			database.delete("stats", "uploaded=1", null);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (database != null) {
                try {
                	database.close();
                } catch (Exception e) {
                	;
                }
            }
		}
	}
}
