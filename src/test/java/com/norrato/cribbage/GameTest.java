/*
 * Drives HomeActivity and CribbagePro under Robolectric the way a person would, by tapping views
 * rather than calling game code. Every test starts from a home screen with the licence accepted. A
 * game begins through New, through Load, or through load(), which writes a ready-made position
 * into the saves table and then presses Load. step() acts as a simple player and then advances the
 * main looper 1.3 s, so animations and the computer's moves run between taps; stats are read back
 * from stats_local by polling.
 */
package com.norrato.cribbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.norrato.cribbage.model.Card;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4: games against the computer on CribbagePro, started from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Kept for the whole test so home can be paused and resumed around loads; the game fields
	 * below are replaced on every start(), so the helpers always act on the newest game.
	 */
	private ActivityController<HomeActivity> homeController;
	private ActivityController<CribbagePro> gameController;
	private HomeActivity home;
	private CribbagePro game;

	@Before
	public void home() {
		// Marking the overview as shown keeps the welcome prompt from opening over the game;
		// theTutorialFromTheWelcomePrompt clears it again to bring that prompt up.
		prefs().edit().putBoolean("GAME_OVERVIEW_SHOWN", true).commit();
		homeController = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeTest.press(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);	// the licence agreement
		home = homeController.get();
		// Lets work posted during start-up run before the first tap.
		idle(500);
	}

	@Test
	public void aWholeGameIsCountedInTheStats() throws Exception {
		// Item 1 of the difficulty list is the second computer level; the myOppType of 1 asserted
		// below, and the stats read with opponentType 1, match OpponentType.COMPUTER_CHALLENGING's
		// ordinal.
		home.findViewById(R.id.newBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		start(shadowOf(home).getNextStartedActivity());
		Intent over = playToTheEnd(null);
		// Exactly one side is expected to end on 121, so a winning total is not expected to go
		// past 121 in the extra.
		assertTrue(over.getIntExtra("score", 0) == 121 || over.getIntExtra("oppScore", 0) == 121);
		assertEquals(1, over.getIntExtra("myOppType", -1));
		// The stats are written off the main thread, so the count is polled rather than read once.
		until(() -> stat("totalPlayed", 1) == 1);
		// Robolectric records started activities without running them, so the game-over screen is
		// built here from the captured Intent.
		ShowGameOverActivity gameOver = Robolectric.buildActivity(ShowGameOverActivity.class, over).setup().get();
		assertTrue(((TextView) gameOver.findViewById(R.id.winningLosingStreakText)).getText().toString().endsWith("Streak: 1"));
		gameOver.findViewById(R.id.okButton).performClick();
		// The game-over result is handed back to the game as the system would on return, and the
		// game is expected to finish on it.
		shadowOf(game).receiveResult(over, shadowOf(gameOver).getResultCode(), shadowOf(gameOver).getResultIntent());
		assertTrue(game.isFinishing());
	}

	@Test
	public void aGameLeftMidwayContinuesWithLoad() throws Exception {
		// With the choice remembered, New starts the game at once instead of opening the
		// difficulty list.
		prefs().edit().putBoolean("difficulty_prompt_remembered", true).commit();
		home.findViewById(R.id.newBtn).performClick();
		start(shadowOf(home).getNextStartedActivity());
		// Steps until the play has begun and at least one card is counted, so the game is left in
		// the middle of a hand.
		stepUntil(() -> !text(R.id.countText).isEmpty() && !text(R.id.countText).equals("Count: 0"), null);
		String before = screen();
		// The game is finished and taken through pause, stop and destroy, and home is resumed
		// before Load, so the loaded game must rebuild the snapshot taken above from what that
		// shutdown left behind.
		game.finish();
		gameController.pause().stop().destroy();
		homeController.pause().resume();
		home.findViewById(R.id.loadBtn).performClick();
		Intent load = shadowOf(home).getNextStartedActivity();
		assertEquals("load", load.getStringExtra("method"));
		start(load);
		assertEquals(before, screen());
		// Playing the loaded game to the end shows that the restored position is playable, not
		// only drawn.
		playToTheEnd(null);
	}

	@Test
	public void manualCountingWithMuggins() throws Exception {
		// Manual counting makes the player enter their own scores in countEdit, and muggins lets
		// the computer take whatever the player leaves out.
		prefs().edit().putBoolean("difficulty_prompt_remembered", true).putBoolean("count_preference", true)
				.putBoolean("mug_preference", true).commit();
		home.findViewById(R.id.newBtn).performClick();
		start(shadowOf(home).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());	// the manual counting warning
		ShadowDialog.getLatestDialog().dismiss();
		// A one-element array, because the lambda can only capture an effectively final variable;
		// it holds the computer's score as last seen before any muggins message.
		int[] computer = new int[1];
		// While no muggins line shows, the computer's score is recorded; on the step where it
		// appears the old value is kept, so computer[0] is the score before the muggins points.
		stepUntil(() -> {
			boolean mugged = text(R.id.p0PlayText).startsWith("Muggins for ");
			computer[0] = mugged ? computer[0] : Integer.parseInt(text(R.id.p0ScoreText));
			return mugged;
		}, "0");	// the player claims nothing
		// substring(12) skips the 12 characters of "Muggins for ", so "Muggins for 4" gives 4.
		int missed = Integer.parseInt(text(R.id.p0PlayText).substring(12));
		// The computer must have gained at least the missed points over its earlier score; with 20
		// before and 4 missed, that means at least 24.
		assertTrue(missed > 0 && Integer.parseInt(text(R.id.p0ScoreText)) >= computer[0] + missed);
	}

	@Test
	public void theTutorialFromTheWelcomePrompt() throws Exception {
		prefs().edit().putBoolean("GAME_OVERVIEW_SHOWN", false).commit();
		// Consent is granted first so that the dialog on top after resuming is the welcome prompt
		// rather than the consent question.
		MoPub.getPersonalInformationManager().grantConsent();
		homeController.pause().resume();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		Intent tutorial = shadowOf(home).getNextStartedActivity();
		// The welcome prompt's positive button is expected to start the game with the help overlay
		// turned on.
		assertTrue(tutorial.getBooleanExtra("show_game_help_overlay", false));
		start(tutorial);
		// The first overlay text belongs to the cut for the deal, and one tap hides the overlay
		// altogether.
		assertTrue(text(R.id.helpOverlay).startsWith("Cut for the deal"));
		game.findViewById(R.id.helpOverlay).performClick();
		assertEquals(View.GONE, game.findViewById(R.id.helpOverlay).getVisibility());
	}

	/**
	 * load(5, false, ...) sets hand state 5 with the player dealing, the computer on 40 and the
	 * player on 50. The played cards add up to 10 + 5 + 4 + 2 + 4 = 25, so a king or queen would
	 * make 35, past 31.
	 */
	@Test
	public void goLastCardAnd31() throws Exception {
		// count 25; the player holds K Q and cannot play, the computer an ace: go, then the last card
		load(5, false, 40, 50, "10D 4C 4H AH", "5S 2S KS QS", "10D 5S 4C 2S 4H", 5, 1);
		// Neither of the player's cards fits, so the action button offers Go at once.
		assertEquals("Go", text(R.id.actionButton));
		playToTheShow();
		assertEquals("Go for 1", text(R.id.p0PlayText));
		assertEquals("Last card for 1", text(R.id.p1PlayText));
		// The player's last card adds 1 to 50, while the go point goes to the computer's total.
		assertEquals("51", text(R.id.p1ScoreText));
		// the same with a six: 31 for 2, and no go
		load(5, false, 40, 50, "10D 4C 4H 6H", "5S 2S KS QS", "10D 5S 4C 2S 4H", 5, 1);
		playToTheShow();
		assertEquals("6H, 31 for 2", text(R.id.p0PlayText));
		assertEquals("Last card for 1", text(R.id.p1PlayText));
	}

	@Test
	public void theEndAt121InThePlayAndTheShowWithSkunksThenHisHeelsInTheReplay() throws Exception {
		// a replay deck whose starter (index 12) is a jack
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("db_gamereplay", 0, null);
		db.delete("gamereplay_deck_saves", null, null);
		ContentValues deck = new ContentValues();
		deck.put("deck", hex("AS 2S 3S 4S 5S 6S 7S 8S 9S 10S AH 2H JD QD KD AD 2D 3D 4D 5D 6D 7D 8D 9D 10D JH QH KH AC 2C 3C 4C 5C 6C "
				+ "7C 8C 9C 10C JC QC KC 3H 4H 5H 6H 7H 8H 9H 10H JS QS KS"));
		db.insert("gamereplay_deck_saves", null, deck);
		db.close();
		// in the play: the player at 119 makes 15 for 2 against 59, a double skunk
		load(5, true, 59, 119, "KH KD 9C 9D", "5C 5D 5H 5S", "KH", 1, 1);
		Intent over = playToTheEnd(null);
		assertEquals(121, over.getIntExtra("score", 0));
		// xskunk is read from the opponentType 1 row, which matches the diffLevel that load()
		// writes.
		until(() -> stat("xskunk", 1) == 1);
		// in the show: the pone's hand (the player's, 15) is counted first and wins, the computer at 85 skunked
		load(6, true, 85, 115, "KH KD 9C 9D", "5C 5D 10H JC", "", 0, 0);
		over = playToTheEnd(null);
		assertEquals(121, over.getIntExtra("score", 0));
		until(() -> stat("skunk", 1) == 1);
		// Both wins so far count in the same opponentType 1 row.
		assertEquals(2, stat("wins", 1));
		// Deja Vu: the same deal again; the jack starter gives the dealer (the computer here) 2 for his heels
		shadowOf(game).receiveResult(over, 4749, over);
		stepUntil(() -> text(R.id.p0PlayText).equals("His heels for 2"), null);
		// The replay starts a fresh game at 0-0, so the heels points are the only score.
		assertEquals("2", text(R.id.p0ScoreText));
		assertEquals("0", text(R.id.p1ScoreText));
	}

	// ---- helpers: a player who plays the first card that can be played ----

	private void step(String count) {
		// One move of a simple player, chosen in a fixed order: hide the help overlay, then the
		// first of touching the deck, picking two cards for the crib, typing the count, pressing
		// an enabled action button, or trying cards on its turn. Picking comes before pressing, so
		// a disabled Discard gets its two cards in one step and is pressed in the next step, once
		// it is enabled.
		if (visible(R.id.helpOverlay)) {
			game.findViewById(R.id.helpOverlay).performClick();
		}
		Button action = (Button) game.findViewById(R.id.actionButton);
		View deck = game.findViewById(R.id.deckView);
		if (visible(R.id.deckView)) {
			// A single ACTION_DOWN at half the deck's width and 10 px from its top is the touch
			// the deck is expected to answer.
			deck.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, deck.getWidth() / 2f, 10, 0));
		} else if (visible(R.id.actionButton) && text(R.id.actionButton).equals("Discard") && !action.isEnabled()) {
			// Cards 1 and 2 are always the ones discarded.
			for (int i = 1; i <= 2; i++) {
				card(i).performClick();
			}
		} else if (visible(R.id.countEdit)) {
			((TextView) game.findViewById(R.id.countEdit)).setText(count);
			// The same count string goes in every time; null, which most callers pass, leaves the
			// field empty.
			action.performClick();
		} else if (visible(R.id.actionButton) && action.isEnabled()) {
			action.performClick();
		} else if (myTurn()) {
			// Cards are tried from the left until one is taken; a refused card shows "That card…",
			// which keeps myTurn() true, so the next card is tried.
			for (int i = 1; i <= 6 && myTurn(); i++) {
				if (card(i).getVisibility() == View.VISIBLE) {
					card(i).performClick();
				}
			}
		}
		// 1.3 s of main looper time lets the computer's moves and the screen's delays run before
		// the next step reads the screen.
		idle(1300);
	}

	private boolean myTurn() {
		// A message starting "That card" is treated as the player's turn still going on.
		return text(R.id.gameMessage).startsWith("Your turn") || text(R.id.gameMessage).startsWith("That card");
	}

	private Intent playToTheEnd(String count) {
		// Up to 3000 steps. Each round first takes the next started activity, which also drops any
		// others that were started, and returns the one for ShowGameOverActivity.
		for (int i = 0; i < 3000; i++) {
			Intent over = shadowOf(game).getNextStartedActivity();
			if (over != null && over.getComponent().getClassName().endsWith("ShowGameOverActivity")) {
				return over;
			}
			step(count);
		}
		// The screen snapshot in the message shows where the game got stuck.
		throw new AssertionError("no game over: " + screen());
	}

	private void playToTheShow() {
		// An empty count line marks the end of the play.
		stepUntil(() -> text(R.id.countText).isEmpty(), null);
	}

	private void stepUntil(java.util.function.BooleanSupplier done, String count) {
		// Gives up after 500 steps; the final assert carries the screen snapshot, so a stuck game
		// shows its state.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			step(count);
		}
		assertTrue(screen(), done.getAsBoolean());
	}

	private void load(int state, boolean computerDeals, int computer, int player, String computerCards, String playerCards,
			String played, int inPlay, int turn) throws Exception {
		// Writes a complete save with saveId 1 and opens it through Load as a user would; any
		// previous game is shut down first, so only one CribbagePro is live.
		if (gameController != null) {
			gameController.pause().stop().destroy();
		}
		ContentValues save = new ContentValues();
		save.put("saveId", 1);
		save.put("state", state);
		save.put("diffLevel", 1);
		// The my* columns hold the computer's side and the your* columns the player's, as the
		// parameter names map them.
		save.put("myDeal", computerDeals ? 1 : 0);
		save.put("myTotal", computer);
		save.put("yourTotal", player);
		save.put("myCards", hex(computerCards));
		save.put("yourCards", hex(playerCards));
		// The crib and the QC starter are the same for every loaded position; only the hands and
		// the play differ.
		save.put("myDiscards", hex("7D 8D"));
		save.put("yourDiscards", hex("7S 8S"));
		save.put("cutCard", hex("QC"));
		save.put("playedCards", hex(played));
		save.put("numCardsInPlay", inPlay);
		save.put("actionState", turn);
		save.put("userAutoPeg", 1);
		save.put("gameReplayDeckID", 0);
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("db_saves", 0, null);
		db.replace("saves", null, save);
		db.close();
		// Home is resumed before Load is pressed, as on coming back to it.
		homeController.pause().resume();
		home.findViewById(R.id.loadBtn).performClick();
		start(shadowOf(home).getNextStartedActivity());
	}

	private void start(Intent intent) {
		// setup() takes the activity through create, start and resume, and the new controller and
		// activity replace the previous ones.
		gameController = Robolectric.buildActivity(CribbagePro.class, intent).setup();
		game = gameController.get();
		idle(100);
	}

	private String screen() {
		// A snapshot of both scores, the count, the computer's play line and the six card slots,
		// with hidden slots left blank, used to compare screens and in failure messages.
		String s = text(R.id.p0ScoreText) + "|" + text(R.id.p1ScoreText) + "|" + text(R.id.countText) + "|" + text(R.id.p0PlayText);
		for (int i = 1; i <= 6; i++) {
			s += "|" + (card(i).getVisibility() == View.VISIBLE ? card(i).getContentDescription() : "");
		}
		return s;
	}

	private ImageView card(int i) {
		// The six hand slots are looked up by name, playerCard1 to playerCard6.
		return (ImageView) game.findViewById(game.getResources().getIdentifier("playerCard" + i, "id", game.getPackageName()));
	}

	private boolean visible(int id) {
		return game.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private static String hex(String cards) {
		// An empty string stands for no cards and is stored as it is.
		if (cards.isEmpty()) {
			return "";
		}
		String[] names = cards.split(" ");
		Card[] c = new Card[names.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = new Card(names[i]);
		}
		// Each name becomes a Card, and the cards' byte form is stored as hex text, the form the
		// save columns hold.
		return CryptoUtils.toHex(Card.toByteArray(c), true);
	}

	/**
	 * Reads one column of the stats_local row for an opponent type, or -1 when there is no such
	 * row; the column name goes into the SQL as given.
	 */
	static int stat(String column, int opponentType) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("db_stats", 0, null);
		Cursor c = db.rawQuery("SELECT " + column + " FROM stats_local WHERE opponentType = ?", new String[] {"" + opponentType});
		int value = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db.close();
		return value;
	}

	private static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Each round sleeps 100 ms of real time for background threads, then advances the looper
		// 100 ms; after 100 rounds the assert fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle(100);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void idle(long ms) {
		// Advances the main looper's clock, running whatever falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
