/*
 * Lets the user set up a game or contest and hands the chosen settings back to the calling
 * activity. onStart loads saved defaults and the caller's extras into fields, then onResume fills
 * the widgets from those fields, which relies on the lifecycle calling onStart before onResume.
 * The OK handler checks the input, saves it as the next defaults, turns spinner positions into
 * real values and returns them with RESULT_OK. Cancelling, or a contest stake above the user's
 * gold, returns RESULT_CANCELED with a displayGoldLimit flag instead. Without an isContest extra
 * the activity finishes at once.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class CreateGameActivity extends Activity {

	private Spinner timeLimitSpinner;
	private Spinner bestOfSpinner;
	
	private boolean isContest = false;
	private long agreementTime = 0;
	private long invitedFriendPlayerId = 0;
	private String invitedFriendName = null;
	
	private EditText gameNameText;
	private CheckBox gameCountCheck;
	private CheckBox gameMugCheck;
	private CheckBox gameChatCheck;
	private CheckBox gamePointsCheck;
	private View goldLayout;
	private View pointsLayout;
	private EditText goldValueText;

	private EditText playerLevelMinText;
	private View passwordLayout;
	private View passwordNoteView;

	private String gameName;
	private int timeLimit;
	private int bestOfGames;
	private boolean gameCount;
	private boolean gameMug;
	private boolean gameChat;
	private boolean gamePoints;
	private int playerLevelMin;

	/**
	 * requestWindowFeature must run before setContentView, or the platform rejects the title-bar
	 * change.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean enableFullScreen = prefs.getBoolean("enableFullScreen_preference", true);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (enableFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.activity_create_game);
	}

	@Override
	public void onStart() {
		super.onStart();

		CribbageApp app = ((CribbageApp)getApplicationContext());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String defaultName = prefs.getString("name_preference", "Anonymous");
	
		// A null game name marks the first setup, which is what triggers the default name and the
		// first save below.
		gameName = prefs.getString("gamename_preference", null);
		timeLimit = prefs.getInt("timelimit_preference", 1);
		bestOfGames = prefs.getInt("best_of_preference", 0);
		gameCount = prefs.getBoolean("gamecount_preference", false);
		gameMug = prefs.getBoolean("gamemug_preference", false);
		gameChat = prefs.getBoolean("gamechat_preference", true); 
		gamePoints = prefs.getBoolean("gamepoints_preference", true);
		playerLevelMin = prefs.getInt("playerlevel_min_preference", 0);
		
		//auto set to a default name if there is none yet, but they already entered their player's name
		if (gameName == null) {
			if (defaultName.length() > 2) {
				// Adds only an apostrophe after a final 's', in any case: "Chris" gives "Chris'
				// Game" and "Anna" gives "Anna's Game". A name of two characters or fewer, such as
				// "Al", goes to the cancel branch.
				gameName = defaultName + (defaultName.toLowerCase().charAt(defaultName.length() - 1) == 's' ? "'" : "'s") + " Game";
			} else {
				//don't let them create a game without valid name
				Toast.makeText(getApplicationContext(), "Account Setup Incomplete. Exit and try again later.", Toast.LENGTH_LONG).show();
				Intent returnIntent = getIntent();
				returnIntent.putExtra("displayGoldLimit", false);
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
			// Writes every loaded default back, so later visits find a stored name and skip this
			// block.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("timelimit_preference", timeLimit); 
			editor.putInt("best_of_preference", bestOfGames); 
			editor.putString("gamename_preference", gameName); 
			editor.putBoolean("gamecount_preference", gameCount); 
			editor.putBoolean("gamemug_preference", gameMug); 
			editor.putBoolean("gamechat_preference", gameChat); 
			editor.putBoolean("gamepoints_preference", gamePoints);
			editor.putInt("playerlevel_min_preference", playerLevelMin);
			editor.commit();
			
		}

		// The isContest extra is required; the other extras default to 0 or null when absent.
		Intent i = getIntent();
		if (i != null && i.hasExtra("isContest")) {
			isContest = i.getBooleanExtra("isContest", false);
			agreementTime = i.getLongExtra("agreementTime", 0);
			invitedFriendPlayerId = i.getLongExtra("invitedFriendPlayerId", 0);
			invitedFriendName = i.getStringExtra("invitedFriendName");
		} else {
			finish();
		}

		//track the page view
		try {
			if (isContest) {
				app.trackPageView("/createContest");
			} else {
				app.trackPageView("/createGame");		
			}
		}catch (Exception e) {
			//ignore
		}
		// A failure in app.onStart, including OutOfMemoryError or VerifyError, is logged and the
		// app's availability flag is switched off so the screen can still open.
		try {
			app.onStart(this);
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
			System.gc();
		}catch (VerifyError e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
		}catch (Exception e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
		}
		
	}

	
	@Override
	public void onStop() {
	    super.onStop();
	    try {
	    	CribbageApp app = ((CribbageApp)getApplicationContext());
	    	app.onStop(this); 
	    }catch (Exception e) {
			e.printStackTrace();
		}
	}	

	@Override
	public void onResume() {
		super.onResume();
		// The views are rebuilt and refilled on each resume, so they show field values that
		// onStart or a previous OK press may have changed.
		populateViews();
	}

	private void populateViews() {
	    //get our references to our views
		TextView txtCreateGameTitle = (TextView) findViewById(R.id.createGameTitle);
		timeLimitSpinner = (Spinner) findViewById(R.id.timeLimitSpinner);
		bestOfSpinner = (Spinner) findViewById(R.id.bestOfSpinner);
		gameNameText = (EditText) findViewById(R.id.gameNameText);
		gameCountCheck = (CheckBox) findViewById(R.id.gameChkCount);
		gameMugCheck = (CheckBox) findViewById(R.id.gameChkMug);
		gameChatCheck = (CheckBox) findViewById(R.id.gameChkChat);
		gamePointsCheck = (CheckBox) findViewById(R.id.gameChkPoints);
		goldLayout = findViewById(R.id.goldLayout);
		pointsLayout = findViewById(R.id.pointsLayout);
		goldValueText = (EditText) findViewById(R.id.goldValue);
		playerLevelMinText = (EditText) findViewById(R.id.playerLevelMinValue);
		View playerLevelMinLayout = findViewById(R.id.playerLevelMinLayout);
		passwordLayout = findViewById(R.id.passwordLayout);
		passwordNoteView = findViewById(R.id.passwordNoteTextView);
		
		// A contest asks for a gold stake and hides the points choice; an ordinary game does the
		// reverse.
		if (isContest) {
			goldLayout.setVisibility(View.VISIBLE);
			pointsLayout.setVisibility(View.GONE);
		} else {
			goldLayout.setVisibility(View.GONE);
			pointsLayout.setVisibility(View.VISIBLE);
		}
		
		// A game with a named invited friend needs no password or level limit, so those are hidden
		// and the level is shown as "0".
		if (invitedFriendPlayerId > 1 && invitedFriendName != null) {
			passwordLayout.setVisibility(View.GONE);
			passwordNoteView.setVisibility(View.GONE);
			playerLevelMinText.setText("0");
			playerLevelMinLayout.setVisibility(View.GONE);
		} else {
			passwordLayout.setVisibility(View.VISIBLE);
			passwordNoteView.setVisibility(View.VISIBLE);
			playerLevelMinText.setText(Integer.toString(playerLevelMin));
			playerLevelMinLayout.setVisibility(View.VISIBLE);
		}

		gameNameText.setText(gameName);
		// Spinner positions, not seconds or game counts, are stored and restored; the OK handler
		// converts them.
		timeLimitSpinner.setSelection(timeLimit, false);
		bestOfSpinner.setSelection(bestOfGames, false);
		gameCountCheck.setChecked(gameCount);
		gameChatCheck.setChecked(gameChat);
		gamePointsCheck.setChecked(gamePoints);
		// Contests always show points as checked, whatever the saved default.
		if (isContest) gamePointsCheck.setChecked(true);
		gameMugCheck.setChecked(gameMug);
		// The mug option depends on counting: it is enabled only while counting is on, and turning
		// counting off also unchecks it.
		gameMugCheck.setEnabled(gameCount);
		
		gameCountCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				gameMugCheck.setEnabled(isChecked);
				if (!isChecked) gameMugCheck.setChecked(isChecked);
			}			
		});
		
		txtCreateGameTitle.setText("Cribbage Pro " + (isContest ? "Contest" : "Game") + " Setup");	
		
		// Positions 3 and above give 99 seconds, which contests do not accept, so a saved position
		// like that is reset to 1, which is 30 seconds.
		if (isContest) {
			
			//force flag to be valid
			if (timeLimit >= 3) {
				timeLimitSpinner.setSelection(1, false);
				timeLimit = 1;
			}
		
			timeLimitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos,
						long id) {
					// A rejected pick jumps back to the last valid position kept in timeLimit; an
					// accepted pick updates that field.
					if (isContest && pos >= 3) {
						Toast.makeText(getApplicationContext(), "Contests must have a turn limit set.", Toast.LENGTH_LONG).show();
						timeLimitSpinner.setSelection(timeLimit, true);
					} else {
						timeLimit = pos;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Nothing to do
				}
			});
		}
	
		//wire our ok button to dismiss the dialog and pass selected data to caller
		final Button okButton = (Button) findViewById(R.id.createGameButton);
		okButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// goldValue stays 0 for non-contests; for contests it becomes -1 when the length
				// is wrong.
				int limitSeconds, goldValue = 0;
				long manGamesPlayed;
				double gold;
				int playerLevelMinValue = 0;
				CribbageApp app = ((CribbageApp)getApplicationContext());
				EditText gamePasswordText = (EditText) findViewById(R.id.gamePasswordText);
				String name = gameNameText.getText().toString();
				// These locals hide the fields of the same name, so the fields are reached through
				// CreateGameActivity.this below.
				int timeLimit = timeLimitSpinner.getSelectedItemPosition();
				int bestOfGames = bestOfSpinner.getSelectedItemPosition();
				String password = gamePasswordText.getText().toString();
				boolean gameCount = gameCountCheck.isChecked();
				boolean gameMug = gameMugCheck.isChecked();
				boolean gameChat = gameChatCheck.isChecked();
				boolean gamePoints = gamePointsCheck.isChecked();
				String playerLevelMinStr = playerLevelMinText.getText().toString();
				// Only 1 to 3 characters are parsed; "1000", "" or "abc" all leave the minimum at
				// 0.
				if (playerLevelMinStr.length() >= 1 && playerLevelMinStr.length() <= 3) {
					try {
						playerLevelMinValue = Integer.parseInt(playerLevelMinStr);									
					}catch(Exception ex) {
					}
				}

				//store defaults
				CreateGameActivity.this.gameName = name;
				CreateGameActivity.this.timeLimit = timeLimit;
				CreateGameActivity.this.bestOfGames = bestOfGames;
				CreateGameActivity.this.gameCount = gameCount;
				CreateGameActivity.this.gameMug = gameMug;
				CreateGameActivity.this.gameChat = gameChat;
				// The level minimum is stored only when no friend was invited (id 0 or less and no
				// name), so the hidden "0" does not replace the user's default.
				if (invitedFriendPlayerId <= 0 && invitedFriendName == null) 
					CreateGameActivity.this.playerLevelMin = playerLevelMinValue;
				// Points are saved only for ordinary games, so the forced check of a contest never
				// changes the saved default.
				if (!isContest)
					CreateGameActivity.this.gamePoints = gamePoints;
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("timelimit_preference", CreateGameActivity.this.timeLimit); 
				editor.putInt("best_of_preference", CreateGameActivity.this.bestOfGames); 
				editor.putString("gamename_preference", CreateGameActivity.this.gameName); 
				editor.putBoolean("gamecount_preference", CreateGameActivity.this.gameCount); 
				editor.putBoolean("gamemug_preference", CreateGameActivity.this.gameMug); 
				editor.putBoolean("gamechat_preference", CreateGameActivity.this.gameChat); 
				if (invitedFriendPlayerId <= 0 && invitedFriendName == null) 
					editor.putInt("playerlevel_min_preference", CreateGameActivity.this.playerLevelMin);
				if (!isContest)
					editor.putBoolean("gamepoints_preference", CreateGameActivity.this.gamePoints);
				// Defaults are saved before validation, so even rejected input is kept for the
				// next visit.
				editor.commit();
				
				
				if (isContest) {
					String cribbageGoldValue = goldValueText.getText().toString();
					// The stake must be 1 or 2 characters; an unparsable value keeps 0, and both
					// -1 and 0 fail the 1 to 25 range check below.
					if (cribbageGoldValue.length() < 1 || cribbageGoldValue.length() > 2) {
						goldValue = -1;
					} else {
						try {
							goldValue = Integer.parseInt(cribbageGoldValue);									
						}catch(Exception ex) {
						}
					}
				}

				//force limitations on contests
				manGamesPlayed = app.getManGamesPlayed();
				gold = app.getGold();
				// Checks run in order and the first failure wins: counted contests need at least 3
				// games played, then a turn limit, a name of 2 or more characters, a stake of 1 to
				// 25, and finally enough gold.
				if (isContest && gameCount && manGamesPlayed < 3) {  //counted contests require a minimum of played games
					BaseActivity.displayMinGamesContest(true, CreateGameActivity.this);

				} else if (isContest && timeLimit >= 3) { //enforce turn limit on contests
					Toast.makeText(getApplicationContext(), "Contests must have a turn limit set.", Toast.LENGTH_LONG).show();
				} else if (name.length() < 2) {
					Toast.makeText(getApplicationContext(), (isContest ? "Contest" : "Game") + " name must be at least 2 characters.", Toast.LENGTH_LONG).show();
				} else if (isContest && (goldValue < 1 || goldValue > 25)) {
					Toast.makeText(getApplicationContext(), "Cribbage Gold Value must be between 1 and 25 for a contest.", Toast.LENGTH_LONG).show();
				} else if (isContest && goldValue > gold) {
					Intent returnIntent = getIntent();
					returnIntent.putExtra("displayGoldLimit", true);
					setResult(RESULT_CANCELED, returnIntent);
					CreateGameActivity.this.finish();
				} else {
			
					// Maps the spinner position to seconds per turn: 0 gives 15, 1 gives 30, 2
					// gives 60, and any later position gives 99.
					switch (timeLimit) {
					case 0:
						limitSeconds = 15;
						break;
					case 1:
						limitSeconds = 30;
						break;
					case 2:
						limitSeconds = 60;
						break;
					default:
						limitSeconds = 99;
						break;
					}
					
					// Maps the position to a series length: 0 gives 1, 1 gives 3, 2 gives 5, later
					// positions give 7.
					switch (bestOfGames) {
					case 0:
						bestOfGames = 1;
						break;
					case 1:
						bestOfGames = 3;
						break;
					case 2:
						bestOfGames = 5;
						break;
					default:
						bestOfGames = 7;
						break;
					}
					                                       
					// The launching intent is reused, so its extras go back along with the values
					// set here.
					Intent returnIntent = getIntent();
					returnIntent.putExtra("displayGoldLimit", false);
					returnIntent.putExtra("isContest", isContest);
					returnIntent.putExtra("limitSeconds", limitSeconds);
					returnIntent.putExtra("name", name);
					returnIntent.putExtra("password", password);
					returnIntent.putExtra("gameCount", gameCount);
					returnIntent.putExtra("gameMug", gameMug);
					returnIntent.putExtra("bestOfGames", bestOfGames);
					returnIntent.putExtra("goldValue", goldValue);
					returnIntent.putExtra("gameChat", gameChat);
					returnIntent.putExtra("gamePoints", gamePoints);
					returnIntent.putExtra("agreementTime", agreementTime);
					returnIntent.putExtra("invitedFriendPlayerId", invitedFriendPlayerId);
					// The parsed value is sent even when the saved default was left unchanged; for
					// an invited friend it is the hidden "0".
					returnIntent.putExtra("playerLevelMin", playerLevelMinValue);
					setResult(RESULT_OK, returnIntent);
					CreateGameActivity.this.finish();			
			
				}
			
			}
					
		});
		
		final Button cancelButton = (Button) findViewById(R.id.cancelCreateGameButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Cancelling always clears displayGoldLimit, so the caller shows no gold warning.
				Intent returnIntent = getIntent();
				returnIntent.putExtra("displayGoldLimit", false);
				setResult(RESULT_CANCELED, returnIntent);
				CreateGameActivity.this.finish();			
			}
		});
		
		
		
	}
	

}
