/*
 * Runs in the background to ask a promotion server for a promo for this player, then hands the
 * result to the app on the UI thread. doInBackground reads the stored playerId. requestPromo posts
 * form data and parses a single pipe-separated response line into a PromoInfo. The promo image is
 * then downloaded, unless the promo is limited to devices lacking a package that turns out to be
 * installed. Any failure or rejection ends as null, which onPostExecute passes on just like a real
 * promo.
 */
package com.norrato.cribbage;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PromoTask extends AsyncTask<Void, Void, PromoInfo> {
	private CribbageApp app;
	/**
	 * When above zero, the request carries only this id; otherwise it carries app and device
	 * details.
	 */
	private int viewedPromo=0;	
	
	public PromoTask(CribbageApp app, int viewedPromo) {
		this.app = app;
		this.viewedPromo = viewedPromo;
	}
	
	private PromoInfo requestPromo(long playerId) {
		PromoInfo promo=null;
		HttpURLConnection connection = null;
		int responseCode = -1;
		long start = System.currentTimeMillis();
		long elapsed = 0;
		int loopCounter = 0;
		try {	
			StringBuffer pbuff = new StringBuffer();
			// The body is key=value pairs, each followed by '&', so a trailing '&' is always left
			// at the end.
			pbuff.append("playerId=").append(playerId).append("&");
			if (viewedPromo > 0) {
				pbuff.append("viewedPromo=").append(Integer.toString(viewedPromo)).append("&");
			}
			else {
				pbuff.append("onlineVersion=").append(Integer.toString(app.isOnlineVersion() ? 1 : 0)).append("&");
				pbuff.append("useCount=").append(Integer.toString(app.getUseCount())).append("&");			
				pbuff.append("sdkInt=").append(Integer.toString(app.getSdkInt())).append("&");			
				pbuff.append("store=").append("G").append("&");
		        // Non-short-circuit OR of two resource booleans: hdpi is 1 if either one is set.
		        int hdpi=(app.getResources().getBoolean(R.bool.use_xlarge) | app.getResources().getBoolean(R.bool.use_hdpi)) ? 1 : 0;
				pbuff.append("hdpi=").append(Integer.toString(hdpi)).append("&");
				pbuff.append("deviceType=1").append("&");
			}
			// Encoded once with the platform default charset and reused on every retry.
			byte[] pdata = pbuff.toString().getBytes();
			Log.d("CribbagePro_PROMO", "Fetching promo request: "+pbuff.toString());
			
			// playerId is sent in the query string as well as in the POST body.
			java.net.URL url = new java.net.URL("https://www.promo.example/promo/getPromo.php?playerId="+playerId);
			// Retries until any HTTP status is obtained or four seconds have passed; even an error
			// status ends the loop. Time is checked only after each attempt, so one attempt can
			// run past the limit. A failing connect or write throws out to the outer catch instead
			// of retrying; only a failed getResponseCode loops again.
			while (responseCode < 0 && elapsed < 4*1000) {
				// Before each retry, the previous connection is dropped and the thread waits 500
				// ms.
				if (loopCounter > 0) {
					Log.d("CribbagePro_PROMO", "Fetching promo response:"+responseCode+" loopCounter:"+loopCounter);				
					try {
						connection.disconnect();
					}
					catch (Exception e2) {
						e2.printStackTrace();
					}
					connection = null;
					try {
				    	System.gc();
			            Log.d("CribbagePro_PROMO", "Sleeping...");
			            Thread.sleep(500);			
					}
					catch (InterruptedException e) {
					}
				}
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(false);
				connection.setRequestProperty("Accept-Encoding", "gzip, deflate");			
				connection.connect();
				OutputStream out = connection.getOutputStream();
				out.write(pdata);
				out.flush();
				out.close();
				try {
					responseCode = connection.getResponseCode();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				elapsed = System.currentTimeMillis() - start;
				loopCounter++;
			}
			
			//response
			if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader rd=null;
					String line = "";
				    String contentEncoding = connection.getContentEncoding();
				    InputStream inStream = null;
			        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			            inStream = new GZIPInputStream(connection.getInputStream());
			        else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate"))
			            inStream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
			        else
			            inStream = connection.getInputStream();				
	                rd = new BufferedReader(new InputStreamReader(inStream), 8192);
					// Only the first line is read. Example:
					// 'true|7|img|text|url|pkg|name|date|flavor|1' gives id 7 and
					// forPackageNotFoundOnly true. Fewer than ten fields or a non-numeric id
					// throws and ends as null, and a 'true' line with no '|' also gives null.
					if ((line = rd.readLine()) != null) {
						Log.d("CribbagePro_PROMO", " response:"+line);
						if (line.startsWith("true")) {
							try {
								if (line.contains("|")) {
									String[] parts=line.split("\\|");
									int promoId=Integer.parseInt(parts[1]);
									String promoImage=parts[2];
									String promoText=parts[3];
									String promoURL=parts[4];
									String promoPackageName=parts[5];
									String promoAppName=parts[6];
									String promoDate=parts[7];
									String promoFlavor=parts[8];
									boolean forPackageNotFoundOnly=false;
									if (Integer.parseInt(parts[9])==1) {
										forPackageNotFoundOnly=true;
									}
									promo=new PromoInfo(promoId, promoImage, promoText, promoURL, promoPackageName, promoAppName, promoDate, promoFlavor, forPackageNotFoundOnly);
								}
								else {
									promo=null;
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								promo=null;
							}
						}
						else {
							promo=null;
						}
					}
					if (rd != null)
						rd.close();
			}
		 	else {
		 		//error
		 		promo=null;
		 		Log.d("CribbagePro_PROMO", " invalid response from server responseCode:"+responseCode);				
		 	}
		} catch (StackOverflowError | IncompatibleClassChangeError | Exception e) {
			e.printStackTrace();
			promo=null;
		}
		finally {
			if (connection != null)
				try {connection.disconnect();}
				catch (Exception e) {e.printStackTrace();}
		}
		return promo;
	}
	
	@Override
	protected PromoInfo doInBackground(Void... params) {
	    Log.d("CribbagePro_PROMO", "Checking for promo...");
	    PromoInfo promo = null;
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	    // A missing or non-positive playerId skips the network entirely and yields null.
	    long playerId=prefs.getLong("playerId", 0);
	    if (playerId > 0) {
	    	try {
	    		promo = requestPromo(playerId);
	    		//loaded promo info now fetch promo image if available
	    		if (promo != null && promo.getPromoImageURL() != null) {
	    			boolean packageExists=false;
	    			// For a promo limited to devices without its package, finding that package
	    			// through getPackageInfo suppresses the promo. Otherwise packageExists stays
	    			// false and the image loads.
	    			if (promo.isForPackageNotFoundOnly()) {
						PackageManager pm = app.getPackageManager();
						try {
							pm.getPackageInfo(promo.getPromoPackageName(), 0);
							//successfully found the package on the device...
							packageExists=true;
						}
						catch (PackageManager.NameNotFoundException e) {
						}
	    			}
	    			if (!packageExists) {
		    			// The image is loaded here on the background thread, so onPostExecute
		    			// receives the promo with its image already set.
		    			promo.setLoadedPromoImage(ImageLoader.loadBitmapFromURL(app, promo.getPromoImageURL()));
		    			Log.d("CribbagePro_PROMO", "Promo load image completed.");
	    			}
	    			else {
		    			Log.d("CribbagePro_PROMO", "Package for Promo Exists!");
	    				promo=null;
	    			}
	    		}
	    		else {
		    		Log.d("CribbagePro_PROMO", "Invalid promo!");
	    			promo=null;
	    		}
			}
	    	catch (Exception e) {
	    		e.printStackTrace();
			}
	    }
	    return promo;
	}
	
	@Override
	protected void onPostExecute(PromoInfo result) {
		// Called on the UI thread, and null is passed through as well, so the app is also told
		// when no promo is available.
		app.setAvailablePromo(result);
	}
}
