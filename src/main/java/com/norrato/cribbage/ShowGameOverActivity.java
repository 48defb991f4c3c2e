/*
 * Shows the end-of-game summary and reports the player's choice back to the caller as a result
 * code before finishing. The summary covers the final scores, the streak, pegging and hand highs,
 * and the last crib, opponent hand, cut card and player hand. onCreate sets up the window and
 * layout and flags the views for lookup. onStart reads the intent extras into fields, looks the
 * views up once and wires the share, OK and replay buttons. onResume turns those fields into text
 * and card images, and every result is set with the same intent that started the screen.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Hand;
import com.norrato.cribbage.model.OpponentType;

import java.io.Serializable;
import java.lang.reflect.Method;

public class ShowGameOverActivity extends BaseActivity
{
	protected boolean useXLarge = false;
	private String message = "";
	/**
	 * Final scores from the intent, capped at 121 in onStart, so an extra of 125 shows as 121.
	 */
	private int score = 0;
	private int oppScore = 0;
	/**
	 * Raw opponent code from the intent; onResume maps it to an OpponentType to fetch that
	 * opponent's streak stats.
	 */
	private int opponentType = 0;
	private int highHand = 0;
	private int highPegging = 0;
	private int hand28Count = 0;
	private int hand29Count = 0;
	/**
	 * Copies of the hands from the intent, or null when an extra is missing or is not a Hand;
	 * onResume hides the matching card slots when null.
	 */
	private Hand myHand;
	private Hand oppHand;
	private Hand crib;
	private TextView player0Score;
	private TextView player1Score;
	private ImageView cutCardView;
	private TextView messageText;
	private TextView winningLosingStreakText;
	private TextView highPeggingText;
	private TextView highHandText;
	private TextView hand28Text;
	private TextView hand29Text;
	
	private ImageView cribCard1;
	private ImageView cribCard2;
	private ImageView cribCard3;
	private ImageView cribCard4;
	/**
	 * Crib card views in slot order; onResume shows the i-th card of the sorted crib in slot i.
	 */
	private ImageView[] cribCards;
	
	private ImageView oppHandCard1;
	private ImageView oppHandCard2;
	private ImageView oppHandCard3;
	private ImageView oppHandCard4;
	private ImageView[] oppHandCards;
	
	private ImageView yourCard1;
	private ImageView yourCard2;
	private ImageView yourCard3;
	private ImageView yourCard4;
	private ImageView[] yourCards;
	
	private float density;
	private int cardWidthPx;
	private int cardHeightPx;
	private int offsetPx;
	/**
	 * Set in onCreate and cleared after the first initViews call in onStart, so views are looked
	 * up once per instance while the extras are reread on every start.
	 */
	private boolean needsViewInit;
	
	// keep track of whether a score was improved to show message
	boolean scoreImproved = false;
	
	
	/**
	 * Converts dp sizes to pixels by density, rounding to the nearest pixel: at density 2.0 the
	 * small card width is 72 * 2 + 0.5 = 144.5, cast to 144 px. It must run after setContentView,
	 * or findViewById finds nothing. Each set of four card views is grouped into an array so
	 * onResume can fill them by index.
	 */
	private void initViews()
	{
		density = getResources().getDisplayMetrics().density;
		useXLarge = getResources().getBoolean(R.bool.use_xlarge);
		offsetPx = (int) (-40 * density + 0.5f);
		cardWidthPx = (int) ((useXLarge ? 142 : 72) * density + 0.5f);
		cardHeightPx = (int) ((useXLarge ? 192 : 96) * density + 0.5f);
		
		messageText = (TextView)findViewById(R.id.messageText);
		winningLosingStreakText = (TextView)findViewById(R.id.winningLosingStreakText);
		
		player0Score = (TextView) findViewById(R.id.player0_score);
		player1Score = (TextView) findViewById(R.id.player1_score);
		highHandText = (TextView) findViewById(R.id.highHandText);
		highPeggingText = (TextView) findViewById(R.id.highPeggingText);
		hand28Text = (TextView) findViewById(R.id.hand28Text);
		hand29Text = (TextView) findViewById(R.id.hand29Text);

		cutCardView = (ImageView)findViewById(R.id.cut_card);
		cribCard1 = (ImageView)findViewById(R.id.crib_card1);
		cribCard2 = (ImageView)findViewById(R.id.crib_card2);
		cribCard3 = (ImageView)findViewById(R.id.crib_card3);
		cribCard4 = (ImageView)findViewById(R.id.crib_card4);
		cribCards = new ImageView[] { cribCard1, cribCard2, cribCard3, cribCard4 };
		
		oppHandCard1 = (ImageView)findViewById(R.id.hand_card1);
		oppHandCard2 = (ImageView)findViewById(R.id.hand_card2);
		oppHandCard3 = (ImageView)findViewById(R.id.hand_card3);
		oppHandCard4 = (ImageView)findViewById(R.id.hand_card4);
		oppHandCards = new ImageView[] { oppHandCard1, oppHandCard2, oppHandCard3, oppHandCard4 };
		
		yourCard1 = (ImageView)findViewById(R.id.your_card1);
		yourCard2 = (ImageView)findViewById(R.id.your_card2);
		yourCard3 = (ImageView)findViewById(R.id.your_card3);
		yourCard4 = (ImageView)findViewById(R.id.your_card4);
		yourCards = new ImageView[] { yourCard1, yourCard2, yourCard3, yourCard4 };
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean fullscreenPreference = defaults.getBoolean("enableFullScreen_preference", true);
		// Android requires window features such as the missing title bar to be requested before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (fullscreenPreference)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
												WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		
		setContentView(R.layout.activity_showgameover);
		
		needsViewInit = true;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		final Intent intent = this.getIntent();
		// Each hand extra goes through the Hand copy constructor; a missing or non-Hand extra
		// leaves the field null.
		Serializable h = intent.getSerializableExtra("hand");
		if (h != null && h instanceof Hand) {
			myHand = new Hand((Hand)h); // copy to a new reference
		} else {
			myHand = null;
		}
		h = intent.getSerializableExtra("oppHand");
		if (h != null && h instanceof Hand) {
			oppHand = new Hand((Hand)h);
		} else {
			oppHand = null;
		}
		h = intent.getSerializableExtra("crib");
		if (h != null && h instanceof Hand) {
			crib = new Hand((Hand)h);
		} else {
			crib = null;
		}
		message = intent.getStringExtra("msg");
		score = intent.getIntExtra("score", 0);
		if (score > 121)
		{
			score = 121;
		}
		oppScore = intent.getIntExtra("oppScore", 0);
		if (oppScore > 121)
		{
			oppScore = 121;
		}
		opponentType = intent.getIntExtra("myOppType", 0);
		highHand = intent.getIntExtra("hh", 0);
		highPegging = intent.getIntExtra("hp", 0);
		hand28Count = intent.getIntExtra("c8", 0);
		hand29Count = intent.getIntExtra("c9", 0);
		// Read on every start, and message is reloaded from the intent here too, so the
		// improvement note in onResume is added once after each start.
		scoreImproved = intent.getBooleanExtra("lastFinalScoreForReplayImproved", false);
		
		if (needsViewInit)
		{
			initViews();
			needsViewInit = false;
		}
		
		// Each button may be absent from the layout and is then skipped. Each present button ends
		// the screen with its own result code and hands back the starting intent.
		Button shareBtn = (Button) findViewById(R.id.shareBtn);
		if (shareBtn != null) {
			shareBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(4747, intent); // select share
					finish();
				}
			});		
		}
		
		Button okBtn = (Button) findViewById(R.id.okButton);
		if (okBtn != null) {
			okBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(4748, intent); // select ok
					finish();
				}
			});		
		}
		
		Button replayGameBtn = (Button) findViewById(R.id.replayGameButton);
		if (replayGameBtn != null) {
			replayGameBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Replay needs confirmation: only the dialog's OK sets the result and
					// finishes. Cancel has no listener, so it just closes the dialog and the
					// summary stays open.
					AlertDialog.Builder builder = new AlertDialog.Builder(ShowGameOverActivity.this);
					builder.setTitle("Deja Vu");
					builder.setMessage("Replay the same game to improve your skill and see if you can score higher!\n* Same hands dealt\n* Same dealer\n* If you lost, improve and earn 10 Achievement points! (limit 20x)\n\nUse the advantage of feeling like you have been here before!");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							setResult(4749, intent); // select replay, same as last hands
							finish();
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.show();
				}
			});		
		}
		
		// A failure in the app's start hook is logged and leads to setKiipAvailable(false) instead
		// of a crash. The hook may throw an OutOfMemoryError, a VerifyError or any Exception.
		// After running out of memory, a garbage collection is also requested.
		CribbageApp app = ((CribbageApp)getApplicationContext());
		try {
			app.onStart(this);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
			System.gc(); 
		} catch (java.lang.VerifyError|Exception e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
		}
	}
	
	@Override public void onResume()
	{
		super.onResume();
		// With OK as the default result, leaving through the back button reports the same code as
		// the OK button.
		setResult(4748, this.getIntent()); // select ok
		CribbageApp app = ((CribbageApp)getApplicationContext());
		
		OpponentType opp = null;
		// 0 maps to standard, 1 to challenging and 3 to a human opponent. Any other value,
		// including an unknown one, maps to brutal.
		switch(opponentType) {
			case 0:
			opp = OpponentType.COMPUTER_STANDARD;
			break;
			case 1:
			opp = OpponentType.COMPUTER_CHALLENGING;
			break;
			case 3:
			opp = OpponentType.HUMAN;
			break;
			default:
			opp = OpponentType.COMPUTER_BRUTAL;
			break;
		}
		// stats[1] holds the streak for this opponent type: zero or above is a winning streak and
		// below zero a losing one, so -3 shows as Losing Streak: 3.
		int[] stats = app.getCurrentStatIntArray(opp);
		int streak = stats[1];
		
		// Cleared after use, so a pause and resume without a new onStart doesn't append the note
		// twice.
		if (scoreImproved)
		{
			message = message + "\nYour score improved, earning +10 Achievement Points!";
			scoreImproved = false;
		}
		
		messageText.setText(message);
		if (streak >= 0)
		{
			winningLosingStreakText.setText("Winning Streak: " + streak);
		}
		else
		{
			winningLosingStreakText.setText("Losing Streak: " + Math.abs(streak));
		}
		
		// Averages are rounded to one decimal: 12.345 becomes round(123.45) = 123, then 12.3.
		// Index 0 feeds the pegging line and index 1 the hand line.
		double[] highAvgs = CribbageApp.getGameReplayAverages(this);
		// The player0 view shows the opponent's score and the player1 view the player's own.
		player0Score.setText(Integer.toString(oppScore));
		player1Score.setText(Integer.toString(score));
		highPeggingText.setText("Pegging High/Avg: " + highPegging + "/" + String.format("%.1f", (double)Math.round(highAvgs[0] * 10)/10));
		highHandText.setText("Hand High/Avg: " + highHand + "/" + String.format("%.1f", (double)Math.round(highAvgs[1] * 10)/10)); 
		hand28Text.setText("28 Hands: " + hand28Count);
		hand29Text.setText("29 Hands: " + hand29Count);

		if (crib != null)
		{
			// Only the first four cards are copied into a new array, so getCards must return at
			// least four entries or arraycopy throws. Sorting the copy sets the display order, and
			// null slots are hidden rather than drawn.
			Card[] cards = new Card[4];
			System.arraycopy(crib.getCards(),0,cards,0,4);
			Hand.sortCards(cards);
			for (int i = 0; i < cards.length; ++i)
			{
				final Card c = cards[i];
				if (c != null)
				{
					int resourceID = c.getImageResourceId(this);
					cribCards[i].setImageResource(resourceID);
					cribCards[i].setFocusable(true);
					setContentDescriptionSafe(cribCards[i], c.getDescription());
					cribCards[i].setVisibility(View.VISIBLE);
				} else {
					cribCards[i].setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// With no crib, all four slots are hidden through their individual fields.
			cribCard1.setVisibility(View.INVISIBLE);
			cribCard2.setVisibility(View.INVISIBLE);
			cribCard3.setVisibility(View.INVISIBLE);
			cribCard4.setVisibility(View.INVISIBLE);
		}
		if (oppHand != null)
		{
			// The cut card comes only from the opponent's hand, so it is hidden when oppHand is
			// null or has no cut.
			final Card cut = oppHand.getCut();
			if (cut != null)
			{
				int resourceID = cut.getImageResourceId(this);
				cutCardView.setImageResource(resourceID);
				cutCardView.setFocusable(true);
				setContentDescriptionSafe(cutCardView, cut.getDescription());
				cutCardView.setVisibility(View.VISIBLE);
			} else {
				cutCardView.setVisibility(View.INVISIBLE);
			}
			Card[] cards = new Card[4];
			System.arraycopy(oppHand.getCards(),0,cards,0,4);
			Hand.sortCards(cards);
			for (int i = 0; i < cards.length; ++i)
			{
				final Card c = cards[i];
				if (c != null)
				{
					int resourceID = c.getImageResourceId(this);
					oppHandCards[i].setImageResource(resourceID);
					oppHandCards[i].setFocusable(true);
					setContentDescriptionSafe(oppHandCards[i], c.getDescription());
					oppHandCards[i].setVisibility(View.VISIBLE);
				} else {
					oppHandCards[i].setVisibility(View.INVISIBLE);
				}
			}
		} else {
			cutCardView.setVisibility(View.INVISIBLE);
			oppHandCard1.setVisibility(View.INVISIBLE);
			oppHandCard2.setVisibility(View.INVISIBLE);
			oppHandCard3.setVisibility(View.INVISIBLE);
			oppHandCard4.setVisibility(View.INVISIBLE);
		}
		if (myHand != null)
		{
			// Same copy, sort and show steps as for the crib, filling the player's card views.
			Card[] cards = new Card[4];
			System.arraycopy(myHand.getCards(),0,cards,0,4);
			Hand.sortCards(cards);
			for (int i = 0; i < cards.length; ++i)
			{
				final Card c = cards[i];
				if (c != null)
				{
					int resourceID = c.getImageResourceId(this);
					yourCards[i].setImageResource(resourceID);
					yourCards[i].setFocusable(true);
					setContentDescriptionSafe(yourCards[i], c.getDescription());
					yourCards[i].setVisibility(View.VISIBLE);
				} else {
					yourCards[i].setVisibility(View.INVISIBLE);
				}
			}
		} else {
			yourCard1.setVisibility(View.INVISIBLE);
			yourCard2.setVisibility(View.INVISIBLE);
			yourCard3.setVisibility(View.INVISIBLE);
			yourCard4.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onStop()
	{
		// Exceptions from the app's stop hook are logged and not rethrown.
		super.onStop();
		
		try
		{
			CribbageApp app = ((CribbageApp)getApplicationContext());
			app.onStop(this);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// Sets the content description through reflection, ignoring any failure
    private void setContentDescriptionSafe (View view, String contentDescription)
    {
        boolean error = false;
        Method method = null;
        try
        {
            // getDeclaredMethod finds only methods declared by View itself that take a
            // CharSequence. The String description passed in qualifies, since String is a
            // CharSequence. If the lookup fails, the view is left without a description.
            method = View.class.getDeclaredMethod("setContentDescription", CharSequence.class);
        }
        catch (NoSuchMethodException e1)
        {
            error = true;
        }
        catch (Exception e)
        {
            error = true;
        }
        if (!error && method != null)
        {
            try
            {
                // Any exception from the call is swallowed, so a card still shows its image even
                // when its description can't be set.
                method.invoke(view, contentDescription);
            }
            catch (Exception e)
            {
                
            }
        }
    }
}
