/*
 * Reads the player ID from default shared preferences on a background thread and, when it is
 * positive, POSTs one game's replay string and score figures as a form body to the replay server.
 * doInBackground expects eight Double values in a fixed order and hands them to postReplay.
 * postReplay sends only games whose opponent type is not HUMAN, and it only logs whether the
 * response mentions that the replay was processed. The task's result is always null.
 */
package com.norrato.cribbage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.CryptoUtils;
import com.norrato.cribbage.model.OpponentType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Background task for accessing the player's ID from storage and uploading game replays.
 */
public class ReplayUploadTask extends AsyncTask<Double, Integer, Long> {
	private String replayData;
	private Context context;

	public ReplayUploadTask(Context context, String replayData) {
		this.context = context;
		this.replayData = replayData;
	}

	/**
	 * Returns true whenever the application context is a non-null CribbageApp, whether or not the
	 * upload happened or succeeded; it returns false only when that context is null.
	 */
	private synchronized boolean postReplay(long id, int dealer, int yTotal, int oppTotal, int opponentType, double yAveragePeg, double yAverageHand,
											double oppAveragePeg, double oppAverageHand) throws IOException {
		HttpURLConnection connection = null;

		CribbageApp cribbageApp = (CribbageApp) context.getApplicationContext();
		if (cribbageApp != null) {
			try {
				if ((this.replayData != null) && (this.replayData.length() > 0)) {
					Log.d("CribbagePro_PostReplay", "Trying to POST a game replay...");
					// only games against non-human opponents are uploaded
					if (opponentType != OpponentType.HUMAN.ordinal()) {
						// The check value is a SHA-1 over the replay's SHA-1 hex joined with the
						// hex of the app's scramble key, so it changes if either one changes.
						String key = CryptoUtils.generateSHA1(this.replayData, true) + CryptoUtils.toHex(CribbageApp.scrambleKey, true);
						String checkValue = CryptoUtils.generateSHA1(key, true);

						// Integers are appended as they are, while the replay, check value and
						// averages are URL-encoded; for dealer 1 the body contains oppDeal=1.
						byte[] post = ("playerId=" + id +
								   "&replayValues=" + URLEncoder.encode(this.replayData, "UTF-8") +
								   "&checkValue=" + URLEncoder.encode(checkValue, "UTF-8") +
								   "&oppDeal=" + dealer +
								   "&yTotal=" + yTotal +
								   "&oppTotal=" + oppTotal +
								   "&opponentType=" + opponentType +
								   "&yAveragePeg=" + URLEncoder.encode(String.valueOf(yAveragePeg), "UTF-8") +
								   "&yAverageHand=" + URLEncoder.encode(String.valueOf(yAverageHand), "UTF-8") +
								   "&oppAveragePeg=" + URLEncoder.encode(String.valueOf(oppAveragePeg), "UTF-8") +
								   "&oppAverageHand=" + URLEncoder.encode(String.valueOf(oppAverageHand), "UTF-8") ).getBytes();

						String urlString = "https://www.replay-server.example/controller_22.php?v=2.6.5&m=s_replay&playerId=" + id + "&" +
								"onlineVersion=" + Integer.toString(cribbageApp.isOnlineVersion()?1:0) + "&" +
								"useCount=" + Integer.toString(cribbageApp.getUseCount()) + "&" +
								"sdkInt=" + Integer.toString(cribbageApp.getSdkInt()) + "&" +
								"store=" + "G";

						URL url = new URL(urlString);

						connection = (HttpURLConnection) url.openConnection();

						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setDoInput(true);
						// Compressed replies are allowed, so the read below picks a decoder from
						// the Content-Encoding header.
						connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
						connection.setUseCaches(false);
						connection.connect();

						OutputStream os = connection.getOutputStream();
						os.write(post);
						os.flush();
						os.close();

						int returnCode = connection.getResponseCode();
						// Any status other than 200 skips reading the body.
						if (returnCode == HttpURLConnection.HTTP_OK) {
							// Determine content encoding.
							String encoding = connection.getContentEncoding();

							InputStream stream;

							if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
								stream = new GZIPInputStream(connection.getInputStream());
							} else if(encoding != null && encoding.equalsIgnoreCase("deflate")) {
								// Inflater(true) expects raw deflate data with no zlib header.
								stream = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
							} else {
								stream = connection.getInputStream();
							}

							BufferedReader rd = new BufferedReader(new InputStreamReader(stream), 8192);
							String line;
							while ((line = rd.readLine()) != null) {
								// Every line is read; each one containing processed, in any case,
								// logs success.
								if (line.toLowerCase().contains("processed"))
									Log.d("CribbagePro_PostReplay", "Game Replay POSTED");
							}
							rd.close();
						}

						connection.disconnect();
					}
				}
			} catch (IncompatibleClassChangeError | OutOfMemoryError | Exception e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return true;
		}

		return false;
	}

	@Override
	protected Long doInBackground(Double... values) {
		long myID = 0;
		if (this.context != null) {
			Log.d("CribbagePro_PostReplay", "Uploading game replay data...");

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			try {
				// An older int value under this key makes getLong throw, so it is read as an int
				// and rewritten as a long for later reads.
				myID = sharedPreferences.getLong("playerId", 0);
			} catch (Exception e1) {
				myID = sharedPreferences.getInt("playerId", 0);

				try {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.remove("playerId");
					editor.putLong("playerId", myID);
					editor.apply();
				} catch (Exception e2) {}
			}

			// Zero, the default when no ID is stored, means nothing is sent.
			if (myID > 0) {
				try {
					// Needs at least eight values; the first four are truncated to int, so 2.0
					// becomes 2.
					postReplay(myID, values[0].intValue(), values[1].intValue(), values[2].intValue(), values[3].intValue(), values[4], values[5], values[6], values[7]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
}
