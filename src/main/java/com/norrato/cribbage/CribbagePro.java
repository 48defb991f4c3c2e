/*
 * Plays a game of cribbage against the computer or, when the intent carries a room, against a
 * human through the server connection. Progress is a state machine: each action or callback
 * updates the fields of the current state and then calls proceed(). proceed() either waits for the
 * player's input or puts the next automatic step on the timer Handler, and refresh() then redraws
 * everything from the fields. All points go through peg(), which ends the game at 121. A game
 * against the computer is saved to db_saves on pause and restored by loadGame, and each deal's
 * deck and totals go to the replay store through the AchievementWorker.
 */
package com.norrato.cribbage;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrato.cribbage.achievements.Achievement;
import com.norrato.cribbage.achievements.AchievementWorker;
import com.norrato.cribbage.client.ClientRoom;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.GameHandler;
import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Deck;
import com.norrato.cribbage.model.Difficulty;
import com.norrato.cribbage.model.Hand;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Play;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.model.Score;
import com.norrato.cribbage.model.Stat;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

/**
 * The game screen: a game against the computer. It runs as a HomeActivity in that class's "from
 * game activity" mode, which reads the game preferences for it and gives it insertUnfinStat.
 * As in the engine, "my" and P0 are the computer, "your" and P1 the player.
 * Opened by the lobby with a room (extra "room", a ClientRoom), P0 is a human opponent instead:
 * the screen is the connection's game handler, the server deals and cuts, and the moves of each
 * go to the other through it (the callbacks come on the socket's thread).
 */
public class CribbagePro extends HomeActivity implements GameHandler {
	/**
	 * Sixteen avatar drawables in order, looked up by position 0 to 15.
	 */
	public static final int[] avatarResIds = {R.drawable.ava_00, R.drawable.ava_01, R.drawable.ava_02, R.drawable.ava_03,
			R.drawable.ava_04, R.drawable.ava_05, R.drawable.ava_06, R.drawable.ava_07, R.drawable.ava_08, R.drawable.ava_09,
			R.drawable.ava_10, R.drawable.ava_11, R.drawable.ava_12, R.drawable.ava_13, R.drawable.ava_14, R.drawable.ava_15};
	public static final int[] avatarResIdsAlt = avatarResIds;

	/**
	 * Tells checkUserAutoPeg whether the points were counted by the game (AUTO_PEG) or entered by
	 * the player (MANUAL_PEG).
	 */
	public enum GameEventType {AUTO_PEG, MANUAL_PEG}

	/**
	 * Where the points came from: a hand, the crib, or pegging during the play.
	 */
	public enum ScoreEventType {HAND, CRIB, PLAY_PEG}

	// the saves.state values; HomeActivity offers a save to resume from STATE_DISCARD on
	private static final int STATE_CUT_FOR_DEAL = 1, STATE_DEAL = 2, STATE_DISCARD = 3, STATE_CUT = 4, STATE_PLAY = 5,
			STATE_SHOW = 6, STATE_GAME_OVER = 7;
	// flags (saves.actionState, with showStep * 16)
	private static final int PLAYER_TURN = 1, PLAYER_LAST = 2, CLAIM = 4, COUNTED = 8;
	/**
	 * Request code for the game-over screen. onActivityResult then reads result code 4749 (replay
	 * the same decks, computer games only) and 4747 (share the score).
	 */
	private static final int REQUEST_GAME_OVER = 4700;
	/**
	 * Indexed by state. In tutorial mode entry n is shown once, when state n is first reached. The
	 * null entries (no state 0, and the deal) show nothing, and STATE_GAME_OVER lies past the end,
	 * so it has no help.
	 */
	private static final String[] HELP = {null,
			"Cut for the deal: tap the deck. The lower card deals first, and the dealer owns the crib.",
			null,
			"Tap two cards to lay away to the crib, then press Discard.",
			"The pone cuts the deck for the starter. A jack there gives the dealer 2 for his heels.",
			"The play: lay a card in turn keeping the count at 31 or under. 15 or 31 pegs 2, a pair 2, three of a kind 6, "
					+ "four 12, a run 1 a card. If you cannot play, press Go; the last to play pegs 1 for the go or the last card.",
			"The show: pone's hand, then the dealer's, then the crib, each with the starter. Fifteens 2, pairs 2, runs 1 a card, "
					+ "flush 4 or 5, the jack of the starter's suit 1. Press Show for the count, OK to go on. First to 121 wins; "
					+ "the loser under 91 is skunked, under 61 double skunked."};

	private Difficulty difficulty;
	private OpponentType oppType;
	/**
	 * compDeals says whether the opponent deals this deal. firstDealerComp keeps who dealt first,
	 * for replays and the replay upload. deckWanted means the deck view accepts a tap. lastWon
	 * keeps the previous game's result, and won this game's.
	 */
	private boolean loadRequested, tutorial, gameAutoCount, gameMug, compDeals, firstDealerComp, replayGame, scoreImproved,
			gameOverShown, deckWanted, lastWon, won;
	/**
	 * state is 0 until a game is set up. flags holds the PLAYER_TURN, PLAYER_LAST, CLAIM and
	 * COUNTED bits. claimMax is the most the player may claim in manual counting. countStart is
	 * the index in played where the current count began. dealNum counts deals from 0.
	 */
	private int state, showStep, flags, claimMax, dealNum, cutPosition, numPlayed, countStart, helpShown;
	/**
	 * The player's records for the stats: the best pegging in one deal, the best hand (not the
	 * crib), and hands of 28 and of 29. lastFinalScore is -1 until a game in this activity has
	 * been scored.
	 */
	private int highPeg, highHand, count28, count29, lastFinalScore = -1;
	private final int[] dealPeg = new int[2], dealHands = new int[2];	// [0] computer, [1] player
	private final Deck deck = new Deck();
	private final Random random = new Random();
	private Card[] compSix, playerSix, compDiscards, playerDiscards;
	/**
	 * The cards of the play in the order they were laid; one deal plays exactly eight.
	 */
	private final Card[] played = new Card[8];
	private Card starter, forDealPlayer, forDealComp;
	private Hand playerHand, compHand, crib;
	private Play play;
	/**
	 * The previous game's decks as hex, in deal order, while a replay runs; null otherwise.
	 */
	private ArrayList<String> replayDecks;
	private String p0Text = "", p1Text = "", message = "";
	// a human opponent: passes are the goes said in a row, oppCount its own counts of the show steps
	private ClientRoom room;
	private ConnectionHandler connection;
	private ReconnectTask reconnect;
	private long myId, oppId;
	private String oppName = "Opponent";
	/**
	 * ready and oppReady mean each side has finished the show or the game. again and oppAgain mean
	 * each side asked for another game. told means an early end has been announced, after which
	 * timers and new dialogs stop.
	 */
	private boolean oppDiscarded, oppClaim, ready, oppReady, again, oppAgain, told;
	private int passes, turnSeconds;
	/**
	 * Indexed by show step. -1 means that step's count from the opponent has not arrived yet.
	 */
	private final int[] oppCount = new int[3];
	private final ArrayList<String> chat = new ArrayList<String>();
	private TimerView turnTimer;

	private CardHand playerCards, compCards, tableCards;
	private ScoreBoard scoreBoard;
	private SpreadDeckView deckView;
	private BoardImage boardImage;
	private ImageView cutView;
	private View[] pegs;
	private TextView p0NameText, p1NameText, p0PlayText, p1PlayText, countText, messageView, helpOverlay;
	private EditText countEdit;
	private Button actionButton, showButton;
	private int cardBackResId;
	private AchievementWorker worker;
	private final Handler timer = new Handler();
	/**
	 * Message 38 comes from the AchievementWorker with the earned achievements as the first
	 * element of an Object[]. Each one gets a toast, followed by a single sound.
	 */
	private final Handler uiHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 38) {
				for (Achievement a : (ArrayList<Achievement>) ((Object[]) msg.obj)[0]) {
					Toast.makeText(getApplicationContext(), "Achievement earned: " + a.getName(CribbagePro.this) + " (+"
							+ a.getPoints(CribbagePro.this) + " points)", Toast.LENGTH_LONG).show();
				}
				sound(9);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// HomeActivity reads FROM_GAME_ACTIVITY from this bundle. A saved bundle is reused with
		// the flag added; without one, a new bundle carries just the flag.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : new Bundle();
		bundle.putBoolean("FROM_GAME_ACTIVITY", true);
		super.onCreate(bundle);
		setContentView(R.layout.game);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String diff = getIntent().getStringExtra("diff");
		if (diff == null) {
			diff = prefs.getString("difficulty_preference", "1");
		}
		// The intent's diff extra wins over the preference. "0" is STANDARD, "1" is CHALLENGING,
		// and anything else is BRUTAL.
		difficulty = "0".equals(diff) ? Difficulty.STANDARD : "1".equals(diff) ? Difficulty.CHALLENGING : Difficulty.BRUTAL;
		tutorial = getIntent().getBooleanExtra("show_game_help_overlay", false);
		findGameViews(prefs);

		// The worker thread has to be running before init. Its results come back through
		// uiHandler, and onDestroy quits it.
		worker = new AchievementWorker();
		worker.start();
		worker.init(getApplicationContext(), uiHandler);

		// A recreated activity, one with saved state, always tries to resume from db_saves.
		loadRequested = "load".equals(getIntent().getStringExtra("method")) || savedInstanceState != null;
		room = (ClientRoom) getIntent().getSerializableExtra("room");
		if (room != null) {
			connection = ((CribbageApp) getApplicationContext()).getConnection();
			// Without the shared connection the room cannot be played, so the screen closes before
			// anything else is set up.
			if (connection == null) {
				finish();
				return;
			}
			// The connection's user name must be the player's numeric id; the opponent's id and
			// each server callback's player id are compared against it.
			myId = Long.parseLong(connection.getUserName());
			connection.setGameHandler(this);
			findOnlineViews();
			// If the room already holds two players, the opponent is known now; otherwise
			// roomJoined supplies it later.
			if (room.getPlayerCount() > 1) {
				opponentJoined();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A running game re-runs proceed, which restarts the timed step that onPause removed.
		// Otherwise a computer game loads its save or starts afresh, and an online game waits for
		// gameStart.
		if (state != 0) {
			proceed();
		} else if (room != null) {
			// the game starts when both are there (gameStart)
			message = "Waiting for " + (room.getPlayerCount() < 2 ? "an opponent to join." : oppName + ".");
			refresh();
		} else if (!loadRequested || !loadGame()) {
			// after HomeActivity's onStart has read the game preferences
			newGame(false);
		}
	}

	@Override
	protected void onPause() {
		// Pending automatic moves are dropped first, so none runs while the screen is paused.
		// saveGame stores only games against the computer.
		timer.removeCallbacksAndMessages(null);
		saveGame();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		timer.removeCallbacksAndMessages(null);
		worker.quit();
		if (turnTimer != null) {
			turnTimer.removeCallbacks(tick);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_GAME_OVER) {
			return;
		}
		// Code 4749 is honoured only against the computer. Code 4747 shares the final score and
		// then falls through. After that, an online game goes to the play-again dialog and a
		// computer game closes the screen.
		if (resultCode == 4749 && room == null) {
			newGame(true);
			return;
		}
		if (resultCode == 4747) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, message + " Cribbage, final score " + scoreBoard.getYourScore() + " to "
					+ scoreBoard.getMyScore() + ".");
			startActivity(Intent.createChooser(share, "Share"));
		}
		if (room != null) {
			askPlayAgain();
			return;
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Against the computer, back closes the screen as usual, and onPause has saved the game.
		// Online it leaves at once before or after a game, and during one it asks first, because
		// leaving then loses the game.
		if (room == null) {
			super.onBackPressed();
		} else if (state == 0 || state == STATE_GAME_OVER) {
			leave();
		} else {
			new AlertDialog.Builder(this).setTitle("Leave Game").setMessage("Leave the game? A game left unfinished is lost.")
					.setPositiveButton("Leave", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							leave();
						}
					}).setNegativeButton("Stay", null).show();
		}
	}

	private void findGameViews(SharedPreferences prefs) {
		// cardViews finds the views by resource name: playerCard1 to playerCard6, oppCard1 to
		// oppCard6, and playCard1 to playCard8.
		playerCards = new CardHand(findViewById(R.id.playerCard1), cardViews("playerCard", 6));
		compCards = new CardHand(findViewById(R.id.oppCard1), cardViews("oppCard", 6));
		tableCards = new CardHand(findViewById(R.id.playCard1), cardViews("playCard", 8));
		for (int i = 0; i < 6; i++) {
			final int index = i;
			playerCards.getCardsViews()[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onPlayerCard(index);
				}
			});
		}
		p0NameText = (TextView) findViewById(R.id.p0NameText);
		p1NameText = (TextView) findViewById(R.id.p1NameText);
		p0PlayText = (TextView) findViewById(R.id.p0PlayText);
		p1PlayText = (TextView) findViewById(R.id.p1PlayText);
		countText = (TextView) findViewById(R.id.countText);
		messageView = (TextView) findViewById(R.id.gameMessage);
		helpOverlay = (TextView) findViewById(R.id.helpOverlay);
		countEdit = (EditText) findViewById(R.id.countEdit);
		cutView = (ImageView) findViewById(R.id.cutCard);
		scoreBoard = new ScoreBoard((TextView) findViewById(R.id.p0ScoreText), (TextView) findViewById(R.id.p1ScoreText));
		pegs = new View[] {findViewById(R.id.pegP0Last), findViewById(R.id.pegP1Last), findViewById(R.id.pegP0),
				findViewById(R.id.pegP1)};
		boardImage = (BoardImage) findViewById(R.id.boardImage);
		boardImage.setOnSizeChangedListener(new BoardImage.OnSizeChangedListener() {
			public void onSizeChanged(int w, int h) {
				placePegs();
			}
		});
		deckView = (SpreadDeckView) findViewById(R.id.deckView);
		deckView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int n = deckView.getCardsAvailable();
					float offset = deckView.getLastOffsetX();
					// With a known spread offset each card takes offset pixels, so at offset 10 a
					// tap at x 35 picks card 3. Without one, x is scaled over the view width, so
					// 52 cards over 520 px put x 260 at card 26. The result is clamped to 0 to
					// n-1.
					int pos = offset > 0 ? (int) ((event.getX() - 1) / offset) : (int) (event.getX() * n / v.getWidth());
					onDeckCut(Math.max(0, Math.min(n - 1, pos)));
				}
				return true;
			}
		});
		actionButton = (Button) findViewById(R.id.actionButton);
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAction();
			}
		});
		showButton = (Button) findViewById(R.id.showButton);
		showButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CribbagePro.this, ShowActivity.class);
				intent.putExtra("hand", showHand());
				startActivity(intent);
			}
		});
		helpOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpOverlay.setVisibility(View.GONE);
			}
		});

		// card back (CardPreference keeps a position 0-7), board and background styles
		int back;
		try {
			// The card-back preference may be stored as an int or as a string. A string makes
			// getInt throw ClassCastException, and styleIndex then parses it.
			back = prefs.getInt("card_preference", 0);
		} catch (ClassCastException ex) {
			back = styleIndex(prefs, "card_preference", 8);
		}
		cardBackResId = new int[] {R.drawable.card1, R.drawable.card2, R.drawable.card3, R.drawable.card4, R.drawable.card5,
				R.drawable.card6, R.drawable.card7, R.drawable.card8}[back >= 0 && back < 8 ? back : 0];
		deckView.setCardBackPreference(cardBackResId);
		boardImage.setImageResource(new int[] {R.drawable.board1, R.drawable.board2, R.drawable.board3, R.drawable.board4}
				[styleIndex(prefs, "board_preference", 4)]);
		findViewById(R.id.gameRoot).setBackgroundResource(new int[] {R.drawable.background1, R.drawable.background2,
				R.drawable.background3, R.drawable.background4}[styleIndex(prefs, "background_preference", 4)]);
	}

	/**
	 * Reads a string preference as an index below count. A missing key reads as "0", and text that
	 * does not parse or is out of range also gives 0.
	 */
	private static int styleIndex(SharedPreferences prefs, String key, int count) {
		try {
			int i = Integer.parseInt(prefs.getString(key, "0"));
			return i >= 0 && i < count ? i : 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	private ImageView[] cardViews(String name, int count) {
		ImageView[] views = new ImageView[count];
		for (int i = 0; i < count; i++) {
			views[i] = (ImageView) findViewById(getResources().getIdentifier(name + (i + 1), "id", getPackageName()));
		}
		return views;
	}

	// ---- the game, step by step ----

	private void newGame(boolean replay) {
		timer.removeCallbacksAndMessages(null);
		// Against the computer, the opponent type has the same ordinal as the difficulty; online
		// it is always HUMAN.
		oppType = room != null ? OpponentType.HUMAN : OpponentType.values()[difficulty.ordinal()];
		replayGame = replay;
		// A replay reads the previous game's decks before anything else and keeps the table. A new
		// game clears it, so that this game's decks take their place.
		replayDecks = replay ? readReplay(null) : null;
		if (!replay) {
			worker.clearGameReplayDB();
		}
		// Online, the room's rules replace the player's own auto-count and muggins preferences for
		// the whole game.
		gameAutoCount = room != null ? room.isUserAutoPeg() : autoCount;
		gameMug = room != null ? room.isAllowMug() : mugEnabled;
		scoreBoard.reset();
		// Starts at -1 so that the first dealHand makes it 0, the index of the first replay deck.
		dealNum = -1;
		highPeg = highHand = count28 = count29 = 0;
		scoreImproved = gameOverShown = ready = oppReady = false;
		clearDeal();
		if (room == null) {
			insertUnfinStat(true);
		}
		if (!gameAutoCount && !ignoreManualCountWarning) {
			new AlertDialog.Builder(this).setTitle("Manual Counting")
					.setMessage("Manual counting is on: enter the points of each card you play and of your hand and crib. "
							+ "Points you miss are lost" + (gameMug ? ", and " + opp(false) + " takes them (muggins)." : "."))
					.setPositiveButton("OK", null)
					.setNeutralButton("Don't Show Again", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
									.putBoolean("ignoreManualCountWarning_preference", true).apply();
						}
					}).show();
		}
		// A replay skips the cut for the deal and gives the first deal to whoever dealt first last
		// time, so deal n is played with deck n and the same dealer.
		if (replay) {
			compDeals = firstDealerComp;
			dealHand();
		} else {
			cutForDeal();
		}
		saveGame();
	}

	private void cutForDeal() {
		state = STATE_CUT_FOR_DEAL;
		forDealPlayer = forDealComp = null;
		// A full shuffled deck for cutting; both cut cards are pulled from it.
		deck.setNewDeck();
		deck.shuffle(this, true);
		proceed();
	}

	/**
	 * Resets everything that belongs to a single deal, including the card views. Scores, records,
	 * dealNum and the dealt sixes are kept.
	 */
	private void clearDeal() {
		numPlayed = countStart = flags = showStep = claimMax = 0;
		cutPosition = -1;
		starter = null;
		play = null;
		playerHand = compHand = crib = null;
		compDiscards = playerDiscards = null;
		dealPeg[0] = dealPeg[1] = dealHands[0] = dealHands[1] = 0;
		p0Text = p1Text = "";
		oppDiscarded = oppClaim = false;
		passes = 0;
		Arrays.fill(oppCount, -1);
		playerCards.removeAll();
		compCards.removeAll();
	}

	private void onDeckCut(int pos) {
		// Before the player's cut, a tap cuts for the deal; online it only tells the server, and
		// dealCutCard brings the card. Later, a tap cuts the starter, but only after proceed has
		// set deckWanted.
		if (state == STATE_CUT_FOR_DEAL && forDealPlayer == null && room != null) {
			// the server cuts for each (dealCutCard)
			connection.sendDealCutCard(pos);
		} else if (state == STATE_CUT_FOR_DEAL && forDealPlayer == null) {
			forDealPlayer = deck.pullCardAtIndex(pos);
			int other = 1 + random.nextInt(51);
			forDealComp = deck.pullCardAtIndex(other);
			deckView.setHiddenCardPosition(pos);
			deckView.setSecondHiddenCardPosition(other == pos ? 0 : other);
			// The tie result is not used here: proceed sees the two equal ranks and schedules a
			// new cut.
			dealerByCut();
			proceed();
		} else if (state == STATE_CUT && deckWanted) {
			cutStarter(pos);
		}
	}

	/** Both have cut for the deal: the lower card deals; true on a tie (cut again). */
	private boolean dealerByCut() {
		// Ranks are compared with getType, and the lower rank deals: whoever cuts a 3 against a
		// king deals. Equal ranks are a tie and decide nothing.
		boolean tie = forDealPlayer.getType() == forDealComp.getType();
		message = "You cut " + forDealPlayer + ", " + opp(false) + " " + forDealComp + ": ";
		if (tie) {
			message += "a tie, cut again.";
		} else {
			compDeals = forDealComp.getType() < forDealPlayer.getType();
			// Kept for replays, which skip the cut and start with the same dealer.
			firstDealerComp = compDeals;
			message += compDeals ? opp(false) + " deals." : "you deal.";
		}
		return tie;
	}

	private void dealHand() {
		dealNum++;
		// Uses deck n of the replay list while one exists. A game that runs longer than the stored
		// one falls back to a fresh shuffle.
		if (replayDecks != null && dealNum < replayDecks.size()) {
			// the same deal again; its deck was kept with the starter at index 12
			deck.setNewDeck(CryptoUtils.toByte(replayDecks.get(dealNum)), true);
		} else {
			deck.setNewDeck();
			deck.shuffle(this, true);
		}
		// clearDeal empties the card views before showDealt fills them again. It does not touch
		// playerSix or compSix, which online already hold the server's deal.
		clearDeal();
		if (room == null) {
			// with a human opponent the server has dealt (cardData)
			playerSix = new Card[6];
			compSix = new Card[6];
			for (int i = 0; i < 12; i++) {
				// the pone gets the first card
				if ((i % 2 == 0) == compDeals) {
					playerSix[i / 2] = deck.nextCard();
				} else {
					compSix[i / 2] = deck.nextCard();
				}
			}
		}
		showDealt();
		state = STATE_DEAL;
		message = compDeals ? opp(true) + " deals." : "You deal.";
		sound(3);
		int[] from = new int[2];
		cutView.getLocationInWindow(from);
		// Each card flies from the starter view to its slot, chosen in the same pone-first order
		// as the deal. Starting card i at i * dealMs makes them arrive one after another, and
		// proceed's STATE_DEAL wait of 12 * dealMs covers all of them.
		for (int i = 0; i < 12; i++) {
			ImageView view = ((i % 2 == 0) == compDeals ? playerCards : compCards).getCardsViews()[i / 2];
			int[] to = new int[2];
			view.getLocationInWindow(to);
			DealTranslateAnimation a = new DealTranslateAnimation(Animation.ABSOLUTE, from[0] - to[0], Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, from[1] - to[1], Animation.ABSOLUTE, 0);
			a.setDuration(dealMs());
			a.setStartOffset(i * dealMs());
			a.setDestinationImageView(view);
			a.setLastCard(i == 11);
			view.startAnimation(a);
		}
		proceed();
	}

	private void showDealt() {
		playerCards.setCards(playerSix, true);
		playerCards.setAllVisible(true);
		// The opponent's six are set as overturned, so showCards draws their backs until the show.
		compCards.setCards(compSix, false);
		compCards.setAllVisible(true);
		compCards.setAllOverturned(true);
	}

	/** The player's two cards to the crib; the computer lays away its own, a human opponent (playerDiscard) unseen. */
	private void discard(Card[] two) {
		playerDiscards = two;
		Card[] kept = new Card[4];
		int k = 0;
		// Keeps the four cards of playerSix that are not one of the two discards. kept is only
		// full when both discards come from playerSix.
		for (Card c : playerSix) {
			if (!c.equals(two[0]) && !c.equals(two[1])) {
				kept[k++] = c;
			}
		}
		compDiscards = new Card[2];
		if (room != null) {
			connection.sendDiscard(two);
		}
		// compDiscards is passed empty so that selectDiscards can receive the computer's two
		// cards. Online it stays empty until doShow, and proceedShow waits while its first entry
		// is null.
		compHand = room != null ? new Hand() : Hand.selectDiscards(compSix, compDiscards, difficulty, compDeals);
		makeHands(kept);
		state = STATE_CUT;
		message = "";
		proceed();
	}

	/**
	 * compHand must exist before this runs, because its dealer flag is set here. It is used after
	 * a discard and again when loadGame rebuilds a deal.
	 */
	private void makeHands(Card[] kept) {
		playerHand = new Hand();
		playerHand.setCards(kept);
		playerHand.setDealer(!compDeals);
		compHand.setDealer(compDeals);
		crib = new Hand();
		crib.setCards(new Card[] {playerDiscards[0], playerDiscards[1], compDiscards[0], compDiscards[1]});
		crib.setCrib(true);
		crib.setDealer(true);
		playerCards.setCards(kept, true);
		playerCards.setAllVisible(true);
		// a human opponent's unknown cards show as backs (compSix holds the player's own, cardData)
		compCards.setCards(Arrays.copyOf(room != null ? compSix : compHand.getCards(), 4), false);
		compCards.setAllVisible(true);
		compCards.setAllOverturned(true);
	}

	/** The starter, cut at pos of the cards left (the pone's cut; the server's with a human opponent, cutCard). */
	private void cutStarter(int pos) {
		cutPosition = pos;
		if (room != null) {
			connection.sendCutCard(pos);
			return;
		}
		// When the deck may not be shuffled, the next card is the starter whatever pos was.
		// Otherwise pos counts from the top of the undealt cards, so pos 0 takes the first card
		// not dealt.
		starter = deck.isPreventShuffling() ? deck.nextCard() : deck.pullCardAtIndex(deck.getTopCard() + pos);
		starterCut();
	}

	/** His heels; then the play. */
	private void starterCut() {
		playerHand.setCut(starter);
		compHand.setCut(starter);
		crib.setCut(starter);
		// saveDeckForReplay has to come first, because it picks the row that the cut position and
		// the later totals update. The deck text is recorded once the starter is out. The cut
		// belongs to the pone: the player when the computer deals.
		worker.saveDeckForReplay(deck.toHexString(), compDeals ? 1 : 0);
		worker.setCutPositionForLastReplayDeck(compDeals ? cutPosition : 0, compDeals ? 0 : cutPosition);
		play = new Play(compHand, compDiscards, difficulty);
		state = STATE_PLAY;
		// The pone leads the play: the player when the computer deals.
		flags = compDeals ? PLAYER_TURN : 0;
		message = (compDeals ? "You cut " : opp(true) + " cuts ") + starter + ".";
		// A jack starter gives 2 to the dealer, which is the player when the computer does not
		// deal. Since that can end the game, the play only continues if peg returns false.
		if (starter.getType() == Card.JACK) {
			say(!compDeals, "His heels for 2");
			if (peg(!compDeals, 2, true)) {
				return;
			}
		}
		proceed();
	}

	private void playCard(boolean byPlayer, Card c) {
		if (byPlayer && room != null) {
			connection.sendCardPlay(c, false);
		}
		Score[] scores = byPlayer ? play.opponentPlay(c) : play.myPlay(c);
		int points = play.getTotalScore(scores);
		played[numPlayed++] = c;
		// A card ends any run of goes, so online two new goes in a row are needed before countOver
		// closes the count.
		passes = 0;
		(byPlayer ? playerCards : compCards).setCardVisible(c, false);
		// The turn passes to the other side, and PLAYER_LAST records who played last, for the go
		// and last-card points. For example, flags 1 (the player's turn) become 2 after the
		// player's card.
		flags = byPlayer ? (flags | PLAYER_LAST) & ~PLAYER_TURN : (flags & ~PLAYER_LAST) | PLAYER_TURN;
		String text = c.toString();
		for (Score s : scores) {
			text += ", " + s.getDescription();
		}
		if (cardSoundEnabled) {
			sound(7);
		}
		// Manual counting stores the card's true points in claimMax and waits: for the player's
		// entry (CLAIM), or for a human opponent's manualScoreResult (oppClaim). The computer's
		// points are pegged at once.
		if (!gameAutoCount && (byPlayer || room != null)) {
			// manual counting: the player pegs this card's points, a human opponent its own (manualScoreResult)
			say(byPlayer, c.toString());
			claimMax = points;
			if (byPlayer) {
				flags |= CLAIM;
			} else {
				oppClaim = true;
			}
		} else {
			say(byPlayer, text);
			if (points > 0) {
				if (byPlayer) {
					// Only the player's points go to the achievement checks.
					worker.checkUserAutoPeg(GameEventType.AUTO_PEG, ScoreEventType.PLAY_PEG, oppType, points, scores, 0);
				}
				if (peg(byPlayer, points, true)) {
					return;
				}
			}
		}
		proceed();
	}

	private void say(boolean player, String text) {
		if (player) {
			p1Text = text;
		} else {
			p0Text = text;
		}
	}

	private void sayGo(boolean byPlayer) {
		// "Go" is shown only while that side still holds cards; a side with no cards left passes
		// silently.
		if (!legal(byPlayer ? playerCards : compCards, true).isEmpty()) {
			say(byPlayer, "Go");
		}
		if (byPlayer && room != null) {
			connection.sendPlayGo();
		}
		// passes counts the goes since the last card. Online, countOver needs two of them, because
		// the other side's cards are unknown.
		passes++;
		flags = byPlayer ? flags & ~PLAYER_TURN : flags | PLAYER_TURN;
		proceed();
	}

	/**
	 * The opponent's move may come while this screen's count end still waits (later, proceedPlay):
	 * that count is closed first, with its go. True when its go ends the game.
	 */
	private boolean endPendingCount() {
		if (!countOver()) {
			return false;
		}
		// The scheduled endCount is cancelled and run now, so the opponent's card starts a new
		// count. For example, if the player reaches 31 and the opponent's card arrives during the
		// pause, the count resets first.
		timer.removeCallbacksAndMessages(null);
		endCount(play.getTotal() != 31);
		return state != STATE_PLAY;
	}

	/** The count is at 31, or neither can play; a human opponent's cards are unknown: both have said go in a row. */
	private boolean countOver() {
		// Once all eight cards are out, this is false unless the total is 31, and endPlay gives
		// the last-card point instead.
		return play.getTotal() == 31 || (numPlayed < 8 && (room != null ? passes > 1
				: legal(playerCards, false).isEmpty() && legal(compCards, false).isEmpty()));
	}

	/** A count ends at 31, or with a go when neither can play: the last to play gets the go. */
	private void endCount(boolean go) {
		// The side that did not play last leads the next count. At 31 the points for 31 were
		// pegged with the card, so no go point is added.
		boolean last = (flags & PLAYER_LAST) != 0;
		play.newCount();
		// Moving countStart empties the table in refresh, which shows only the current count's
		// cards.
		countStart = numPlayed;
		passes = 0;
		flags = last ? flags & ~PLAYER_TURN : flags | PLAYER_TURN;
		if (go) {
			say(last, "Go for 1");
			if (peg(last, 1, true)) {
				return;
			}
		}
		proceed();
	}

	private void endPlay() {
		// A total of 0 means the last card closed a count at 31, which has already scored, so no
		// last-card point is given.
		if (play.getTotal() > 0) {
			boolean last = (flags & PLAYER_LAST) != 0;
			say(last, "Last card for 1");
			if (peg(last, 1, true)) {
				return;
			}
		}
		state = STATE_SHOW;
		showStep = 0;
		flags = 0;
		// Online, the server is told, so that it sends the opponent's cards through doShow.
		if (room != null) {
			connection.sendDoShow();
		}
		proceed();
	}

	/** The hand of this show step: pone's hand, dealer's hand, crib. */
	private Hand showHand() {
		// Step 0 is the pone's hand. For example, when the computer deals, step 0 is playerHand,
		// step 1 is compHand and step 2 is the crib.
		return showStep == 2 ? crib : (showStep == 0) == compDeals ? playerHand : compHand;
	}

	private String showLabel(boolean mine) {
		return (mine ? "Your " : opp(true) + "'s ") + (showStep == 2 ? "crib" : "hand");
	}

	/** The opponent in a sentence. */
	private String opp(boolean capital) {
		return room != null ? oppName : capital ? "The computer" : "the computer";
	}

	private void handCounted(boolean mine, Hand hand, int points, boolean manual) {
		// Only the player's counts reach the stats. highHand and the 28 and 29 counts ignore the
		// crib, and manual counts pass no score lines.
		if (mine) {
			if (showStep < 2) {
				highHand = Math.max(highHand, points);
				count28 += points == 28 ? 1 : 0;
				count29 += points == 29 ? 1 : 0;
			}
			worker.checkUserAutoPeg(manual ? GameEventType.MANUAL_PEG : GameEventType.AUTO_PEG,
					showStep == 2 ? ScoreEventType.CRIB : ScoreEventType.HAND, oppType, points, manual ? null : hand.getScores(), 0);
		}
	}

	/** The player's own count (manual counting), checked against claimMax; muggins gives what was missed. */
	private void onClaim() {
		int points = 0;
		try {
			// Empty or non-numeric input counts as 0.
			points = Integer.parseInt(countEdit.getText().toString().trim());
		} catch (NumberFormatException ignore) {
		}
		// A claim above claimMax is refused and the entry stays open. A lower claim is accepted,
		// and the rest is lost.
		if (points > claimMax) {
			message = "That is more than there is. Count again.";
			refresh();
			return;
		}
		countEdit.setText("");
		flags &= ~CLAIM;
		boolean show = state == STATE_SHOW;
		if (show) {
			flags |= COUNTED;
			// The hand takes the claimed count as its score, which also hides the Show button for
			// it in proceedShow.
			showHand().setManualScore(points, points);
			message = showLabel(true) + ": " + points;
			handCounted(true, showHand(), points, true);
		} else {
			p1Text += points > 0 ? ", " + points + " pegged" : "";
			if (points > 0) {
				worker.checkUserAutoPeg(GameEventType.MANUAL_PEG, ScoreEventType.PLAY_PEG, oppType, points, null, 0);
			}
		}
		if (room != null) {
			// score types: 0 the play, 1 a hand, 2 the crib; a human opponent's client asks for muggins
			connection.sendManualScore((byte) (!show ? 0 : showStep == 2 ? 2 : 1), points);
		}
		// The last argument tells peg whether these are play points (dealPeg) or show points
		// (dealHands); a claim of 0 still passes through it.
		if (peg(true, points, !show)) {
			return;
		}
		// Against the computer, muggins gives the computer the difference. For example, with
		// claimMax 8 and a claim of 6, the player pegs 6 and the computer 2. Online the opponent's
		// client asks for it, and mugScoreResult handles that.
		if (gameMug && points < claimMax && room == null) {
			p0Text = "Muggins for " + (claimMax - points);
			if (peg(false, claimMax - points, !show)) {
				return;
			}
		}
		proceed();
	}

	private void endDeal() {
		int you = scoreBoard.getYourScore(), me = scoreBoard.getMyScore();
		// The replay row gets the board positions around each part of the deal. For example, a
		// player at 70 after 12 in the show and 5 pegged passes 70, 58 and 53, which is stored as
		// pegging 5 and hand 12.
		worker.setHandAndPegTotalForLastReplayDeck(you, you - dealHands[1], you - dealHands[1] - dealPeg[1]);
		worker.setOppHandAndPegTotalForLastReplayDeck(me, me - dealHands[0], me - dealHands[0] - dealPeg[0]);
		compDeals = !compDeals;
		if (room == null) {
			dealHand();
			return;
		}
		// the server deals (cardData), asked by the dealer
		ready = oppReady = false;
		// Online, both readies are cleared and playerSix is set to null, so proceed waits for
		// cardData. Only the new dealer asks the server for the cards.
		state = STATE_DEAL;
		playerSix = null;
		if (!compDeals) {
			connection.sendDealCards();
		}
		proceed();
	}

	/** Pegs points; true when that ends the game, which happens the moment either reaches 121. */
	private boolean peg(boolean toPlayer, int points, boolean pegging) {
		int who = toPlayer ? 1 : 0;
		if (pegging) {
			dealPeg[who] += points;
			// highPeg follows only the player's pegging within one deal, including heels, go, last
			// card and play muggins.
			highPeg = Math.max(highPeg, dealPeg[1]);
		} else {
			dealHands[who] += points;
		}
		if (toPlayer) {
			scoreBoard.userAutoPeg(points);
		} else {
			scoreBoard.myAutoPeg(points);
		}
		if (points > 0) {
			sound(2);
		}
		if (state == STATE_GAME_OVER) {
			return true;	// a human opponent's count that was on its way when the game ended
		}
		// This runs after every single peg, so the game ends in the middle of the play or the show
		// as soon as a side reaches 121, and the counts that remain are not made.
		if (scoreBoard.getYourScore() < 121 && scoreBoard.getMyScore() < 121) {
			return false;
		}
		// The side just pegged wins, since only its score could have reached 121 here.
		endGame(toPlayer);
		return true;
	}

	private void endGame(boolean playerWon) {
		state = STATE_GAME_OVER;
		won = playerWon;
		if (room == null) {
			scoreGame();
		} else {
			// a human opponent's ready follows its last counts: the game is scored at the game-over screen, once
			// both are in, so that both screens agree
			connection.sendPlayerReady();
		}
		proceed();
	}

	private void scoreGame() {
		boolean playerWon = won;
		int score = scoreBoard.getYourScore(), oppScore = scoreBoard.getMyScore();
		int loser = playerWon ? oppScore : score;
		// The loser's score decides the skunk: below 61 is a double skunk (xskunk 1, skunk 0), 61
		// to 90 is a skunk, and 91 or more is neither. A loser on 75, for example, gives skunk 1.
		int xskunk = loser < 61 ? 1 : 0, skunk = loser < 91 ? 1 - xskunk : 0;
		// Each skunk is counted on the winner's or the loser's side of the Stat, depending on who
		// won. The opponent id is 0 against the computer.
		worker.checkEndOfGame(new Stat(this, false, room != null ? oppId : 0L, oppType, oppScore, score, count28, count29, playerWon ? 1 : 0,
				playerWon ? skunk : 0, playerWon ? xskunk : 0, playerWon ? 0 : skunk, playerWon ? 0 : xskunk, highPeg, highHand,
				new Date(), deviceUuid, playAllowed), true);
		// A replay counts as improved only if the previous game was lost and this score beats it.
		scoreImproved = replayGame && !lastWon && score > lastFinalScore;
		if (scoreImproved) {
			worker.checkEndOfGameReplayBonus();
		}
		// in ReplayUploadTask's order: oppDeal, yTotal, oppTotal, opponentType, then the player's and the computer's
		// pegging and hand averages per deal
		double[] averages = new double[4];
		// readReplay adds up the four totals in the order of its SELECT: player pegging, player
		// hand, opponent pegging, opponent hand. It then divides by the number of deals that were
		// counted.
		JSONArray decks = new JSONArray();
		for (String d : readReplay(averages)) {
			decks.put(d);
		}
		worker.sendGameReplayToServer(decks.toString(), firstDealerComp, score, oppScore, oppType.ordinal(), averages[0],
				averages[1], averages[2], averages[3]);
		// Kept for the next game, which may be a replay of this one.
		lastFinalScore = score;
		lastWon = playerWon;
		if (room == null) {
			insertUnfinStat(false);
		}
		message = (playerWon ? "You won" : opp(true) + " won") + (xskunk > 0 ? " with a double skunk!" : skunk > 0
				? " with a skunk!" : "!");
		sound(playerWon ? 9 : 5);
		saveGame();
	}

	private void showGameOver() {
		gameOverShown = true;
		// Online, the game is scored here, after proceed has seen the opponent's ready.
		// gameOverShown stops a second run.
		if (room != null) {
			scoreGame();
		}
		Intent intent = new Intent(this, ShowGameOverActivity.class);
		// The hands and records go to the game-over screen as extras, and it answers through
		// onActivityResult.
		intent.putExtra("hand", playerHand);
		intent.putExtra("oppHand", compHand);
		intent.putExtra("crib", crib);
		intent.putExtra("msg", message);
		intent.putExtra("score", scoreBoard.getYourScore());
		intent.putExtra("oppScore", scoreBoard.getMyScore());
		intent.putExtra("myOppType", oppType.ordinal());
		intent.putExtra("hh", highHand);
		intent.putExtra("hp", highPeg);
		intent.putExtra("c8", count28);
		intent.putExtra("c9", count29);
		intent.putExtra("lastFinalScoreForReplayImproved", scoreImproved);
		startActivityForResult(intent, REQUEST_GAME_OVER);
	}

	// ---- what comes next: the player's input, or the computer's move after a pause ----

	private void proceed() {
		// Every call cancels any pending step and hides all inputs first. The case below then
		// shows only what this state needs, so proceed can be called again at any time without
		// harm.
		timer.removeCallbacksAndMessages(null);
		// Resets the online turn clock: every step counts as a move.
		turnSeconds = 0;
		deckWanted = false;
		countEdit.setVisibility(View.GONE);
		showButton.setVisibility(View.GONE);
		actionButton.setVisibility(View.INVISIBLE);
		switch (state) {
			case STATE_CUT_FOR_DEAL:
				// The deck is offered only until the player has cut.
				deckWanted = forDealPlayer == null;
				if (deckWanted) {
					deckView.setCardsAvailable(52);
					deckView.setHiddenCardPosition(-1);
					deckView.setSecondHiddenCardPosition(-1);
					// After a tie, the tie message is kept and the prompt is added to it.
					message = (message.endsWith("cut again.") ? message + " " : "") + "Tap the deck to cut for the deal.";
				} else if (room != null && forDealComp == null) {
					// with a human opponent the server deals once both have cut (dealCutCard, cardData)
					message = "Waiting for " + oppName + " to cut.";
				} else if (room == null) {
					// Against the computer, both cut cards stay on the table for two pauses. Then
					// a tie cuts again; otherwise the deal starts with the dealer that dealerByCut
					// chose.
					later(new Runnable() {
						public void run() {
							if (forDealPlayer.getType() == forDealComp.getType()) {
								cutForDeal();
							} else {
								dealHand();
							}
						}
					}, 2 * delay());
				}
				break;
			case STATE_DEAL:
				// Online, the hand arrives through cardData, and playerSix stays null until then.
				if (playerSix == null) {
					message = "Waiting for the deal.";
					break;
				}
				// Waits out the deal animation, twelve cards at dealMs each, before the discard.
				later(new Runnable() {
					public void run() {
						state = STATE_DISCARD;
						message = "Select two cards for " + (compDeals ? opp(false) + "'s crib." : "your crib.");
						proceed();
					}
				}, 12 * dealMs());
				break;
			case STATE_DISCARD:
				// Discard is enabled only when exactly two cards are selected.
				action("Discard", playerCards.getNumSelected() == 2);
				break;
			case STATE_CUT:
				// Online, when the player deals, this always waits for the opponent's cut
				// (cutCard). When the opponent deals, it waits until the opponent has discarded.
				if (room != null && (!oppDiscarded || !compDeals)) {
					message = "Waiting for " + oppName + (oppDiscarded ? " to cut." : " to discard.");
				} else if (compDeals && cutEnabled && !deck.isPreventShuffling()) {
					deckWanted = true;
					deckView.setCardsAvailable(52 - deck.getTopCard());
					deckView.setHiddenCardPosition(-1);
					deckView.setSecondHiddenCardPosition(-1);
					message = "Tap the deck to cut the starter.";
				} else {
					later(new Runnable() {
						public void run() {
							cutStarter(random.nextInt(52 - deck.getTopCard()));
						}
					}, delay());
				}
				break;
			case STATE_PLAY:
				proceedPlay();
				break;
			case STATE_SHOW:
				proceedShow();
				break;
			case STATE_GAME_OVER:
				// The game-over screen is shown once; online, only after the opponent's ready.
				if (!gameOverShown && (room == null || oppReady)) {
					later(new Runnable() {
						public void run() {
							showGameOver();
						}
					}, 2 * delay());
				}
				break;
		}
		// helpShown has one bit per state, 1 << state. STATE_PLAY is 5, for example, so it uses
		// bit 32, and each help text appears once per activity.
		if (tutorial && (helpShown & 1 << state) == 0 && state < HELP.length && HELP[state] != null) {
			helpShown |= 1 << state;
			helpOverlay.setText(HELP[state] + " (Tap to close.)");
			helpOverlay.setVisibility(View.VISIBLE);
		}
		refresh();
	}

	private void proceedPlay() {
		// An open claim comes first: nothing moves until the player has entered his points.
		if ((flags & CLAIM) != 0) {
			message = "Enter the points of your " + p1Text + ", then press Peg.";
			claimUi("Peg");
			return;
		}
		// In the same way, online play waits for the opponent's own claim.
		if (oppClaim) {
			message = "Waiting for " + oppName + " to peg.";
			return;
		}
		if (countOver()) {
			// A count ending at 31 gives no go point; any other end gives one to whoever played
			// last.
			final boolean go = play.getTotal() != 31;
			message = "";
			later(new Runnable() {
				public void run() {
					endCount(go);
				}
			}, delay());
		} else if (numPlayed == 8) {
			// All eight cards are out, which ends the play.
			message = "";
			later(new Runnable() {
				public void run() {
					endPlay();
				}
			}, delay());
		} else if ((flags & PLAYER_TURN) != 0) {
			ArrayList<Card> cards = legal(playerCards, false);
			// With exactly one playable card, it is played for the player when auto-play is on, or
			// under limited auto-play when it is the last card in hand.
			final Card only = cards.size() == 1 ? cards.get(0) : null;
			if (only != null && (playEnabled || (playLimited && legal(playerCards, true).size() == 1))) {
				later(new Runnable() {
					public void run() {
						playCard(true, only);
					}
				}, delay());
			} else if (!cards.isEmpty()) {
				// Several playable cards always wait for a tap.
				message = "Your turn: tap a card to play.";
			} else if (!legal(playerCards, true).isEmpty() && !playEnabled && !playLimited) {
				// The player holds cards but cannot play. With auto-play off he must press Go
				// himself; otherwise, or with no cards left, the go is said for him.
				message = "You cannot play: press Go.";
				action("Go", true);
			} else {
				later(new Runnable() {
					public void run() {
						sayGo(true);
					}
				}, delay());
			}
		} else if (room != null) {
			// Online, the opponent's move arrives through cardPlay or playGo.
			message = "Waiting for " + oppName + ".";
		} else {
			message = "";
			later(new Runnable() {
				public void run() {
					// autoPlay returns null when the computer cannot play, which counts as its go.
					Card c = play.autoPlay();
					if (c == null) {
						sayGo(false);
					} else {
						playCard(false, c);
					}
				}
			}, delay());
		}
	}

	private void proceedShow() {
		// Step 3 is past the crib. The deal ends there; online, only once both readies are in.
		if (showStep > 2) {
			// a human opponent: the next deal once both are ready
			if (room != null && !ready) {
				ready = true;
				connection.sendPlayerReady();
			}
			if (room == null || oppReady) {
				endDeal();
			} else {
				message = "Waiting for " + oppName + ".";
			}
			return;
		}
		// Online, the opponent's cards are unknown until doShow fills compDiscards.
		if (compDiscards[0] == null) {
			message = "Waiting for the show.";	// a human opponent's cards (doShow)
			return;
		}
		playerCards.setAllVisible(true);
		compCards.setAllVisible(true);
		// mine means the hand being shown is the player's: his hand at step 0 when the computer
		// deals, or his crib at step 2 when he deals.
		boolean mine = (showStep == 0) == compDeals;
		Hand hand = showHand();
		// COUNTED stops a second pass through here, for example after a callback's proceed, from
		// pegging the hand again.
		if ((flags & COUNTED) == 0) {
			// In manual counting the player's hand waits for his entry, with the true score as the
			// limit.
			if (mine && !gameAutoCount) {
				flags |= CLAIM;
				claimMax = hand.score();
				message = "Count " + showLabel(true).toLowerCase() + ".";
				claimUi("Count");
				return;
			}
			int points = hand.score();
			// a human opponent's own count, pegged as it came (manualScoreResult); muggins for what it missed
			boolean pegged = !mine && !gameAutoCount && room != null;
			if (pegged) {
				if (oppCount[showStep] < 0) {
					message = "Waiting for " + oppName + " to count.";
					return;
				}
				// mug compares the opponent's claim with the true score. If the points it gives
				// the player end the game, nothing more happens.
				if (mug(showStep == 2 ? 2 : 1, oppCount[showStep], points)) {
					return;
				}
				// The opponent's claim replaces the score shown. It was pegged when it arrived, so
				// it is not pegged again.
				points = oppCount[showStep];
				hand.setManualScore(points, points);
			}
			flags |= COUNTED;
			message = showLabel(mine) + ": " + points;
			handCounted(mine, hand, points, false);
			if (!pegged && peg(mine, points, false)) {
				return;
			}
		}
		// The breakdown screen is offered only for hands the game scored.
		showButton.setVisibility(hand.isManuallyScored() ? View.GONE : View.VISIBLE);
		action("OK", true);
	}

	private void onAction() {
		// One button whose meaning comes from the state: discard, submit a claim, say go, or move
		// to the next show step.
		if (state == STATE_DISCARD && playerCards.getNumSelected() == 2) {
			discard(playerCards.getSelectedCards());
		} else if ((flags & CLAIM) != 0) {
			onClaim();
		} else if (state == STATE_PLAY && (flags & PLAYER_TURN) != 0 && legal(playerCards, false).isEmpty()) {
			sayGo(true);
		} else if (state == STATE_SHOW && (flags & COUNTED) != 0) {
			// flags are cleared so that the next step starts uncounted and with no claim.
			showStep++;
			flags = 0;
			proceed();
		}
	}

	private void onPlayerCard(int index) {
		Card c = playerCards.getCardByLocation(index);
		// Taps on empty slots or on cards already played do nothing.
		if (c == null || !playerCards.isCardVisible(index)) {
			return;
		}
		if (state == STATE_DISCARD) {
			boolean select = !playerCards.isCardSelected(index);
			// Deselecting always works; selecting stops at getNumSelectable.
			if (!select || playerCards.getNumSelected() < playerCards.getNumSelectable()) {
				playerCards.selectCard(c, select);
				proceed();
			}
		} else if (state == STATE_PLAY && (flags & (PLAYER_TURN | CLAIM)) == PLAYER_TURN) {
			// Reached only on the player's turn with no claim open. getScores returns null for a
			// card that would take the count past 31.
			if (play.getScores(c) == null) {
				message = "That card would take the count past 31.";
				refresh();
			} else {
				playCard(true, c);
			}
		}
	}

	/** The cards still in that hand, or only those that can be played on the count. */
	private ArrayList<Card> legal(CardHand hand, boolean all) {
		// all set to true lists every card still held. false keeps only those that play.getScores
		// accepts on the current count.
		ArrayList<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < hand.getNumCards(); i++) {
			if (hand.isCardVisible(i) && (all || play.getScores(hand.getCardByLocation(i)) != null)) {
				cards.add(hand.getCardByLocation(i));
			}
		}
		return cards;
	}

	private void later(Runnable r, long ms) {
		// Only one step is ever pending: scheduling a new one drops any other.
		timer.removeCallbacksAndMessages(null);
		timer.postDelayed(r, ms);
	}

	private long delay() {
		// fastMode cuts pauses from 1200 to 300 ms and each card of the deal animation from 120 to
		// 40 ms.
		return fastMode ? 300 : 1200;
	}

	private long dealMs() {
		return fastMode ? 40 : 120;
	}

	private void action(String text, boolean enabled) {
		actionButton.setText(text);
		actionButton.setEnabled(enabled);
		actionButton.setVisibility(View.VISIBLE);
	}

	private void claimUi(String text) {
		countEdit.setVisibility(View.VISIBLE);
		action(text, true);
	}

	private void sound(int index) {
		// Skipped silently when sound is off or SoundManager is not ready.
		if (soundEnabled && SoundManager.isInitialized()) {
			SoundManager.getInstance().playSound(index, 1f);
		}
	}

	// ---- drawing ----

	private void refresh() {
		// The table is rebuilt from the fields each time. It shows the two cut cards, the cards of
		// the current count, or the hand being shown, with the starter shown apart.
		tableCards.removeAll();
		if (state == STATE_CUT_FOR_DEAL && forDealPlayer != null) {
			tableCards.setCards(new Card[] {forDealPlayer, forDealComp}, false);
		} else if (state == STATE_PLAY) {
			tableCards.setCards(Arrays.copyOfRange(played, countStart, numPlayed), false);
		} else if (state == STATE_SHOW && showStep < 3) {
			tableCards.setCards(Arrays.copyOf(showHand().getCards(), 4), false);
		}
		tableCards.setAllVisible(true);
		showCards(playerCards, true);
		// The opponent's cards are face up only during the show.
		showCards(compCards, state == STATE_SHOW);
		showCards(tableCards, true);
		cutView.setVisibility(starter == null ? View.INVISIBLE : View.VISIBLE);
		if (starter != null) {
			cutView.setImageResource(starter.getImageResourceId(this));
			cutView.setContentDescription(starter.getDescription());
		}
		deckView.setVisibility(deckWanted ? View.VISIBLE : View.GONE);
		deckView.invalidate();
		// "(crib)" marks the dealer once the deal is decided.
		p0NameText.setText((room != null ? oppName : "Computer") + (state > STATE_CUT_FOR_DEAL && compDeals ? " (crib)" : ""));
		p1NameText.setText("You" + (state > STATE_CUT_FOR_DEAL && !compDeals ? " (crib)" : ""));
		p0PlayText.setText(p0Text);
		p1PlayText.setText(p1Text);
		countText.setText(state == STATE_PLAY ? "Count: " + play.getTotal() : "");
		messageView.setText(message);
		placePegs();
	}

	private void showCards(CardHand hand, boolean faceUp) {
		ImageView[] views = hand.getCardsViews();
		for (int i = 0; i < views.length; i++) {
			Card c = hand.getCardByLocation(i);
			if (i >= hand.getNumCards() || c == null || !hand.isCardVisible(i)) {
				views[i].setVisibility(View.INVISIBLE);
				continue;
			}
			// Overturned cards show the chosen back unless faceUp is set, and selected cards are
			// raised by 12 dp.
			boolean back = hand.isOverturned(c) && !faceUp;
			views[i].setVisibility(View.VISIBLE);
			views[i].setImageResource(back ? cardBackResId : c.getImageResourceId(this));
			views[i].setContentDescription(back ? "card" : c.getDescription());
			views[i].setTranslationY(hand.isCardSelected(i) ? -12 * getResources().getDisplayMetrics().density : 0);
		}
	}

	private void placePegs() {
		// ScoreBoard's peg points are in the board image's 433 x 140 space
		float sx = boardImage.getWidth() / boardImage.boardWidth, sy = boardImage.getHeight() / boardImage.boardHeight;
		Point[] points = {scoreBoard.getMyLastPeg(), scoreBoard.getYourLastPeg(), scoreBoard.getMyPeg(), scoreBoard.getYourPeg()};
		for (int i = 0; i < 4; i++) {
			pegs[i].setTranslationX(points[i].x * sx - pegs[i].getWidth() / 2f);
			pegs[i].setTranslationY(points[i].y * sy - pegs[i].getHeight() / 2f);
		}
	}

	// ---- the saved game (db_saves.saves, row saveId=1) and the replay decks (db_gamereplay) ----

	private static String hex(Card[] cards) {
		// Null entries are dropped. A null array gives "", which cards reads back as no cards.
		if (cards == null) {
			return "";
		}
		ArrayList<Card> list = new ArrayList<Card>();
		for (Card c : cards) {
			if (c != null) {
				list.add(c);
			}
		}
		return CryptoUtils.toHex(Card.toByteArray(list.toArray(new Card[list.size()])), true);
	}

	private static Card[] cards(String hex) {
		return hex == null || hex.length() == 0 ? new Card[0] : Card.fromByteArray(CryptoUtils.toByte(hex));
	}

	private void saveGame() {
		// Only a computer game that has started is saved, always into the single row saveId 1,
		// which replace overwrites.
		if (state == 0 || room != null) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDatabase("db_saves", 0, null);
			ContentValues values = new ContentValues();
			values.put("saveId", 1);
			values.put("name", playerName);
			values.put("state", state);
			values.put("diffLevel", difficulty.ordinal());
			values.put("myDeal", compDeals ? 1 : 0);
			values.put("myTotal", scoreBoard.getMyScore());
			values.put("yourTotal", scoreBoard.getYourScore());
			values.put("myPrevTotal", scoreBoard.getMyPrevScore());
			values.put("yourPrevTotal", scoreBoard.getYourPrevScore());
			values.put("cardsPlayed", numPlayed);
			values.put("numCardsInPlay", numPlayed - countStart);
			values.put("playTotal", play == null ? 0 : play.getTotal());
			values.put("peggingTotal", dealPeg[1]);
			values.put("oppPeggingTotal", dealPeg[0]);
			values.put("handTotal", dealHands[1]);
			values.put("highPeg", highPeg);
			values.put("highHand", highHand);
			values.put("count28", count28);
			values.put("count29", count29);
			values.put("deckCutPosition", cutPosition);
			// showStep and the four flag bits share one column. Step 2 with PLAYER_TURN and
			// COUNTED stores 2*16 + 9 = 41, and loadGame splits it again with / 16 and % 16.
			values.put("actionState", showStep * 16 + flags);
			values.put("p0playText", p0Text);
			values.put("p1playText", p1Text);
			values.put("buttonText", actionButton.getText().toString());
			values.put("lastButtonText", message);
			values.put("playedCards", hex(Arrays.copyOf(played, numPlayed)));
			values.put("inPlayCards", hex(Arrays.copyOfRange(played, countStart, numPlayed)));
			values.put("cutCard", hex(new Card[] {starter}));
			// Before the discard the six dealt cards are stored; after it only the first four of
			// the hand are taken, which are the kept cards.
			values.put("myCards", compHand == null ? hex(compSix) : hex(Arrays.copyOf(compHand.getCards(), 4)));
			values.put("yourCards", playerHand == null ? hex(playerSix) : hex(Arrays.copyOf(playerHand.getCards(), 4)));
			values.put("myDiscards", hex(compDiscards));
			values.put("yourDiscards", hex(playerDiscards));
			values.put("userAutoPeg", gameAutoCount ? 1 : 0);
			values.put("allowMug", gameMug ? 1 : 0);
			values.put("maxManualMove", claimMax);
			// The replay deck index. loadGame also works out the first dealer from it.
			values.put("gameReplayDeckID", dealNum);
			db.replace("saves", null, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	private boolean loadGame() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openOrCreateDatabase("db_saves", 0, null);
			// Only a save from the deal onward, with neither side at 121, is resumed. Finished or
			// unstarted games fall through to a new game.
			cursor = db.query("saves", null, "saveId=1 AND state >= ? AND yourTotal<121 AND myTotal<121",
					new String[] {Integer.toString(STATE_DEAL)}, null, null, null);
			if (!cursor.moveToFirst()) {
				return false;
			}
			difficulty = Difficulty.values()[integer(cursor, "diffLevel")];
			oppType = OpponentType.values()[difficulty.ordinal()];
			// A save made during the deal resumes at the discard, since the dealt cards are
			// stored.
			state = Math.max(STATE_DISCARD, integer(cursor, "state"));
			compDeals = integer(cursor, "myDeal") == 1;
			scoreBoard.reset();
			scoreBoard.myAutoPeg(integer(cursor, "myPrevTotal"), true);
			scoreBoard.myAutoPeg(integer(cursor, "myTotal"), true);
			scoreBoard.userAutoPeg(integer(cursor, "yourPrevTotal"), true);
			scoreBoard.userAutoPeg(integer(cursor, "yourTotal"), true);
			dealPeg[1] = integer(cursor, "peggingTotal");
			dealPeg[0] = integer(cursor, "oppPeggingTotal");
			dealHands[1] = integer(cursor, "handTotal");
			highPeg = integer(cursor, "highPeg");
			highHand = integer(cursor, "highHand");
			count28 = integer(cursor, "count28");
			count29 = integer(cursor, "count29");
			cutPosition = integer(cursor, "deckCutPosition");
			showStep = integer(cursor, "actionState") / 16;
			flags = integer(cursor, "actionState") % 16;
			p0Text = cursor.getString(cursor.getColumnIndex("p0playText"));
			p1Text = cursor.getString(cursor.getColumnIndex("p1playText"));
			message = cursor.getString(cursor.getColumnIndex("lastButtonText"));
			gameAutoCount = integer(cursor, "userAutoPeg") == 1;
			gameMug = integer(cursor, "allowMug") == 1;
			claimMax = integer(cursor, "maxManualMove");
			dealNum = integer(cursor, "gameReplayDeckID");
			// The deal alternates, so the first dealer is this deal's dealer when dealNum is even
			// and the other side when it is odd. For example, dealNum 3 with compDeals true gives
			// firstDealerComp false.
			firstDealerComp = compDeals ^ (dealNum % 2 == 1);
			Card[] mine = cards(cursor.getString(cursor.getColumnIndex("myCards")));
			Card[] yours = cards(cursor.getString(cursor.getColumnIndex("yourCards")));
			compDiscards = cards(cursor.getString(cursor.getColumnIndex("myDiscards")));
			playerDiscards = cards(cursor.getString(cursor.getColumnIndex("yourDiscards")));
			Card[] cut = cards(cursor.getString(cursor.getColumnIndex("cutCard")));
			starter = cut.length > 0 ? cut[0] : null;
			Card[] playedCards = cards(cursor.getString(cursor.getColumnIndex("playedCards")));
			numPlayed = playedCards.length;
			System.arraycopy(playedCards, 0, played, 0, numPlayed);
			countStart = numPlayed - integer(cursor, "numCardsInPlay");

			// Before the discard, the stored cards are the full sixes. Later they are the four
			// kept cards, and the sixes are rebuilt from those and the discards.
			if (state == STATE_DISCARD) {
				compSix = mine;
				playerSix = yours;
				showDealt();
			} else {
				compSix = new Card[] {mine[0], mine[1], mine[2], mine[3], compDiscards[0], compDiscards[1]};
				playerSix = new Card[] {yours[0], yours[1], yours[2], yours[3], playerDiscards[0], playerDiscards[1]};
				compHand = new Hand();
				compHand.setCards(mine);
				makeHands(yours);
			}
			if (starter == null) {
				// the cards left to cut: a new deck with this deal's cards dealt from it in turn
				deck.setNewDeck();
				deck.shuffle(this, true);
				for (int i = 0; i < 12; i++) {
					deck.pullCard((i % 2 == 0) == compDeals ? playerSix[i / 2] : compSix[i / 2]);
				}
			} else {
				playerHand.setCut(starter);
				compHand.setCut(starter);
				crib.setCut(starter);
				play = new Play(compHand, compDiscards, difficulty);
				for (int i = 0; i < numPlayed; i++) {
					// the cards before this count are each played on a count of their own
					if (i <= countStart) {
						play.newCount();
					}
					// A card belongs to the computer if compHand holds it. Playing the cards again
					// into a new Play restores its count, and each card is hidden in its hand
					// view.
					boolean byComp = compHand.contains(played[i]);
					if (byComp) {
						play.myPlay(played[i]);
					} else {
						play.opponentPlay(played[i]);
					}
					(byComp ? compCards : playerCards).setCardVisible(played[i], false);
				}
				// A count that had just closed starts empty.
				if (countStart == numPlayed) {
					play.newCount();
				}
			}
			proceed();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, such as a missing table or column, returns false, and onResume then
			// starts a new game.
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	private static int integer(Cursor cursor, String column) {
		// getColumnIndex gives -1 for a missing column, and getInt then throws; loadGame's catch
		// turns that into a new game.
		return cursor.getInt(cursor.getColumnIndex(column));
	}

	/** The decks of the last game in deal order; averages, if given, gets the per-deal pegging and hand averages. */
	private ArrayList<String> readReplay(double[] averages) {
		ArrayList<String> decks = new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openOrCreateDatabase("db_gamereplay", 0, null);
			// Rowid order is the order the decks were saved in, so list index n is deal n, the
			// same index dealHand uses.
			cursor = db.rawQuery("SELECT deck, peggingTotal, handTotal, oppPeggingTotal, oppHandTotal FROM gamereplay_deck_saves "
					+ "ORDER BY rowid", null);
			int dealsCounted = 0;
			while (cursor.moveToNext()) {
				decks.add(cursor.getString(0));
				// Only deals with a hand total count, the same rule as getGameReplayAverages.
				// Columns 1 to 4 are added into averages[0] to [3].
				dealsCounted += cursor.isNull(2) ? 0 : 1;
				for (int i = 0; averages != null && !cursor.isNull(2) && i < 4; i++) {
					averages[i] += cursor.getInt(i + 1);
				}
			}
			for (int i = 0; averages != null && dealsCounted > 0 && i < 4; i++) {
				// For example, player pegging totals of 6 and 4 over two counted deals give 5.
				averages[i] /= dealsCounted;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return decks;
	}

	// ---- a human opponent (the lobby's room): the connection's game handler ----

	private void findOnlineViews() {
		// The online overlay, with the timer and the chat button, is inflated into the game root.
		getLayoutInflater().inflate(R.layout.game_online, (ViewGroup) findViewById(R.id.gameRoot));
		turnTimer = (TimerView) findViewById(R.id.gameTimer);
		// A limit of 99 or more means there is no turn timer.
		if (room.getLimitSeconds() < 99) {
			turnTimer.updateSecondsTotal(room.getLimitSeconds());
			turnTimer.setTimerActive(true);
			turnTimer.setVisibility(View.VISIBLE);
			// tick posts itself again every second until onDestroy removes it.
			turnTimer.postDelayed(tick, 1000);
		}
		View chatButton = findViewById(R.id.gameChatButton);
		chatButton.setVisibility(room.isGameChat() ? View.VISIBLE : View.GONE);
		chatButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showChat();
			}
		});
	}

	/**
	 * The turn timer: seconds since the last move (proceed). Past the room's limit while the
	 * opponent is to move, the server is asked to look at its time (timerOffset, playTimeExpired).
	 */
	private final Runnable tick = new Runnable() {
		public void run() {
			// turnSeconds is reset by proceed and set by timerOffset.
			turnTimer.updateSecondsPassed(++turnSeconds);
			turnTimer.invalidate();
			// mine means the game is waiting for the player: a visible button, the deck, or his
			// turn in the play. The opponent's open claim makes it false.
			boolean mine = !oppClaim && (actionButton.getVisibility() == View.VISIBLE || deckWanted
					|| state == STATE_PLAY && (flags & PLAYER_TURN) != 0);
			// This repeats every second past the limit, until the game ends or told is set.
			if (turnSeconds >= room.getLimitSeconds() && !mine && state != 0 && state != STATE_GAME_OVER && !told) {
				connection.sendRequestOpponentTimer();
			}
			turnTimer.postDelayed(this, 1000);
		}
	};

	private void opponentJoined() {
		oppId = room.getOpponentPlayerId(myId);
		oppName = room.getOpponentName(myId);
		// Each side sends gameStart once it knows its opponent.
		connection.sendGameStart();
	}

	/** Back to the lobby, telling the server; a finished game is not to be played again. */
	private void leave() {
		if (state == STATE_GAME_OVER) {
			connection.sendPlayAgainRejected();
		}
		connection.sendAbandon(true);
		finish();
	}

	/** The game ends early (the opponent left, the time ran out, the link broke): told once, then back to the lobby. */
	private void tell(final String text) {
		// May be called from the socket's thread, so the work is posted to the UI thread. told
		// allows at most one dialog, and its OK leaves.
		runOnUiThread(new Runnable() {
			public void run() {
				if (told || isFinishing()) {
					return;
				}
				told = true;
				timer.removeCallbacksAndMessages(null);
				message = text;
				refresh();
				new AlertDialog.Builder(CribbagePro.this).setTitle("Game Over").setMessage(text).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								leave();
							}
						}).show();
			}
		});
	}

	/** Muggins: what the opponent's own count missed is the player's; true when that ends the game. */
	private boolean mug(int type, int claimed, int points) {
		// For example, an opponent who claims 6 of 8 gives the player 2. These are play points for
		// type 0 and show points otherwise.
		if (!gameMug || claimed >= points) {
			return false;
		}
		connection.sendMug((byte) type, points - claimed);
		say(true, "Muggins for " + (points - claimed));
		return peg(true, points - claimed, type == 0);
	}

	/** After the game-over screen: play again (when both want to), rate the opponent, or leave. */
	private void askPlayAgain() {
		// Not shown after an early end, or while the screen is finishing.
		if (told || isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this).setTitle("Another Game").setMessage("Play another game with " + oppName + "?").setCancelable(false)
				.setPositiveButton("Play Again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						again = true;
						connection.sendPlayAgain();
						startAgain();
					}
				}).setNeutralButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						rateOpponent();
					}
				}).setNegativeButton("Leave", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						leave();
					}
				}).show();
	}

	private void startAgain() {
		// A new game starts only once both sides have asked. The flags are cleared so that every
		// later game asks again.
		if (again && oppAgain) {
			again = oppAgain = false;
			connection.sendGameStart();
		} else if (again) {
			message = "Waiting for " + oppName + " to play again.";
			refresh();
		}
	}

	private void rateOpponent() {
		View starsLayout = getLayoutInflater().inflate(R.layout.lobby_rate, null);
		final RatingBar stars = (RatingBar) starsLayout.findViewById(R.id.lobbyRating);
		// Holds the chosen description, 0 (the preselected item) until one is tapped. The star
		// value is cut to an int, and either button returns to the play-again dialog.
		final int[] description = new int[1];
		new AlertDialog.Builder(this).setTitle("Rate " + oppName).setView(starsLayout).setCancelable(false)
				.setSingleChoiceItems(R.array.entries_player_rating, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						description[0] = which;
					}
				}).setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						connection.sendRatePlayer(oppId, (int) stars.getRating(), description[0]);
						Toast.makeText(getApplicationContext(), "Rating sent.", Toast.LENGTH_SHORT).show();
						askPlayAgain();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askPlayAgain();
					}
				}).show();
	}

	private void showChat() {
		final EditText input = (EditText) getLayoutInflater().inflate(R.layout.lobby_input, null);
		// Lists only the lines received during this game; blank input is not sent.
		new AlertDialog.Builder(this).setTitle("Chat").setMessage(chat.isEmpty() ? "No messages yet." : TextUtils.join("\n", chat))
				.setView(input).setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						if (text.length() > 0) {
							connection.sendChat(text, false);
						}
					}
				}).setNegativeButton("Close", null).show();
	}

	public long getPlayerId() {
		return myId;
	}

	/** The opponent joins this room; the lobby's news of a join into another room comes here too (its room is full). */
	public void roomJoined(final PlayerInfo player) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Ignored once the room holds two players, which also filters out news of joins
				// into other rooms.
				if (room.getPlayerCount() > 1) {
					return;
				}
				room.addPlayer(player, myId);
				opponentJoined();
				message = "Waiting for " + oppName + ".";
				refresh();
			}
		});
	}

	/** Both are there (the creator's flag is set; the first dealer comes from the cut). */
	public void gameStart(boolean creator) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Both play-again flags are cleared and a new game begins, starting with the cut
				// for the deal through the server.
				again = oppAgain = false;
				newGame(false);
			}
		});
	}

	public void dealCutCard(final Card c, final long cutterId) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Accepted only while cutting for the deal and until both cuts are known; cutterId
				// says whose cut it is.
				if (state != STATE_CUT_FOR_DEAL || forDealPlayer != null && forDealComp != null) {
					return;
				}
				if (cutterId == myId) {
					forDealPlayer = c;
				} else {
					forDealComp = c;
				}
				if (forDealPlayer != null && forDealComp != null) {
					// On a tie, both cuts are cleared for a new cut. Otherwise, if the player
					// deals, he asks the server for the cards.
					if (dealerByCut()) {
						forDealPlayer = forDealComp = null;
					} else if (!compDeals) {
						connection.sendDealCards();
					}
				}
				proceed();
			}
		});
	}

	/** The player's six; the opponent's show as backs (the player's own serve). */
	public void cardData(final Card[] cards) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A copy of the player's cards stands in compSix so that the opponent's row has
				// four cards to draw face down, until doShow replaces them.
				playerSix = cards;
				compSix = cards.clone();
				dealHand();
			}
		});
	}

	public void playerDiscard() {
		runOnUiThread(new Runnable() {
			public void run() {
				oppDiscarded = true;
				// Shrinks the opponent's row to four backs. proceed then lets the cut go ahead.
				compCards.setCards(Arrays.copyOf(compSix, 4), false);
				proceed();
			}
		});
	}

	public void cutCard(final Card c) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Ignored outside the cut, so a late cut changes nothing.
				if (state == STATE_CUT) {
					starter = c;
					starterCut();
				}
			}
		});
	}

	/** The opponent's card; its go flag is not needed here. */
	public void cardPlay(final Card c, boolean go) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A count still waiting to close is closed first. If its go ended the game, the
				// card is dropped.
				if (state != STATE_PLAY || endPendingCount()) {
					return;
				}
				// The first back still visible is hidden, because the opponent's real cards are
				// not known.
				for (int i = 0; i < compCards.getNumCards(); i++) {
					if (compCards.isCardVisible(i)) {
						compCards.setCardVisible(compCards.getCardByLocation(i), false);
						break;
					}
				}
				playCard(false, c);
			}
		});
	}

	public void playGo() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (state == STATE_PLAY && !endPendingCount()) {
					sayGo(false);
				}
			}
		});
	}

	/** The show: the player's four, the opponent's four, then the opponent's two discards. */
	public void doShow(final Card[] cards) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (cards == null || state != STATE_SHOW) {
					return;
				}
				// cards holds ten cards: 0 to 3 are the player's, 4 to 7 the opponent's kept cards
				// and 8 to 9 its discards. compSix takes 4 to 9, so the row shows the kept four.
				compSix = Arrays.copyOfRange(cards, 4, 10);
				compDiscards = Arrays.copyOfRange(cards, 8, 10);
				compHand.setCards(compSix);
				crib.setCards(new Card[] {playerDiscards[0], playerDiscards[1], cards[8], cards[9]});
				compCards.setCards(Arrays.copyOf(compSix, 4), false);
				proceed();
			}
		});
	}

	/** A count of the opponent's own; its arguments are (player id, score type, points, running total). */
	public void manualScoreResult(final long playerId, final byte type, final int points, int total) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The server reports the player's own scores too; those are skipped by id.
				if (playerId == myId || gameOverShown) {
					return;
				}
				if (type != 0) {
					// shown when the show comes to that hand (proceedShow)
					oppCount[type == 2 ? 2 : compDeals ? 1 : 0] = points;
					if (!peg(false, points, false) && state == STATE_SHOW) {
						proceed();
					}
					return;
				}
				// A play claim: the waiting ends, the points are pegged, and muggins follows if
				// the claim fell short of claimMax. proceed runs only if neither ended the game.
				oppClaim = false;
				p0Text += points > 0 ? ", " + points + " pegged" : "";
				if (!peg(false, points, true) && !mug(0, points, claimMax)) {
					proceed();
				}
			}
		});
	}

	/** Muggins; its arguments are (id of the player mugged, score type, points, running total). */
	public void mugScoreResult(final long whoseMug, final byte type, final int points, int total) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (whoseMug != myId || gameOverShown) {
					return;	// the player's own muggins is pegged when asked for (mug)
				}
				say(false, "Muggins for " + points);
				// Muggins from a play claim counts as play points; any other counts as show
				// points.
				if (!peg(false, points, type == 0)) {
					refresh();
				}
			}
		});
	}

	public void playerReady() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Both the end of a deal and the game-over screen wait for this.
				oppReady = true;
				proceed();
			}
		});
	}

	public void playAgain() {
		runOnUiThread(new Runnable() {
			public void run() {
				oppAgain = true;
				// The toast appears only if the player has not asked yet.
				if (!again) {
					Toast.makeText(getApplicationContext(), oppName + " wants to play again.", Toast.LENGTH_SHORT).show();
				}
				startAgain();
			}
		});
	}

	public void playAgainRejected() {
		tell(oppName + " does not want to play again.");
	}

	public void roomLeft(PlayerInfo player, boolean clean) {
		tell(oppName + " has left the game.");
	}

	/** Its argument is the id of the player who left. */
	public void finalRoomLeft(long playerId) {
		roomLeft(null, true);
	}

	public void oppForfeit() {
		tell(oppName + " has forfeited the game.");
	}

	public void playTimeExpired() {
		// the connection is closed right after: the lobby has none to go back to
		((CribbageApp) getApplicationContext()).setConnection(null);
		tell("Your time to move has run out, and the game is lost.");
	}

	public void timerOffset(final int offset) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Replaces the local turn count with the server's.
				turnSeconds = offset;
			}
		});
	}

	public void incomingChat(final String line) {
		runOnUiThread(new Runnable() {
			public void run() {
				chat.add(line);
				Toast.makeText(getApplicationContext(), line, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void disconnected(boolean clean, final String reason) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (told || isFinishing()) {
					return;
				}
				// A ReconnectTask logs in again. Whatever happens, this game is over, and the app
				// keeps the new connection only after a successful login, so the lobby can use it.
				reconnect = new ReconnectTask(CribbagePro.this, connection, myId) {
					@Override
					protected void onPostExecute(Long result) {
						dismissProgress();
						connection = getConnection();
						((CribbageApp) getApplicationContext()).setConnection(loginSucceeded ? connection : null);
						// the server ends a game when a player's link breaks
						tell(loginSucceeded ? "The connection to the server was lost, and the game with it."
								: "Unable to reconnect to the server.");
					}
				};
				reconnect.execute();
			}
		});
	}

	/** A reconnect with the game handler set comes here, not to the ReconnectTask. */
	public void reconnected() {
		// Passed on to the running ReconnectTask, if there is one.
		if (reconnect != null) {
			reconnect.reconnected();
		}
	}

	public void notifyPM(long fromID, int level, final String fromName, String subject, final String text, long messageId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), "Message from " + fromName + ": " + text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Only the new balance is kept; delta is not used.
	 */
	public void goldUpdate(double gold, double delta) {
		((CribbageApp) getApplicationContext()).setGold(gold);
	}

	public void log(String string) {
		Log.d("CribbagePro_Game", string);
	}

	public void serverMessage(String minClientVersion, String message, long gamesPlayedToday, Date firstGameDate, long protocolVersion, double gold) {
	}

	public void notifyInvite(long playerId, int level, String roomId, int goldValue) {
	}

	public void roomRejoinFailed(String title, String reason) {
		tell(reason);
	}

	public void roomRejoined(String roomId) {
	}

	// saved games, resumed with their cached moves: the stand-in server has none

	public void setCreator(boolean creator) {
	}

	public void setDealer(boolean dealer) {
	}

	public void setGameOwner() {
	}

	public void setScores(int myCount, int oppCount, int myPegs, int oppPegs) {
	}

	public void startLoadingSavedGame() {
	}

	public boolean isLoadingSavedGame() {
		return false;
	}

	public void finishLoadingSavedGame(boolean gameJoined) {
	}

	public void simulateOK() {
	}

	public void simulateMyDeal() {
	}

	public void simulateMyCut() {
	}

	public void simulateGameStart() {
	}

	public void simulateScore() {
	}

	public void simulateMyDiscard(Card[] cards) {
	}

	public void simulateShow() {
	}

	public void simulateCardPlay(Card card, boolean playerFirst) {
	}

	public void simulatePlayGo() {
	}

	public void gameOver() {
	}

	// friends and ratings are asked for in the lobby

	public void friendRequestSent(int status) {
	}

	public void friendConfirmSent() {
	}

	public void friendIgnoreSent() {
	}

	public void setFriendList(List<PlayerInfo> list) {
	}

	public void ratingDetails(long playerId, String name, float rating, Hashtable<Integer, Integer> ratingBoxes) {
	}

	public void playerRatedStatus(long ratedPlayerId, long ratingPlayerId, boolean isRated, boolean isInitial) {
	}
}
