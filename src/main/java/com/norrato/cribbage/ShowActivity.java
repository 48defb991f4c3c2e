/*
 * Shows the scoring breakdown of one cribbage hand passed in the "hand" intent extra. On the first
 * onStart, initViews sizes cards from the screen density, looks up the five hand image views and
 * calls renderHand. renderHand writes a heading with the hand's role and total, shows the sorted
 * cards, and adds one table row per score with that score's cards overlapped and its description
 * beside them. Rendering happens only inside initViews, so it runs on the first start only.
 */
package com.norrato.cribbage;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norrato.cribbage.model.Card;
import com.norrato.cribbage.model.Hand;
import com.norrato.cribbage.model.Score;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ShowActivity extends BaseActivity {
	private float density;
	/**
	 * Negative pixel margin applied to every card after the first in a score row.
	 */
	private int cardOverlap;
	private int cardWidth;
	private int cardHeight;
	
	private boolean needsViewSetup;
	
	private Hand hand;
	
	private ImageView handCard1;
	private ImageView handCard2;
	private ImageView handCard3;
	private ImageView handCard4;
	private ImageView handCard5;
	private ImageView[] handCards;
	
	private TableLayout countLayout;
	
	private TextView headingView;
	
	protected boolean useXLarge = false;
	
	/** Initialize the views. **/
	private void initViews(){
		// get display attributes
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		
		useXLarge = getResources().getBoolean(
                R.bool.use_xlarge);
		
		//This sets the negative overlap....
		cardOverlap = (int) (-40f * density + 0.5f);
		
		// card sizes in pixels, larger on xlarge screens
		if (useXLarge) {
			// At density 1.5 the small sizes become 72*1.5+0.5 = 108.5 → 108 px and 96*1.5+0.5 =
			// 144.5 → 144 px.
			cardWidth = (int) (142f * density + 0.5f);
			cardHeight = (int) (192f * density + 0.5f);
		} else {	
			cardWidth = (int) (72f * density + 0.5f);
			cardHeight = (int) (96f * density + 0.5f);
		}
		
		handCard1 = (ImageView) findViewById (R.id.hand_card1);
		handCard2 = (ImageView) findViewById (R.id.hand_card2);
		handCard3 = (ImageView) findViewById (R.id.hand_card3);
		handCard4 = (ImageView) findViewById (R.id.hand_card4);
		handCard5 = (ImageView) findViewById (R.id.hand_card5);
		
		countLayout = (TableLayout) findViewById(R.id.countLayout);
				
		// Position i holds the view for the i-th card of the sorted hand in renderHand.
		handCards = new ImageView[] { handCard1, handCard2, handCard3, handCard4, handCard5 };
		headingView = (TextView) findViewById(R.id.headingText);
		
		// Depends on hand, which onStart assigns before calling initViews.
		renderHand();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean enableFullScreen = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
		.getBoolean("enableFullScreen_preference", true);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (enableFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER, WindowManager.LayoutParams.FLAG_DITHER);
		
		setContentView(R.layout.show);
		needsViewSetup = true;		
	}		
	
	/** Called when the activity starts up. */
	@Override
	public void onStart() {
		super.onStart();
		
		Serializable val = getIntent().getSerializableExtra("hand");
		
		// With no hand, renderHand does nothing and the layout stays as inflated.
		if (val != null && val instanceof Hand) {
			hand = (Hand) val;
		} else {
			hand = null;
		}
		
		if (needsViewSetup) {
			initViews();
			needsViewSetup = false;
		}
		
		CribbageApp myApp = (CribbageApp) getApplicationContext();
		
		try {
			myApp.onStart(this);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			myApp.setKiipAvailable(false);
			System.gc();
		} catch (VerifyError e) {
			e.printStackTrace();
			myApp.setKiipAvailable(false);
		} catch (Exception e) {
			e.printStackTrace();
			myApp.setKiipAvailable(false);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			CribbageApp myApp = (CribbageApp) getApplicationContext();
			myApp.onStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}		
	
	private void renderHand() {
		if (hand != null) {
			// Removes rows from any earlier render before adding new ones.
			countLayout.removeAllViews();
			
			int totalScore = hand.score();
			String label = "";
			// Crib is tested before dealer, so a crib hand is labelled "Crib" even if it is also
			// the dealer's, giving for example "Crib Total Score: 12".
			if (hand.isCrib()) {
				label = "Crib ";
			} else if (hand.isDealer()) {
				label = "Dealer ";
			} else {
				label = "Pone ";
			}
			
			headingView.setText(label+"Total Score: "+totalScore);
			// Sorting comes before getCards so the images appear in sorted order; a null slot
			// leaves its view unchanged.
			hand.sortCards();
			Card[] handCardList = hand.getCards();
			for (int i = 0; i < handCardList.length; i++) {
				Card card = handCardList[i];
				
				if (card != null) {
					int imageResource = card.getImageResourceId(this);			
					handCards[i].setImageResource(imageResource);
					handCards[i].setFocusable(true);
					setContentDescriptionSafe(handCards[i], card.getDescription());
				}
			}
			
			Score[] scores = hand.getScores();
			Arrays.sort(scores, new ScoreComparator());
			
			for (Score score : scores){
				TableRow tr = new TableRow(this);
				
				// The clone is passed so any reordering by Hand.sortCards leaves the score's own
				// array as it was.
				Card []cards = Hand.sortCards(score.getCards().clone());
				
				LinearLayout rowLayout = new LinearLayout(this);
				
				for (int j = 0 ; j < cards.length; j++) {
					// Cards whose resource id is not positive get no image view in the row.
					if (cards[j].getImageResourceId(this) > 0) {
						ImageView cardView = new ImageView(this);
						TableRow.LayoutParams cardParams = new  TableRow.LayoutParams();
						cardParams.width = cardWidth;
						cardParams.height = cardHeight;
						if (j > 0) {
							// negative margin makes the cards overlap
							cardParams.leftMargin = cardOverlap;
						}
						cardView.setLayoutParams(cardParams);
						cardView.setImageResource(cards[j].getImageResourceId(this));
						cardView.setFocusable(true);
						setContentDescriptionSafe(cardView, cards[j].getDescription());
						
						rowLayout.addView(cardView);
					}
				}
				
				TextView descriptionView = new TextView(this);
				descriptionView.setText(score.getDescription());
				descriptionView.setBackgroundColor(Color.TRANSPARENT);
				descriptionView.setTextColor(Color.WHITE);
				descriptionView.setGravity(Gravity.CENTER_VERTICAL);
				if (useXLarge) {
					// Pixel size grows with density, for example 24*2+0.5 = 48.5 px at density 2;
					// other screens keep the default size.
					descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24*density + 0.5f);
				}
				
				rowLayout.addView(descriptionView);
				
				tr.addView(rowLayout);
				countLayout.addView(tr);			
			}
		}
	}

	/** This gets called when the configuration changes. **/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	
	/** Sets the content description through reflection where the platform supports it. **/
	private void setContentDescriptionSafe(View view, String description) {
		boolean supported = true;
		
		Method m = null;
		
		try {
			m = View.class.getDeclaredMethod("setContentDescription", CharSequence.class);
		} catch (NoSuchMethodException e) {
			supported = false;
		} catch (Exception e) {
			supported = false;
		}
		
		if (supported && m != null) {
			try {
				m.invoke(view, description);
			} catch (Exception e) {
				
			}
		}
	}
}
