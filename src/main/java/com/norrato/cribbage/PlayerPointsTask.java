/*
 * Posts the player's id, usage counters and current single and multiplayer points to a fixed
 * server endpoint off the UI thread, then parses a two-number reply and hands it back to the app
 * on the UI thread. doInBackground calls fetchPlayerPoints, which retries the request until a
 * response code is read or about ten seconds pass, with a ConnectionTimeoutTimer thread attached
 * to each attempt. onPostExecute applies the result only when it is non-null. The app reference is
 * the only shared state: it is read on the background thread and written on the main thread.
 */
package com.norrato.cribbage;

import android.os.AsyncTask;
import android.util.Log;

import com.norrato.cribbage.util.ConnectionTimeoutTimer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PlayerPointsTask extends AsyncTask<Void, Void, float[]> {

	/**
	 * May be null, in which case fetchPlayerPoints makes no request and returns null.
	 */
	private CribbageApp app;
	
	public PlayerPointsTask(CribbageApp theApp) {
		super();
		app = theApp;
	}
   
	private float[] fetchPlayerPoints() throws IOException {
		
		// Stays null after a non-200 response, a network exception or a reply with no matching
		// line, and onPostExecute then skips the update.
		float newPoints[] = null;

	    if (app != null) {
	    	long playerId = app.getMyPlayerID();
	    	float currentPoints = app.getSingePlayerPoints();
	    	float currentMultiPoints = app.getMultiPlayerPoints();
	    	
			Thread timerThread = null;
			HttpURLConnection conn = null;
			int responseCode = -1;
			
			long timeoutMillis = 10000;
			long opStartTime = System.currentTimeMillis();
			
			try {
				//Construct data
				
				String data = "";
				// Form-encoded pairs, each ending in '&', for example
				// "playerId=42&onlineVersion=1&...&multiPoints=12.5&".
				data += "playerId=" + playerId + "&";
				data += "onlineVersion=" + Integer.toString(app.isOnlineVersion() ? 1 : 0) + "&";
				data += "useCount=" + Integer.toString(app.getUseCount()) + "&";
				data += "sdkInt=" + Integer.toString(app.getSdkInt()) + "&";
				data += "store=" + "G" + "&";
				data += "points=" + Float.toString(currentPoints) + "&";
				data += "multiPoints=" + Float.toString(currentMultiPoints) + "&";
	            
	            final byte[] bytes = data.getBytes();
	            
	            //Connect for post
	            final URL url = new URL("https://www.cardgame.example/controller_22.php" + 
	            		"?v=" + "2.6.5" + "&" +
	            		"m=gPoints" + "&" +
	            		"playerId=" + playerId + "&" +
	            		"onlineVersion=" + Integer.toString(app.isOnlineVersion() ? 1 : 0) + "&" +
	            		"useCount=" + Integer.toString(app.getUseCount()) + "&" +
	            		"sdkInt=" + Integer.toString(app.getSdkInt()) + "&" +
						"store=" + "G");
                
                // Elapsed time is measured from opStartTime, taken before the first attempt, so
                // every retry shares one 10000 ms budget; an attempt that ends after that budget
                // ends the loop even if no code was read.
                int loopCounter = 0;
				long loopElapsedTime = 0;
                
				while (responseCode < 0 && loopElapsedTime < 10000) {
					
					// Before a retry, the previous attempt's timer is interrupted, its connection
					// is dropped and the loop waits 500 ms.
					if (loopCounter > 0) {
						log("Fetching response:" + responseCode + " loopCounter:" + loopCounter);
						
						//clean up the failed attempt before retrying
						if (timerThread != null) {
							try {
								timerThread.interrupt();
							} catch (Exception ex) {
								//ignore
							}
						}
					
						try {
							conn.disconnect();
						} catch (Exception ex2) {
							ex2.printStackTrace();
						}
						conn = null;
						
						System.gc();
						
						try {
							log("Sleeping...");
							Thread.sleep(500);
						} catch (final InterruptedException e) {
							//ignore
						}
					}
					
					// Only an IOException from getResponseCode leads to a retry; an exception from
					// connect or from writing the body jumps to the outer catch and ends all
					// attempts.
					conn = (HttpURLConnection) url.openConnection();
				    
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					
					// A new timer thread is started for each attempt, given the calling thread,
					// this connection and timeoutMillis; it is interrupted before the next attempt
					// and in finally.
					timerThread = new Thread(new ConnectionTimeoutTimer("getPlayerPoints", Thread.currentThread(), conn, timeoutMillis));
			    	timerThread.start();
			    	
					conn.setRequestMethod("POST");
	                conn.setDoOutput(true);
	                conn.setDoInput(true);
					// Asking for compressed bodies means the reader below must pick a decoder from
					// the Content-Encoding header.
					conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
	                conn.setUseCaches(false);
	                
	                conn.connect();
	                
	                final OutputStream output = conn.getOutputStream();
	                output.write(bytes);
	                output.flush();
	                output.close();
	                
					try {
						responseCode = conn.getResponseCode();
					} catch (final IOException e) {
						e.printStackTrace();
						responseCode = -1;
					}
					
					loopElapsedTime = System.currentTimeMillis() - opStartTime;
					
					loopCounter += 1;
				}

				// After the loop, the code may still be -1 because the time budget ran out, or it
				// may be a non-200 status.
				if (responseCode != HttpURLConnection.HTTP_OK) {
					log("Invalid response from server responseCode:" + responseCode);
					
				} else {
					
					final BufferedReader reader;
					String contentEncoding = conn.getContentEncoding();
					InputStream inputStream = null;
					
					if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(conn.getInputStream());
					} else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
						// Inflater(true) reads raw deflate data with no zlib header or checksum.
						inputStream = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
					} else {
						inputStream = conn.getInputStream();
					}
					
					reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
					
					String line = null;
					String lowercase = null;
					while ((line = reader.readLine()) != null) {
						
						log("Response:" + line);

						lowercase = line.toLowerCase();
						
						// A line such as "Processed|120.5|33" (the word is matched in any case)
						// splits on the literal pipe into [120.5, 33]; at least three fields are
						// required, and a later matching line overwrites an earlier one.
						if(lowercase.contains("processed") && line.contains("|")) {
							
							String values[] = line.split("\\|");
							if (values.length > 2) {
								newPoints = new float[2];
								newPoints[0] = Float.parseFloat(values[1]);
								newPoints[1] = Float.parseFloat(values[2]);
							}
						}
					}

					reader.close();
				}
						
			} catch (final SocketTimeoutException ste) {
				ste.printStackTrace();
				log("Failed to get player points from server due to SocketTimeoutException: " + ste.getMessage() + " - FAILED TO LOAD!!! *******");
				
			} catch (final StackOverflowError soe) {
				soe.printStackTrace();
				
			} catch (final IncompatibleClassChangeError icce) {
				icce.printStackTrace();
				
			} catch (final Exception e) {
				e.printStackTrace();
				
			} finally {
				// Runs on success and after any caught error, so the last attempt's timer and
				// connection are always released.
				if (timerThread != null) {
					try {
						timerThread.interrupt();
						timerThread = null;
					} catch (Exception ex) {
						//ignore
					}
				}
				
				if (conn != null) {
					try {
						conn.disconnect();
						conn = null;
					} catch (Exception ex2) {
						//ignore
					}
				}
			}
	    }
	    
	    return newPoints;
	}
	
	@Override
	protected float[] doInBackground(Void... arg0) {
		float newPoints[] = null;
		
		log("Checking for updated player points...");
    	
		try {
			newPoints = fetchPlayerPoints();
			
			if (newPoints == null) {
	    		log("Invalid points value returned - NULL response!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return newPoints;
	}
	
	@Override
	protected void onPostExecute(float[] pointsArray) {
    	// Runs on the UI thread and passes the two parsed fields in the order they appeared in the
    	// reply.
    	if (pointsArray != null) {
    		app.updatePlayerPoints(pointsArray[0], pointsArray[1]);
    	} else {
    		log("Skipping player points update as no valid return from server.");
    	}
	}
	
	/**
	 * Every message goes to debug level under one fixed tag.
	 */
	private static void log(String message) {
		Log.d("CribbagePro_gPoints", message);
	}
}
