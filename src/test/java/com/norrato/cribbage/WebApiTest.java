/*
 * Checks the app's networked features end to end under Robolectric: each test builds real
 * activities, clicks through their alert dialogs by title, and waits for background work to show
 * up in preferences, SQLite tables, toasts or the log. waitFor is the shared pump, advancing the
 * main looper in 50 ms steps while real time passes and failing after 25 seconds. Tests share the
 * application's default preferences and databases, so newDevice wipes them to act as another
 * install. StandIn.ensureStarted runs once before any test.
 */
package com.norrato.cribbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.norrato.cribbage.achievements.Achievement;
import com.norrato.cribbage.achievements.AchievementStore;
import com.norrato.cribbage.achievements.AchievementWorker;
import com.norrato.cribbage.model.Deck;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.Stat;
import com.norrato.cribbage.util.RemoteSeedGenerator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * The web API jobs (issue 5) through the app's own screens and tasks, against the running stand-in
 * (stubs/server): first start, the account dialogs, statistics, achievements, leaderboard, friend
 * invite, and the uploads and random seeds after a game.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
	/**
	 * Password for every account registered here; a wrong one is made by appending "x".
	 */
	private static final String PW = "secret1";
	/**
	 * The positive button, pressed to confirm every dialog.
	 */
	private static final int OK = AlertDialog.BUTTON_POSITIVE;

	/**
	 * A condition polled by waitFor; a throw from it ends the wait with that exception.
	 */
	interface Cond {
		boolean ok() throws Exception;
	}

	@BeforeClass
	public static void server() throws Exception {
		StandIn.ensureStarted();
	}

	/** Runs the main looper (its clock follows real time) while the tasks and the stand-in work. */
	static void waitFor(String what, Cond c) throws Exception {
		// The condition is checked before each step, so one already true returns without idling.
		// Each round idles 50 ms of the looper's clock, then sleeps 50 ms of real time so other
		// threads progress; the deadline is 25 s from the call.
		for (long end = System.currentTimeMillis() + 25000; !c.ok(); Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (System.currentTimeMillis() > end) fail("timed out: " + what);
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static long playerId() {
		// 0 until the app has stored an id.
		return prefs().getLong("playerId", 0);
	}

	static String newName() {
		// A random six-digit suffix from 100000 to 999999, as in "w482913", well over the
		// three-character minimum.
		return "w" + (100000 + new Random().nextInt(900000));
	}

	/** The home screen as the launcher starts it, once m=newPlayer gave its player id. */
	static HomeActivity home(Intent intent) throws Exception {
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		// Returns only once the stored playerId exceeds 255, else fails at waitFor's timeout.
		waitFor("player id", () -> playerId() > 255);
		return a;
	}

	static HomeActivity home() throws Exception {
		return home(new Intent(app(), HomeActivity.class));
	}

	/** Another phone: a fresh install (no prefs, databases or device id), then its home screen. */
	static HomeActivity newDevice() throws Exception {
		// commit writes synchronously, so the cleared preferences are gone before the next home
		// reads them.
		prefs().edit().clear().commit();
		app().getSharedPreferences("com.google.android.gms.iid", 0).edit().clear().commit();
		new File(Environment.getExternalStorageDirectory(), ".cribbage_device").delete();
		// Every database of the app is deleted, so stats and achievements start empty.
		for (String db : app().databaseList()) app().deleteDatabase(db);
		return home();
	}

	/** The dialog on top, once it is the one with that title. */
	static AlertDialog dialog(String title) throws Exception {
		waitFor("dialog " + title, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The newest dialog must be a showing AlertDialog whose title reads exactly title; an
			// older dialog still open underneath does not count.
			return d instanceof AlertDialog && d.isShowing()
					&& title.equals(((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Runs what the click posted to the main looper before the caller goes on; slower work is
		// left to waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void toast(String text) throws Exception {
		// Only the latest toast is compared; earlier ones do not satisfy it.
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String text(Activity a) {
		// Every screen passed here has a statsHeadingText view, which carries the summary the
		// tests check.
		return ((TextView) a.findViewById(R.id.statsHeadingText)).getText().toString();
	}

	/** Multiplayer, Registration Required (dialog 5), OK: the registration dialog (9). */
	static AlertDialog registrationDialog(HomeActivity a) throws Exception {
		// Read before the click: warn decides whether the Network Stability dialog is expected,
		// and its box is ticked before OK.
		boolean warn = !prefs().getBoolean("ignoreMultiPlayerWarning_preference", false);
		a.findViewById(R.id.btnMulti).performClick();
		if (warn) {
			AlertDialog d = dialog("Network Stability Required");
			((CheckBox) d.findViewById(R.id.chk_doNotWarn)).setChecked(true);
			click(d, OK);
		}
		click(dialog("Registration Required"), OK);
		return dialog("Cribbage Pro Registration");
	}

	static void register(AlertDialog d, String name, String pw2) {
		((TextView) d.findViewById(R.id.username_edit)).setText(name);
		((TextView) d.findViewById(R.id.password_edit)).setText(PW);
		((TextView) d.findViewById(R.id.passwordConf_edit)).setText(pw2);
		((TextView) d.findViewById(R.id.email_edit)).setText(name + "@mail.example");
		click(d, OK);
	}

	/** Registers this device's player as name, through to "Registration Successful" (dialog 14). */
	static void register(HomeActivity a, String name) throws Exception {
		register(registrationDialog(a), name, PW);
		// The success dialog is awaited only after registrationCompleted is set, since
		// registration finishes asynchronously.
		waitFor("registered", () -> prefs().getBoolean("registrationCompleted", false));
		click(dialog("Registration Successful"), OK);
	}

	/** Registration, Already Registered: "Login to Register" (dialog 7), filled in. */
	static AlertDialog loginDialog(HomeActivity a, String name, String pw) throws Exception {
		click(registrationDialog(a), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog d = dialog("Login to Register");
		((TextView) d.findViewById(R.id.username_edit)).setText(name);
		((TextView) d.findViewById(R.id.password_edit)).setText(pw);
		// Returned unsubmitted so the caller picks the button: OK logs in, neutral requests a
		// password reset.
		return d;
	}

	/** A won game (a skunk) as the game screen reports it to its AchievementWorker, saved and uploaded. */
	static AchievementWorker playGame(OpponentType type, Date when) throws Exception {
		AchievementWorker worker = new AchievementWorker();
		// The worker is started and initialized, then its private childHandler is read by
		// reflection until it is set, before checkEndOfGame gets the game.
		worker.start();
		worker.init(app(), null);
		Field handler = AchievementWorker.class.getDeclaredField("childHandler");
		handler.setAccessible(true);
		waitFor("worker", () -> handler.get(worker) != null);
		// The game is dated when and carries the device's uuid_preference.
		worker.checkEndOfGame(new Stat(app(), false, 0L, type, 90, 121, 0, 0, 1, 1, 0, 0, 0, 12, 16, when,
				prefs().getString("uuid_preference", null), true), true);
		// Done when a local stats row shows a game played and both the stats and
		// achievements_upload tables have been emptied.
		waitFor("stat saved and uploaded", () -> count("db_stats", "stats_local", "totalPlayed > 0") > 0
				&& count("db_stats", "stats", null) == 0 && count("db_achievements", "achievements_upload", null) == 0);
		// Returned still running; callers quit it.
		return worker;
	}

	static long count(String db, String table, String where) {
		SQLiteDatabase d = app().openOrCreateDatabase(db, 0, null);
		try {
			// Counts rows matching where, or all rows for null; openOrCreateDatabase makes an
			// empty database if none exists, and the finally closes it even when the query throws.
			return DatabaseUtils.queryNumEntries(d, table, where);
		} finally {
			d.close();
		}
	}

	static <T extends Activity> ActivityController<T> next(Class<T> type) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Fails with a NullPointerException if the app started nothing, and with an assertion if
		// it started another class.
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup();
	}

	static ListView list(Activity a) throws Exception {
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		// Waits for an adapter with at least one row, since the screens fill their lists after a
		// load.
		waitFor("list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return lv;
	}

	static Object cell(ListView lv, int row, String key) {
		// Rows of these adapters are maps; key names a column such as wins.
		return ((Map) lv.getAdapter().getItem(row)).get(key);
	}

	@Test
	public void firstStart() throws Exception {
		// The first home stores a player id; the dynamic_config preference is awaited next.
		home();
		waitFor("config", () -> prefs().getString("dynamic_config", null) != null);
		// A game and an achievement still pending on the device: uploaded at the next start, then the points.
		SQLiteDatabase db = app().openOrCreateDatabase("db_stats", 0, null);
		db.execSQL("INSERT INTO stats (uploaded, opponentId, opponentType, opponentScore, score, twentyeight, twentynine,"
				+ " highPeg, highHand, won, skunk, xskunk, skunked, xskunked, dt, winLossStreak, GUID, hg)"
				+ " VALUES (0, 0, 2, 80, 121, 0, 0, 9, 20, 1, 1, 0, 0, 0, datetime('now'), 1, hex(randomblob(16)), 'x')");
		db.close();
		AchievementStore.saveAchievement(new Achievement(3, 1), app(), true);
		// Confirms the achievement is queued before the second start, so its absence afterwards
		// shows the upload.
		assertEquals(1, count("db_achievements", "achievements_upload", null));
		// A second HomeActivity start, built without an intent and not waiting for an id, since
		// one is already stored.
		Robolectric.buildActivity(HomeActivity.class).setup();
		// 20 for a win on Brutal, 5 for the skunk
		waitFor("points", () -> ((CribbageApp) app()).getSingePlayerPoints() == 25f);
		assertEquals(0, count("db_stats", "stats", null));
		assertEquals(0, count("db_achievements", "achievements_upload", null));
		waitFor("promo", () -> ((CribbageApp) app()).getAvailablePromo() != null);
	}

	@Test
	public void register() throws Exception {
		HomeActivity a = home();
		long id = playerId();
		AlertDialog d = registrationDialog(a);
		// With no access token set, the fb_login_button must leave the dialog open.
		d.findViewById(R.id.fb_login_button).performClick();
		assertTrue(d.isShowing());
		assertNull(AccessToken.getCurrentAccessToken());
		String name = newName();
		// "ab" is two characters, one under the minimum the toast names.
		register(d, "ab", PW);
		toast("Username must be at least 3 characters.");
		register(registrationDialog(a), name, PW + "x");
		toast("Password and Confirmation must match.");
		assertFalse(prefs().getBoolean("registrationCompleted", false));
		register(a, name);
		assertEquals(name, prefs().getString("name_preference", null));
		// Registering keeps the existing player id instead of creating another.
		assertEquals(id, playerId());
	}

	@Test
	public void loginOnNewDeviceAndForgotPassword() throws Exception {
		String name = newName();
		register(home(), name);
		playGame(OpponentType.COMPUTER_STANDARD, new Date()).quit();
		// Kept before the wipe: the new device gets a different id, and logging in must bring this
		// one back.
		long id = playerId();
		HomeActivity a = newDevice();
		assertNotEquals(id, playerId());
		AlertDialog d = loginDialog(a, name, PW + "x");
		d.findViewById(R.id.fb_login_button).performClick();
		assertTrue(d.isShowing());
		click(d, OK);
		toast("Registration failed, check username/password and try again.");
		// The reset path with the name "ab" and no password must be refused with the toast below.
		click(loginDialog(a, "ab", ""), AlertDialog.BUTTON_NEUTRAL);
		toast("You must provide a username.");
		// A real name with an empty password: neutral requests a reset.
		click(loginDialog(a, name, ""), AlertDialog.BUTTON_NEUTRAL);
		click(dialog("Password Reset Requested"), OK);
		click(loginDialog(a, name, PW), OK);
		click(dialog("Registration Successful"), OK);
		// After a successful login the multiplayer login dialog follows; only its appearance is
		// checked.
		dialog("Login for Multiplayer");
		assertEquals(id, playerId());
		assertEquals(name, prefs().getString("name_preference", null));
		// the account's achievements (a win on Standard) come to this device
		waitFor("achievements synced", () -> AchievementStore.getEarnedCount(1, app()) == 1);
	}

	/** A reinstall on the same device finds its account (dialog 4); New registers another (dialog 8). */
	@Test
	public void reinstall() throws Exception {
		register(home(), newName());
		long id = playerId();
		// Only the preferences are cleared; the databases and the device file stay, so home must
		// recover the same id.
		prefs().edit().clear().commit();
		HomeActivity a = home();
		assertEquals(id, playerId());
		a.findViewById(R.id.btnMulti).performClick();
		// The warning appears again because its preference was cleared; the negative button leads
		// to a fresh registration.
		click(dialog("Network Stability Required"), OK);
		click(dialog("Registration Required"), AlertDialog.BUTTON_NEGATIVE);
		register(dialog("Cribbage Pro Registration"), newName(), PW);
		click(dialog("Registration Successful"), OK);
		// The new account's id must exceed the earlier one.
		assertTrue(playerId() > id);
	}

	@Test
	public void statisticsAndAchievements() throws Exception {
		HomeActivity a = home();
		playGame(OpponentType.COMPUTER_BRUTAL, new Date()).quit();
		a.findViewById(R.id.statsBtn).performClick();
		ShowStatsActivity s = next(ShowStatsActivity.class).get();
		ListView rows = list(s);
		assertTrue(text(s).startsWith("Your Statistics as of"));
		assertEquals("Total for All Opponents", cell(rows, 0, "diffText"));
		// Both the total in row 0 and row 3 must show the one win just played.
		assertEquals(1, cell(rows, 0, "wins"));
		assertEquals(1, cell(rows, 3, "wins"));
		s.findViewById(R.id.btnAchievements).performClick();
		ShowAchievementsActivity ach = next(ShowAchievementsActivity.class).get();
		int n = list(ach).getAdapter().getCount();
		// The achievements list holds exactly the rows of the achievements table, and the heading
		// ends with that count.
		assertEquals(count("db_achievements", "achievements", null), n);
		assertTrue(text(ach).endsWith("total: " + n));
	}

	@Test
	public void leaderboard() throws Exception {
		String first = newName();
		HomeActivity a = home();
		a.findViewById(R.id.leaderboardBtn).performClick();
		click(dialog("Online Account Required"), OK);
		register(a, first);
		playGame(OpponentType.COMPUTER_STANDARD, new Date()).quit();
		a = newDevice();
		register(a, newName());
		// The second account's only game is dated 40 days back (40 * 86400000 ms), so it has no
		// Recent rank but does get an All Time one.
		playGame(OpponentType.COMPUTER_STANDARD, new Date(System.currentTimeMillis() - 40 * 86400000L)).quit();
		a.findViewById(R.id.leaderboardBtn).performClick();
		ActivityController<ShowTopStatActivity> tc = next(ShowTopStatActivity.class);
		ShowTopStatActivity t = tc.get();
		ListView rows = list(t);
		// Recent: this player's game is 40 days old, so the player comes last, unranked.
		assertEquals(playerId(), ((PlayerInfo) rows.getAdapter().getItem(rows.getCount() - 1)).getPlayerId());
		assertEquals("Your Rank: N/A", text(t));
		t.findViewById(R.id.radioButtonAllTime).performClick();
		waitFor("all time", () -> text(t).matches("Your Rank: \\d+"));
		String allTime = text(t);
		t.findViewById(R.id.radioButtonMulti).performClick();
		waitFor("multiplayer", () -> text(t).equals("Your Rank: N/A"));
		// A row opens that player's stats; back on the list, it still shows multiplayer.
		tc.pause().stop();
		// The list screen is paused and stopped around the opened stats screen, as on a device,
		// then restarted and resumed.
		rows.performItemClick(null, 0, 0);
		list(next(ShowStatsActivity.class).get());
		tc.restart().resume();
		// The latest dialog closing marks the end of the reload.
		waitFor("reloaded", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Your Rank: N/A", text(t));
		t.findViewById(R.id.radioButtonSingle).performClick();
		waitFor("single", () -> text(t).equals(allTime));
		PlayerInfo other = null;
		// Walks the rows until the first account's name, then opens that player's stats with the
		// row index as both position and id.
		for (int i = 0; other == null; i++) {
			if (((PlayerInfo) rows.getAdapter().getItem(i)).getName().equals(first)) {
				other = (PlayerInfo) rows.getAdapter().getItem(i);
				rows.performItemClick(null, i, i);
			}
		}
		ShowStatsActivity s = next(ShowStatsActivity.class).get();
		assertEquals(1, cell(list(s), 0, "wins"));
		assertEquals("Player Statistics for: " + first, text(s));
		// The avatar must be drawn from the resource avatarResIds maps the listed player's avatar
		// id to.
		assertEquals(CribbagePro.avatarResIds[other.getAvatarId()],
				shadowOf(((ImageView) s.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());
		// Opened for multiplayer, the screen shows Multiplayer checked.
		Intent multi = new Intent(app(), ShowTopStatActivity.class).putExtra("playerId", playerId()).putExtra("multiPlayer", true);
		// Opened with multiPlayer true, the screen must start with Multiplayer checked and its
		// list loaded.
		ShowTopStatActivity m = Robolectric.buildActivity(ShowTopStatActivity.class, multi).setup().get();
		assertTrue(((RadioButton) m.findViewById(R.id.radioButtonMulti)).isChecked());
		waitFor("multiplayer list", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void friendInvite() throws Exception {
		home();
		// This player becomes the friend; the second install then opens home from an app link
		// whose referral parameter carries this id.
		long friend = playerId();
		register(newDevice(), newName());
		Bundle link = new Bundle();
		link.putString("target_url", "https://www.cardgame.example/invite?referral=" + friend + "&u=Friend&g=h1");
		link.putBundle("extras", new Bundle());
		home(new Intent(app(), HomeActivity.class).putExtra("al_applink_data", link));
		click(dialog("Friend Invite"), OK);
		// OK on the invite must end in a sent friend request.
		toast("Friend request sent.");
	}

	@Test
	public void afterGame() throws Exception {
		// insertUnfinStat(true) records an unfinished game, which must be uploaded, emptying
		// stats_unfin.
		home().insertUnfinStat(true);
		waitFor("unfinished game uploaded", () -> count("db_stats", "stats_unfin", null) == 0);
		AchievementWorker worker = playGame(OpponentType.COMPUTER_CHALLENGING, new Date());
		assertTrue(AchievementStore.hasAchievement(2, app()));
		// in the order the game screen passes them (ReplayUploadTask's)
		worker.sendGameReplayToServer("[\"00010203\"]", false, 121, 90, OpponentType.COMPUTER_CHALLENGING.ordinal(), 5.5, 8.25, 4, 7.5);
		// Success is read from the app's log for that tag.
		waitFor("replay", () -> ShadowLog.getLogsForTag("CribbagePro_PostReplay").stream()
				.anyMatch(l -> l.msg.equals("Game Replay POSTED")));
		worker.quit();
		// 15 for a win on Challenging, 5 for the skunk, less 5 for the unfinished game
		new PlayerPointsTask((CribbageApp) app()).execute();
		waitFor("points", () -> ((CribbageApp) app()).getSingePlayerPoints() == 15f);
		// The shuffle takes its seed from the stand-in's random bytes.
		Deck.refreshCacheInBackground(true, app());
		waitFor("random bytes", () -> RemoteSeedGenerator.getCacheOffset() == 0);
		Field trueRand = Deck.class.getDeclaredField("trueRand");
		trueRand.setAccessible(true);
		// trueRand is cleared by reflection just before the shuffle that is checked.
		trueRand.set(null, null);
		Deck deck = new Deck();
		deck.shuffle(app(), true);
		// One shuffle takes 32 bytes from the cache, moving the offset from 0 to 32; the stored
		// rdo_cache stays 1024 characters long, and the shuffled deck must differ from a new one.
		assertEquals(32, RemoteSeedGenerator.getCacheOffset());
		assertEquals(1024, prefs().getString("rdo_cache", "").length());
		assertNotEquals(new Deck().toHexString(), deck.toHexString());
	}
}
