/*
 * Plays cribbage between two lobby clients in one JVM on the CribbagePro screen, including one
 * player leaving mid-game and a second room being started alongside. @Before sets preferences,
 * accepts the licence dialog and logs both players in, and @After disconnects them. startGame has
 * one player create a room through CreateGameActivity and the other join it from the lobby list,
 * then builds each game activity from the intent its lobby started. round hands out game-over
 * intents, takes one automatic step for each player and advances the main looper; playToTheEnd
 * repeats it until both players hold a game-over intent.
 */
package com.norrato.cribbage;

import static com.norrato.cribbage.GameTest.stat;
import static com.norrato.cribbage.LobbyTest.player;
import static com.norrato.cribbage.LobbyTest.click;
import static com.norrato.cribbage.LobbyTest.has;
import static com.norrato.cribbage.LobbyTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 8: two players (two connections in one JVM, as in LobbyTest) play a game on CribbagePro
 * from the lobby, through the stand-in game server. Each plays the first card it can.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
	/**
	 * Extends the lobby player with its game activity, the game-over intent that round assigns to
	 * it, and whether a Muggins text has appeared on its screen.
	 */
	private static class Player extends LobbyTest.Player {
		CribbagePro game;
		Intent over;
		boolean mugged;
	}

	/**
	 * a always creates the room and b joins it; both are rebuilt for every test.
	 */
	private Player a, b;

	@Before
	public void twoPlayersInTheLobby() throws Exception {
		// These preferences are written before any activity is built, so the first screens read
		// them as set here.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("fast_preference", true)
				.putBoolean("ignoreManualCountWarning_preference", true).putBoolean("GAME_OVERVIEW_SHOWN", true).commit();
		Robolectric.buildActivity(HomeActivity.class).setup();	// the app's databases
		HomeTest.press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);	// the licence agreement
		// Each player() call gives a separate lobby and connection in this same JVM.
		a = player(new Player());
		b = player(new Player());
	}

	@After
	public void logOut() {
		// @After runs even when a test fails, so both connections are always closed; extra players
		// such as c and d are closed by their own test.
		a.conn.disconnect();
		b.conn.disconnect();
	}

	@Test
	public void aWholeGameToBothGameOverScreens() throws Exception {
		startGame(a, b, false, false);
		playToTheEnd(null);
		// The player's score and oppScore sit in one intent, so taking the max checks for 121
		// whichever side won.
		assertEquals(121, Math.max(a.over.getIntExtra("score", 0), a.over.getIntExtra("oppScore", 0)));
		// The two game-over screens must mirror each other: a's score is b's oppScore, and the
		// reverse on the next line.
		assertEquals(a.over.getIntExtra("score", 0), b.over.getIntExtra("oppScore", 0));
		assertEquals(a.over.getIntExtra("oppScore", 0), b.over.getIntExtra("score", 0));
		// This is the same opponent type that the stats query below counts.
		assertEquals(3, a.over.getIntExtra("myOppType", 0));
		// both players' stats are in this JVM's one database: a win and a loss against a HUMAN opponent
		until(() -> stat("wins", 3) == 1 && stat("losses", 3) == 1);
	}

	@Test
	public void aWholeGameWithManualCounting() throws Exception {
		startGame(a, b, true, false);
		playToTheEnd("0");	// each claims nothing: with muggins the other takes it all
		// mugged only accumulates, so one Muggins text in any round is enough for each player.
		assertTrue(a.mugged && b.mugged);
		assertEquals(121, Math.max(a.over.getIntExtra("score", 0), a.over.getIntExtra("oppScore", 0)));
		assertEquals(a.over.getIntExtra("score", 0), b.over.getIntExtra("oppScore", 0));
		assertEquals(a.over.getIntExtra("oppScore", 0), b.over.getIntExtra("score", 0));
	}

	@Test
	public void theNextCountsLeadComesBeforeThisScreensCountEnd() throws Exception {
		// issue 12: a at the normal pace, b on Fast Mode leads a new count while a's count end still waits
		startGame(a, b, false, true);
		playToTheEnd(null);
		assertEquals(a.over.getIntExtra("score", 0), b.over.getIntExtra("oppScore", 0));
		assertEquals(a.over.getIntExtra("oppScore", 0), b.over.getIntExtra("score", 0));
		// Play Again on both: the new game's cut for deal shows no cards
		for (Player p : new Player[] {a, b}) {
			// Hands the game-over intent back to CribbagePro as its result with request code 4748;
			// the dialog it leaves is then confirmed with its positive button.
			shadowOf(p.game).receiveResult(p.over, 4748, p.over);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Waits until both screens have reached the new game's cut for the deal before the card
		// slots are checked.
		until(() -> text(a.game, R.id.gameMessage).endsWith("cut for the deal.") && text(b.game, R.id.gameMessage).endsWith("cut for the deal."));
		for (Player p : new Player[] {a, b}) {
			for (int i = 1; i <= 6; i++) {
				// All six slots on each side must be hidden, on both players' screens.
				assertEquals(View.INVISIBLE, card(p.game, i).getVisibility());
				assertEquals(View.INVISIBLE, p.game.findViewById(p.game.getResources().getIdentifier("oppCard" + i, "id", p.game.getPackageName())).getVisibility());
			}
		}
	}

	@Test
	public void oneLeavesMidwayAndTheOtherIsTold() throws Exception {
		startGame(a, b, false, false);
		// Plays rounds until a's countText shows something, with a limit of 500; nothing asserts
		// that the count was reached.
		for (int i = 0; i < 500 && text(a.game, R.id.countText).isEmpty(); i++) {
			round(null);
		}
		// Backing out opens a confirmation dialog; its positive button is pressed and the looper
		// idled so that the finish takes effect.
		a.game.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.game.isFinishing());
		// Dialogs are recorded globally, so this waits until the newest dialog anywhere names a as
		// having left.
		until(() -> LobbyTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.name + " has left the game."));
	}

	@Test
	public void aJoinInAnotherRoomLeavesTheGameAsItWas() throws Exception {
		startGame(a, b, false, false);
		for (int i = 0; i < 500 && text(a.game, R.id.countText).isEmpty(); i++) {
			round(null);
		}
		// the lobby tells every player of d joining c's room, a and b too
		Player c = player(new Player()), d = player(new Player());
		try {
			startGame(c, d, false, false);
			// A fixed pause, then idling the looper, gives the lobby messages about c's room time
			// to reach a and b.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			// not a new game at its cut for the deal
			assertFalse(text(a.game, R.id.gameMessage).endsWith("cut for the deal."));
			assertFalse(text(b.game, R.id.gameMessage).endsWith("cut for the deal."));
		} finally {
			// c and d are closed here because @After only knows a and b.
			c.conn.disconnect();
			d.conn.disconnect();
		}
	}

	// ---- helpers ----

	/** a creates a game in the lobby (no time limit), b joins it; each lobby opens its game screen, a's at the normal pace when slow. */
	private static void startGame(Player a, Player b, boolean manual, boolean slow) throws Exception {
		// The create button starts CreateGameActivity for a result; its intent is captured so the
		// form can be built from it and its result returned.
		a.lobby.findViewById(R.id.lobbyCreateButton).performClick();
		Intent create = shadowOf(a.lobby).getNextStartedActivityForResult().intent;
		CreateGameActivity form = Robolectric.buildActivity(CreateGameActivity.class, create).setup().get();
		((EditText) form.findViewById(R.id.gameNameText)).setText(a.name + " game");
		((Spinner) form.findViewById(R.id.timeLimitSpinner)).setSelection(3);
		((CheckBox) form.findViewById(R.id.gameChkCount)).setChecked(manual);
		((CheckBox) form.findViewById(R.id.gameChkMug)).setChecked(manual);
		form.findViewById(R.id.createGameButton).performClick();
		// Returns the form's result code and intent to a's lobby, as if the form had finished on
		// its own.
		shadowOf(a.lobby).receiveResult(create, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		// fast_preference is changed only around building a's screen and then set back to true, so
		// when slow only a's game is built with it off.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("fast_preference", !slow).commit();
		a.game = open(a);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("fast_preference", true).commit();
		// b cannot join until the new room appears in its lobby's games list.
		until(() -> has(b.lobby, R.id.lobbyGamesList, a.name + " game"));
		click(b.lobby, R.id.lobbyGamesList, a.name + " game");
		b.game = open(b);
	}

	private static CribbagePro open(Player p) throws Exception {
		// Waits for the lobby to start an activity carrying a "room" extra, which marks the game
		// screen being opened.
		until(() -> shadowOf(p.lobby).peekNextStartedActivity() != null && shadowOf(p.lobby).peekNextStartedActivity().hasExtra("room"));
		((CribbageApp) RuntimeEnvironment.getApplication()).setConnection(p.conn);
		return Robolectric.buildActivity(CribbagePro.class, shadowOf(p.lobby).getNextStartedActivity()).setup().get();
	}

	private void playToTheEnd(String count) throws Exception {
		// Capped at 4000 rounds; the assertion below fails the test if either player has no
		// game-over intent by then.
		for (int i = 0; i < 4000 && (a.over == null || b.over == null); i++) {
			round(count);
		}
		assertTrue(a.over != null && b.over != null);
	}

	private void round(String count) throws Exception {
		// Robolectric keeps one list of started activities for all: each game-over screen goes to the
		// player whose score it shows
		for (Intent started; (started = shadowOf(a.game).getNextStartedActivity()) != null; ) {
			for (Player p : new Player[] {a, b}) {
				if (started.getComponent().getClassName().endsWith("ShowGameOverActivity")
						&& text(p.game, R.id.p1ScoreText).equals("" + started.getIntExtra("score", -1))) {
					p.over = started;
				}
			}
		}
		for (Player p : new Player[] {a, b}) {
			// Checks both play texts, so a Muggins claim shows whichever side made it.
			p.mugged |= text(p.game, R.id.p0PlayText).startsWith("Muggins") || text(p.game, R.id.p1PlayText).startsWith("Muggins");
			// A player whose game is over takes no more steps, while the other keeps playing.
			if (p.over == null) {
				step(p.game, count);
			}
		}
		// The short sleep lets network threads deliver messages, then 400 ms of looper time runs
		// their posted and delayed work.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** What a player does next, as GameTest's. */
	private static void step(CribbagePro game, String count) {
		Button action = (Button) game.findViewById(R.id.actionButton);
		View deck = game.findViewById(R.id.deckView);
		// The checks run in a fixed order and do one action per call: cut the deck, pick two cards
		// to discard, enter a count, press an enabled action button, or else play a card.
		if (deck.getVisibility() == View.VISIBLE) {
			// Touches the deck at its horizontal centre, 10 pixels from the top.
			deck.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, deck.getWidth() / 2f, 10, 0));
		} else if (action.getVisibility() == View.VISIBLE && text(game, R.id.actionButton).equals("Discard") && !action.isEnabled()) {
			// Selecting cards 1 and 2 is only done while Discard is disabled; the next call
			// presses the button once it is enabled.
			card(game, 1).performClick();
			card(game, 2).performClick();
		} else if (game.findViewById(R.id.countEdit).getVisibility() == View.VISIBLE) {
			((TextView) game.findViewById(R.id.countEdit)).setText(count);
			action.performClick();
		} else if (action.getVisibility() == View.VISIBLE && action.isEnabled()) {
			action.performClick();
		} else {
			// The message is checked again after each click, so clicking stops as soon as a card
			// is accepted and the message changes; hidden slots are skipped.
			for (int i = 1; i <= 6 && (text(game, R.id.gameMessage).startsWith("Your turn") || text(game, R.id.gameMessage).startsWith("That card")); i++) {
				if (card(game, i).getVisibility() == View.VISIBLE) {
					card(game, i).performClick();
				}
			}
		}
	}

	private static View card(CribbagePro game, int i) {
		// Looks up the ids playerCard1 to playerCard6 by name, which is why i runs from 1.
		return game.findViewById(game.getResources().getIdentifier("playerCard" + i, "id", game.getPackageName()));
	}

	private static String text(Activity activity, int id) {
		// Assumes the view is a TextView; a Button also passes, since Button extends TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
