/*
 * Registers a player account with the game server off the UI thread and shows a progress dialog
 * while it runs. onPreExecute shows the dialog, and doInBackground calls register repeatedly until
 * one of three things happens: the server gives a conclusive answer, the activity starts
 * finishing, or about six seconds pass. onPostExecute then dismisses the dialog. register posts
 * the player's fields as a form body and turns the server's text reply into an integer code. It
 * also stores any player id the reply carries in registeredPlayerId. Codes of 99 and above are
 * retried, and lower codes come from the server's reply.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.norrato.cribbage.model.Player;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class RegistrationTask extends AsyncTask<Player, Integer, Integer> {	
	
	/**
	 * Used to show the dialog and, in the retry loop, to stop work once the activity is finishing.
	 */
	protected Activity activity;
	protected ProgressDialog progressDialog;
	/**
	 * Stays 0 unless a reply line carries a third field that parses as a long; a parse failure
	 * resets it to 0.
	 */
	protected Long registeredPlayerId;
	
	public RegistrationTask(Activity activity) {
		Log.d("CribbagePro_Register", "Building Registration...");
		this.activity = activity;
		registeredPlayerId = 0L;
	}
	
	@Override
	protected void onPreExecute() {
		Log.d("CribbagePro_Register", "Setting up progress dialog...");
		// The null check keeps a second call from stacking another dialog, and no dialog is shown
		// on a finishing activity.
		if (progressDialog == null && !activity.isFinishing()) {
			progressDialog = ProgressDialog.show(activity, null, "Registering your account...");
		}
	}
	
	/**
	 * Returns 199 when the connection fails, something throws, or the HTTP status is not 200. It
	 * returns 99 when the body held no result line, and otherwise the number from the last
	 * "Processed" or "FAILED" line read.
	 */
	private int register(Player player) throws IOException {
    	
		long playerId = player.getPlayerId();
		String name = player.getName();
		String password = player.getPassword();
		String email = player.getEmail();
		final String simSerial = player.getSimSerial();
		
    	HttpURLConnection c = null;
    	int code = 199;
    	try {
    		StringBuilder sbUrl = new StringBuilder();
            sbUrl.append("https://www.game-server.example/");
            sbUrl.append("controller_22.php?v=");
            sbUrl.append("2.6.5");
            sbUrl.append("&m=registerPlayer&playerId=");
            sbUrl.append(playerId);
            
            URL url = new URL(sbUrl.toString());
            
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setUseCaches(false);
            c.setRequestProperty("Connection", "Keep-Alive");
            c.setRequestProperty("Accept-Encoding", "gzip, deflate");
            
            StringBuilder sbParams = new StringBuilder();
            // The signature is computed from the SIM serial alone.
            String sig = CryptoUtils.encrypt("Crib" + simSerial, simSerial);
            
            sbParams.append("playerId=").append(playerId).append("&").append("sig=").append(sig).append("&");
            sbParams.append("name=").append(URLEncoder.encode(name)).append("&");
            sbParams.append("password=").append(URLEncoder.encode(password)).append("&");
            sbParams.append("email=").append(URLEncoder.encode(email)).append("&");  
            
            // OAuth values are sent only when an application id is set; the other OAuth fields,
            // both dates included, must then be non-null, or encoding or formatting throws and the
            // attempt returns 199.
            if (player.getOauthApplicationId() != null) {
	            sbParams.append("oauth_applicationid=").append(URLEncoder.encode(player.getOauthApplicationId())).append("&");
	            sbParams.append("oauth_userid=").append(URLEncoder.encode(player.getOauthUserId())).append("&");
	            sbParams.append("oauth_token=").append(URLEncoder.encode(player.getOauthToken())).append("&");
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            sbParams.append("oauth_expires=").append(URLEncoder.encode(sdf.format(player.getOauthExpires()))).append("&");
	            sbParams.append("oauth_lastrefresh=").append(URLEncoder.encode(sdf.format(player.getOauthLastRefresh()))).append("&");
            }
            
            byte[] paramData = sbParams.toString().getBytes();
            
            c.connect();
	        
            DataOutputStream requestStream = new DataOutputStream(c.getOutputStream());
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
	            	// Passing true makes the Inflater expect a raw deflate stream without the zlib
	            	// header and checksum.
	            	inputStream = new InflaterInputStream(c.getInputStream(), new Inflater(true));
	            } else {
	            	inputStream = c.getInputStream();
	            }
	            
	            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream), 8192);
	
	            // Marks an OK response with no result yet; if no recognised line follows, the
	            // caller retries, since 99 is in its retry range.
	            code = 99;
	            String line;
	            int failureCode;
	            // Read until the server reports a result code of 0 or the response ends
	            while ((line = rd.readLine()) != null && code != 0) {
	            	// For example "Processed|0|1234" splits into three fields, giving code 0 and
	            	// registeredPlayerId 1234, which ends the loop. A "Processed" line with no "|"
	            	// throws on splitLine[1], and the outer catch turns that into 199.
	            	if (line.startsWith("Processed")) {
	            		String[] splitLine = line.split("\\|");
	            		failureCode = Integer.parseInt(splitLine[1]);
	            		code = failureCode;
	            		if (splitLine.length>2) {
	            			try {
	            			registeredPlayerId = Long.parseLong(splitLine[2]);
	            			} catch (Exception e) {
	            				e.printStackTrace();
	            				registeredPlayerId = 0L;
	            			}
	            		}
	            	} else if (line.startsWith("FAILED")) {
	            		// A bare "FAILED" line leaves the code unchanged, so it stays 99 unless
	            		// another line sets it.
	            		if (line.contains("|")) {
		            		String[] splitLine = line.split("\\|");
		            		failureCode = Integer.parseInt(splitLine[1]);
		            		code = failureCode;
	            		}
	            	}
	            }
	            
	            rd.close();
            }
    	} catch (IncompatibleClassChangeError e) {
    		// Caught on its own because it is an Error, which the Exception catch below would not
    		// see.
    		code = 199;
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    		code = 199;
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

    	
    	return code;
    }
	
	@Override
	protected Integer doInBackground(Player... players) {
		Integer code = 99;
		long now = System.currentTimeMillis();
		long waitTime = 0;
		int iterations = 0;
		Log.d("CribbagePro_Register", "Starting registration loop");
		// Retry while the result is an error code, for up to 6s, unless the activity is finishing
		while (code >= 99 && waitTime < 6000 && !activity.isFinishing()) {
			if (activity.isFinishing()) {
				return 99;
			}
			if (iterations>0) {
				try {
					Log.d("CribbagePro_Register", "Sleeping...");
					Thread.sleep(1000); // 1s pause/delay in between loops
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (code != 0 && !activity.isFinishing()) {
				try {
					// Only the first player passed to execute is registered.
					code = register(players[0]);
				} catch (IOException e) {
					code = 199;
					e.printStackTrace();
				}
			}
			// Elapsed time is checked only after each attempt, so quick attempts give about six
			// tries one second apart, while a slow attempt can push the total past six seconds.
			waitTime = System.currentTimeMillis() - now;
			iterations++;
		}
		
		Log.d("CribbagePro_Register", "Done trying registration loop with wait of:" + waitTime);
		
		return code;
	}
	
	@Override
    public void onPostExecute(Integer returnCode) {
        
        // The result code is not used here; only the dialog is closed.
        dismissProgress();
        
    }
	
	protected void dismissProgress() {
		// Clearing the field makes repeat calls harmless, and any failure from dismiss is logged
		// and ignored.
		if (progressDialog!=null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog=null;
		}
	}

}
