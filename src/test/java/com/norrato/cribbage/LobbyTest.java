/*
 * Runs two players against the game server inside one JVM. Each is created and registered over
 * HTTP, logged in on its own ConnectionHandler and given its own lobby activity. Tests act on one
 * lobby and poll the other with until(), because server traffic arrives on other threads and lands
 * through the main looper. Lists are found and clicked by the text of their items, dialogs through
 * the latest one shown, and a started game through the room in the Intent a lobby launches. Both
 * connections are closed after every test.
 */
package com.norrato.cribbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.LoginHandler;
import com.norrato.cribbage.client.NodeClient;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 7: two players (two connections in one JVM) log in to the stand-in game server and use
 * the lobby, ShowGamesListTabHostActivity, each their own.
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
	/**
	 * Every player is registered with this password, and connect() always asks for its token with
	 * it.
	 */
	private static final String PASSWORD = "secret";
	/**
	 * Added to the time in player(), so two names made within the same 10 ms still differ.
	 */
	private static int count;

	/**
	 * One test user: the server's player id, the generated name, its connection and its lobby.
	 */
	static class Player {
		long id;
		String name;
		ConnectionHandler conn;
		ShowGamesListTabHostActivity lobby;
	}

	private Player a, b;

	@Before
	public void twoPlayersInTheLobby() throws Exception {
		a = player(new Player());
		b = player(new Player());
	}

	@After
	public void logOut() {
		a.conn.disconnect();
		b.conn.disconnect();
	}

	@Test
	public void bothLogInAndAWrongPasswordIsRefused() throws Exception {
		assertTrue(a.conn.isConnected() && b.conn.isConnected());
		try {
			// Fetching a token with a wrong password must throw InvalidPasswordException.
			AuthTokenFetcher.getToken(a.id, "wrong", false, 1, 35, false, "device");
			fail();
		} catch (InvalidPasswordException expected) {
		}
		List<String> calls = new CopyOnWriteArrayList<String>();
		connect(a.id, "wrong", calls).disconnect();  // a token for the right password, a hash of a wrong one
		// The proxy records each LoginHandler call as name:first argument, so the refusal reads
		// loginFailed:Login Refused.
		assertEquals("loginFailed:Login Refused", calls.get(0));
	}

	@Test
	public void theyFindEachOtherInThePlayersTab() throws Exception {
		until(() -> has(a.lobby, R.id.lobbyPlayersList, b.name) && has(b.lobby, R.id.lobbyPlayersList, a.name));
	}

	@Test
	public void theyChat() throws Exception {
		// Waiting until each lists the other makes sure both lobbies are live first.
		theyFindEachOtherInThePlayersTab();  // both are in the lobby
		((EditText) a.lobby.findViewById(R.id.lobbyChatText)).setText("hello lobby");
		a.lobby.findViewById(R.id.lobbyChatSend).performClick();
		until(() -> has(b.lobby, R.id.lobbyChatList, a.name + ": hello lobby"));
	}

	@Test
	public void theyBefriendAndMessageEachOther() throws Exception {
		theyFindEachOtherInThePlayersTab();
		click(a.lobby, R.id.lobbyPlayersList, b.name);
		// Player a asks b; the request shows up in b's friends list, and b confirms it there.
		pick("Friend Request");
		until(() -> has(b.lobby, R.id.lobbyFriendsList, a.name));
		click(b.lobby, R.id.lobbyFriendsList, a.name);
		pick("Confirm");
		// Each direction is tried in turn, with p[0] writing to p[1]; after the confirmation, each
		// must first show the other with friend type 2.
		for (Player[] p : new Player[][] {{a, b}, {b, a}}) {
			until(() -> friendType(p[0], p[1].name) == 2);
			click(p[0].lobby, R.id.lobbyFriendsList, p[1].name);
			// The message dialog's first EditText takes the text; OK sends it, the receiver gets a
			// notice, and the receiver's Messages dialog must list the line.
			pick("Send Message");
			((EditText) find(dialogView(), EditText.class)).setText("hi " + p[1].name);
			pressOk();
			until(() -> text(p[1].lobby.findViewById(R.id.lobbyNotice)).contains("Message from " + p[0].name));
			click(p[1].lobby, R.id.lobbyFriendsList, p[0].name);
			pick("Messages");
			until(() -> text(dialogView()).contains(p[0].name + ": hi " + p[1].name));
		}
	}

	@Test
	public void theyLookAtEachOthersRatingAndVersusStats() throws Exception {
		theyFindEachOtherInThePlayersTab();
		for (Player[] p : new Player[][] {{a, b}, {b, a}}) {
			click(p[0].lobby, R.id.lobbyPlayersList, p[1].name);
			// OK on the rating dialog submits its preset rating; the Ratings list then shows 3.0
			// and has 0=1 as its first item.
			pick("Rate Player");
			pressOk();
			click(p[0].lobby, R.id.lobbyPlayersList, p[1].name);
			pick("Ratings");
			until(() -> text(dialogView()).contains(p[1].name + " - Rating 3.0"));
			assertEquals("0=1", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(0).toString());
			click(p[0].lobby, R.id.lobbyPlayersList, p[1].name);
			// With no games played between them, the versus stats show 0 wins.
			pick("Versus Stats");
			until(() -> text(dialogView()).contains(p[1].name + "'s wins: 0"));
		}
	}

	@Test
	public void oneCreatesAGameTheOtherSeesAndJoins() throws Exception {
		a.lobby.findViewById(R.id.lobbyCreateButton).performClick();
		// The create screen is started for a result, so its Intent is taken from the for-result
		// record, and receiveResult later matches it.
		Intent create = shadowOf(a.lobby).getNextStartedActivityForResult().intent;
		CreateGameActivity form = Robolectric.buildActivity(CreateGameActivity.class, create).setup().get();
		((EditText) form.findViewById(R.id.gameNameText)).setText(a.name + " game");
		form.findViewById(R.id.createGameButton).performClick();
		// The form's result is handed back by hand; a's lobby then starts its game, while b's
		// games list shows the new game under Name:.
		shadowOf(a.lobby).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		until(() -> opened(a.lobby) != null && has(b.lobby, R.id.lobbyGamesList, "Name:" + a.name + " game"));
		// Only a made the game, and in b's room the opponent's id is a's.
		assertTrue(opened(a.lobby).isCreator());
		click(b.lobby, R.id.lobbyGamesList, a.name + " game");
		until(() -> opened(b.lobby) != null);
		assertEquals(a.id, opened(b.lobby).getOpponentPlayerId(b.id));
	}

	// ---- helpers ----

	/** A registered player, logged in to the game server and in the lobby. */
	static <P extends Player> P player(P p) throws Exception {
		// A name is L plus eight digits, (ms / 10 + count) mod 100000000; for example
		// 1234567890120 ms with count 0 gives L56789012.
		p.name = String.format("L%08d", (System.currentTimeMillis() / 10 + count++) % 100000000);
		// The new player's id is the field after the first | in the reply.
		p.id = Long.parseLong(post("newPlayer", "simSerial=lobbytest-" + p.name + "&avatarId=1").split("\\|")[1]);
		post("registerPlayer", "playerId=" + p.id + "&name=" + p.name + "&password=" + PASSWORD + "&email=" + p.name + "@example.com");
		List<String> calls = new CopyOnWriteArrayList<String>();
		p.conn = connect(p.id, PASSWORD, calls);
		// A successful login is recognised by the serverMessage call carrying the expected server
		// message.
		assertTrue(calls.toString(), calls.contains("serverMessage:2.6.5"));
		p.conn.sendLoginAck();
		((CribbageApp) org.robolectric.RuntimeEnvironment.getApplication()).setConnection(p.conn);
		// The app's connection is set to this player's just before its lobby is built, so each
		// lobby is made while the app holds its own player's connection.
		p.lobby = Robolectric.buildActivity(ShowGamesListTabHostActivity.class).setup().get();
		return p;
	}

	/** Logs in as HomeActivity's LoginTask does, each player on a socket of its own. */
	private static ConnectionHandler connect(long id, String password, final List<String> calls) throws Exception {
		// The token is always fetched with PASSWORD, so a wrong password shows up only in the hash
		// below.
		String token = AuthTokenFetcher.getToken(id, PASSWORD, false, 1, 35, false, "device");
		ConnectionHandler conn = new ConnectionHandler(2);
		conn.setUserName(Long.toString(id));
		conn.setBasePassword(password, false);
		// The login hash is SHA-1 of the password's SHA-1 joined with the token.
		conn.setPassword(CryptoUtils.generateSHA1(CryptoUtils.generateSHA1(password.getBytes("UTF-8"), true) + token, true));
		// A dynamic proxy records every LoginHandler call as method:first argument, or as method:
		// when there are no arguments, and returns null.
		conn.setLoginHandler((LoginHandler) Proxy.newProxyInstance(LoginHandler.class.getClassLoader(), new Class<?>[] {LoginHandler.class},
				(proxy, method, args) -> calls.add(method.getName() + ":" + (args == null ? "" : args[0])) ? null : null));
		// NodeClient's static instance is cleared before each login, so the login is not handed
		// the previous player's client.
		Field instance = NodeClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		conn.login();
		// Returns on either outcome; the caller decides whether the login succeeded.
		until(() -> calls.toString().contains("serverMessage") || calls.toString().contains("loginFailed"));
		return conn;
	}

	static String post(String method, String body) throws Exception {
		// setDoOutput makes this a POST; the method name goes in the m parameter, and the body is
		// sent as written.
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.cardgame.example/controller_22.php?v=2.6.5&m=" + method).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		// The \A delimiter makes next() return the whole reply, which is then trimmed.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().trim();
	}

	static void until(BooleanSupplier condition) throws Exception {
		// Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s in all; then
		// the condition must hold.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Index of the first item whose text contains the given text, or -1.
	 */
	private static int row(Activity activity, int listId, String text) {
		ListView list = (ListView) activity.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) return i;
		}
		return -1;
	}

	static boolean has(Activity activity, int listId, String text) {
		return row(activity, listId, text) >= 0;
	}

	static void click(Activity activity, int listId, String text) {
		ListView list = (ListView) activity.findViewById(listId);
		int i = row(activity, listId, text);
		// The click goes through with no view, using the row's position and the adapter's id for
		// it.
		list.performItemClick(null, i, list.getAdapter().getItemId(i));
	}

	private static int friendType(Player p, String name) {
		ListView list = (ListView) p.lobby.findViewById(R.id.lobbyFriendsList);
		int i = row(p.lobby, R.id.lobbyFriendsList, name);
		// -1 when the name is not in the friends list; otherwise that PlayerInfo's friend type.
		return i < 0 ? -1 : ((com.norrato.cribbage.model.PlayerInfo) list.getAdapter().getItem(i)).getFriendType();
	}

	/** Picks an item of the list dialog on top. */
	private static void pick(String item) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Items are matched by exact text, and every match is clicked.
			if (item.equals(list.getItemAtPosition(i).toString())) list.performItemClick(null, i, i);
		}
	}

	/** Presses the positive button of the dialog on top (its click runs through the main looper). */
	private static void pressOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View dialogView() {
		Dialog d = ShadowDialog.getLatestDialog();
		// null when no dialog has been shown.
		return d == null ? null : d.getWindow().getDecorView();
	}

	static View find(View v, Class<?> type) {
		// Depth-first: the view itself, then each child in order; the first match wins.
		if (type.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The texts of a view and its children, and the items of a list. */
	static String text(View v) {
		StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
		// List items are read from the list itself, so items not laid out as child views are
		// included too.
		for (int i = 0; v instanceof ListView && i < ((ListView) v).getCount(); i++) s.append(((ListView) v).getItemAtPosition(i)).append('\n');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	private static ClientRoom opened(Activity lobby) {
		// peek leaves the Intent in place, so repeated polls in until() keep seeing it.
		Intent game = shadowOf(lobby).peekNextStartedActivity();
		return game == null ? null : (ClientRoom) game.getSerializableExtra("room");
	}
}
