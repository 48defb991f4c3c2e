/*
 * Holds the state shared by every screen. onCreate decides whether this is the ad-supported
 * package, and only then starts the ad SDK. The lobby and the game screen pass the multiplayer
 * connection, gold and game counts to each other through this object, while the use counter, the
 * points and the server's dynamic config live in the default preferences. The static synchronized
 * replay methods keep one row per dealt deck in db_gamereplay. saveDeckForReplay chooses the row
 * that the later set...ForLastReplayDeck calls update, and clearGameReplayDB resets that choice.
 * Stats checks read one row each from db_stats.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mopub.common.MoPub;
import com.norrato.cribbage.achievements.AchievementUploadTask;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.model.DynamicConfig;
import com.norrato.cribbage.model.OpponentType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The application: the paid/free flag, the use counter, the device id cache, the multiplayer
 * connection and the player's gold, points and counts, the dynamic config and promo, and the game
 * replay store (db_gamereplay). Analytics and reward-ad hooks only log: those services are not
 * part of this app.
 */
public class CribbageApp extends Application {

	/** The salt appended (as hex) to upload hashes; the stand-in server uses the same bytes. */
	public static byte[] scrambleKey = "SCRAMBLE_KEY_HERE".getBytes();

	private static final String ONLINE_PACKAGE = "com.norrato.cribbage.online";
	private static final String USE_COUNT_KEY = "kAppiraterUseCount";
	private static final String PUBLIC_CACHE_FILE = ".cribbage_device";

	/** Row id of the deck last passed to saveDeckForReplay; -1 means the newest row. */
	private static long lastReplayDeckRowId = -1;

	/**
	 * True only when the running package is ONLINE_PACKAGE. It is set in onCreate, and
	 * setOnlineVersion can override it afterwards.
	 */
	private boolean onlineVersion;
	private ConnectionHandler connection;
	private long gamesPlayedToday;
	private double gold;
	private long manGamesPlayed;
	private DynamicConfig dynamicConfig;
	private PromoInfo availablePromo;

	@Override
	public void onCreate() {
		super.onCreate();
		// The paid build is a separate package; this one shows ads.
		onlineVersion = ONLINE_PACKAGE.equals(getPackageName());
		if (!onlineVersion) {
			MoPub.initializeSdk(this);
		}
		log("onCreate package:" + getPackageName() + " onlineVersion:" + onlineVersion);
	}

	private static void log(String message) {
		Log.d("CribbagePro_App", message);
	}

	/**
	 * Fetched on every call. Every value this class persists is kept here under a fixed key.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public boolean isOnlineVersion() {
		return onlineVersion;
	}

	public void setOnlineVersion(boolean onlineVersion) {
		this.onlineVersion = onlineVersion;
	}

	// ---- use counter ----

	public int getUseCount() {
		return prefs().getInt(USE_COUNT_KEY, 0);
	}

	private void incrementUseCount() {
		int useCount = getUseCount() + 1;
		// apply() writes to disk in the background, but the in-memory preferences already hold the
		// new count, so a getUseCount straight afterwards returns it. The first launch stores 1.
		prefs().edit().putInt(USE_COUNT_KEY, useCount).apply();
		log("useCount:" + useCount);
	}

	/** A start of the app: counts a use and asks the promo server for a current promo. */
	public void appLaunched(Activity activity, boolean canPromptForRating) {
		incrementUseCount();
		// The activity and canPromptForRating are not used. The promo request runs in PromoTask,
		// and its result is not read here.
		new PromoTask(this, 0).execute();
	}

	/** The home screen came back to the front: counts a use. */
	public void appEnteredForeground(Activity activity, boolean canPromptForRating) {
		incrementUseCount();
	}

	// ---- device and player ----

	public int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	public String getUUID() {
		return prefs().getString("uuid_preference", "");
	}

	public long getMyPlayerID() {
		try {
			// The id may be stored as an int. getLong then throws ClassCastException, and the
			// fallback reads the value as an int and widens it, so both forms give the same id. A
			// missing id gives 0.
			return prefs().getLong("playerId", 0L);
		} catch (ClassCastException ex) {
			return prefs().getInt("playerId", 0);
		}
	}

	/** True when no store installed the app. */
	public boolean isSideLoaded() {
		try {
			// A null installer means the app was not installed from a store. Any exception from
			// the package lookup also counts as side-loaded.
			return getPackageManager().getInstallerPackageName(getPackageName()) == null;
		} catch (Exception ex) {
			return true;
		}
	}

	/** The device id kept in public storage, so that it outlives the app's own data; null if none. */
	public String getPublicStorageCacheFileValue() {
		BufferedReader reader = null;
		try {
			File file = new File(Environment.getExternalStorageDirectory(), PUBLIC_CACHE_FILE);
			// Only the first line is read, and it is trimmed. A missing file, an empty file or any
			// read error gives null, so callers cannot tell these cases apart.
			if (!file.exists()) {
				return null;
			}
			reader = new BufferedReader(new FileReader(file));
			String value = reader.readLine();
			return value == null ? null : value.trim();
		} catch (Exception ex) {
			log("Public storage cache not readable: " + ex);
			return null;
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception ignore) {}
		}
	}

	public void savePublicStorageCacheFileValue(String value) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), PUBLIC_CACHE_FILE));
			// Replaces the whole file with the value in UTF-8, with no newline.
			// getPublicStorageCacheFileValue reads it back as the first line. Failures, such as
			// storage that cannot be written, are only logged.
			out.write(value.getBytes("UTF-8"));
		} catch (Exception ex) {
			log("Public storage cache not writable: " + ex);
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception ignore) {}
		}
	}

	// ---- multiplayer hand-off ----

	public ConnectionHandler getConnection() {
		// The lobby sets the connection and the game screen reads it on creation; if it is null
		// there, the game screen closes at once. A timed-out game sets it back to null.
		return connection;
	}

	public void setConnection(ConnectionHandler connection) {
		this.connection = connection;
	}

	public void setGamesPlayedToday(long gamesPlayedToday) {
		this.gamesPlayedToday = gamesPlayedToday;
	}

	/**
	 * Kept only in memory. The game screen updates it from the server's goldUpdate.
	 */
	public double getGold() {
		return gold;
	}

	public void setGold(double gold) {
		this.gold = gold;
	}

	/** Manual Counting multiplayer games the player has played, as the lobby last heard from the server. */
	public long getManGamesPlayed() {
		return manGamesPlayed;
	}

	public void setManGamesPlayed(long manGamesPlayed) {
		this.manGamesPlayed = manGamesPlayed;
	}

	// ---- points ----

	public float getSingePlayerPoints() {
		// The misspelled name stays as it is. Both point totals are 0 until updatePlayerPoints has
		// stored them.
		return prefs().getFloat("player_points", 0f);
	}

	public float getMultiPlayerPoints() {
		return prefs().getFloat("player_multi_points", 0f);
	}

	public void updatePlayerPoints(float points, float multiPoints) {
		log("updatePlayerPoints single:" + points + " multi:" + multiPoints);
		// Both totals are written in one edit, so a reader never sees one updated without the
		// other.
		prefs().edit().putFloat("player_points", points).putFloat("player_multi_points", multiPoints).apply();
	}

	// ---- dynamic config and promo ----

	/** The last config the server sent (kept as its JSON text), or the built-in defaults. */
	public DynamicConfig getDynamicConfig() {
		// Built once and then cached for the life of the process. The stored JSON is tried first,
		// and the built-in defaults from DynamicConfig(this) are used when nothing is stored or
		// the stored text fails to parse.
		if (dynamicConfig == null) {
			String json = prefs().getString("dynamic_config", null);
			if (json != null) {
				try {
					dynamicConfig = new DynamicConfig(json);
				} catch (Exception ex) {
					log("Stored dynamic config unreadable: " + ex);
				}
			}
			if (dynamicConfig == null) {
				dynamicConfig = new DynamicConfig(this);
			}
		}
		return dynamicConfig;
	}

	/** A config that does not parse is ignored and the current one kept. */
	public void setDynamicConfig(String json) {
		try {
			// The config is parsed before anything is saved. Bad JSON therefore throws before it
			// is stored, and both the cached config and the stored text stay as they were.
			dynamicConfig = new DynamicConfig(json);
			prefs().edit().putString("dynamic_config", json).apply();
			log("Dynamic config updated: " + dynamicConfig);
		} catch (Exception ex) {
			log("Invalid dynamic config ignored: " + ex);
		}
	}

	public PromoInfo getAvailablePromo() {
		return availablePromo;
	}

	/**
	 * Kept in memory only; null means there is no promo to show.
	 */
	public void setAvailablePromo(PromoInfo promo) {
		log("Available promo: " + promo);
		this.availablePromo = promo;
	}

	// ---- achievements and stats ----

	/** Deletes again, off the UI thread, uploaded achievements whose removal failed. */
	public void retryRemoveAchievements(final ArrayList<String> achievementIds) {
		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				// removeAchievements runs on the background thread. The list it returns, the ids
				// that still remain, is only logged in onPostExecute, and nothing retries them
				// again.
				return AchievementUploadTask.removeAchievements(achievementIds, CribbageApp.this);
			}

			@Override
			protected void onPostExecute(ArrayList<String> remaining) {
				log("retryRemoveAchievements still remaining:" + remaining);
			}
		}.execute();
	}

	/** Runs a one-row query; the first n columns as ints, 0 where a value or the row is missing. */
	private static int[] queryInts(Context context, String dbName, String sql, String[] args, int n) {
		// values starts as zeros, so a failed open, a failed query or an empty result all give
		// zeros. SUM over no matching rows is NULL and reads here as 0.
		int[] values = new int[n];
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// A database and cursor are opened per call, and the finally closes the cursor before
			// the database.
			db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			cursor = db.rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				for (int i = 0; i < n; i++) {
					values[i] = cursor.getInt(i);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return values;
	}

	/** {wins, winLossStreak} from stats_local for that opponent. */
	public int[] getCurrentStatIntArray(OpponentType opponentType) {
		// opponentType is matched by the enum's ordinal as text, so the stored column must hold
		// ordinals. Index 0 is wins and index 1 is winLossStreak.
		return queryInts(this, "db_stats", "SELECT wins, winLossStreak FROM stats_local WHERE opponentType = ?",
				new String[] {Integer.toString(opponentType.ordinal())}, 2);
	}

	/**
	 * Adds up totalPlayed over every opponent type except HUMAN. The result is true when the sum
	 * is 0, which includes having no such rows or a failed query. It uses the passed context
	 * rather than this application.
	 */
	public boolean hasNotPlayedSinglePlayer(Context context) {
		return queryInts(context, "db_stats", "SELECT SUM(totalPlayed) FROM stats_local WHERE opponentType <> ?",
				new String[] {Integer.toString(OpponentType.HUMAN.ordinal())}, 1)[0] == 0;
	}

	public boolean hasNotPlayedMultiplayer() {
		// Counts only the HUMAN rows, so the result is true until a multiplayer game has been
		// recorded.
		return queryInts(this, "db_stats", "SELECT SUM(totalPlayed) FROM stats_local WHERE opponentType = ?",
				new String[] {Integer.toString(OpponentType.HUMAN.ordinal())}, 1)[0] == 0;
	}

	// ---- game replay (db_gamereplay.gamereplay_deck_saves, one row per deck dealt) ----

	private static SQLiteDatabase openReplayDb(Context context) {
		// Every replay method opens and closes its own handle. The table itself is not created
		// here; if it is missing, the callers' catch blocks print the error.
		return context.openOrCreateDatabase("db_gamereplay", Context.MODE_PRIVATE, null);
	}

	/**
	 * Records a deck (Deck.toHexString) as the last replay deck. A deck already stored (the same
	 * deck played again in a replay) keeps its row, and later totals overwrite that row's.
	 */
	public static synchronized void saveDeckForReplay(Context context, String deck, int dealType) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openReplayDb(context);
			// The first row with the same deck text is reused, so replaying a game does not add
			// rows. Its rowid becomes the target of the following set...ForLastReplayDeck calls.
			cursor = db.rawQuery("SELECT rowid FROM gamereplay_deck_saves WHERE deck = ?", new String[] {deck});
			if (cursor.moveToFirst()) {
				lastReplayDeckRowId = cursor.getLong(0);
			} else {
				ContentValues values = new ContentValues();
				// An insert sets only dt and deck. The total columns stay NULL until endDeal fills
				// them, and the IS NOT NULL filters in the average queries depend on that.
				values.put("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				values.put("deck", deck);
				// insert returns -1 on failure. That makes later updates fall back to the newest
				// row, as if no deck had been saved.
				lastReplayDeckRowId = db.insert("gamereplay_deck_saves", null, values);
			}
			log("saveDeckForReplay dealType:" + dealType + " row:" + lastReplayDeckRowId);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
	}

	/** A new game: forgets the previous game's decks. */
	public static synchronized void clearGameReplayDB(Context context) {
		SQLiteDatabase db = null;
		try {
			db = openReplayDb(context);
			db.delete("gamereplay_deck_saves", null, null);
			// Resets the target so later updates go to the newest row rather than a deleted id. If
			// the delete throws, the old id is kept.
			lastReplayDeckRowId = -1;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null) db.close();
		}
	}

	private static void updateLastReplayDeck(Context context, ContentValues values) {
		SQLiteDatabase db = null;
		try {
			db = openReplayDb(context);
			// Called only from the synchronized setters, so lastReplayDeckRowId cannot change in
			// the middle. On an empty table the MAX subquery is NULL, nothing matches and nothing
			// is updated.
			if (lastReplayDeckRowId >= 0) {
				db.update("gamereplay_deck_saves", values, "rowid = ?", new String[] {Long.toString(lastReplayDeckRowId)});
			} else {
				db.update("gamereplay_deck_saves", values, "rowid = (SELECT MAX(rowid) FROM gamereplay_deck_saves)", null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null) db.close();
		}
	}

	/** Both cut positions in the one column: playerCut * 100 + oppCut. */
	public static synchronized void setCutPositionForLastReplayDeck(Context context, int playerCut, int oppCut) {
		ContentValues values = new ContentValues();
		// For example, a player cut of 12 and an opponent cut of 0 store 1200, and the reverse
		// stores 12. Splitting the value again works only while oppCut stays below 100.
		values.put("cutPosition", playerCut * 100 + oppCut);
		updateLastReplayDeck(context, values);
	}

	/**
	 * The player's board positions for the last deck: oldHandTotal at its start, pegPosition after
	 * the pegging, handPosition after the show. Stores the points pegged and counted in that deal.
	 */
	public static synchronized void setHandAndPegTotalForLastReplayDeck(Context context, int handPosition, int pegPosition, int oldHandTotal) {
		ContentValues values = new ContentValues();
		// For example, a deal that starts at 40, is at 46 after pegging and at 58 after the show
		// stores peggingTotal 6 and handTotal 12.
		values.put("peggingTotal", pegPosition - oldHandTotal);
		values.put("handTotal", handPosition - pegPosition);
		updateLastReplayDeck(context, values);
	}

	/** The same for the opponent. */
	public static synchronized void setOppHandAndPegTotalForLastReplayDeck(Context context, int handPosition, int pegPosition, int oldHandTotal) {
		ContentValues values = new ContentValues();
		values.put("oppPeggingTotal", pegPosition - oldHandTotal);
		values.put("oppHandTotal", handPosition - pegPosition);
		updateLastReplayDeck(context, values);
	}

	/** {pegging average, hand average} per deal of the stored game, for the player; 0 when none. */
	public static synchronized double[] getGameReplayAverages(Context context) {
		double[] averages = new double[2];
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openReplayDb(context);
			// Only the player's columns are averaged here. Deals whose totals were never written
			// are left out, and with no rows AVG is NULL and reads as 0.
			cursor = db.rawQuery("SELECT AVG(peggingTotal), AVG(handTotal) FROM gamereplay_deck_saves WHERE handTotal IS NOT NULL", null);
			if (cursor.moveToFirst()) {
				averages[0] = cursor.getDouble(0);
				averages[1] = cursor.getDouble(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return averages;
	}

	// ---- helpers ----

	/** The text of an asset file, or null if it cannot be read. */
	public static String loadAssetTextAsString(Context context, String assetName) {
		BufferedReader reader = null;
		try {
			InputStream in = context.getAssets().open(assetName);
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line gets '\n' appended, so text that is not empty always ends with a
				// newline and CRLF line ends come back as LF.
				sb.append(line).append('\n');
			}
			return sb.toString();
		} catch (Exception ex) {
			log("Asset " + assetName + " not readable: " + ex);
			return null;
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception ignore) {}
		}
	}

	/**
	 * Reads the X-Android-Response-Source header ("CACHE 200", "CONDITIONAL_CACHE 304",
	 * "NETWORK 200", ...): true when the body came from the HTTP cache.
	 */
	public static boolean parseResponseSourceHeader(String header) {
		if (header == null) {
			return false;
		}
		// "CACHE 200" and "CONDITIONAL_CACHE 304" give true. "CONDITIONAL_CACHE 200" and "NETWORK
		// 200" give false, because in both the body came over the network.
		return header.startsWith("CACHE") || header.startsWith("CONDITIONAL_CACHE 304");
	}

	// ---- analytics and reward-ad hooks: those services are not here, so they only log ----

	public void trackPageView(String path) {
		// addDomain, like currentPage and fromGameActivity below, is accepted but not used, since
		// these hooks only log.
		trackPageView(path, false);
	}

	public void trackPageView(String path, boolean addDomain) {
		log("trackPageView " + path);
	}

	public void trackEvent(String category, String action, String label, int quantity, boolean currentPage) {
		log("trackEvent " + category + "/" + action + "/" + label + " " + quantity);
	}

	public void onStart(Activity activity) {
		onStart(activity, false);
	}

	public void onStart(Activity activity, boolean fromGameActivity) {
		log("onStart " + activity.getClass().getSimpleName());
	}

	public void onStop(Activity activity) {
		log("onStop " + activity.getClass().getSimpleName());
	}

	public void setKiipAvailable(boolean available) {
		log("setKiipAvailable " + available);
	}
}
