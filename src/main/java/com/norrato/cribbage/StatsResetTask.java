/*
 * Asks the game server to reset a player's statistics in a background task, retrying failed
 * attempts for up to about ten seconds. resetStats makes one signed POST and maps the text reply
 * to a code. -199 means no result and should be retried, a negative failure code comes from a
 * "FAILED" line, and zero or a positive value comes from a "Processed" line. doInBackground loops
 * over resetStats, and onPostExecute logs the final code and closes any progress dialog.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class StatsResetTask extends AsyncTask<Void, Integer, Integer> {	
	
	private long playerId;
	private String simSerial, password;
    private ProgressDialog progressDialog;
	
	StatsResetTask (long playerId, String password, String simSerial) {
		this.playerId = playerId;
		this.simSerial = simSerial;
		this.password = password;
	}
	
	@Override
	protected void onPreExecute() {
		// The framework calls this no-argument form, which passes null, so no dialog appears
		// unless a caller invokes onPreExecute(Activity) itself with a live activity.
		onPreExecute(null);
	}
	
	protected void onPreExecute(Activity activity) {
		Log.d("CribbagePro_Upd", "Setting up progress dialog...");
		if (activity != null && progressDialog == null && !activity.isFinishing()) {
			progressDialog = ProgressDialog.show(activity, null, "Updating your account...");
		}
	}
	
	/**
	 * Each call opens its own connection and always disconnects it; -199 is the only result the
	 * retry loop repeats on.
	 */
	private int resetStats() {
    	
		log("Uploading player data to server for stat reset...");
		
    	HttpURLConnection c = null;
    	int code = -199;
    	try {
            String sig = CryptoUtils.encrypt("Crib" + simSerial, simSerial);
            String queryParams = "playerId=" + playerId + "&sig=" + sig;
    		// A null password is stored back as empty, so later attempts send "" too.
    		if (this.password == null) {
    			this.password = "";
    		}
            // The player id and signature go in both the query string and the body; the body also
            // carries the password and the device serial.
            String postData = "playerId=" + playerId + "&password=" + URLEncoder.encode(this.password) + "&devId=" + simSerial + "&sig=" + sig;
    		
    		StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("https://www.game-server.example/");
            sbUrl.append("controller_22.php?v=");
            sbUrl.append("2.6.5");
            sbUrl.append("&m=accStatReset&");
            sbUrl.append(queryParams);
            
            URL url = new URL(sbUrl.toString());
            
            c = (HttpURLConnection) url.openConnection();
            
            // With both timeouts at 8s, one attempt can take up to about 16s, longer than the
            // whole retry window.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setUseCaches(false);
            c.setRequestProperty("Connection", "Keep-Alive");
            c.setRequestProperty("Accept-Encoding", "gzip, deflate");
            
            c.connect();
	        
            DataOutputStream requestStream = new DataOutputStream(c.getOutputStream());
            byte[] paramData = postData.getBytes();
            requestStream.write(paramData);
            requestStream.flush();
            requestStream.close();
            
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
            
	            InputStream inputStream = null;
	            
	            // Handle HTTP compression
	            String encoding = c.getContentEncoding();
	            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
	            	inputStream = new GZIPInputStream(c.getInputStream());
	            } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
	            	inputStream = new InflaterInputStream(c.getInputStream(), new Inflater(true));
	            } else {
	            	inputStream = c.getInputStream();
	            }
	            
	            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 8192);
	
	            // -1 means no result yet and keeps the loop reading; the first "Processed" or
	            // "FAILED" line replaces it, so later lines are ignored.
	            code = -1;
	            String line;
	            int failureCode = 0;
	            while ((line = rd.readLine()) != null && code == -1) {
	            	// For example "Processed|5" gives 5 and a bare "Processed" gives 0; a
	            	// non-numeric field also yields 0 rather than a retry.
	            	if (line.startsWith("Processed")) {
	            		try {
	            			if (line.contains("|")) {
	            				String[] splitLine = line.split("\\|");
	            				failureCode = Integer.parseInt(splitLine[1]);
	            				code = failureCode;
	            			} else {
	            				code = 0;
	            			}
	            		} catch (Exception e) {
	            			e.printStackTrace();
	            			code = 0;
	            		}
	            	} else if (line.startsWith("FAILED")) {
	            		// For example "FAILED|3" gives -3 and a bare "FAILED" gives -99, and
	            		// neither is retried. A non-numeric field here throws to the outer catch
	            		// and ends as -199, which is retried.
	            		if (line.contains("|")) {
		            		String[] splitLine = line.split("\\|");
		            		failureCode = Integer.parseInt(splitLine[1]);
		            		code = -failureCode;
	            		} else {
	            			code = -99;
	            		}
	            	}
	            }
	            
	            rd.close();
            }
    	} catch (SocketTimeoutException e) {
    		e.printStackTrace();
    		code = -199;
    	} catch (IncompatibleClassChangeError e) {
    		e.printStackTrace();
    		code = -199;
    	} catch (Exception e) {
    		e.printStackTrace();
    		code = -199;
    	} finally {
    		try {
	    		if (c!=null)
	            {
	                c.disconnect();
	            }
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// No result line was read
    	if (code == -1) {
    		code = -199;
    	}
    	return code;
    }
	
	@Override
	protected Integer doInBackground(Void... params) {
		Integer code = -199;
		long now = System.currentTimeMillis();
		long waitTime = 0;
		int iterations = 0;
		// Elapsed time is checked only after each attempt, so the last attempt may end well past
		// 10s.
		while (code <= -199 && waitTime < 10000) { // 1st condition is the error condition, 2nd condition is if done retrying for 10s
			if (iterations>0) {
				try {
					Thread.sleep(500); // 500ms pause/delay in between loops
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				code = resetStats();
			} catch (Exception e) {
				e.printStackTrace();
				code = -199;
			}
			waitTime = System.currentTimeMillis() - now;
			iterations++;
		}
		return code;
	}
	
	@Override
    public void onPostExecute(Integer returnCode) {
        log("Account Update stats reset onPostExecute failureCode:" + returnCode);
        dismissProgress();
    }
	
	protected void dismissProgress() {
		if (progressDialog!=null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog=null;
		}
	}
	
	private static void log(String s) {
		Log.d("CribbagePro_Upd", s);
	}
	
}
