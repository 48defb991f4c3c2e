/*
 * Fetches an authentication token by POSTing the account id, URL-encoded password and device
 * details to a fixed HTTPS endpoint, retrying until an HTTP response code is read or 15 seconds
 * have passed. On HTTP 200 the body is decompressed according to its Content-Encoding and read
 * line by line for a "Processed|code|token" or "FAILED|code" line, which sets an internal result
 * code. That code is then turned into either the trimmed token or one of four exception types.
 */
package com.norrato.cribbage;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AuthTokenFetcher {
	private static void logMessage(String message){
		Log.d("CribbagePro_Auth", message);
	}

	/**
	 * Blocks on network I/O and sleeps between retries, so it has to be called off the Android
	 * main thread.
	 */
	public static String getToken(long id, String password, boolean onlineVersion, int deviceUseCount, int deviceOsVersion, boolean fbLinked, String deviceUid) throws AccountNotActiveException, 
																																			 AccountTempLockException,
																																			 InvalidPasswordException, SocketTimeoutException{
		HttpURLConnection urlConnection = null;
		String authToken = null;
		long authCode = -1;//0 = success, -1 = no result yet, other values are error codes
		long startTime = System.currentTimeMillis();
		long elapsedTime=0;
		int loopCounter = 0;
		int responseCode = -1;
		
		try {
			URL url = new URL("https://www.auth-server.example/authtoken_2.php?v="+"2.6.5"+"&i="+id+"&"+"v="+"2.6.5"+"&"+
					"onlineVersion="+Integer.toString(onlineVersion ? 1:0)+"&"+"useCount="+Integer.toString(deviceUseCount)+"&"+
					"sdkInt="+Integer.toString(deviceOsVersion)+"&"+"store="+"G");
	        byte[] requestParams = ("i="+id+"&"+"p="+URLEncoder.encode(password, "UTF-8")+"&"+"onlineVersion="+Integer.toString(onlineVersion ? 1:0)+"&"+
	        		"useCount="+Integer.toString(deviceUseCount)+"&"+"sdkInt="+Integer.toString(deviceOsVersion)+"&"+"store="+"G"+"&"+
	        		"fb="+Integer.toString(fbLinked ? 1 : 0)+"&v="+"2.6.5"+"&d="+deviceUid).getBytes();
			logMessage("Fetching authToken...");
			// Loops only while no response code has been read. A failed connect leaves
			// responseCode at -1, so the loop tries again. elapsedTime is updated in the finally
			// block, so one attempt that blocks for its full 15000 ms timeout still ends the loop
			// once it returns.
			while((responseCode < 0) && (elapsedTime < 15000)){
				try {
					logMessage("Fetching authToken response:"+responseCode+" loopCounter:"+loopCounter);
					// Before each retry the previous connection is dropped and the thread waits
					// 500 ms, which spaces the attempts out.
					if (loopCounter > 0){
						if (urlConnection != null){
							try{urlConnection.disconnect();}catch(Exception e){e.printStackTrace();}
						}
						urlConnection = null;
						System.gc();
						try {
							logMessage("Sleeping...");
							Thread.sleep(500);
						}catch (InterruptedException e) { e.printStackTrace();}
					}
					
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(15000);
					urlConnection.setReadTimeout(15000);
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(false);
					urlConnection.setRequestProperty("Connection", "Keep-Alive");
					urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
					boolean connected = false;
					try{
						urlConnection.connect();
						connected = true;
					}catch(Exception e){e.printStackTrace();}
					if (connected){
						// The body is written only after a successful connect. An IOException from
						// this write is not caught inside the loop and goes to the outer catch,
						// leaving authCode at -1.
						urlConnection.getOutputStream().write(requestParams);
						try{
							responseCode = urlConnection.getResponseCode();
						}catch (SocketTimeoutException e) {
							e.printStackTrace();
							responseCode = -1;
							// A read timeout records -9, which the end of the method turns into
							// SocketTimeoutException.
							authCode = -9;
						}catch (IOException e) {
							e.printStackTrace();
							responseCode = -1;
						}
					}
				}finally {
					long currentTime = System.currentTimeMillis();
					loopCounter++;
					elapsedTime = currentTime - startTime;
				}
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in;
				String contentEncoding = urlConnection.getContentEncoding();
				if(null!=contentEncoding&&contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(urlConnection.getInputStream());
				}else if(null!=contentEncoding&&contentEncoding.equalsIgnoreCase("deflate")){
					// nowrap=true makes the Inflater expect raw deflate data with no zlib header.
					Inflater decompresser = new Inflater(true);
					in = new InflaterInputStream(urlConnection.getInputStream(), decompresser);
				}else {
					in = urlConnection.getInputStream();
				}
				BufferedReader reader = null;
				try{
					reader = new BufferedReader(new InputStreamReader(in), 8 * 1024);
					String line = null;
					// Reading stops at the first line that moves authCode away from -1, and any
					// later lines are ignored.
					while ((line = reader.readLine()) != null && authCode == -1){
						// the token line is not written to the log
						logMessage("Processing line:"+(line.startsWith("Processed") ? "Processed" : line));
						if (line.startsWith("Processed")){
							try{
								if (line.contains("|")){
									// For example, "Processed|0|abc" splits into [Processed, 0,
									// abc], giving authCode 0 and token "abc". "Processed|7" gives
									// 7, which is negated to -7 and later selects
									// InvalidPasswordException.
									String[] elements = line.split("\\|");
									authCode = Long.parseLong(elements[1]);
									if (authCode == 0){
										//use this authToken
										authToken = elements[2];
									}else{
										authCode *= -1;
									}
								}else{
									// A Processed line with no separator records -2. So does a bad
									// number or a missing token field, through the catch below. At
									// the end -2 becomes AccountNotActiveException(0).
									authCode = -2;
								}
							}catch (Exception e){
								e.printStackTrace();
								authCode = -2;
							}
						}else if (line.startsWith("FAILED")){
							logMessage("AuthToken failed:"+line);
							if (line.contains("|")){
								String[] elements = line.split("\\|");
								// "FAILED|8" gives -8, which maps to AccountTempLockException. A
								// non-numeric code here is caught by the enclosing catch, so
								// authCode stays -1.
								authCode = Long.parseLong(elements[1]) * -1;
							}else{
								authCode = -99;
							}
						}
					}
				}catch (SocketTimeoutException e) {
					e.printStackTrace();
					authCode = -9;
				}catch (Exception e) {
					e.printStackTrace();
				}finally{
					if (reader != null) {
						try{
							reader.close();
						}catch (Exception e){e.printStackTrace();}
					}
					if (in != null){
						try{in.close();}catch(Exception e){e.printStackTrace();}
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			authToken = null;
		}finally {
			if (urlConnection != null){
				try{urlConnection.disconnect();}catch(Exception e){e.printStackTrace();}
			}
		}
		// authCode -1 means no usable result line was read, and it falls through to the last
		// branch.
		if (authCode == -7){
			throw new InvalidPasswordException();
		}else if (authCode == -8){
			throw new AccountTempLockException();
		}else if (authCode == -9){
			//looks like we timed out before getting a valid response
			throw new SocketTimeoutException();
		}else if (authCode == -10){
			//looks like the account must be activated
			throw new AccountNotActiveException(1);
		}else if (authCode != 0){
			//any other failure code
			throw new AccountNotActiveException(0);
		}
		// Reached only when authCode is 0. Trimming removes whitespace around the token field,
		// such as a trailing carriage return.
		return authToken != null ? authToken.trim():null;
	}
}
