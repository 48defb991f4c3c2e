/*
 * Tests the Preferences screen and checks where its changes arrive: in new CribbagePro games, in
 * the avatar editor's result, or on the local game server over HTTP. Helpers open the screen at
 * one part, find a row by its preference key, tap it or pick from its gallery, and poll until a
 * condition or toast appears. player registers a fresh account on the server and writes its
 * identity into the app's preferences, so that the screen's later requests act for that account.
 * standIn sends a second client's requests, which let the tests check the server's state directly.
 */
package com.norrato.cribbage;

import static com.norrato.cribbage.LobbyTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norrato.cribbage.model.Avatar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the settings screen, its parts, and where its changes arrive (the web API on the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Preferences open(String part) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences.class);
		// With no part, no launch extra is added and the root screen opens.
		if (part != null) intent.putExtra("launch_" + part, true);
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	private static int index(Preferences a, String key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Scans the adapter in order and casts every item to Preference; the first row with
			// the key wins.
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) return i;
		}
		// A missing key fails the test at once instead of returning -1.
		throw new AssertionError("no row " + key);
	}

	/** The bound row of the preference with this key. */
	private static View row(Preferences a, String key) {
		// Builds a new bound view with no view to reuse, so it is not the one shown in the list.
		return a.getListView().getAdapter().getView(index(a, key), null, a.getListView());
	}

	/** Taps the row, as the user would. */
	private static void click(Preferences a, String key) {
		int i = index(a, key);
		// The position serves as both position and id, and idling afterwards lets any dialog the
		// tap opens get built.
		a.getListView().performItemClick(row(a, key), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pick(Preferences a, String galleryKey, int position) {
		Gallery g = (Gallery) row(a, galleryKey).findViewById(R.id.galleryview);
		// Calls the selection listener directly with a null view rather than scrolling the
		// gallery.
		g.getOnItemSelectedListener().onItemSelected(g, null, position, position);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 400 times at 50 ms, about 20 seconds, idling the looper each time so that
		// posted results are handled; the final assertion reports a timeout.
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	private static void waitForToast(String part) throws Exception {
		// String.valueOf turns an absent toast into "null" instead of throwing.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(part));
	}

	/** A request to the stand-in, as a second client; returns its answer. */
	private static String standIn(String path, String body) throws Exception {
		// Every request is a POST with the given body; a status other than 200 comes back as the
		// string "HTTP" plus the code rather than as an exception.
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.game-server.example/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes());
		if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode();
		// The \A delimiter reads the whole response as one token; an empty body gives "".
		Scanner s = new Scanner(c.getInputStream()).useDelimiter("\\A");
		return s.hasNext() ? s.next().trim() : "";
	}

	private static String name() {
		// The remainder is below 36 to the power 7, so the name is "t" plus at most seven base-36
		// digits.
		return "t" + Long.toString(System.nanoTime() % 78364164096L, 36);
	}

	/** A registered player (password pw1) on a device of its own; this app is that device. */
	private static long player(String name) throws Exception {
		String device = "dev" + System.nanoTime();
		// A new device id each time makes newPlayer create a record; the second '|'-separated
		// field of the answer is the player id.
		long id = Long.parseLong(standIn("controller_22.php?m=newPlayer", "simSerial=" + device).split("\\|")[1]);
		standIn("controller_22.php?m=registerPlayer", "playerId=" + id + "&name=" + name + "&password=pw1&email=a@b.cd");
		// Whichever player() call ran last owns these preferences, so the app acts as that player.
		prefs().edit().putLong("playerId", id).putString("uuid_preference", device).putString("name_preference", name)
				.putBoolean("registrationCompleted", true).commit();
		return id;
	}

	@Test
	public void opensWithEachPart() {
		assertNotNull(open(null).findPreference("game_options"));
		for (String part : new String[] { "game_options", "account_options", "styles" }) {
			// Each launch extra must open the sub-screen whose key is the part's name.
			assertEquals(part, open(part).getPreferenceScreen().getKey());
		}
	}

	/** Starts a game and gives the text of the dialog it shows, if any. */
	private static String newGameDialog() {
		Robolectric.buildActivity(CribbagePro.class).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives "" when no dialog exists or the dialog has no message view.
		TextView message = d == null ? null : (TextView) d.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	@Test
	public void gameOptionChangesNextGame() {
		assertFalse(newGameDialog().contains("Manual counting is on"));
		// One tap on the row is all it takes for the next game's dialog to mention manual
		// counting.
		click(open("game_options"), "count_preference");
		assertTrue(newGameDialog().contains("Manual counting is on"));
	}

	@Test
	public void cardBackAndBoardShowInGame() {
		Preferences a = open("styles");
		pick(a, "card_preference", 3);
		click(a, "board_preference");
		// Picks item 1 of the board list dialog.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		View game = Robolectric.buildActivity(CribbagePro.class).setup().get().getWindow().getDecorView();
		// The test expects gallery position 3 as card4 and list item 1 as board2.
		assertEquals(R.drawable.card4, ((SpreadDeckView) find(game, SpreadDeckView.class)).getCardBackPreference());
		assertEquals(R.drawable.board2, shadowOf(((BoardImage) find(game, BoardImage.class)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void avatarsKeptAndUploaded() throws Exception {
		// The account has to be registered first, because the checks below query the server by
		// this player's id and device.
		long id = player(name());
		String device = prefs().getString("uuid_preference", "");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		Preferences a = open("account_options");
		pick(a, "avatar_preference", 5);
		// Takes HomeActivity from pause through to resume; the test then polls until the server's
		// record, asked for with the same device id, shows 5 in its fourth field.
		home.pause().stop().restart().start().resume();
		waitFor(() -> standIn("controller_22.php?m=newPlayer", "simSerial=" + device).split("\\|")[3].equals("5"));

		click(a, "customized_customavatar_preference");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);  // public
		// The custom avatar row starts AvatarEditorActivity for a result, and this intent is used
		// to build the editor.
		Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
		Activity e = Robolectric.buildActivity(AvatarEditorActivity.class, editor).setup().get();
		((Spinner) e.findViewById(R.id.sectionSpinner)).setSelection(8);  // Shirt: its first cell is a shirt, not "none"
		shadowOf(Looper.getMainLooper()).idle();
		// The grid's first item id must be the shirt resource at index 0.
		assertEquals(Avatar.getAvatarComponentResourceId(0, Avatar.shirtFactor, 0), ((GridView) e.findViewById(R.id.gridview)).getItemIdAtPosition(0));
		e.findViewById(R.id.saveButton).performClick();
		// The editor's result goes back to the Preferences screen under the same intent.
		shadowOf(a).receiveResult(editor, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		String hex = prefs().getString("customized_customavatar_preference", "");
		assertTrue(hex.length() > 2);
		// The same value must be stored under both keys.
		assertEquals(hex, prefs().getString("customavatar_image_id", ""));
		home.pause().stop().restart().start().resume();
		waitFor(() -> !standIn("avatar.php?f=1&i=" + id, "").startsWith("HTTP"));  // 404 without a public custom avatar
	}

	@Test
	public void avatarEditorKeepsSectionAndEdits() {
		// A new enabled Avatar provides the starting id that the editor receives under AVATAR_ID.
		Avatar start = new Avatar();
		start.setEnabled(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AvatarEditorActivity.class).putExtra("AVATAR_ID", start.getId());
		ActivityController<AvatarEditorActivity> c = Robolectric.buildActivity(AvatarEditorActivity.class, intent).setup();
		Activity e = c.get();
		// Necklace, then Female: the list loses Beard, and the spinner still names the layer edited.
		Spinner sections = (Spinner) e.findViewById(R.id.sectionSpinner);
		sections.setSelection(7);
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) e.findViewById(R.id.genderSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Necklace", sections.getSelectedItem());
		// An edit outlives leaving the app and coming back.
		((GridView) e.findViewById(R.id.gridview)).performItemClick(null, 3, 3);
		// Takes the editor from pause through to resume before saving, so the saved result has to
		// survive that cycle.
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Necklace", sections.getSelectedItem());
		e.findViewById(R.id.saveButton).performClick();
		byte[] id = shadowOf(e).getResultIntent().getByteArrayExtra("AVATAR_ID");
		// The saved id is a byte array indexed by factor: grid position 3 goes to the necklace
		// byte and gender spinner position 1 to the gender byte.
		assertEquals(3, id[Avatar.necklaceFactor]);
		assertEquals(1, id[Avatar.genderFactor]);
	}

	@Test
	public void nameAcceptedOrRefused() throws Exception {
		String taken = name();
		// Only registering taken matters; the second player() call makes an unrelated account the
		// one the app acts as.
		player(taken);
		player(name());
		Preferences a = open("account_options");
		UserNamePreference pref = (UserNamePreference) a.findPreference("name_preference");
		String fresh = name();
		// Each case pairs an entered name with the text its toast must contain: too short, in use
		// by another account, and accepted.
		String[][] cases = { { "ab", "at least 3" }, { taken, "already in use" }, { fresh, "accepted" } };
		for (String[] c : cases) {
			// The name dialog is opened again for every case, since confirming it closes it.
			click(a, "name_preference");
			pref.getEditText().setText(c[0]);
			((android.app.AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitForToast(c[1]);
		}
		// Only the accepted name is kept in the preferences.
		assertEquals(fresh, prefs().getString("name_preference", ""));
	}

	/** Fills and confirms the password dialog of a Preferences row. */
	private static void confirm(Preferences a, String key, String password, String newPassword) {
		// Both password fields are filled even where a row needs only the current password; "" is
		// passed for the new one.
		click(a, key);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.prefs_password)).setText(password);
		((EditText) d.findViewById(R.id.prefs_new_password)).setText(newPassword);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void passwordStatsResetAndDeletionReachStandIn() throws Exception {
		long id = player(name());
		// Records one win for the account directly on the server, so that the reset below has
		// something to clear.
		standIn("controller_22.php?m=stats", "playerId=" + id + "&opponentType=0&won=1&GUID=g" + id + "&dt=2024-01-01");
		Preferences a = open("account_options");

		String password = "p&w+2";  // characters with a meaning in a form body
		confirm(a, "password_preference", "pw1", password);
		waitForToast("password was changed");
		// The new password must be URL-encoded in the form body, because otherwise & would split
		// the field and + would arrive as a space.
		assertTrue(standIn("authtoken_2.php", "i=" + id + "&p=" + URLEncoder.encode(password, "UTF-8")).startsWith("Processed|0|"));
		assertNotNull(AuthTokenFetcher.getToken(id, password, false, 1, 35, false, "device"));

		// The win recorded above shows as wins:1 before the reset and wins:0 after it.
		assertTrue(standIn("controller_22.php?m=playerStats&playerId=" + id, "").contains("wins:1"));
		confirm(a, "stats_reset", password, "");
		waitForToast("statistics were reset");
		assertTrue(standIn("controller_22.php?m=playerStats&playerId=" + id, "").contains("wins:0"));

		confirm(a, "account_delete", password, "");
		// Deleting the account ends with the Preferences screen finishing.
		waitFor(() -> a.isFinishing());
		assertTrue(prefs().getBoolean("ACCOUNT_DELETED", false));
		// After deletion, authenticating with the current password must give exactly this failure
		// answer.
		assertEquals("FAILED|10", standIn("authtoken_2.php", "i=" + id + "&p=" + URLEncoder.encode(password, "UTF-8")));
	}
}
