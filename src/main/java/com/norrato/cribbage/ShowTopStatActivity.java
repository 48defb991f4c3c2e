/*
 * Shows a ranked list of players fetched from a web server, filtered by single or multiplayer and
 * by recent or all-time. onStart reads the player id and game type from the intent extras and
 * builds the views once. onResume, and each change of either radio group, calls loadStats, which
 * starts a GrabStatsTask. The task retries an HTTP GET for up to 30 seconds on a background thread
 * and parses pipe-separated lines into PlayerInfo objects and the viewer's rank. On the UI thread
 * it then hands the list to displayStats or shows a toast. The multiPlayer and allTime fields are
 * shared by the listeners, loadStats and the task's constructor, so they must be set before
 * loadStats runs.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.PlayerInfo;
import com.norrato.cribbage.util.RequestManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ShowTopStatActivity extends BaseActivity
{
	private TextView headingText;
	private TextView disclaimerText;
	private RadioGroup topFilterGroup;
	private RadioGroup gameTypeGroup;
	private ImageView top50Image;
	
	/**
	 * True from onCreate until the first onStart has built the views, so later onStart calls
	 * neither attach the listeners again nor reset the radio selections.
	 */
	private boolean setupPending;
	
	/**
	 * Id of the player whose rank is shown, taken from the "playerId" extra; it is null when the
	 * extra is absent or not a Long, and then no stats are fetched.
	 */
	private Long playerId;
	
    /**
     * The list adapter and the click listener both read this same list, so displayStats refills it
     * in place rather than replacing it.
     */
    private ArrayList<PlayerInfo> players = new ArrayList<PlayerInfo>();
    
    /**
     * Filters sent with each request; the radio groups set them, and onStart also resets
     * multiPlayer from the intent.
     */
    private boolean multiPlayer = false;
    private boolean allTime = false;
    
    /**
     * Last handled radio choice (0 for single or recent, 1 for multi or all-time); the listeners
     * compare against it to ignore a check of the button already selected.
     */
    private int gameTypeSelection = 0;
    private int topSelection = 0;
    
    /**
     * Viewer's rank, written by the background task from the last parsed line and read by
     * displayStats on the UI thread.
     */
    private int playerRank = 0;
    
    /**
     * Must run after setContentView and after onStart has read multiPlayer from the extras.
     */
    private void setupViews()
    {
    	// set up views from xml
        headingText = (TextView) findViewById(R.id.statsHeadingText);
        disclaimerText = (TextView) findViewById(R.id.disclaimer);
    	gameTypeGroup = (RadioGroup) findViewById(R.id.gameTypeFilter);
    	topFilterGroup = (RadioGroup) findViewById(R.id.topFilter);
        top50Image = (ImageView) findViewById(R.id.top50imageView);
    	
        headingText.setText("Loading...");
        
        // The game type starts as the extra asks, which onStart has read before this runs.
        gameTypeSelection = multiPlayer ? 1 : 0;
		topSelection = 0;
		
    	// check() is called before the listener is attached, so setting the initial selection does
    	// not start a fetch.
    	gameTypeGroup.check(gameTypeSelection > 0 ? R.id.radioButtonMulti : R.id.radioButtonSingle);
    	gameTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    	{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				int selection = 0;
				if (checkedId == R.id.radioButtonMulti)
				{
					selection = 1;
				}
				// Example: switching from Single to Multi gives selection 1 against a stored 0, so
				// multiPlayer becomes true and, with a positive player id, loadStats fetches the
				// multiplayer list; checking the already selected button does nothing.
				if (selection != gameTypeSelection)
				{
					switch (selection)
					{
					case 0:
						multiPlayer = false;
						break;
					case 1:
						multiPlayer = true;
						break;
					}
					// multiPlayer is updated before this check because loadStats reads it to build
					// the request.
					if (playerId != null && playerId > 0)
					{
						Log.d("ShowTopStats", "FILTER Fetching new stat data...");
						loadStats();
					}
					gameTypeSelection = selection;
				}
			}
    	});
    	
    	// topSelection was just set to 0, so setup always checks the Recent button.
    	topFilterGroup.check(topSelection > 0 ? R.id.radioButtonAllTime : R.id.radioButtonRecent);
    	topFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    	{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				int selection = 0;
				if (checkedId == R.id.radioButtonAllTime)
				{
					selection = 1;
				}
				if (selection != topSelection)
				{
					switch (selection)
					{
					case 0:
						allTime = false;
						break;
					case 1:
						allTime = true;
						break;
					}
					if (playerId != null && playerId > 0)
					{
						Log.d("ShowTopStats", "FILTER Fetching new stat data...");
						loadStats();
					}
					topSelection = selection;
				}
			}
    	});
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The views are built later, in onStart, once the extras have been read.
		setupPending = true;

		// application preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Full screen defaults to on when the preference was never saved; the title bar is removed
        // in both branches.
        boolean enableFullScreen = prefs.getBoolean("enableFullScreen_preference", true);
		
        if (enableFullScreen)
        {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // *** must be before setContentView()
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER,
        		WindowManager.LayoutParams.FLAG_DITHER);
        
        // load layout view
        setContentView(R.layout.showtopstats);
        
        // The RequestManager disk cache is cleared each time this screen is created.
        RequestManager.getInstance(this).clearDiskCache();
	}
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// *** set up any global variables from extras
		Intent intent = getIntent();
		// A missing extra gives null, and a value of another type is treated the same as a missing
		// one.
		Serializable tempId = intent.getSerializableExtra("playerId");
		if (tempId != null && tempId instanceof Long)
		{
			this.playerId = (Long)tempId;
		}
		else 
		{
			this.playerId = null;
		}
        Serializable tempMulti = intent.getSerializableExtra("multiPlayer");
        if (tempMulti != null && tempMulti instanceof Boolean)
        {
			this.multiPlayer = (Boolean)tempMulti;
        }
        else
        {
        	this.multiPlayer = false;
        }
		
        // The views are built here rather than in onCreate because setupViews needs multiPlayer,
        // which this method reads above.
        if (setupPending)
        {
        	setupViews();
        	setupPending = false;
        }
        
        // The rank is reset on each start and set again when the next fetch parses a row.
        playerRank = 0;
        
        // get the global Application object
        final CribbageApp app = (CribbageApp) getApplicationContext();
        // track page view
        app.trackPageView("/topStats");
        
	    // The banner follows the game type from the intent even before any stats load.
	    if (multiPlayer)
    		top50Image.setImageResource(R.drawable.top50multi);
	    else
    		top50Image.setImageResource(R.drawable.top50);
			
		// Errors from app.onStart, including OutOfMemoryError and VerifyError, are caught so the
		// screen still opens; each case calls setKiipAvailable(false).
		try {
			app.onStart(this);			
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
			System.gc();
		} catch (VerifyError e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
		} catch (Exception e) {
			e.printStackTrace();
			app.setKiipAvailable(false);
		}
	}	
    
	@Override
	protected void onResume()
	{
		Log.d("ShowTopStats", "*** onResume ***");
		super.onResume();
        // onResume runs after onStart, so each return to the screen refreshes the list when the
        // player id is positive.
        if (playerId != null && playerId > 0)
        {
        	// Sync allTime and multiPlayer with the radio buttons before fetching, since the fields
        	// can differ from what the buttons show (onStart resets multiPlayer from the extra).
        	allTime = topFilterGroup.getCheckedRadioButtonId() == R.id.radioButtonAllTime;
        	multiPlayer = gameTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonMulti;
        	Log.d("ShowTopStats", "Fetching new stat data...");
    		loadStats();
        }
	}
     
	@Override 
	public void onStop()
	{
		super.onStop();
		CribbageApp app = null;
		// A failure in the app's onStop hook is logged and not rethrown.
		try
		{
			app = (CribbageApp)getApplicationContext();
			app.onStop(this);			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * Records a page view named after the filters, for example "/topStatsMultiAll" for multiplayer
     * all-time or "/topStats" for single recent, then starts a fetch.
     */
    private void loadStats()	
    {
        // get the global Application object
        final CribbageApp app = (CribbageApp) getApplicationContext();
		// track page view
		app.trackPageView("/topStats" + (multiPlayer?"Multi":"") + (allTime?"All":""));
		
	    if (multiPlayer)
    		top50Image.setImageResource(R.drawable.top50multi);
	    else
    		top50Image.setImageResource(R.drawable.top50);
	    
    	Log.d("ShowTopStats", "Calling GrabStatsTask...");
        // Each call starts a separate task with copies of the id and filters, so later radio
        // changes do not alter a fetch already running.
        GrabStatsTask task = new GrabStatsTask(this, playerId, multiPlayer, allTime);
        task.execute(new String[] { "Load" });
    }
    
    private void displayStats(ArrayList<PlayerInfo> players)
    {
    	// A null or empty list leaves the previous rows and heading unchanged.
    	if (players != null && players.size() > 0)
    	{
			this.players.clear();
			this.players.addAll(players);
	    	
    	    if (multiPlayer)
        		top50Image.setImageResource(R.drawable.top50multi);
    	    else
        		top50Image.setImageResource(R.drawable.top50);
	    	
    	    // A rank above 99999990 shows "N/A"; otherwise a rank of 42 gives "Your Rank: 42".
    	    headingText.setText("Your Rank: " + (playerRank > 99999990?"N/A":playerRank + ""));
    	    if (multiPlayer)
    	    	disclaimerText.setVisibility(TextView.GONE);
    	    else
    	    	disclaimerText.setVisibility(TextView.VISIBLE);
    	    
	        ListView list = (ListView)findViewById(android.R.id.list);
	        // A new adapter is set on each display, built over the shared players list with the
	        // viewer's id and rank.
	        list.setAdapter(new RankAdapter(this, this.players, this.playerId, playerRank));
	        
	        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	        {
	          @Override
	          public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	          {
        	  	// position indexes the same list the adapter shows, so the tapped row's PlayerInfo
        	  	// goes to ShowStatsActivity as the "loadPlayer" extra.
        	  	PlayerInfo player = ShowTopStatActivity.this.players.get(position);
	            Intent intent = new Intent(ShowTopStatActivity.this, ShowStatsActivity.class);
	            intent.putExtra("loadPlayer", player);
	            startActivity(intent);
	          }
	        };
	        list.setOnItemClickListener(listener);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * The task's fields copy the request parameters, so the worker thread never reads the
     * activity's filters. dataLoaded is written on the worker and read in onPostExecute. players
     * is replaced at the start of each response it processes.
     */
    private class GrabStatsTask extends AsyncTask<String, Integer, Long> 
    {
    	private ProgressDialog progressDialog;
		private Context context;
		private long playerId;
		private boolean dataLoaded;
		private boolean multi;
		private boolean allTime;
		private ArrayList<PlayerInfo> players;
		
    	public GrabStatsTask(Context context, long playerId, boolean multi, boolean allTime)
    	{
    		this.context = context;
    		this.playerId = playerId;
    		this.dataLoaded = false;
    		this.multi = multi;
    		this.allTime = allTime;
    		this.players = new ArrayList<PlayerInfo>();
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		// Shown before the background work starts and dismissed in onPostExecute.
    		if (progressDialog == null)
    		{
    			progressDialog = ProgressDialog.show(context, null, "Loading...");
    			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    			{
    				@Override
    				public boolean onKey(DialogInterface dialog, int keyCode,
    						KeyEvent event)
    				{
    					// Setting dataLoaded makes the retry loop stop after its current attempt.
    					if (keyCode == KeyEvent.KEYCODE_BACK)
    					{
    						dataLoaded = true;
    						// The dialog cannot be cancelled, so it is closed here with its screen.
    						dialog.dismiss();
    						ShowTopStatActivity.this.finish();
    					}
    					// Returning false leaves the key to the dialog's own handling as well.
    					return false;
    				}
    			});
    		}
    	}
    
    	@Override
    	protected Long doInBackground(String... params) 
    	{
    		Log.d("ShowTopStats_Http", "Starting doInBackground...");
    		// establish time out
    		long timeOut = 30000L; // 30 secs
    		long startTime = System.currentTimeMillis();
    		long elapsedTime = 0L;
    		dataLoaded = false;
    		int count = 0;	// retry count
    		HttpURLConnection connection = null;

    		// The loop retries until a row is parsed or 30 seconds have passed, but a request
    		// already running is never cut short. Example: three failures of about 12 s each end
    		// at attempts finishing near 12, 24.5 and 37 s, so the loop stops after the third.
    		while(!dataLoaded && elapsedTime < timeOut)
    		{
    			// sleep to avoid locking program on errors
    			if(count > 0) {
    				try
    				{
    					Log.d("ShowTopStats_Http", "doInBackground Sleeping...");
    					Thread.sleep(500L);
    				}
    				catch(InterruptedException e)
    				{
    					e.printStackTrace();
    				}
    			}

    			try
    			{
    				// If no cache is installed, a 10 MB HTTP response cache is installed under the
    				// app's cache directory so GET responses can be served from disk; a failed
    				// install is logged and the request goes ahead uncached.
    				HttpResponseCache cache = HttpResponseCache.getInstalled();
    				if (cache != null)
    				{
    					Log.d("ShowTopStats_Http", "HttpResponseCache getHitCount: " + cache.getHitCount() + " getNetworkCount:" + cache.getNetworkCount() + " getRequestCount:" + cache.getRequestCount() + " size:" + cache.size());
    				}
    				else
    				{
    					Log.d("ShowTopStats_Http", "Default ResponseCache is currently:" + ResponseCache.getDefault() + " - Setting HttpResponseCache...");
    					try
    					{
    						File httpCacheDir = new File(getCacheDir(), "http");
    						long httpCacheSize = 10485760L; // 10 MB
    						HttpResponseCache.install(httpCacheDir, httpCacheSize);
    						Log.d("ShowTopStats_Http", "HttpResponseCache installation completed with httpCacheSize: " + httpCacheSize);
    					}
    					catch (Exception e)
    					{
    						Log.d("ShowTopStats_Http", "HttpResponseCache installation failed:" + e);
    					}
    					cache = HttpResponseCache.getInstalled();
    					if (cache != null)
    					{
    						Log.d("ShowTopStats_Http", "HttpResponseCache SET getHitCount: " + cache.getHitCount() + " getNetworkCount:" + cache.getNetworkCount() + " getRequestCount:" + cache.getRequestCount() + " size:" + cache.size());
    					}
    				}
    				
    				// The query carries the player id, and each filter as 1 or 0.
    				String urlString = "https://www.cardgame.example/controller_22.php?" + 
    						"v=2.6.5" +
    						"&m=topStats" +
    					    "&playerId=" + playerId + 
    					    "&multi=" + (multi?1:0) +
    					    "&all=" + (allTime?1:0);

    				java.net.URL url = new java.net.URL(urlString);
    				connection = (HttpURLConnection)url.openConnection();
    				
    				int CACHE_ONE_HOUR = 60*60; // 1 hour in seconds
    				// Cached responses up to 3600 seconds old are acceptable, and setUseCaches
    				// below lets the installed cache answer.
    				connection.addRequestProperty("Cache-Control", "max-age=" + CACHE_ONE_HOUR );
    				connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
    				connection.setDoInput(true);
    				connection.setUseCaches(true);
    				connection.getRequestProperties();
    			    connection.setRequestMethod("GET");
    			    connection.connect();		// this should pull results from cache, if available
    			    
    			    // Used only in the log line below.
    			    boolean fromCache = CribbageApp.parseResponseSourceHeader(connection.getHeaderField("X-Android-Response-Source"));
    				Log.d("ShowTopStats_Http", "Response code:" + connection.getResponseCode() + " fromCache:" + fromCache + " headers:" + connection.getHeaderFields());

    				// A non-200 response is still parsed when a "UrlCacheResponse" header is
    				// present; otherwise this attempt fails and the loop retries.
    				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getHeaderFields().get("UrlCacheResponse") == null)
    	            {
    					Log.d("ShowTopStats_Http", "Could NOT process http response...");
    					dataLoaded = false;
    				}
    				else
    				{
    					Log.d("ShowTopStats_Http", "Processing http response now...");
    			    	// populate this object with the http response
    			        this.players = new ArrayList<PlayerInfo>();
    					
    					String encoding = connection.getContentEncoding();
    					InputStream stream;
    					// gzip bodies go through GZIPInputStream, and deflate uses an Inflater
    					// with nowrap set, which reads raw deflate data without the zlib header
    					// and checksum; any other or absent encoding is read as is.
    					if(encoding != null && encoding.equalsIgnoreCase("gzip"))
    					{
    						stream = new GZIPInputStream(connection.getInputStream());
    					}
    					else if(encoding != null && encoding.equalsIgnoreCase("deflate"))
    					{
    						boolean nowrap = true;
    						Inflater inflater = new Inflater(nowrap);
    						stream = new InflaterInputStream(connection.getInputStream(), inflater);
    					}
    					else
    					{
    						stream = connection.getInputStream();
    					}

    					InputStreamReader r = new InputStreamReader(stream);
    					BufferedReader in = new BufferedReader(r, 8192);
    					
    					String inputLine;

    					while((inputLine = in.readLine()) != null) 
    					{
    						// Only lines with a pipe and at least 20 fields become players; other
    						// lines are skipped. Fields 11, 12 and 14 to 18 are not read.
    						if (inputLine.contains("|"))
    						{
    							String[] pieces = inputLine.split("\\|");
            					// make sure we have the max number of data points that we expect before importing...
    							if (pieces != null && pieces.length > 19)
    							{
    								// split by pipe
    								long pId = Integer.parseInt(pieces[0]);
    								int achievementField = Integer.parseInt(pieces[1]);
    								boolean blueName = Integer.parseInt(pieces[2]) != 0;
    								String name = pieces[3];
    								int skillLevelField = Integer.parseInt(pieces[4]);				
    								// Parsed as a float and truncated, so "12.8" gives 12.
    								int skillLevel = (int) Float.parseFloat(pieces[5]);
    								int wins = Integer.parseInt(pieces[6]);
    								int losses = Integer.parseInt(pieces[7]);
    								int winStreak = Integer.parseInt(pieces[8]);
    								int loseStreak = Integer.parseInt(pieces[9]);
    								int pegAllowance = Integer.parseInt(pieces[10]);
    								int handSize = Integer.parseInt(pieces[13]);

            						Avatar avatar = null;
            	    			// An avatar is built only when a 21st field longer than four
            	    			// characters is present.
            	    			if (pieces.length > 20 && pieces[20].length() > 4)
        	    				{
            	    				byte[] avatarBytes = CryptoUtils.toByte(pieces[20]);
            	    				avatar = new Avatar(avatarBytes);
        	    				}

    								//  construct the player object
    								PlayerInfo info = new PlayerInfo(pId, achievementField, blueName, name,
    										skillLevelField, skillLevel, wins, losses,
    										winStreak, loseStreak, pegAllowance, handSize, avatar);
    								
	            					// add other player
	            					this.players.add(info);
	            					
	            					// Every parsed row overwrites playerRank, so the value kept is
	            					// field 19 of the last valid line.
	            					playerRank = Integer.parseInt(pieces[19]);

	            					// One valid row is enough to mark success and end the retry
	            					// loop.
	            					dataLoaded = true;
    							}
    						}
    					}
    					in.close();
    					
    					Log.d("ShowTopStats_Http", "Processing http response DONE success: " + dataLoaded);
    				}

    				connection.disconnect();
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    			finally
    			{
    				if (connection != null)
    					try {
    						connection.disconnect();
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    			}

    			count++;

    			elapsedTime = System.currentTimeMillis() - startTime;
    		}

    		// The response cache is flushed after the loop so entries written during the fetch
    		// reach disk.
    		HttpResponseCache cache = HttpResponseCache.getInstalled();
    		if (cache != null)
    		{
    			try
    			{
    				cache.flush();
					Log.d("ShowTopStats_Http", "HttpResponseCache FLUSHed getHitCount: " + cache.getHitCount() + " getNetworkCount:" + cache.getNetworkCount() + " getRequestCount:" + cache.getRequestCount() + " size:" + cache.size());
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    			}
    		}
        	else
	        {
        		Log.d("ShowTopStats_Http", "HttpResponseCache NOT FOUND!");
	        }
		
    		// The return value is not used; onPostExecute decides by dataLoaded.
    		return 1L;
    	}
    	
    	@Override
    	protected void onPostExecute(Long result)
    	{
        	// Dismiss failures are logged and ignored, and the field is cleared either way.
        	if (progressDialog != null)
        	{
	    		try {
	    			progressDialog.dismiss();
	    		} catch (Exception e) { e.printStackTrace(); }
        		progressDialog = null;
        	}
        	
    		// On failure the current list stays on screen and a short toast is shown.
    		if (dataLoaded)
    		{
            	// done with background task, show data
        		displayStats(this.players);
    		}
    		else
    		{
    			Toast.makeText(context, "The server is temporarily unavailable.", Toast.LENGTH_SHORT).show();
    		}
    	}
    	
    }
}
