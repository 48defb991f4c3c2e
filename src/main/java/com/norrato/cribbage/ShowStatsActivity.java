/*
 * Shows a player's game statistics screen. It picks whose stats to show from the intent, sets the
 * avatar, fetches per-opponent stats rows from a server in a background task, and lists them under
 * a totals row. onCreate sets up the window and layout and defers view lookup. The first onStart
 * binds the views, and initViews calls showStats to draw the heading. When player info is shown,
 * onStart also starts StatsLoadTask, whose onPostExecute on the UI thread replaces statsRows and
 * calls showStats again. The fields playerId, playerInfo, showingPlayerInfo and statsRows carry
 * this shared state between the lifecycle callbacks, the task and showStats.
 */
package com.norrato.cribbage;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.ui.AvatarImage;
import com.norrato.cribbage.util.RequestManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ShowStatsActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared after the first onStart, so views are looked up once per
	 * activity instance rather than on every restart.
	 */
	private boolean needsViewInit;

	private TextView headingText;
	private Button achievementsButton;
	private RelativeLayout statsLayout;
	private AvatarImage avatarImage;
	private ImageLoader imageLoader;

	/**
	 * The device owner's id from preferences, or 0 when unset. showStats compares it with
	 * playerInfo's id to tell the owner's stats from another player's.
	 */
	private Long playerId;
	/**
	 * True when stats are fetched from the server for playerInfo. It is false for local rows
	 * passed in the intent, which also selects the Local Statistics heading.
	 */
	private boolean showingPlayerInfo = false;
	private PlayerInfo playerInfo;
	/**
	 * Rows keyed by the names in showStats' from array. Null hides the stats layout, and showStats
	 * inserts a totals row at index 0 of this same list.
	 */
	private ArrayList<Map<String, Object>> statsRows;

	/**
	 * Built in onStart from the stored custom-avatar image id, and stays null when there is none.
	 */
	protected Avatar customAvatar = null;

	/**
	 * Must run after setContentView. It ends with showStats so the heading is drawn at once,
	 * before any server rows arrive.
	 */
	private void initViews() {
		headingText = (TextView) findViewById(R.id.statsHeadingText);
		achievementsButton = (Button) findViewById(R.id.btnAchievements);
		statsLayout = (RelativeLayout) findViewById(R.id.showStatsLayout);
		avatarImage = (AvatarImage) findViewById(R.id.avatar);
		showStats();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen is on unless the preference was turned off. The title bar is removed before
		// setContentView, which requestWindowFeature requires.
		boolean enableFullScreen = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enableFullScreen_preference", true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (enableFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		setContentView(R.layout.showstats);

		this.needsViewInit = true;
		imageLoader = RequestManager.getInstance(this).getImageLoader();
	}

	@Override
	public void onStart() {
		super.onStart();
		final CribbageApp app = (CribbageApp) getApplicationContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Defaults are id 0, avatar 0 and name Anonymous. A custom avatar counts only when its
		// preference holds more than one character.
		playerId = prefs.getLong("playerId", 0L);
		boolean registrationCompleted = prefs.getBoolean("registrationCompleted", false);
		int avatarId = prefs.getInt("avatar_preference", 0);
		String playerName = prefs.getString("name_preference", "Anonymous");
		String customAvatarPref = prefs.getString("customavatar_preference", "");
		boolean hasCustomAvatar = (customAvatarPref != null && customAvatarPref.length() > 1);

		Intent intent = getIntent();
		// There are three intent cases: a Boolean myStats extra loads the owner's stats from the
		// server, an ArrayList myStats holds local rows shown as they are, and otherwise a
		// PlayerInfo loadPlayer extra shows another player. The local flag loadStats only selects
		// the owner's avatar setup below, not the server fetch.
		boolean loadStats = false;
		Object stats = intent.getSerializableExtra("myStats");
		if (stats instanceof Boolean) {
			this.statsRows = null;
			this.showingPlayerInfo = true;
			this.playerInfo = new PlayerInfo(playerId, avatarId, (hasCustomAvatar), playerName, 0, 0, 0, 0, 0, 0, 0, 0, null);
			loadStats = true;
		} else if (stats instanceof ArrayList) {
			this.statsRows = (ArrayList<Map<String, Object>>) stats;
			this.showingPlayerInfo = false;
			this.playerInfo = new PlayerInfo(playerId, avatarId, (hasCustomAvatar), playerName, 0, 0, 0, 0, 0, 0, 0, 0, null);
			loadStats = true;
		} else {
			this.statsRows = null;
			Object loadPlayerObj = intent.getSerializableExtra("loadPlayer");
			// Without a PlayerInfo extra, showingPlayerInfo and playerInfo keep their previous
			// values, which on a first start are false and null.
			if (loadPlayerObj != null && loadPlayerObj instanceof PlayerInfo) {
				this.showingPlayerInfo = true;
				this.playerInfo = (PlayerInfo) loadPlayerObj;
			}
		}

		// initViews draws the heading and any rows already set, using the state chosen above.
		if (this.needsViewInit) {
			initViews();
			this.needsViewInit = false;
		}

		// Only the loadPlayer case enters the inner block, since both myStats cases set loadStats.
		// The fetch itself runs on every onStart while player info is shown.
		if (this.showingPlayerInfo) {
			if (!loadStats) {
				// A custom avatar uses the first alternate image as placeholder and error image
				// while the server copy loads by the player's id.
				if (playerInfo.isCustomAvatar()) {
					avatarImage.setImageResource(CribbagePro.avatarResIdsAlt[0]);
					avatarImage.setDefaultImageResId(CribbagePro.avatarResIdsAlt[0]);
					avatarImage.setErrorImageResId(CribbagePro.avatarResIdsAlt[0]);
					String imageURL = AvatarLoader.getAvatarURL(playerInfo.getPlayerId());
					avatarImage.setImageUrl(imageURL, imageLoader);
				} else {
					// Built-in avatars come straight from resources by index, and clearing the URL
					// stops any earlier network load from replacing them.
					avatarImage.setImageResource(CribbagePro.avatarResIds[playerInfo.getAvatarId()]);
					avatarImage.setDefaultImageResId(CribbagePro.avatarResIds[playerInfo.getAvatarId()]);
					avatarImage.setErrorImageResId(CribbagePro.avatarResIds[playerInfo.getAvatarId()]);
					avatarImage.setImageUrl(null, imageLoader);
					// A null url turns local mode on, whose null bitmap would blank the avatar on layout.
					avatarImage.setLocalImageBitmap(null);
				}
			}
			loadStats();
		}

		// For the owner's avatar, imageSrc chooses between the built-in image, a public custom
		// image and a private custom image, all from preferences.
		if (loadStats) {
			String registrationImageId = prefs.getString("customavatar_image_id", null);
			// 1 = public custom avatar, 2 = private custom avatar
			int imageSrc = 0;

			// Counts as public when the public preference has more than one character or a stored
			// image id has more than two.
			if (
					(customAvatarPref != null && customAvatarPref.length() > 1)
							|| (registrationImageId != null && registrationImageId.length() > 2)
			) {
				imageSrc = 1;
			} else {
				customAvatarPref = prefs.getString("private_customavatar_preference", "");
				if (customAvatarPref != null && customAvatarPref.length() > 1) {
					imageSrc = 2;
				}
			}

			customAvatar = null;
			// An Avatar is built only from the stored image id. For imageSrc 2 that id is already
			// known to be absent or too short, so customAvatar stays null and the saved file is
			// used instead.
			if (imageSrc > 0) {
				if (registrationImageId != null && registrationImageId.length() > 2) {
					customAvatar = new Avatar(CryptoUtils.toByte(registrationImageId));
				}
			}

			if (imageSrc > 0) {
				avatarImage.setImageResource(CribbagePro.avatarResIds[0]);
				avatarImage.setDefaultImageResId(CribbagePro.avatarResIds[0]);
				if (customAvatar != null && customAvatar.isEnabled()) {
					// An enabled Avatar draws itself, so the resource placeholders are cleared to
					// transparent.
					avatarImage.setImageResource(android.R.color.transparent);
					avatarImage.setDefaultImageResId(android.R.color.transparent);
					avatarImage.setErrorImageResId(android.R.color.transparent);
					avatarImage.setAvatar(customAvatar);
				} else {
					// Otherwise the PNG saved by loadAvatarImage is shown. A missing file, an
					// exception or running out of memory all fall back to the first built-in
					// avatar.
					try {
						Bitmap myBitmap = CustomAvatarPreference.getImageUsingFileStream(getApplicationContext(), "avatarImage.png");
						if (myBitmap != null) {
							avatarImage.setAvatar(null);
							avatarImage.setLocalImageBitmap(myBitmap);
						} else {
							avatarImage.setAvatar(null);
							avatarImage.setDefaultImageResId(CribbagePro.avatarResIds[0]);
							avatarImage.setImageResource(CribbagePro.avatarResIds[0]);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						avatarImage.setAvatar(null);
						avatarImage.setDefaultImageResId(CribbagePro.avatarResIds[0]);
						avatarImage.setImageResource(CribbagePro.avatarResIds[0]);
					} catch (OutOfMemoryError ex) {
						ex.printStackTrace();
						System.gc();
						avatarImage.setAvatar(null);
						avatarImage.setDefaultImageResId(CribbagePro.avatarResIds[0]);
						avatarImage.setImageResource(CribbagePro.avatarResIds[0]);
					}
					// Only a public custom avatar is refreshed from the server
					if (imageSrc == 1 && isNetworkAvailable()) {
						try {
							loadAvatarImage(avatarImage, playerId, 0);
						} catch (Exception ex) {
							ex.printStackTrace();
						} catch (OutOfMemoryError ex) {
							ex.printStackTrace();
							System.gc();
						}
					}
				}
			} else {
				// With no custom avatar, any local bitmap is cleared and the chosen built-in image
				// is used.
				avatarImage.setLocalImageBitmap(null);
				avatarImage.setImageResource(CribbagePro.avatarResIds[avatarId]);
				avatarImage.setDefaultImageResId(CribbagePro.avatarResIds[avatarId]);
			}

		}

		achievementsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openAchievements();
			}

		});

		// Any failure in the app's start hook is logged and calls setKiipAvailable(false) rather
		// than ending the screen. This includes OutOfMemoryError and VerifyError, which are not
		// Exceptions.
		try {
			app.onStart(this);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
			System.gc();
		} catch (VerifyError e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
		} catch (Exception e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Failures in the app's stop hook are only logged.
		try {
			CribbageApp app = (CribbageApp) getApplicationContext();
			app.onStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fetches the avatar through Volley using a URL built from the player id. Errors are only
	 * logged, so whatever image onStart set stays in place.
	 */
	private void loadAvatarImage(final AvatarImage avatarImage, long playerId, int size) {
		String url = AvatarLoader.getAvatarURL(playerId, true, true);
		RequestManager.getInstance(getApplicationContext()).getImageLoader().get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("ShowStats", "Image Load Error: " + error.getMessage());
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley can call onResponse at once with a null bitmap before the network result,
				// so only a real bitmap is used.
				if (response.getBitmap() != null) {
					Bitmap bitmap = response.getBitmap();
					if (bitmap != null) {
						// The bitmap is shown at once and then written to avatarImage.png in
						// private storage, the same file onStart reads first next time.
						// MODE_PRIVATE replaces the old file, and PNG ignores the quality value
						// 90.
						avatarImage.setAvatar(null);
						avatarImage.setLocalImageBitmap(bitmap);
						FileOutputStream fos = null;
						try {
							fos = openFileOutput("avatarImage.png", Context.MODE_PRIVATE);
							boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
							fos.flush();
							fos.close();
							if (success) {
								Log.d("ShowStats", "DONE Saving custom avatar image.");
							} else {
								Log.d("ShowStats", "ERROR Saving custom avatar image.");
							}
						} catch (OutOfMemoryError ex) {
							ex.printStackTrace();
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							try {
								if (fos != null) fos.close();
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		});

	}

	/**
	 * Fetches the player's per-opponent stats rows in the background into its own list, which
	 * onPostExecute puts in the activity's statsRows before redrawing them.
	 */
	private class StatsLoadTask extends AsyncTask<String, Integer, Long> {

		/**
		 * The dialog is created once in onPreExecute. loadSucceeded is read on the UI thread after
		 * doInBackground. rows is non-null after doInBackground only when at least one line
		 * parsed.
		 */
		private ProgressDialog progressDialog;
		private Context context;
		private long playerId;
		private boolean loadSucceeded;
		private ArrayList<Map<String, Object>> rows;

		public StatsLoadTask(Context context, long playerId) {
			this.context = context;
			this.playerId = playerId;
			this.loadSucceeded = false;
		}

		@Override
		protected void onPreExecute() {
			if (this.progressDialog == null) {

				this.progressDialog = ProgressDialog.show(context, null, "Loading...");
				// Returning false leaves the key event unconsumed.
				this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					// Back key closes the screen
					@SuppressWarnings("deprecation")
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							loadSucceeded = true;
							// The dialog cannot be cancelled, so it is closed here with its screen.
							dialog.dismiss();
							ShowStatsActivity.this.finish();
						}
						return false;
					}
				});
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Long doInBackground(String... payloadType) {
			long start = 0;
			long timeSpent = 0;
			loadSucceeded = false;
			start = System.currentTimeMillis();

			HttpURLConnection urlConnection = null;
			boolean fromCache = false;
			try {

				// Installs a 10 MiB HttpResponseCache in the cache dir's http folder when none is
				// installed for the process. An install failure is logged and the request goes on
				// without a cache.
				HttpResponseCache httpCache = HttpResponseCache.getInstalled();
				if (httpCache != null) {
					Log.d("ShowStats_HttpConn", "HttpResponseCache getHitCount: " + httpCache.getHitCount() + " getNetworkCount:" + httpCache.getNetworkCount() + " getRequestCount:" + httpCache.getRequestCount());
				}
				else {
					Log.d("ShowStats_HttpConn", "Default ResponseCache is currently:"+ResponseCache.getDefault()+" - Setting HttpResponseCache...");
					try {

						int httpCacheSize = 10 * 1024 * 1024; // 10 MiB
						HttpResponseCache.install(new File(getCacheDir(), "http"), httpCacheSize);

						Log.d("ShowStats_HttpConn", "HttpResponseCache installation completed with httpCacheSize: "+httpCacheSize);

					} catch (Exception ex) {
						Log.d("ShowStats_HttpConn", "HttpResponseCache installation failed:" + ex);
					}
					httpCache = HttpResponseCache.getInstalled();
					if (httpCache != null) {
						Log.d("ShowStats_HttpConn", "HttpResponseCache SET getHitCount: " + httpCache.getHitCount() + " getNetworkCount:" + httpCache.getNetworkCount() + " getRequestCount:" + httpCache.getRequestCount());
					}
				}

				String urlStr = "https://www.game-server.example/controller_22.php?v=2.6.5&m=playerStats&playerId="+this.playerId;
				URL url = new URL (urlStr);

				int responseCode = -1;
				int loopCounter = 0;
				long elapsedTime = 0;
				long maxTime = 30000; //IN MILLIS
				// getResponseCode returns -1 when the reply is not valid HTTP. Such replies are
				// retried every 500 ms, after disconnecting the old connection, until about 30
				// seconds have passed, and any thrown exception ends both the loop and the load.
				while ((responseCode < 0) && (elapsedTime < maxTime)) {
					Log.d("ShowStats_HttpConn", "Fetching response:"+responseCode+" loopCounter:"+loopCounter);
					if (loopCounter > 0) {
						try {
							urlConnection.disconnect();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						urlConnection = null;
						System.gc();
						try {
							Log.d("ShowStats_HttpConn", "Sleeping...");
							Thread.sleep(500);
						} catch (InterruptedException ex) {
						}
					}
					urlConnection = (HttpURLConnection)url.openConnection();
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(true);
					// max-age=60 lets the installed cache answer with a stored response up to 60
					// seconds old.
					int httpCacheMaxAge = 60;
					urlConnection.addRequestProperty("Cache-Control", "max-age="+httpCacheMaxAge);
					urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();

					responseCode = urlConnection.getResponseCode();
					// A response served from the URL cache counts as success
					if (responseCode != HttpURLConnection.HTTP_OK && urlConnection.getHeaderFields().get("UrlCacheResponse") != null) {
						responseCode = HttpURLConnection.HTTP_OK;
					}
					// fromCache is only logged.
					String source = urlConnection.getHeaderField("X-Android-Response-Source");
					fromCache = CribbageApp.parseResponseSourceHeader(source);
					Log.d("ShowStats_HttpConn", "Response code:"+urlConnection.getResponseCode() + " fromCache:"+fromCache+" headers:" + urlConnection.getHeaderFields() );
					loopCounter++;
					elapsedTime = (System.currentTimeMillis()-start);
				}

				Log.d("ShowStats_HttpConn", "Response code:" + responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK) {

					rows = new ArrayList<Map<String, Object>>();
					Log.d("ShowStats_HttpConn", "Processing response...");

					// gzip and deflate bodies are decompressed here. Inflater(true) reads raw
					// deflate data without the zlib header.
					String encoding = urlConnection.getContentEncoding();
					InputStream inputStream = null;
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						inputStream = new GZIPInputStream(urlConnection.getInputStream());
					} else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
						inputStream = new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true));
					} else {
						inputStream = urlConnection.getInputStream();
					}
					BufferedReader r = new BufferedReader(new InputStreamReader(inputStream),8192);
					String line;
					// Each accepted line has at least 13 pipe-separated key:value fields. dt stays
					// a string and every other value is parsed as an integer; for example, wins:3
					// and losses:1 give percent 75, and opponentType 1 gives Total for
					// Challenging. Any type other than 0, 1 or 2 reads as Multiplayer.
					while ((line = r.readLine()) != null) {
						Map<String, Object> row = new HashMap<String, Object>();
						if (line.contains("|")) {
							String[] fields = line.split("\\|");
							if (fields.length > 12) {
								for (int i=0; i<fields.length; i++) {
									// A malformed pair or number throws to the outer catch and
									// ends the read. Rows added before it remain, and
									// loadSucceeded keeps its value.
									String[] pair = fields[i].split("\\:");
									if (pair[0].equals("dt"))
										row.put(pair[0], pair[1]);
									else
										row.put(pair[0], Integer.parseInt(pair[1]));
								}
								int diff = (Integer)row.get("opponentType");
								String diffText = "Multiplayer";
								if (diff == 0) { diffText = "Standard"; }
								else if (diff == 1) { diffText = "Challenging"; }
								else if (diff == 2) { diffText = "Brutal"; }
								float wins = (Integer)row.get("wins");
								float losses = (Integer)row.get("losses");
								Integer percent = 0;
								if (wins > 0 || losses > 0)
									percent = Math.round(wins/(wins+losses)*100);
								row.put("percent", percent);
								row.put("diffText", "Total for "+diffText);
								rows.add(row);
								loadSucceeded = true;
							}
						}
					}
					r.close();
				} else {
					loadSucceeded = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}  finally {
				try {
					if (urlConnection != null)
						urlConnection.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			timeSpent = System.currentTimeMillis() - start;
			// Any failure, including an exception before any row was added, leaves rows null.
			if (!loadSucceeded) {
				rows = null;
			}

			try {
				// Flushing writes buffered cache operations to the filesystem. Cache errors here
				// are only logged.
				HttpResponseCache httpCache = HttpResponseCache.getInstalled();
				if (httpCache != null) {
					httpCache.flush();
					Log.d("ShowStats_HttpConn", "HttpResponseCache FLUSHed getHitCount: " + httpCache.getHitCount() + " getNetworkCount:" + httpCache.getNetworkCount() + " getRequestCount:" + httpCache.getRequestCount());
				}
				else {
					Log.d("ShowStats_HttpConn", "HttpResponseCache NOT FOUND!");
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			return (long) 1;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread, so dismissing the dialog and writing statsRows here need no
			// locking.
			if (this.progressDialog != null) {
				try {
					this.progressDialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				this.progressDialog = null;
			}

			// statsRows takes rows even on failure, when it is null. showStats is called only on
			// success, so on failure the screen keeps its previous content and the toast explains.
			statsRows = rows;
			if (loadSucceeded) {
				ShowStatsActivity.this.showStats();
			} else {
				String msg = "The server is temporarily unavailable.";
	            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Starts the fetch for playerInfo's id. A full executor throws RejectedExecutionException,
	 * which is reported with a retry toast.
	 */
	private void loadStats() {

		try {
			new StatsLoadTask(this, playerInfo.getPlayerId()).execute("Load");
		} catch (RejectedExecutionException ex) {
			ex.printStackTrace();
			Toast.makeText(this, "Device busy, please retry later.", Toast.LENGTH_SHORT).show();
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, "System Error, please retry later.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Passes the current playerInfo, which may be another player's, to the achievements screen.
	 */
	private void openAchievements() {
		Intent i = new Intent(this, ShowAchievementsActivity.class);
		i.putExtra("playerInfo", playerInfo);
		startActivity(i);
	}

	/**
	 * Chooses the heading: another player's stats, the owner's dated server stats, or local stats
	 * when player info is not shown. Only the local case is not complete.
	 */
	private void showStats() {
		boolean complete = false;
		String titleText = "";
		if (this.showingPlayerInfo && playerInfo.getPlayerId() != playerId) {
			titleText = "Player Statistics for: "+playerInfo.getName();
			complete = true;
		} else {
			String dateText = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			if (this.showingPlayerInfo) {
				titleText = "Your Statistics as of "+dateText+" (Not Real-Time)";
				complete = true;
			} else {
				titleText = "Local Statistics as of "+dateText+" (Internet Unreachable)";
			}
		}
		headingText.setText(titleText);

		if (this.statsRows == null) {
			statsLayout.setVisibility(View.GONE);
		} else {

			statsLayout.setVisibility(View.VISIBLE);
			String[] from = new String[] {
					"wins",
					"losses",
					"totalPlayed",
					"percent",
					"highHand",
					"highPeg",
					"skunk",
					"xskunk",
					"twentyeight",
					"twentynine",
					"skunked",
					"xskunked",
					"diffText"
			};

			int[] to = new int[] {
					R.id.winsText,
					R.id.lossText,
					R.id.totalText,
					R.id.percentText,
					R.id.handText,
					R.id.pegText,
					R.id.skunkText,
					R.id.xskunkText,
					R.id.twentyeightText,
					R.id.twentynineText,
					R.id.skunkedText,
					R.id.xskunkedText,
					R.id.diffLevelText
			};

			int[] val = {0,0,0,0,0,0,0,0,0,0,0,0,0};
			// Local stats with more than three rows drop their last row before the totals are
			// made.
			if (!complete && this.statsRows.size() > 3) {
				this.statsRows.remove(this.statsRows.size()-1);
			}
			// Sum the counters over all rows; high hand and high peg take the maximum
			for(int x=0; x<this.statsRows.size(); x++){
				Map<String, Object> data = this.statsRows.get(x);
				if (data != null) {
					// from.length-1 skips diffText. Index 3 is summed here but replaced by the
					// recomputed percent below.
					for (int i=0; i<from.length-1; i++) {
						if (!from[i].equals("highHand") && !from[i].equals("highPeg")) {
							if (data.get(from[i]) != null) {
								val[i] += (Integer)data.get(from[i]);
							} else {
								val[i] += 0;
							}
						} else if ((Integer)data.get(from[i]) > val[i]) {
							val[i] = (Integer)data.get(from[i]);
						}
					}
				}
			}

			// Percent comes from the summed wins and losses, not from an average of row percents:
			// rows of 3-1 and 2-4 give 5 of 10, so 50. With no games played it stays 0.
			float wins = val[0];
			float losses = val[1];
			Integer percent = 0;
			if (wins > 0 || losses > 0)
				percent = Math.round(wins/(wins+losses)*100);
			val[3] = percent;

			HashMap<String, Object> row = new HashMap<String, Object>();
			for (int i=0; i<from.length-1; i++) {
				row.put(from[i], val[i]);
			}
			row.put("diffText", "Total for All Opponents");
			// The totals row goes first and is added to statsRows itself, so the list now holds
			// one more row.
			this.statsRows.add(0, row);

			// SimpleAdapter binds each from key to the view at the same index of to in statsitem.
			SimpleAdapter adapter = new SimpleAdapter(this, this.statsRows, R.layout.statsitem, from, to);
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(adapter);
		}
	}

	/**
	 * Only calls super, so the layout is not inflated again and the views bound in initViews and
	 * the loaded rows stay as they are.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

}
