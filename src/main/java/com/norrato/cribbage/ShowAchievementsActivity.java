/*
 * Shows one player's achievement list, fetched over HTTP on a worker thread. onStart reads the
 * player from the "playerInfo" intent extra and compares its id with the stored "playerId"
 * preference to set isOwnPlayer, then starts LoadAchievementsTask when the id is positive. The
 * task's background step sends the locally earned ids (own player only), retries the GET and
 * parses pipe-separated lines into the shared achievements field; for the own player it also saves
 * the server's sync entries into the local store. onPostExecute then runs on the UI thread and
 * either fills the list through showAchievements or shows a toast.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrato.cribbage.achievements.Achievement;
import com.norrato.cribbage.achievements.AchievementAdapter;
import com.norrato.cribbage.achievements.AchievementStore;
import com.norrato.cribbage.model.PlayerInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ShowAchievementsActivity extends BaseActivity {
	/**
	 * Set in onCreate and cleared after the first onStart, so initViews runs once per instance and
	 * not on every restart.
	 */
	private boolean needsViewSetup;
	private TextView statsHeadingView;
	private TextView disclaimerView;
		
	private ArrayList<Achievement> achievements;
	private long playerId;	
	private PlayerInfo playerInfo;
	/**
	 * Written in onStart before the task starts and read by the task's background step, which uses
	 * it to decide whether to send local ids and save server entries.
	 */
	private boolean isOwnPlayer = false;
	
	/** Initialize the views. */
	private void initViews(){
		statsHeadingView = (TextView) findViewById (R.id.statsHeadingText);
		disclaimerView = (TextView) findViewById(R.id.disclaimer);
		// Placeholder text that stays until showAchievements replaces it after a successful fetch.
		statsHeadingView.setText("Loading...");
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needsViewSetup = true;
		
		boolean enableFullScreen = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
        .getBoolean("enableFullScreen_preference", true);
		
		// Window features must be requested before setContentView, so this precedes the layout
		// call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (enableFullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		}
		
		setContentView(R.layout.showachievements);
	}
	
	@Override
	protected void onDestroy() {
	   super.onDestroy();
	}	
	
	/** Called when the activity starts up. */
	@Override
	public void onStart() {
		super.onStart();
		
		// Defaults to 0 when no player has been stored.
		long storedPlayerId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getLong("playerId", 0);	
		
		Serializable val = getIntent().getSerializableExtra("playerInfo");
		
		// A missing or wrongly typed extra leaves playerInfo null and playerId -1, and a
		// non-positive id skips the load below.
		if (val != null && val instanceof PlayerInfo) {
			playerInfo = (PlayerInfo) val;
			playerId = playerInfo.getPlayerId();
		} else {
			playerInfo = null;
			playerId = -1;
		}
		
		// Cleared on each start; the task builds a fresh list only on HTTP 200, so a failed fetch
		// leaves it null.
		achievements = null;
		
		if (needsViewSetup) {
			initViews();
			needsViewSetup = false;
		}	
		
		isOwnPlayer = storedPlayerId == playerId;
		
		CribbageApp myApp = (CribbageApp) getApplicationContext();
		
		myApp.trackPageView("/achievements");		
		
		// Only positive ids are fetched; 0 and -1 go straight to the empty message.
		if (playerId > 0) {			
			loadAchievements();
		} else {		
			disclaimerView.setText("** NO ACHIEVEMENTS FOUND **");
			Toast.makeText(getBaseContext(), "No achievements found.", Toast.LENGTH_LONG).show();
		}	

		// Any failure in the application's start hook is caught and marked on the application
		// object, so the screen still opens.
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
	
	private void loadAchievements() {
		// A new task is created on each call because an AsyncTask instance can be executed only
		// once.
		LoadAchievementsTask task = new LoadAchievementsTask(this, playerId);
		
		//start a separate thread to execute the load
		task.execute(new String[] { "Load" });
	}	
	
	/** Task that loads the player's achievements from the server. */
	private class LoadAchievementsTask extends AsyncTask<String, Integer, Long> {

		private Context context;
		private long playerId;
		private ProgressDialog progressDialog;
		/**
		 * Chooses the outcome in onPostExecute: true shows the list, false shows the unavailable
		 * toast.
		 */
		private boolean fetchSucceeded;
		
		public LoadAchievementsTask(Context context, long playerId) {
			this.context = context;
			this.playerId = playerId;
			
			fetchSucceeded = false;
		}
		
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, null, "Loading...");
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							fetchSucceeded = true;

							// The dialog cannot be cancelled, so it is closed here with its screen.
							dialog.dismiss();
							finish();
						}
						return false;
					}});
			}
		}
		
		protected Long doInBackground(String... mode) {			
			long start = System.currentTimeMillis();		
			// "-1" is sent as the earned-id list unless this is the signed-in player.
			String earnedAchParams = "-1";
			String serverAchSync = "";
			
			if (isOwnPlayer) {
				// Comma-joined local ids, for example "3,7,12", or an empty string when none are
				// stored or the database read fails.
				earnedAchParams = readLocalAchievementIds();
			}
			
			fetchSucceeded = false;
			
			HttpURLConnection con = null;
			
			URL url = null;
			
			try {
				url = new URL("https://www.cardgames.example/controller_22.php?v=2.6.5&m=achList&playerId="+this.playerId +"&e="+earnedAchParams);
				
				int rc = -1;
				long duration = 0;
				int loops = 0;
				
				// retry until a response code arrives or 30 seconds have passed
	    		while (rc < 0 && duration < 30000) {
	    			Log.d("AchievementsAct_Http", "Fetching response:"+ rc + " loopCounter:"+ loops+" for URL:"+url);
	    			// From the second pass on, the previous connection is closed and the loop
	    			// pauses 500 ms before opening a new one.
	    			if (loops > 0) {
	    				try{
							con.disconnect();
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    				con = null;
	    				
	    				System.gc();
	    				
	    				try {
	    					Log.d("AchievementsAct_Http", "Sleeping...");
	    					Thread.sleep(500); // sleep in ms
	    				} catch (InterruptedException e) {
	    				}
	    			}
	    			
	    			con = (HttpURLConnection) url.openConnection();
	    			
	    			con.setDoInput(true);
		    		con.setUseCaches(false);
		    		con.setRequestProperty("Accept-Encoding", "gzip, deflate");
		    		
		    		con.setRequestMethod("GET");

		    		con.connect();
		    		
		    		// HttpURLConnection returns -1 when the reply is not valid HTTP, which keeps
		    		// the loop going; an exception from connect instead leaves the loop for the
		    		// catch below.
		    		rc = con.getResponseCode();
					
		    		// Elapsed time counts from the start of doInBackground and includes the
		    		// sleeps, so the last attempt may end after the 30 seconds.
		    		duration = System.currentTimeMillis() - start;
					
					loops ++;
	    		}
	    		
		  		Log.d("AchievementsAct_Http", "Response code:"+ rc);
		  		
		  		if (rc == HttpURLConnection.HTTP_OK) {
		  			fetchSucceeded = true;
		  			Log.d("AchievementsAct_Http", "Processing http response now...");
		  			
		  			achievements = new ArrayList<Achievement>();
		  			
			  		InputStream newIn = null;
			  		String encoding = con.getContentEncoding();
					Log.d("AchievementsAct_Http","encoding:" + encoding);
					// The decoder follows the Content-Encoding header; Inflater(true) reads raw
					// deflate data with no zlib header.
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
						newIn = new GZIPInputStream(con.getInputStream());
					}
					else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
						newIn = new InflaterInputStream(con.getInputStream(), new Inflater(true));
					}
					else {
						newIn = con.getInputStream();
					}

					BufferedReader in = null;
					String inputLine;

					in = new BufferedReader(new InputStreamReader(newIn), 8192);

					while ((inputLine = in.readLine()) != null) 
					{
						if (inputLine.contains("|")) {
							// Field 1 is the id, field 2 the earned count and field 5 the sync
							// string, so "x|12|3|a|b|12~3" adds achievement 12 with count 3 and
							// keeps "12~3" for saving. A non-numeric id or count throws and ends
							// parsing in the outer catch, keeping the lines read so far.
							String[] stat = inputLine.split("\\|");

							//If error occurs on server, some fields may be missing so skip those lines
							if (stat.length > 5) {
								Achievement a = new Achievement(Integer.parseInt(stat[1]));		
								a.setEarnedCount(Integer.parseInt(stat[2]));
								achievements.add(a);
								
								// A later line with a sync field overwrites an earlier one, so the
								// last such line wins.
								if (stat[5].length() > 1) {
									serverAchSync = stat[5];
								}
							} else {
								Log.d("AchievementsAct_Http", "Could NOT process http response, length invalid.");
							}
						} else {
							Log.d("AchievementsAct_Http", "Could NOT process http response, missing separator or invalid response.");
						}
					}
					in.close();
		  		} else {
		  			Log.d("AchievementsAct_Http", "Could NOT process http response...");
		  			fetchSucceeded = false;
		  		}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (con != null)
	    		{
	    			try{
	    				con.disconnect();
	    			}catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
			}
			
			//Only do save if it is the player that is signed-in and playing at the time
			if (isOwnPlayer) {						
				// Runs after the connection is closed; a sync string of one character or less is
				// ignored.
				if (serverAchSync != null && serverAchSync.length() > 1) {
					saveServerAchievements(serverAchSync);
				}
		  	}
			
			// The result value is not read by onPostExecute.
			return 1l;
		}

		/**
		 * Reads ids below 900 from the local achievements table and joins them with commas; the
		 * isLast check keeps a trailing comma off. On an empty cursor moveToFirst fails, isFirst
		 * is false and the result is "". On an exception it returns whatever was built before the
		 * error.
		 */
		private String readLocalAchievementIds() {
			Cursor c = null;
			SQLiteDatabase target = null;
			StringBuffer str = new StringBuffer();
			
			try {
				target = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
				
				c = target.query("achievements", new String[] {"achievementId"}, 
						"achievementId<900", null, null, null, null);
				
				if(c != null) {
					c.moveToFirst();
					if(c.isFirst()) {
						do {
							str.append(c.getString(0));
							if (!c.isLast()){
								str.append(",");
							}
							
						} while(c.moveToNext());
				  	}
				}
			
				try {
					c.close();
				} catch (Exception e) {
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (target != null) {
					try{
						target.close();
					} catch (Exception e) {
					}		
				}	
			}
			return str.toString();			
		}
		
		/**
		 * Parses "id~count" entries separated by commas. The count is stored negated, so "12~3"
		 * saves achievement 12 with earned count -3. Blank entries are skipped, and so are entries
		 * without "~" or with a value that is not a number.
		 */
		private void saveServerAchievements(String serverAchSync) {
			logDebug("processServerAchSync:"+ serverAchSync);
			String[] data = serverAchSync.split("\\"+","); 	//"," separates the entries
  	    		
	  	    for (int i = 0; i < data.length; i++) {
	  	    	String str = data[i].trim();
	  	    	if (str.length() > 0) {
	  	    		logDebug("Saving achievement from server sync:"+ str);
	  	    		String[] val = str.split("\\"+"~"); 	//"~" separates id and earned count
	  			    	
	  	    		try {
	  			    int achId = Integer.parseInt(val[0]);
	  			    // A bad id or count, or an entry without "~", throws and is caught below, and
	  			    // the remaining entries are still processed.
	  			    int earnedCount = Integer.parseInt(val[1]) * -1;
	  			    
	  			    Achievement entry = new Achievement(achId);
		  			entry.setEarnedCount(earnedCount);
		  			
	  			    //Now save the achievement locally
	  			    AchievementStore.saveAchievement(entry, context, false);
	  	    		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
	  	    			e.printStackTrace();
	  	    		}
	  	    	}  			    
			}
		}
		
		protected void onPostExecute(Long result) {
			// The dialog is dismissed and dropped before the result is shown, so a later
			// onPreExecute would create a new one.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				progressDialog = null;
			}
			
			if (fetchSucceeded) {
				showAchievements();
			} else {
				Toast.makeText(context, "The server is temporarily unavailable.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * playerInfo is non-null here because the task only starts for a positive id, which requires a
	 * PlayerInfo extra. With four parsed entries the heading ends in "total: 4", after the name
	 * and today's date in yyyy-MM-dd form.
	 */
	private void showAchievements() {
		if (achievements != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		  	Date now = new Date();
		  	
			String date = sdf.format(now);
			
			int totalAchievements = achievements.size();
			
			statsHeadingView.setText(playerInfo.getName()+" - Achievements\nas of "+ date +" total: " + totalAchievements);
		  	disclaimerView.setVisibility(View.VISIBLE);
			
		    ListView achievementList = (ListView)findViewById(android.R.id.list);
		    achievementList.setAdapter(new AchievementAdapter(this, achievements, playerId));
		    
		    // An HTTP 200 reply with no valid lines still shows the heading and an empty list,
		    // plus the no-achievements message.
		    if (totalAchievements <= 0){
		    	disclaimerView.setText("** NO ACHIEVEMENTS FOUND **");
		    	Toast.makeText(getBaseContext(), "No achievements found.", Toast.LENGTH_LONG).show();
		    }
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	private void logDebug(String msg) {
		Log.d("CribbagePro_ShowAchAct", msg);
	}
}
