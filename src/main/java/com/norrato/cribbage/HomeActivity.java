/*
 * Drives the home screen of a cribbage app. Each onStart settles a device id, reloads player and
 * option state from shared preferences, and on the first start upgrades the local SQLite
 * databases; it then wires the menu buttons and starts background work: creating a server player,
 * uploading stats and achievements, refreshing points and configuration. Multiplayer runs
 * promptLogin, then startMultiplayer, then numbered dialogs from onCreateDialog for registration,
 * login or Facebook linking, which hand off to RegisterTask, MainTransferRegistrationTask or
 * LoginTask. LoginTask drives the shared connection off the UI thread and relays its callbacks
 * through a Handler; handleServerMessage then checks versions and opens the games list.
 */
package com.norrato.cribbage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.norrato.cribbage.achievements.AchievementUploadTask;
import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.LoginHandler;
import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Deck;
import com.norrato.cribbage.model.Difficulty;
import com.norrato.cribbage.model.OpponentType;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.model.Stat;
import com.norrato.cribbage.util.AchievementSyncTask;
import com.norrato.cribbage.util.RemoteSeedGenerator;
import com.google.android.gms.iid.InstanceID;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.CribbageConsentDialogController;
import com.mopub.common.privacy.PersonalInfoManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {
    protected String packageName = "com.norrato.cribbage";

    /**
     * Mirrors CribbageApp.isOnlineVersion(). When false, the home screen shows the purchase link,
     * onResume runs the ad consent check, and analytics page names lack the Online suffix.
     */
    protected boolean onlineVersion = false;
	/**
	 * Server-side player id. 0 means no server player exists yet: onStart then starts
	 * NewPlayerTask, and multiplayer and the leaderboard stay unavailable. Stored in preferences
	 * as a long under playerId.
	 */
	protected long playerId;
	protected String playerName;
	/**
	 * Device identity sent with player, stat and registration requests. onStart resolves it and
	 * keeps preferences and the app's public storage cache file in step.
	 */
	protected String deviceUuid;
	/**
	 * True once an online account is confirmed. It is read from registrationCompleted and set by
	 * RegisterTask and MainTransferRegistrationTask, and startMultiplayer and the leaderboard
	 * button both require it.
	 */
	protected boolean registered;
	
	/**
	 * Filled from the login server message in handleServerMessage, and gold also from goldUpdate.
	 * Both are passed on to the app in launchGamesList.
	 */
	protected long gamesPlayedToday = 0;
	protected double gold = 0.0;
	/**
	 * Cleared only when the device id matches the literal checked in onStart. While it is false,
	 * no new player is created, and stat uploads and unfinished-stat processing are skipped.
	 */
	protected boolean playAllowed = true;

	/**
	 * Created in onCreate only when the home layout is loaded. Registration and login dialogs
	 * register with it while shown, and release it on dismiss, on cancel and in onDestroy.
	 */
	com.norrato.cribbage.util.AccessTokenDialogTracker dialogTracker;
	/**
	 * Receives Facebook login results. onActivityResult must forward to it or the LoginButton
	 * callbacks never fire. It stays null when onCreate ran with fromGameActivity set.
	 */
	CallbackManager callbackManager = null;
		
	/**
	 * Avatar type worked out in onStart: 0 none, 1 public custom avatar (URL or image id), 2
	 * private avatar URL. It is kept between starts so that a change of type triggers a player
	 * update.
	 */
	protected int customAvatarType;
	/**
	 * Multiplayer connection used by login. It is created lazily, handed to the app in
	 * launchGamesList, and torn down by disconnectClient, which also clears the app's copy.
	 */
	private ConnectionHandler connection;
	
	/**
	 * Single-thread executor used here only to delay sound set-up by 150 ms off the UI thread. It
	 * is shut down in onDestroy.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	
	protected double storedGold = 0;
	
	/**
	 * Game option flags, read from preferences at the end of every onStart so that changes made in
	 * settings are picked up on return.
	 */
	protected boolean fastMode, soundEnabled, playEnabled, playLimited, unusedFlag, 
		mugEnabled, cutEnabled, cardSoundEnabled, ignoreManualCountWarning;
	protected boolean blockAvatars, autoCount;
	
	/**
	 * Starts at -1 until the first onStart reads avatar_preference. The -1 keeps that first pass
	 * from counting as an avatar change.
	 */
	protected int lastAvatarId = -1;
	protected Avatar avatar = null;
	/**
	 * Derived from difficulty_preference in onStart. opponentType is also the fallback that
	 * savedGameExists uses when a save has no difficulty column.
	 */
	private Difficulty difficulty;
	private OpponentType opponentType;
	/**
	 * Set from preferences or by the stability dialog's do-not-warn box. When true, promptLogin
	 * skips dialog 2.
	 */
	private boolean ignoreMultiPlayerWarning;
	/**
	 * Set true in onCreate and cleared by the first onStart after it. configureVersion and the
	 * database upgrade therefore run once per activity instance, while later starts report a
	 * return to the foreground instead.
	 */
	private boolean firstStart;
	/**
	 * Client version numbers, compared against the server's in checkServerVersion.
	 */
	protected int versionMajor, versionMinor, versionPatch;
	
	/**
	 * Facebook application and user ids cached from ADDRESS_COUNTRYCODE_PREFERENCE and
	 * OAUTH_USER_ID_PREFERENCE. A null in either means no Facebook link is on record, which
	 * onStart uses for the avatar notice.
	 */
	protected String oauthApplicationId = null;
	protected String oauthUserId = null;
	
	private ImageView logoView;
    private ImageButton newButton, loadButton, multiplayerButton, settingsButton, statsButton, 
    	helpButton, leaderboardButton;
    private TextView copyrightView;
	
	/**
	 * True while NewPlayerTask is running. Until doInBackground clears it, startMultiplayer
	 * answers with an account-setup-in-process toast.
	 */
	private boolean newAccountPending = false;
	/**
	 * True when the saved state carries FROM_GAME_ACTIVITY. onCreate then skips setContentView, so
	 * every view lookup is null, and the first-launch work, button wiring and shared cleanup in
	 * onDestroy are all skipped.
	 */
	private boolean fromGameActivity = false;
	/**
	 * Set by the startActivity override and cleared at the start of onResume.
	 */
	private boolean launchingActivity = false;
	
	
	/**
	 * Runs once per instance from the first onStart. It parses the client version, looks up the
	 * views, and, only when the home layout is present, upgrades the databases, makes a fresh
	 * ConnectionHandler and sets up the logo for the paid or ad-supported build.
	 */
	private void configureVersion() {
		CribbageApp app = (CribbageApp) getApplicationContext();
		this.onlineVersion = app.isOnlineVersion();

		if (this.onlineVersion) {
			this.packageName = "com.norrato.cribbage";
		} else {
			this.packageName = "com.norrato.cribbage.online";
		}

		String version = "2.6.5";
		// The dot is regex-escaped for split. "2.6.5" gives the parts 2, 6 and 5, which
		// checkServerVersion compares field by field.
		String[] versionParts = version.split("\\.");
		versionMajor = Integer.parseInt(versionParts[0]);
		versionMinor = Integer.parseInt(versionParts[1]);
		versionPatch = Integer.parseInt(versionParts[2]);
		
		findViews();
		
		// multiplayerButton is null when the home layout was not set (the fromGameActivity path),
		// so the database upgrade and the logo set-up are skipped with it.
		if (this.multiplayerButton != null) {
			// Must run before any save or stats query in this class, because it creates the tables
			// those queries read.
			upgradeDatabases();
			connection = new ConnectionHandler(2);
	
			if (this.onlineVersion && logoView != null) {
				logoView.setImageResource(R.drawable.cribbage_logo_online);
				TextView tv = (TextView) this.findViewById(R.id.homeLogoPurchaseText);
				tv.setVisibility(View.GONE);
			}

			// The ad-supported build shows an underlined purchase line, and a tap anywhere in the
			// logo area opens purchase dialog 11.
			if (!this.onlineVersion) {
				TextView tv = (TextView) this.findViewById(R.id.homeLogoPurchaseText);
				SpannableString spanStr = new SpannableString("Remove the Ads, Purchase Now!");
				spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(spanStr);
				tv.setVisibility(View.VISIBLE);
				ViewGroup vg = (ViewGroup) findViewById(R.id.homeLogoLayout);
				if (vg != null) {
					vg.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	displayPurchaseMessage(false);
			            }
			        });
				}
			}
		}
	}
	
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromGameActivity = false;
		final boolean useSmall = getResources().getBoolean(R.bool.use_small);
       
		logHome("HomeActivity onCreate ********* Loading Bundle is:" + (savedInstanceState == null ? 0 : savedInstanceState.size()));
        logHome("**** display_settings_name:" + getResources().getString(R.string.display_settings_name));
        logHome("**** USE_SMALL:" + useSmall);
        logHome("**** USE_XL:" + getResources().getBoolean(R.bool.use_xlarge));
        logHome("**** USE_LG:" + getResources().getBoolean(R.bool.use_large));
		
		if (savedInstanceState != null) {
		    // Only the presence of the key matters, not its value.
		    this.fromGameActivity = savedInstanceState.containsKey("FROM_GAME_ACTIVITY");
		}
		
		final CribbageApp app = (CribbageApp) getApplicationContext();
		
		// requestWindowFeature has to come before setContentView, which is why it precedes the
		// layout step below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        //check whether full screen should be set or not  - hide system menu
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(super.getBaseContext());
        // Small-screen builds always go full screen, whatever the preference says; other builds
        // follow the preference, which defaults to on.
        if (prefs.getBoolean("enableFullScreen_preference", true) || useSmall) { 
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        if (!this.fromGameActivity) {
	        try {
	        	setContentView(R.layout.home);
	        } catch(OutOfMemoryError OOM) {
	        	OOM.printStackTrace();
	        	
	        	System.gc();
	        	
	        	Toast.makeText(getApplicationContext(), "System Error - Memory Full Loading Images. Exit & try again.", Toast.LENGTH_LONG).show();
	        	
	        	this.finish();
	        }
	        
	        // Both objects exist only on the home-layout path. Code that uses them checks for
	        // null, because they stay null when returning from the game screen.
	        this.callbackManager = CallbackManager.Factory.create();
	        this.dialogTracker = new com.norrato.cribbage.util.AccessTokenDialogTracker();
        }
        
        boolean notifiedStyles = prefs.getBoolean("HAS_NOTIFIED_STYLES_PREFERENCE", false);
        
        this.onlineVersion = app.isOnlineVersion();
        
        // Sound set-up is shared and done once per process. It is pushed 150 ms onto the scheduler
        // thread so loading sounds does not hold up the first frame, and it does nothing if the
        // activity is already finishing by then.
        if (!SoundManager.isInitialized()) {
	        logHome("**** HomeActivity - SoundManager Not Initialized!");
			Runnable soundRunnable = new Runnable() { 
	            public void run() {
	            	if (!isFinishing()) {
		            	Log.d("CribbagePro_LOG","**** HomeActivity - Initializing SoundManager!");
	    	            
	    	            try {
							SoundManager.init(getApplicationContext());
							SoundManager.getInstance().loadSounds(getApplicationContext());
	    	            } catch (Exception ex) {
	    	            	ex.printStackTrace();
	    	            }
	            	}
	            } 
	        };
	        scheduler.schedule(soundRunnable, 150L, TimeUnit.MILLISECONDS);
        }
        
    	if (!this.fromGameActivity) {
            // The styles prompt appears once, after more than nine app uses, and only on the
            // ad-supported build. The flag is committed before the prompt, so the prompt is never
            // shown twice.
            if (!notifiedStyles && !this.onlineVersion) {
				if (!this.onlineVersion && app.getUseCount() > 9) {
					Editor editor = prefs.edit();
					editor.putBoolean("HAS_NOTIFIED_STYLES_PREFERENCE", true);
					editor.commit();
					showStylesPrompt();
				}
			}
            
            app.appLaunched(this, true);
    	}
        
		// Makes the next onStart take the first-start branch (configureVersion) rather than
		// reporting a return to the foreground.
		this.firstStart = true;
        
    	if (!this.fromGameActivity) {
    		try {
                // The SDK must be initialized before AppLinks and AppLinkData are used below; any
                // failure in this block is printed and app links are skipped.
                FacebookSdk.sdkInitialize(getApplicationContext());
                
				// An inbound link uses its uriString extra if present, else the target URL itself.
				// Handling is posted 250 ms later on the content view, so the layout is attached
				// before any dialog appears.
				Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
				if (targetUrl != null) {
					logHome("App Link Target URL: " + targetUrl.toString());

					Bundle args = AppLinks.getAppLinkExtras(getIntent());
				    String uri = args.getString("uriString", targetUrl.toString());
				    final Uri dataUri  = Uri.parse(uri);

	        		View contentView = findViewById(android.R.id.content);
					if (contentView != null) {
		        		contentView.postDelayed(new Runnable() {
							public void run() {
					        	handleAppLink(dataUri);
							}
						}, 250);
					}
				} else {
					// No inbound app link; ask Facebook for a deferred one
					AppLinkData.fetchDeferredAppLinkData(this,
					    new AppLinkData.CompletionHandler() {
					        @Override
					        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
					        	// With no inbound link, a deferred link from Facebook is handled
					        	// the same way: uriString from the argument bundle, else the
					        	// target URI, and posted to the content view after 250 ms.
					        	if (appLinkData != null) {
									logHome("App Link onDeferredAppLinkDataFetched data: " + appLinkData.toString());

									Uri targetUrl = appLinkData.getTargetUri();
									if (targetUrl != null) {
										logHome("App Link Target URL: " + targetUrl.toString());

									    String uri = appLinkData.getArgumentBundle().getString("uriString", targetUrl.toString());
					        			final Uri dataUri  = Uri.parse(uri);

						        		View contentView = findViewById(android.R.id.content);
										if (contentView != null) {
							        		contentView.postDelayed(new Runnable() {
												public void run() {
										        	handleAppLink(dataUri);
												}
											}, 250);
										}
									}
					        	}
					        }
					    }
					);			
				}
    		} catch(Exception ex) {
    			ex.printStackTrace();
    		}
    	}
        
        logHome("HomeActivity onCreate DONE *********");
	}
	
	/**
	 * Shows a one-time friend-invite dialog for a link that carries referral (the inviter's player
	 * id), u (the inviter's name) and g (an invite hash). Players with a usable account may send a
	 * friend request; others are offered registration.
	 */
	private void handleAppLink(Uri dataUri) {
		if (dataUri != null) {
	        String byRef = dataUri.getQueryParameter("referral");
	        String byUsername = dataUri.getQueryParameter("u");
	        String refHash = dataUri.getQueryParameter("g");
	        
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(super.getBaseContext());        
	        this.playerName = prefs.getString("name_preference", "Anonymous");
	        try {
	        	// getLong throws ClassCastException when the value was stored as an int. The catch
	        	// reads it as an int and rewrites it as a long, so later reads succeed. onStart
	        	// uses the same pattern.
	        	this.playerId = prefs.getLong("playerId", 0L);
	        } catch (Exception ex) {
	        	int playerIdInt = prefs.getInt("playerId", 0);
	        	this.playerId = playerIdInt;
	        	try {
	        		Editor editor = prefs.edit();
	        		editor.remove("playerId");
	        		editor.putLong("playerId", this.playerId);
	        		editor.commit();
	        	} catch (Exception ignore) {
	        	}
	        }
	        
	        logHome("App Link Referral: " + byRef + " username: " + byUsername + " referralGuid:" + refHash);
	        
	        // Shown invites are kept as one pipe-delimited string that starts with "|". After
	        // hashes a and b it is "|a|b|", so contains("|a|") matches whole entries only. A link
	        // without g is recorded as the text null, so only one such link is ever shown.
	        String hasNotified = prefs.getString("HAS_NOTIFIED_APP_INVITE", "|");
			// The referral must be 1 to 9 digits. That keeps every Integer.parseInt(byRef) below
			// within int range, at most 999,999,999.
			if (!hasNotified.contains("|" + refHash + "|") && byRef != null && byRef.matches("\\d{1,9}") && byUsername != null) {
		        
		        byUsername = byUsername.trim();
				
		        // A usable account needs a server id and a chosen name of at least 3 characters
		        // other than Anonymous.
		        if (this.playerId > 0 && this.playerName != null && !this.playerName.equalsIgnoreCase("Anonymous") &&
					this.playerName.length() >= 3) {
			        trackEvent("PROMOTION", "SHOW", "APP_INVITE", Integer.parseInt(byRef), false);
			        
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Friend Invite");
					if (byUsername.length() >= 3 && !byUsername.equalsIgnoreCase("Anonymous")) {
						builder.setMessage("Cribbage Pro player '" + byUsername + "' invited you to play. If you play online multiplayer, we can send them a Cribbage Pro request to connect easily in Cribbage Pro multiplayer.");
					} else {
						builder.setMessage("Another Cribbage Pro player invited you to play. If you play online multiplayer, we can send them a Cribbage Pro request to connect easily in Cribbage Pro multiplayer.");
					}
					
					builder.setPositiveButton("Request", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
					        trackEvent("PROMOTION", "ACCEPT", "APP_INVITE", Integer.parseInt(byRef), false);
					        try {
						        // The token carries this player's id and the inviter's id joined
						        // by a pipe. FriendRequestTask's processResult receives a positive
						        // value on success.
						        String token = CryptoUtils.encrypt("MESSAGE_KEY_HERE", playerId + "|" + byRef);
						        FriendRequestTask friendRequest = new FriendRequestTask(HomeActivity.this) {
									protected void processResult(Integer reqResult) {
							        	if (reqResult > 0) {
							        		Toast.makeText(getApplicationContext(), "Friend request sent.", Toast.LENGTH_SHORT).show();
							        	} else {
							        		Toast.makeText(getApplicationContext(), "Friend request failed. Try adding them to 'Friends' in Online Multiplayer.", Toast.LENGTH_SHORT).show();
										}
									}
								};
								friendRequest.execute(token);
					        } catch (Exception ex) {
					        	ex.printStackTrace();
					        }
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
					        trackEvent("PROMOTION", "DECLINE", "APP_INVITE", Integer.parseInt(byRef), false);
						}
					});
					
					builder.setCancelable(false); 
					builder.show();
					
			        // The hash is recorded as soon as the dialog is shown, whichever button is
			        // pressed later.
			        Editor editor = prefs.edit();
					editor.putString("HAS_NOTIFIED_APP_INVITE", hasNotified + refHash + "|");
					editor.apply();
		        } else {
			        // Players without a usable account get the registration path instead, which
			        // goes through promptLogin.
			        trackEvent("PROMOTION", "SHOW", "APP_INVITE_NEW", Integer.parseInt(byRef), false);
			        
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Friend Invite");
					builder.setMessage("Cribbage Pro player '" + byUsername + "' invited you to play. If you create a Cribbage Pro account, you can play online Cribbage Pro multiplayer with them.");
					
					builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
					        trackEvent("PROMOTION", "ACCEPT", "APP_INVITE", Integer.parseInt(byRef), false);
					        
					        promptLogin();
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
					        trackEvent("PROMOTION", "DECLINE", "APP_INVITE", Integer.parseInt(byRef), false);
						}
					});
					
					builder.setCancelable(false); 
					builder.show();
					
			        Editor editor = prefs.edit();
					editor.putString("HAS_NOTIFIED_APP_INVITE", hasNotified + refHash + "|");
					editor.apply();
		        }
		        
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	} 
	
	/**
	 * Runs on every start. It resolves the device id, reloads player and option state, sends a
	 * player update when the avatar changed, and wires the buttons; the first start after onCreate
	 * also runs configureVersion. Nothing happens once ACCOUNT_DELETED is set, and onResume then
	 * shows the deleted-account dialog.
	 */
	@Override
	public void onStart() {
		super.onStart();
		final CribbageApp app = (CribbageApp) getApplicationContext();
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    	if (!appPrefs.getBoolean("ACCOUNT_DELETED", false)) {
			// Id sources are tried in order: preferences (if longer than 12 characters), the app's
			// public storage cache file, the InstanceID, and finally a random UUID with its dashes
			// removed (32 hex characters). A value found in preferences is also written to the
			// cache file, so the cache can supply it when preferences lack it.
			String appPrefsPlayerId = appPrefs.getString("uuid_preference", "");
			if (appPrefsPlayerId != null && appPrefsPlayerId.length() > 12) {
				deviceUuid = appPrefsPlayerId;
				
				app.savePublicStorageCacheFileValue(deviceUuid);
			} else {
				String storageCacheValue = app.getPublicStorageCacheFileValue();
				if (storageCacheValue != null && storageCacheValue.length() > 12) {
					deviceUuid = storageCacheValue;
				} else if (deviceUuid == null || deviceUuid.equalsIgnoreCase("000000000000000") || deviceUuid.length() < 12) {
					try {
						InstanceID instanceID = InstanceID.getInstance(app);
						deviceUuid = instanceID.getId();
					} catch (Exception ex) {
						ex.printStackTrace();
						deviceUuid = null;
					}
					
					if (deviceUuid == null || deviceUuid.equalsIgnoreCase("000000000000000") || deviceUuid.length() < 12) {
						deviceUuid = UUID.randomUUID().toString().replace("-", "");
						logHome("Using UUID:" + deviceUuid);
					}
				}
				try {
					// If the id cannot be committed, it is set to null so it is not written to the
					// cache file either.
					Editor editor = appPrefs.edit();
					editor.putString("uuid_preference", deviceUuid);
					editor.commit();
				} catch (Exception ex) {
					ex.printStackTrace();
					deviceUuid = null;
				}
				if (deviceUuid != null) {
					app.savePublicStorageCacheFileValue(deviceUuid);
				}
			}
			
				
			// Only a completed registration counts here. registrationExists, read elsewhere, only
			// records that an account is tied to the device.
			this.registered = appPrefs.getBoolean("registrationCompleted", false);
			
	        try {
	        	this.playerId = appPrefs.getLong("playerId", 0L);
	        } catch (Exception ex) {
	        	int playerIdInt = appPrefs.getInt("playerId", 0);
	        	this.playerId = playerIdInt;
	        	try {
	        		Editor editor = appPrefs.edit();
	        		editor.remove("playerId");
	        		editor.putLong("playerId", this.playerId);
	        		editor.commit();
	        	} catch (Exception ignore) {
	        	}
	        }
	        this.oauthApplicationId = appPrefs.getString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
	        this.oauthUserId = appPrefs.getString("OAUTH_USER_ID_PREFERENCE", null);
			
	        // Avatar type: 1 when a public custom avatar URL (over 1 character) or image id (over
	        // 2 characters) is stored; otherwise 2 when a private URL is stored; otherwise 0.
	        String customAvatarUrl = appPrefs.getString("customavatar_preference", "");
	        String customAvatarId = appPrefs.getString("customavatar_image_id", null);
	        int avatarType = 0;
	        if ((customAvatarUrl != null && customAvatarUrl.length() > 1) || (customAvatarId != null && customAvatarId.length() > 2)) {
	        	avatarType = 1;
	        } else {
		        customAvatarUrl = appPrefs.getString("private_customavatar_preference", "");
		        if (customAvatarUrl != null && customAvatarUrl.length() > 1) {
		        	avatarType = 2;
		        }
	        }
	        
	        if (this.playerId > 0) {
	        	boolean doPlayerUpdate = appPrefs.getBoolean("doPlayerUpdate", false);
	        	// An update is sent when preferences flag one, when avatar_preference differs from
	        	// the id seen at the previous start, or, on later starts, when the avatar type
	        	// changed. The comparison uses the old customAvatarType, which is overwritten just
	        	// below.
	        	if (doPlayerUpdate
					|| (this.lastAvatarId >= 0 && this.lastAvatarId != appPrefs.getInt("avatar_preference", 0))
					|| (!this.firstStart && avatarType != this.customAvatarType)) { 
	        		// The public avatar image goes with the update only for type 1 with an image
	        		// id over 2 characters; the id is converted with CryptoUtils.toByte.
	        		new PlayerUpdateTask(this, true, false, false).execute(new Player[] {
	    					new Player(this.playerId, appPrefs.getInt("avatar_preference", 0), this.deviceUuid, avatarType == 1,
	    							"", (avatarType != 1 || customAvatarId == null || customAvatarId.length() <= 2) ? null : new Avatar(CryptoUtils.toByte(customAvatarId))) 
	    				});
	        	}
	        }
	        this.customAvatarType = avatarType;
	        
	        this.lastAvatarId = appPrefs.getInt("avatar_preference", 0);
	        this.playerName = appPrefs.getString("name_preference", "Anonymous");
			this.ignoreMultiPlayerWarning = appPrefs.getBoolean("ignoreMultiPlayerWarning_preference", false);
	        
			// "0" maps to STANDARD, "1" (also the default) to CHALLENGING, and any other value to
			// BRUTAL. The switch below then picks the computer opponent of the same level.
			String selDifficulty = appPrefs.getString("difficulty_preference", "1");
			if (selDifficulty.equals("0")) {
				this.difficulty = Difficulty.STANDARD;
			} else if (selDifficulty.equals("1")) {
				this.difficulty = Difficulty.CHALLENGING;
			} else {
				this.difficulty = Difficulty.BRUTAL;
			}
			
			switch (this.difficulty) {
				case STANDARD: {
					this.opponentType = OpponentType.COMPUTER_STANDARD;
					break;
				}
				case CHALLENGING: {
					this.opponentType = OpponentType.COMPUTER_CHALLENGING;
					break;
				}
				case BRUTAL: default: {
					this.opponentType = OpponentType.COMPUTER_BRUTAL;
					break;
				}
			}
			
			boolean justStarted = false;
			// The first start after onCreate runs configureVersion, which looks up the views and
			// upgrades the databases. Every button block below depends on those lookups.
			if (this.firstStart) {
				justStarted = true;
				this.newAccountPending = false;
				this.configureVersion();
				this.firstStart = false;
			} else {
				// Later starts from the home layout report the return to the foreground to the
				// app.
				if (!this.fromGameActivity) {
					app.appEnteredForeground(this, true);
				}
			}
			
			//Kiip
			logHome("onStart - Starting Kiip Session...");
			// Failures of app.onStart, including OutOfMemoryError and VerifyError, which a plain
			// Exception catch would miss, switch that feature off through setKiipAvailable(false)
			// instead of crashing the home screen.
			try {
				app.onStart(this, this.fromGameActivity);
			} catch (OutOfMemoryError oom) {
				oom.printStackTrace();
				app.setKiipAvailable(false);
				System.gc();
			} catch (VerifyError ve) {
				ve.printStackTrace();
				app.setKiipAvailable(false);
			} catch (Exception ex) {
				ex.printStackTrace();
				app.setKiipAvailable(false);
			}

			// When a resumable save exists, New Game asks first. Resuming opens the game with
			// method load; Take Loss zeroes the positive win streak for the saved game's opponent
			// type and then goes on to choose a difficulty.
			if (this.newButton != null) {
				this.newButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	final OpponentType oppType = savedGameExists();
		            	if (oppType == null) {
		                	startNewGame();
		            	} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
							builder.setTitle("Existing Game Found!");
							builder.setMessage("Starting a new game will overwrite your existing game.\n\n" +
		            				"Unfinished games deduct points towards your level & rank on the \"Top 50\".\n\n" +
									"This will reset any winning streak and can not be undone.");
	
							builder.setPositiveButton("Resume Game", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
							        trackPageView("/loadSave");
									Intent intent = new Intent(HomeActivity.this, CribbagePro.class);
						            intent.putExtra("method", "load");
						            startActivity(intent);
								}
							});
	
							builder.setNegativeButton("Take Loss", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
		                       		resetWinStreak(oppType);
		                       		startNewGame();
								}
							});
							builder.show();
		            	}
		            }
		        });
			}
			
			if (this.settingsButton != null) {
				this.settingsButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
				        trackPageView("/settings");
		                startActivity(new Intent(HomeActivity.this, Preferences.class));
		            }
		        });
			}
				
			// When savedGameExists finds nothing, Resume tells the user and starts a new game
			// instead of loading.
			if (this.loadButton != null) {
				this.loadButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	final OpponentType oppType = savedGameExists();
		            	if (oppType != null) {
					        trackPageView("/loadSave");
				            Intent intent = new Intent(HomeActivity.this, CribbagePro.class);
				            intent.putExtra("method", "load");
				            startActivity(intent);
		            	} else {
		                	Toast.makeText(getApplicationContext(), "No existing game is in progress to be resumed, starting new game.", Toast.LENGTH_LONG).show();
		                	startNewGame();
		            	}
		            }
		        });
			}
				
			if (this.multiplayerButton != null) {
				this.multiplayerButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	promptLogin();
		            }
		        });
			}
			
			if (this.statsButton != null) {
				this.statsButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
				        trackPageView("/statistics");
				        showStatsData();
		            }
		        });
			}
	    	
			if (this.helpButton != null) {
				this.helpButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
				        trackPageView("/helpAbout");
		                startActivity(new Intent(HomeActivity.this, HelpAboutActivity.class));
		            }
		        });
			}
				
			// The leaderboard needs a server player id (read fresh from preferences), a completed
			// registration, and a real name of at least 3 characters. The first missing piece
			// decides which message is shown.
			if (this.leaderboardButton != null) {
	            this.leaderboardButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {	            	
		            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		    			String name = prefs.getString("name_preference", "");

		            	if (prefs.getLong("playerId", 0L) == 0L) {
		                	Toast.makeText(getBaseContext(), "Server Unavailable - try again later.", Toast.LENGTH_LONG).show();
		            	} else if (!registered || name == null || name.equalsIgnoreCase("Anonymous") || name.length() < 3) {
		            		showOnlineAccountRequired();
		            	} else {
			            	showTopStats(false);
		            	}
		            }
		        });
			}
					    
	        // The year comes from the device calendar at each start and is followed by the client
	        // version.
	        if (this.copyrightView != null) {
		    	Calendar curCal = Calendar.getInstance();

		    	String calendarYear = String.valueOf(curCal.get(Calendar.YEAR));
		    	if (calendarYear == null) {
		    		calendarYear = "2018";
		    	}
		    	
	        	this.copyrightView.setText("\u00a9" + calendarYear + " Acme Games Co. - v" + "2.6.5");
	        	this.copyrightView.setTextColor(Color.WHITE);
	        }
	        
			// Only on the first start: a device id equal to this literal blocks play, disables the
			// multiplayer button and shows dialog 3.
			if (justStarted && this.multiplayerButton != null && "0101010101010101".equals(this.deviceUuid)) {
				this.playAllowed = false;
				this.multiplayerButton.setEnabled(false);
				showDialog(3);
			}
			
			// With no server player yet, setup is marked pending and NewPlayerTask creates one. If
			// a valid Facebook token is already present, its ids, token and dates go with the
			// request and the ids are stored, so the new player is linked when it is created.
			if (this.playerId == 0 && this.playAllowed) {
    			this.newAccountPending = true;
        		
    			Player player = new Player(this.playerId, this.lastAvatarId, this.deviceUuid, false, "", null);
        		AccessToken token = AccessToken.getCurrentAccessToken();
        		if (token != null && !token.isExpired() && token.getApplicationId() != null) {
    				player.setOauthApplicationId(token.getApplicationId());
    				player.setOauthUserId(token.getUserId());
    				player.setOauthToken(token.getToken());
    				player.setOauthExpires(token.getExpires());
    				player.setOauthLastRefresh(token.getLastRefresh());
    				
        			Editor editor = appPrefs.edit();
        			editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", token.getApplicationId());
        			editor.putString("OAUTH_USER_ID_PREFERENCE", token.getUserId());
        			editor.apply();
        			
        			this.oauthApplicationId = token.getApplicationId();
        			this.oauthUserId = token.getUserId();
        		}
    			
    			NewPlayerTask newPlayerTask = new NewPlayerTask(this);
	        	newPlayerTask.execute(player);
			}

	        this.fastMode = appPrefs.getBoolean("fast_preference", false);
	        this.soundEnabled = appPrefs.getBoolean("sound_preference", true);
	        this.cardSoundEnabled = appPrefs.getBoolean("cardsound_preference", true);
	        this.playEnabled = appPrefs.getBoolean("play_preference", false);
	        // Limited play counts only while full play is off.
	        this.playLimited = appPrefs.getBoolean("play_preference_limited", false) && !this.playEnabled;
	        // count_preference set means manual counting, so autoCount is its inverse.
	        this.autoCount = !appPrefs.getBoolean("count_preference", false);
	        this.mugEnabled = appPrefs.getBoolean("mug_preference", false);
	        this.unusedFlag = false; 
	        this.cutEnabled = appPrefs.getBoolean("cut_preference", false);
	        this.ignoreManualCountWarning = appPrefs.getBoolean("ignoreManualCountWarning_preference", false);
	        this.blockAvatars = appPrefs.getBoolean("block_avatars_preference", false);
	        
        	if (!this.fromGameActivity) {
		        // Only with play allowed and a server player: stats are uploaded, then
		        // achievements, then at most once per 22 hours the player's points are refreshed.
		        // Achievements that could not be removed locally after upload go to
		        // retryRemoveAchievements for another try.
		        if (this.playAllowed && this.playerId != 0) {
		    		try {
	        			Stat stat = new Stat(app, true, this.deviceUuid, this.playAllowed);
						new StatUploadTask() {
							protected void onPostExecute(Long result) {
						        super.onPostExecute(result);
						        
								logHome("** Stat upload task completed; checking achievements next...");
						    	try {
							        new AchievementUploadTask(app) {
							        	protected void onPostExecute(ArrayList<String> oldIds) {
									        super.onPostExecute(oldIds);
									        
									        logHome("**** AchievementUploadTask completed; Get latest points from server?");
									    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
									    	final long mills = prefs.getLong("last_points_update", 0L);
									    	final long diff = System.currentTimeMillis() - mills;
									    	// 79,200,000 ms is 22 hours. For example, an update 10
									    	// hours ago gives a diff of 36,000,000, so no refresh
									    	// happens. The timestamp is saved before
									    	// PlayerPointsTask runs, so a failed refresh waits for
									    	// the next 22-hour window.
									    	if (diff >= 79200000L) {
									    		logHome("**** UpdatePlayerPointsTask needed with last:" + mills + " diff:" + diff);
									    		long now = System.currentTimeMillis();
									    		Editor editor = prefs.edit();
								    			editor.putLong("last_points_update", now);
								    			editor.apply();
									    		new PlayerPointsTask(app).execute();
									    	}
									    	if (oldIds != null && oldIds.size() > 0) {
									    		logHome("Failed to remove all uploaded achievements; will flag to try and remove them again.");
									    		CribbageApp cApp = (CribbageApp) context.getApplicationContext();
									    		cApp.retryRemoveAchievements(oldIds);
									        }
								        }
							        }.execute();
						    	} catch (Exception ex) {
							    	ex.printStackTrace();
						    	}
							}
						}.execute(stat);
		    		} catch( Exception ex) {
		    			ex.printStackTrace();

		    		}
		        }
				
				//Make sure we are disconnected:
				if (app.getConnection() != null) {
					// The app's connection is taken only to close it, so the home screen always
					// starts disconnected from multiplayer.
					connection = app.getConnection();
					disconnectClient();
				}
			
				
				// A public avatar set by URL only, with no image id and no stored Facebook link,
				// now needs a Facebook login. The notice is shown once, 1.25 s after start, and
				// its flag is written when it appears, so it never repeats.
				boolean neededFBLogin = this.customAvatarType == 1 && (customAvatarId == null || customAvatarId.length() <= 2) && (this.oauthApplicationId == null || this.oauthUserId == null);
				boolean didFBLoginNotice = appPrefs.getBoolean("fbLoginForAvatarRequiredShown", false);
				if (neededFBLogin && !didFBLoginNotice && this.newButton != null) {
					logHome("**** HomeActivity - Customer Avatar Set, but no FB Login found.");
					Runnable soundRunnable = new Runnable() { 
			            public void run() {
			            	if (!isFinishing()) {
				            	Log.d("CribbagePro_LOG","**** HomeActivity - Custom Avatar FB Notice");

								AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
								builder.setTitle("Custom Public Avatar");
								builder.setMessage("A Facebook login is now required to use Custom Public Avatars. A custom avatar seen by others can only be a Facebook profile image. Register/Login with Facebook under the 'Multiplayer' button to use this feature. Otherwise, the Private Avatar option is available in the game settings.");
								
								builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
								        promptLogin();
									}
								});
								builder.setNegativeButton("Cancel", null);
								
								builder.show();
						        
						        // write the flag value to disk
				    	        Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				    	        editor.putBoolean("fbLoginForAvatarRequiredShown", true);
				    	        editor.apply();
			            	}
			            } 
			        };
			        this.newButton.postDelayed(soundRunnable, 1250);
				}
				
				if (isNetworkConnected()) {
					long flag = appPrefs.getLong("last_config_update", 0);
					long diff = System.currentTimeMillis() - flag;
					// The configuration refresh follows the same 22-hour rule and only runs with a
					// network. The timestamp is written first, so a failed fetch is not retried
					// before the window passes.
					if (diff >= 79200000L) {
						long now = System.currentTimeMillis();
						
			    		Editor editor = appPrefs.edit();
				    	editor.putLong("last_config_update", now);
				    	editor.apply();
						
						new ConfigUpdateTask(app).execute();
					}
				}
				
		    	// The analytics page name carries an Online suffix on the paid build.
		    	trackPageView("/home" + (this.onlineVersion ? "Online" : ""));
	        }
		}
	}
	
	/**
	 * The leaderboard screen receives the player id and a Boolean telling it whether to show
	 * multiplayer rankings.
	 */
	private void showTopStats(boolean multiPlayer) {
		Intent intent = new Intent(this, ShowTopStatActivity.class);
		intent.putExtra("playerId", this.playerId);
		intent.putExtra("multiPlayer", Boolean.valueOf(multiPlayer));
        startActivity(intent);
	}
	
	/**
	 * When a difficulty choice was remembered, the game opens at once with the stored
	 * difficulty_preference. Otherwise a list dialog lets the player pick one, and the pick is
	 * saved together with the remember flag before the game opens with a diff extra.
	 */
	private void startNewGame() {
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean rememberSelection = appPrefs.getBoolean("difficulty_prompt_remembered", false);
		if (rememberSelection) {
			startActivity(new Intent(this, CribbagePro.class));
		} else {
	        trackPageView("/diffSelectionPrompt");

	        SpannableString std = new SpannableString("Standard");
	        std.setSpan(new StyleSpan(Typeface.BOLD), 0, std.length(), 0);
	        SpannableString chal = new SpannableString("Challenging");
	        chal.setSpan(new StyleSpan(Typeface.BOLD), 0, chal.length(), 0);
	        SpannableString brut = new SpannableString("Brutal");
	        brut.setSpan(new StyleSpan(Typeface.BOLD), 0, brut.length(), 0);
	        SpannableString remember = new SpannableString("Remember My Choice");
	        // Screen density converts dp sizes into pixels for the row icons below.
	        final float scale = getResources().getDisplayMetrics().density;
	        final int[] iconResIds = new int[] {R.drawable.coin_eagle, R.drawable.coin_doubleeagle, R.drawable.coin_dragon};
			/*
			 * Only the last row carries the check box. Every other row shows the icon from iconResIds at its
			 * own position, so the array needs an entry for each row but the last.
			 */
			final CheckableArrayAdapter<SpannableString> adapter = new CheckableArrayAdapter<SpannableString>(this, R.layout.difficulty_listitem, R.id.difficulty_text1,
				new SpannableString[] {std, chal, brut, remember}) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View rowView = super.getView(position, convertView, parent);
					TextView label = (TextView)rowView.findViewById(R.id.difficulty_text1);
					CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.difficulty_check1);
					if( position + 1 == getCount() )
					{
						checkBox.setVisibility(View.VISIBLE);
						checkBox.setChecked(checkBoxSelected);
						// Records the check box state on the adapter so that rebinding the last row shows it again.
						checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonview, boolean ischecked)
							{
								checkBoxSelected = ischecked;
							}
						});
						// Listeners are attached on every bind because a recycled row may have held another
						// position.
						// Tapping the row's text toggles the same flag that the check box sets.
						label.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v)
							{
								toggleCheckBoxSelected();
							}
						});
					} else
					{
						checkBox.setVisibility(View.GONE);
						label.setOnClickListener(null);
						label.setClickable(false);
						// Icons are 50dp rounded to whole pixels: density 1.5 gives 75 px and density 2.0
						// gives 100 px. The 10dp padding gives 15 px at density 1.5.
						int size = (int)(50F * scale + 0.5F);
						Drawable icon = HomeActivity.this.getResources().getDrawable(iconResIds[position]);
						// The drawable must be a BitmapDrawable for this cast to succeed.
						Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
						bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
						icon = new BitmapDrawable(HomeActivity.this.getResources(), bitmap);
						label.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
						label.setCompoundDrawablePadding((int)(10F * scale + 0.5F));
					}
					return rowView;
				}
			};
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Select Difficulty");

			alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					Editor editor = appPrefs.edit();
					Intent intent = new Intent(HomeActivity.this, CribbagePro.class);
					// The remember flag is read from the adapter at click time, so a tick made on
					// the last row before a difficulty is picked is honoured.
					boolean remember = adapter.getCheckBoxSelected();
					logHome("showDiffPrompt remember selected:" + remember);
			    	switch (which) {
			    		case 0: {
					        trackPageView("/diffSelection/Standard");
					        
					        editor.putString("difficulty_preference", "0");
					        editor.putBoolean("difficulty_prompt_remembered", remember);
					        editor.apply();
					        
							intent.putExtra("diff", "0");
							startActivity(intent);
			    			break;
			    		}
			    		case 1: {
					        trackPageView("/diffSelection/Challenging");
					        
					        editor.putString("difficulty_preference", "1");
					        editor.putBoolean("difficulty_prompt_remembered", remember);
					        editor.apply();
					        
							intent.putExtra("diff", "1");
							startActivity(intent);
			    			break;
			    		}
			    		case 2: {
					        trackPageView("/diffSelection/Brutal");
					        
					        editor.putString("difficulty_preference", "2");
					        editor.putBoolean("difficulty_prompt_remembered", remember);
					        editor.apply();
					        
							intent.putExtra("diff", "2");
							startActivity(intent);
			    			break;
			    		}
			    		// Row 3 is the remember row; selecting it only flips the flag and opens no
			    		// game.
			    		case 3: {
			    			adapter.toggleCheckBoxSelected();
			    			break;
			    		}
			    	}
				}
			});

			// More Options opens settings at the game options section through openSettings.
			alertDialogBuilder.setNeutralButton("More Options", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					openSettings();
				}
			});
			
			alertDialogBuilder.show();
		}
	}
		
	/**
	 * The extra tells Preferences to open at the game options section.
	 */
	private void openSettings() {
        trackPageView("/settings");
        Intent intent = new Intent(this, Preferences.class);
        intent.putExtra("launch_game_options", true);
        startActivity(intent);
	}
	
	/**
	 * The extra tells Preferences to open at the account section, where notification types can be
	 * switched off.
	 */
	private void openAccountSettings() {
        trackPageView("/settings");
        Intent intent = new Intent(this, Preferences.class);
        intent.putExtra("launch_account_options", true);
        startActivity(intent);
	}
	
	/**
	 * Disconnects, detaches the lobby handler, and clears both this activity's and the app's
	 * reference. An exception part-way leaves the references as they were.
	 */
	private void disconnectClient() {
		logHome("Forcing client disconnect...");
		if (connection != null) {
			CribbageApp app = (CribbageApp) getApplicationContext();
	        try {
		        connection.disconnect();
	        	connection.setLobbyHandler(null);
	        	connection = null;
	        	
	        	app.setConnection(connection);
	        	System.gc();
	        } catch(Exception ex) {
	    	    ex.printStackTrace();
	        }
		}
	}
	
	/**
	 * Gate for multiplayer: with no network it shows dialog 1; with the stability warning not
	 * suppressed it shows dialog 2, whose OK goes on to startMultiplayer; otherwise it goes
	 * straight to startMultiplayer.
	 */
	private void promptLogin() {
        if (!isNetworkConnected()) {
			showDialog(1); //Network Required
        } else if (!this.ignoreMultiPlayerWarning) {
			showDialog(2);
        } else {
			startMultiplayer();
        }
	}
	    
	    /**
	     * Returns the opponent type of a resumable save, or null. Row 1 qualifies when it is past
	     * state 2 or has any score, and both totals are below 121. Any error also gives null.
	     */
	    protected OpponentType savedGameExists() {
			SQLiteDatabase db = null;
			OpponentType opponentType = null;
	        
	        logHome("savedGameExists check...");
	        
	    	Cursor cursor = null;
			try {
				db = this.openOrCreateDatabase("db_saves", MODE_PRIVATE, null);
				
				cursor = db.query("saves", null, "saveId=1 AND (state > 2 OR (yourTotal > 0 OR myTotal > 0)) AND yourTotal<121 AND myTotal<121", null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// getColumnIndex gives -1 when the column is absent, and the current
						// opponentType is then used.
						int diffLevelOrd = cursor.getColumnIndex("diffLevel");
						if (diffLevelOrd > 0) {
							// diffLevel holds a Difficulty ordinal; indexing values() depends on
							// that.
							Difficulty oldDifficulty = Difficulty.values()[cursor.getInt(diffLevelOrd)];
							switch (oldDifficulty) {
								case STANDARD: {
									opponentType = OpponentType.COMPUTER_STANDARD;
									break;
								}
								case CHALLENGING: {
									opponentType = OpponentType.COMPUTER_CHALLENGING;
									break;
								}
								case BRUTAL: default: {
									opponentType = OpponentType.COMPUTER_BRUTAL;
									break;
								}
							}
						} else {
							opponentType = this.opponentType;
						}
						
						logHome("Saved Game Exists - opponentType found:" + opponentType);
					}
				}
	    	} catch (Exception ex) {
		    	ex.printStackTrace();
		    	opponentType = null;
		    } finally {
		    	if (cursor != null) {
		    		try {
		    			cursor.close();
		    		} catch(Exception IGNORE) {}
		    	}
		    }
			
			if (db != null) {
				try {
					db.close();
				} catch (Exception ignored) {}
			}
			
			return opponentType;
	    }
	    
	    /**
	     * Managed dialogs: showDialog calls this once per id and reuses the result afterwards, so
	     * each dialog keeps the state captured at its first creation. Ids: 0 EULA, 1 no network, 2
	     * stability warning, 3 device error, 4 account choice, 5 registration required, 6 login, 7
	     * login from registration, 8 and 9 registration with or without an existing account, 10
	     * and 11 purchase, 12 store error, 13 update required, 14 registration success, 15 account
	     * setup, 16 password reset, 17 incompatible server, 20 login to link Facebook.
	     */
	    @Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;

			switch (id) {
			case 0: {
		        trackPageView("/EULA" + (this.onlineVersion ? "/Online" : ""));
				dialog = createEulaDialog(this);
				break;
			}
			case 1: {
				dialog = createNetworkRequiredDialog(this);
				break;
			}
			case 2: {
				dialog = createNetworkStabilityDialog(this);
				break;
			}
			case 3: {
				dialog = createDeviceErrorDialog(this);
				break;
			}
			case 4: {
				dialog = createAccountChoiceDialog(this);
				break;
			}
			case 5: {
				dialog = createRegistrationRequiredDialog(this);
				break;
			}
			case 6: {
				dialog = createLoginDialog(false, false);
				break;
			}
			case 7: {
				dialog = createLoginDialog(true, false);
				break;
			}
			case 8: {
				dialog = createRegistrationDialog(this, true);
				break;
			}
			case 9: {
				dialog = createRegistrationDialog(this, false);
				break;
			}
			case 10: {
				dialog = createPurchaseDialog(this, true);
				break;
			}
			case 11: {
				dialog = createPurchaseDialog(this, false);
				break;
			}
			case 12: {
				dialog = createStoreErrorDialog(this);
				break;
			}
			case 13: {
				dialog = createUpdateRequiredDialog(this);
				break;
			}
			case 14: {
				dialog = createRegistrationSuccessDialog(this);
				break;
			}
			case 15: {
				dialog = createAccountSetupDialog(this);
				break;
			}
			case 16: {
				dialog = createPasswordResetDialog(this);
				break;
			}
			case 17: {
				dialog = createIncompatibleServerDialog(this);
				break;
			}
			case 20: {
				dialog = createLoginDialog(false, true);
				break;
			}
			default:
				dialog = null;
			}

			return dialog;
		}
	    
	    /**
	     * Shown when play was blocked for this device id in onStart; OK only closes it.
	     */
	    private Dialog createDeviceErrorDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setTitle("Unable To Read Device!");
			builder.setMessage("Unable to validate this device. Application permissions may have been cleared.\nMultiplayer is disabled and stats will not be processed.");
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			return builder.create();
		}
	    
	    /**
	     * Accepting and cancelling both record acceptance through EulaHelper, so dialog 0 stops
	     * appearing once it has been dismissed either way.
	     */
	    private Dialog createEulaDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences eulaPrefs = getSharedPreferences("eula", Activity.MODE_PRIVATE);
					EulaHelper.accept(eulaPrefs);
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					try {
						SharedPreferences eulaPrefs = getSharedPreferences("eula", Activity.MODE_PRIVATE);
						EulaHelper.accept(eulaPrefs);
					} catch (Exception ignored) {}
				}
			});
			
			builder.setMessage(EulaHelper.readEula(context));
			return builder.create();
		}
	    
	    private Dialog createNetworkRequiredDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Network Not Available");
			builder.setMessage("You must have an active network connection to play Multiplayer games.");
			
			builder.setPositiveButton(android.R.string.ok, null);
			
			return builder.create();
		}
	    
	    /**
	     * The layout carries a do-not-warn box. When it is ticked, the choice is committed to
	     * preferences and the field set before multiplayer starts.
	     */
	    private Dialog createNetworkStabilityDialog(Context context) {
	        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.multiwarning_dialog,
	                null);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setView(layout);
			builder.setTitle("Network Stability Required");
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					AlertDialog alertDialog = (AlertDialog) dialog;
					CheckBox checkBox = (CheckBox) alertDialog.findViewById(R.id.chk_doNotWarn);
					if (checkBox.isChecked()) {
						ignoreMultiPlayerWarning = true;
						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						
		    	        Editor editor = prefs.edit();
		    	        editor.putBoolean("ignoreMultiPlayerWarning_preference", true);
		    	        editor.commit();
					}
					
					startMultiplayer();
				}	    
			});
			return builder.create();
		}
	    
	    /**
	     * Reached for a player without an existing registration; OK opens registration dialog 9.
	     */
	    private Dialog createRegistrationRequiredDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Registration Required");
			builder.setMessage("An online account is required to play mulitplayer games.\n\nPlease complete registration or Login with Facebook.");
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showRegistrationDialog(false);
				}
			});
			
			return builder.create();
		}

	    /**
	     * Reached when an account is already tied to this device: OK opens dialog 7 to log in, and
	     * New opens registration dialog 8.
	     */
	    private Dialog createAccountChoiceDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Registration Required");
			builder.setMessage("An online account is required to access this feature.\n\nAs an existing account is associated with this device, select 'OK' to login OR select 'New' to create a new account.");
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showDialog(7);
				}
			});
			builder.setNegativeButton("New", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
			        showRegistrationDialog(true);
				}
			});
			
			return builder.create();
		}

	    /**
	     * True only when there is an active network that reports itself connected; a null
	     * NetworkInfo counts as offline.
	     */
	    protected boolean isNetworkConnected() {
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        if (networkInfo != null && networkInfo.isConnected()) {
	        	return true;
	        }
	        return false;
	    }

		/**
		 * Needs a server player. Without one it reports the server unreachable, and while
		 * NewPlayerTask runs it asks to retry later. With a player, an unregistered account goes
		 * to registration, a missing or short name goes to settings, and otherwise login dialog 6
		 * opens.
		 */
		private void startMultiplayer() {
	        if (this.newAccountPending || this.playerId != 0) {
	        	if (!this.newAccountPending && this.playerId != 0) {
	    	        if (!this.registered) {
	    	        	showRegistrationPrompt();
	    	        } else if (this.playerName == null || this.playerName.equalsIgnoreCase("Anonymous") || this.playerName.length() < 3) {
		            	Toast.makeText(getBaseContext(), "Please enter a Username for multiplayer.", Toast.LENGTH_LONG).show();
		                trackPageView("/settings");
		                startActivity(new Intent(this, Preferences.class));
		            } else {
			        	showDialog(6);
		            }
	        	} else {
                	Toast.makeText(getApplicationContext(), "Account setup in process, please try later.", Toast.LENGTH_SHORT).show();
	        	}
	        } else {
                Toast.makeText(getApplicationContext(), "Unable to contact the server, please try later.", Toast.LENGTH_SHORT).show();
	        }
		}
	    
	    /**
	     * Picks dialog 4 (log in or create new) when an account is already tied to the device,
	     * else dialog 5.
	     */
	    private void showRegistrationPrompt() {
			final boolean registrationExists = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("registrationExists", false);
	    	if (registrationExists) {
				showDialog(4);
	    	} else {
			    showDialog(5); //showRegistrationRequiredDialog
	    	}
	    }
	    
	    private void showOnlineAccountRequired() {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Online Account Required");
			builder.setMessage("You must have a Cribbage Pro account to access this function.\n\nSelect 'Multiplayer' on the main screen to register.");

			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
	    
	    /**
	     * registrationExists true gives dialog 8, where the username stays editable; false gives
	     * dialog 9, which may prefill and lock the current name.
	     */
	    private void showRegistrationDialog(boolean registrationExists) {
	    	if (registrationExists) {
				showDialog(8);
	    	} else {
			    showDialog(9);
	    	}
	    }
	    
	    private Dialog createRegistrationDialog(final Context context,
				final boolean registrationExists) {
	    	
	    	// Any current Facebook session is logged out first, so the dialog's Facebook button
	    	// starts a fresh sign-in.
	    	AccessToken token = AccessToken.getCurrentAccessToken();
	    	if (token != null) {
	    		logHome("Facebook profile found for getShowRegistrationDialog so needs to logout: " + token.getUserId() + " token:" + token + " registrationExists:" + registrationExists);
	    		LoginManager.getInstance().logOut();
	    	}
	    	
			LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    final View textEntryView = factory.inflate(R.layout.registration_dialog, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setView(textEntryView);
			builder.setTitle("Cribbage Pro Registration");

			final EditText usernameEdit = ((EditText) textEntryView.findViewById(R.id.username_edit));
			// A player who already has a real name registers under it, with the field locked; a
			// new account chosen through New must type one.
			if (!registrationExists && this.playerName != null && this.playerName.length() > 2 && !this.playerName.equalsIgnoreCase("Anonymous")) {
				usernameEdit.setText(this.playerName);
				usernameEdit.setEnabled(false);
			}
			
			builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AlertDialog alDialog = (AlertDialog) dialog;

					String userName = usernameEdit.getText().toString();					
					TextView passwordText = (TextView) alDialog.findViewById(R.id.password_edit);
					TextView confirmText = (TextView) alDialog.findViewById(R.id.passwordConf_edit);
					TextView email = (TextView) alDialog.findViewById(R.id.email_edit);

					String password = passwordText.getText().toString();
					String emailStr = email.getText().toString();
					
					// Checks run in order and stop at the first failure: at most 9 characters, not
					// Anonymous, at least 3 characters, letters and digits only, a password of at
					// least 3 characters matching its confirmation, and an email longer than 3
					// characters. For example "ab" fails the length check and "ab_1" the
					// alphanumeric one.
					if (userName.length() > 9) {
						Toast.makeText(getApplicationContext(), "Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
					} else if (userName.equalsIgnoreCase("Anonymous")) {
						Toast.makeText(getApplicationContext(), "Invalid username.", Toast.LENGTH_SHORT).show();
					} else if (userName.length() < 3) {
						Toast.makeText(getApplicationContext(), "Username must be at least 3 characters.", Toast.LENGTH_SHORT).show();
					} else if (!userName.matches("[0-9a-zA-Z]+")) {
						Toast.makeText(getApplicationContext(), "Username must be alphanumeric characters only.", Toast.LENGTH_SHORT).show();
					} else if (password == null || password.length() < 3) {
						Toast.makeText(getApplicationContext(), "Passwords must be at least 3 characters.", Toast.LENGTH_SHORT).show();
					} else if (!password.equals(confirmText.getText().toString())) {
						Toast.makeText(getApplicationContext(), "Password and Confirmation must match.", Toast.LENGTH_SHORT).show();
					} else if (emailStr == null || emailStr.length() <= 3) {
						Toast.makeText(getApplicationContext(), "Please provide a valid email address.", Toast.LENGTH_SHORT).show();
					} else {
						registerPlayer(new Player(HomeActivity.this.playerId, userName, password, emailStr, HomeActivity.this.deviceUuid, null), 
								registrationExists);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (dialogTracker != null) {
						dialogTracker.setCurrentDialog(null);
						dialogTracker.stopTracking();
					}
				}
			});
			// Already Registered cancels this dialog and opens login dialog 7.
			builder.setNeutralButton("Already Registered", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AlertDialog alDialog = (AlertDialog) dialog;
					alDialog.cancel();
				
					showDialog(7);
				}
			});
			
			final AlertDialog dialog = builder.create();

	        LoginButton loginButton =(LoginButton) textEntryView.findViewById(R.id.fb_login_button);
	        loginButton.setReadPermissions("public_profile", "email", "user_friends");
	        // A successful Facebook login stores the application and user ids, closes this form,
	        // and continues in registerWithFacebook. A token missing either id only shows an error
	        // and closes the form.
	        loginButton.registerCallback(HomeActivity.this.callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					AccessToken token = loginResult.getAccessToken();
					if (token != null && token.getApplicationId() != null && token.getUserId() != null) {
						logHome("FB loginButton onSuccess:" + token.toString());
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						
    	        		Editor editor = preferences.edit();
						editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", token.getApplicationId());
						editor.putString("OAUTH_USER_ID_PREFERENCE", token.getUserId());
						editor.commit();

    	        		dialog.dismiss();

						registerWithFacebook(token, registrationExists);
					} else {
						Toast.makeText(getApplicationContext(), "Facebook login error, please try again later.", Toast.LENGTH_SHORT).show();
						logHome("FB loginButton onSuccess - missing token:" + token);
			    		dialog.dismiss();
					}
				}

				@Override
				public void onCancel() {
					logHome("FB loginButton onCancel");
					
				}

				@Override
				public void onError(FacebookException error) {
					Toast.makeText(getApplicationContext(), "Facebook login error, please try again later.", Toast.LENGTH_SHORT).show();
					logHome("FB loginButton onError:" + error.toString());
				}
	        });
	        
	        // The tracker follows this dialog until the dismiss or cancel listeners below release
	        // it.
	        if (this.dialogTracker != null) {
		        dialogTracker.setCurrentDialog(dialog);
		        dialogTracker.startTracking();
	        }

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (dialogTracker != null) {
						dialogTracker.setCurrentDialog(null);
						dialogTracker.stopTracking();
					}
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (dialogTracker != null) {
						dialogTracker.setCurrentDialog(null);
						dialogTracker.stopTracking();
					}
				}
			});
			return dialog;
		}

	    /**
	     * Fetches the email from the Facebook profile with a Graph /me request, then shows a
	     * username and password form and registers with that email and the token's details. With
	     * no token, the stored Facebook ids are cleared and Facebook is logged out; a profile
	     * without an email only logs out.
	     */
	    private void registerWithFacebook(final AccessToken token, final boolean registrationExists) {
			logHome("showOauthRegistrationDialog token:" + token + " registrationExists:" + registrationExists);
			
	    	if (token != null) {
	    		Bundle params = new Bundle();
	    		params.putString("fields", "email");

	    		final ProgressDialog progress = ProgressDialog.show(HomeActivity.this, null, "Please wait...");
	    		// The request uses the SDK's current token; the token passed in supplies the ids
	    		// and dates for the player.
	    		final GraphRequestAsyncTask task = new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/me",
					params,
					HttpMethod.GET,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							try {
                                if (progress != null) {
                                    progress.dismiss();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
							
				        	// A response carrying an error, or a JSON failure, ends quietly once
				        	// the progress dialog has closed.
				        	if (response != null && response.getError() == null) {
				                try {
						        	JSONObject fbData = response.getJSONObject();
				                	if (fbData != null && fbData.has("email")) {
							        	final String email = (String) fbData.get("email");

										logHome("GraphRequest response: " + response + " found email: " + email);

										LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
									    final View textEntryView = factory.inflate(R.layout.oauth_registration_dialog, null);

										AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
										builder.setView(textEntryView);
										builder.setTitle("Cribbage Pro Registration");
										builder.setPositiveButton("Register", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												AlertDialog alDialog = (AlertDialog) dialog;

												EditText uName = (EditText) alDialog.findViewById(R.id.username_edit);
												TextView passwordText = (TextView) alDialog.findViewById(R.id.password_edit);
												TextView confirmText = (TextView) alDialog.findViewById(R.id.passwordConf_edit);

												String userName = uName.getText().toString();					
												String password = passwordText.getText().toString();
												
												if (userName.length() > 9) {
													Toast.makeText(getApplicationContext(), "Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
												} else if (userName.equalsIgnoreCase("Anonymous")) {
													Toast.makeText(getApplicationContext(), "Invalid username.", Toast.LENGTH_SHORT).show();
												} else if (userName.length() < 3) {
													Toast.makeText(getApplicationContext(), "Username must be at least 3 characters.", Toast.LENGTH_SHORT).show();
												} else if (!userName.matches("[0-9a-zA-Z]+")) {
													Toast.makeText(getApplicationContext(), "Username must be alphanumeric characters only.", Toast.LENGTH_SHORT).show();
												} else if (password == null || password.length() < 3) {
													Toast.makeText(getApplicationContext(), "Passwords must be at least 3 characters.", Toast.LENGTH_SHORT).show();
												} else if (!password.equals(confirmText.getText().toString())) {
													Toast.makeText(getApplicationContext(), "Password and Confirmation must match.", Toast.LENGTH_SHORT).show();
												} else if (email == null || email.length() <= 3) {
													Toast.makeText(getApplicationContext(), "Please provide a valid email address.", Toast.LENGTH_SHORT).show();
												} else {
													Player p = new Player(HomeActivity.this.playerId, userName, password, email, HomeActivity.this.deviceUuid, null);
													p.setOauthApplicationId(token.getApplicationId());
													p.setOauthUserId((token.getUserId()));
													p.setOauthToken(token.getToken());
													p.setOauthExpires(token.getExpires());
													p.setOauthLastRefresh(token.getLastRefresh());
													
									        		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
									        		Editor editor = appPrefs.edit();
									        		editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", token.getApplicationId());
									        		editor.putString("OAUTH_USER_ID_PREFERENCE", token.getUserId());
								        			editor.commit();
													
													HomeActivity.this.registerPlayer(p, registrationExists);
												}
											}
										});
										// Cancelling by button or by back clears the stored
										// Facebook ids, so a half-finished link is not kept.
										builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
									    		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
									    		Editor editor = appPrefs.edit();
									    		editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
									    		editor.putString("OAUTH_USER_ID_PREFERENCE", null);
									    		editor.apply();
											}
										});
										builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
											public void onCancel(DialogInterface dialog) {
									    		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
									    		Editor editor = appPrefs.edit();
									    		editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
									    		editor.putString("OAUTH_USER_ID_PREFERENCE", null);
									    		editor.apply();
											}										
										});
										builder.show();
				                	} else {
										Toast.makeText(getApplicationContext(), "No valid email address was found in your Facebook profile.", Toast.LENGTH_LONG).show();
										LoginManager.getInstance().logOut();
				                	}
								} catch (JSONException e) {
									e.printStackTrace();
								}
				        	}
						}
					}
				).executeAsync();
	    		
	        	// Pressing back on the progress dialog cancels the Graph request task.
	        	progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
	                @Override
			        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                    if (keyCode == KeyEvent.KEYCODE_BACK) {
	                       task.cancel(true);
	                    }
	                    return false;
	                }
			    }); 
	    	} else {
	    		// No token at all: the stored ids are cleared and Facebook is logged out before
	    		// the user is told.
	    		Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
	    		editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", null);
	    		editor.putString("OAUTH_USER_ID_PREFERENCE", null);
	    		editor.apply();
				Toast.makeText(getApplicationContext(), "Unable to load your Facebook profile. Try again later.", Toast.LENGTH_SHORT).show();
				LoginManager.getInstance().logOut();
	    	}
	    }
	    
	    /**
	     * RegisterTask keeps the name, the email and whether an existing account is reused, so its
	     * onPostExecute can store them on success.
	     */
	    private void registerPlayer(final Player p, final boolean registrationExists) {
	    	RegisterTask registerTask = new RegisterTask(this, p.getName(), p.getEmail(), registrationExists);
	    	registerTask.execute(p);
	    }
	    
	    /**
	     * Used for logins that attach an account to this device (dialogs 7 and 20, and a Facebook
	     * login from registration). Regular multiplayer login uses LoginTask instead.
	     */
	    private void loginPlayer(final Player p) {
	    	new MainTransferRegistrationTask(this, p.getName()).execute(p);
	    }

        /**
         * The outcome shows in PasswordResetTask.onPostExecute.
         */
        private void resetPassword(final Player p) {
	    	new PasswordResetTask(this).execute(p);
        }
        
        /**
         * SoundManager and BitmapCache are shared, so they are released only by an instance that
         * loaded the home layout, where fromGameActivity is false.
         */
        @Override
		protected void onDestroy()  {
	    	logHome("**** HomeActivity - onDestroy");
			super.onDestroy();
			// Lets a sound set-up already scheduled run, then ends this screen's executor thread.
			scheduler.shutdown();

			try {
				if (this.dialogTracker != null) {
					this.dialogTracker.setCurrentDialog(null);
					this.dialogTracker.stopTracking();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			if (!this.fromGameActivity) {
				try {
					logHome("**** HomeActivity - Cleanup SoundManager");
					SoundManager.cleanup();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				try {
					BitmapCache.cleanup();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Reports the stop to the app's session hook; failures are printed and ignored.
		 */
		@Override
		public void onStop() {
			super.onStop();
			
			logHome("**** onStop - End Kiip Session ****");
			//Kiip onStop
			CribbageApp app = null;
        	try {
				app = (CribbageApp) getApplicationContext();
				app.onStop(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		@Override
		protected void onPause() {
			logHome("**** onPause");

		    super.onPause();
		}
		
	    /**
	     * Forwarding to the callback manager is what delivers Facebook LoginButton results to the
	     * callbacks registered in the dialogs.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        
	        logHome("**** onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
	        if (this.callbackManager != null) {
	        	this.callbackManager.onActivityResult(requestCode, resultCode, data);
	        }
	    }
	    
		/**
		 * On every resume, a deleted account blocks the screen with a non-cancellable dialog whose
		 * OK finishes the activity. Otherwise it refreshes the deck and seed caches and, on the
		 * home layout, shows the consent dialog or the welcome prompt, the EULA if it is not yet
		 * accepted, and the Resume button state.
		 */
		@Override
		protected void onResume() {
			this.launchingActivity = false;
			
			super.onResume();
			
			logHome("**** onResume");

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean deleted = prefs.getBoolean("ACCOUNT_DELETED", false);
			if (deleted) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Account Deleted");
				builder.setMessage("Account information associated with this game has been removed, and the game must be uninstalled to complete the process.\n\n" +
					"If you wish to start over and play again, you can install it fresh from the app store at any time.");
				
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
		    	        finish();
					}
				});
				
				builder.setCancelable(false); 
				builder.show();
			} else {

				//Update cache in background:
				RemoteSeedGenerator.checkDiskCache(this.getBaseContext());
			
				Deck.refreshCacheInBackground(false, this.getBaseContext());

				if (!this.fromGameActivity) {
					CribbageApp app = (CribbageApp) getApplicationContext();
					
		            boolean overview = prefs.getBoolean("GAME_OVERVIEW_SHOWN", false);
		            
		            // Only the ad-supported build checks for consent, and only once the ad SDK is
		            // initialized and says a dialog is needed. Showing it sets overview, so the
		            // welcome prompt waits; GAME_OVERVIEW_SHOWN is not written then, so the
		            // welcome check runs again on a later resume.
		            if (!this.onlineVersion) {
	            		try {
			            	if (MoPub.isSdkInitialized()) {
			            		PersonalInfoManager moPubPIM = MoPub.getPersonalInformationManager();
			            		
			            		if (moPubPIM != null && moPubPIM.shouldShowConsentDialog()) {
									logHome("MoPub indicates Consent Required");
									
									new CribbageConsentDialogController(this).showConsentDialog(CribbageApp.loadAssetTextAsString(this, "consent.html"));

									overview = true;
								} else {
									logHome("MoPub unable to get PersonalInfoManager or no need to show consent dialog");
								}
			            	} else {
			            		logHome("MoPub not initialized yet");
			            	}
	            		} catch (Exception ex) {
	            			ex.printStackTrace();
	            			logHome("MoPub failed to initialize or check PersonalInfoManager for GDPR");
	            		}
		            }
					
		            // The flag is written before the welcome prompt, so it is evaluated once. The
		            // prompt itself also needs no games played in either mode and at most 2 app
		            // uses.
		            if (!overview) {
			        	Editor editor = prefs.edit();
			            editor.putBoolean("GAME_OVERVIEW_SHOWN", true);
			            editor.apply();
			            
						if (app.hasNotPlayedSinglePlayer(getApplicationContext()) && app.hasNotPlayedMultiplayer()) {
							if (app.getUseCount() <= 2) {
				    			showWelcomePrompt();
							}
						}
		            }

		            // the licence agreement, on top of the first start's other prompts until accepted
		            if (!getSharedPreferences("eula", Activity.MODE_PRIVATE).getBoolean("eula.accepted", false)) {
		            	showDialog(0);
		            }
			        
					// Alpha 128 of 255 shows the disabled Resume button at half opacity.
					if (savedGameExists() != null) {
		        		loadButton.setEnabled(true);
		        		loadButton.setAlpha(255);
		        	} else {
		        		loadButton.setEnabled(false);
		        		loadButton.setAlpha(128);
		        	}
				}
			}
		}
		
		/**
		 * Marks that this screen launched another activity; onResume clears the mark.
		 */
		@Override
	    public void startActivity(Intent intent) {
	        launchingActivity = true;
	        super.startActivity(intent);
	    }

		/**
		 * Consumes one-shot launch flags, each cleared before acting so it fires once. The plain
		 * flag goes straight to promptLogin; the notification flag first explains notifications,
		 * the first time only. Returns false when neither flag was set.
		 */
		public boolean checkIfAutoLaunchMultiplayer() {
			SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean autoLaunchMP = appPrefs.getBoolean("_AutoLaunchMultiplayer", false);
			boolean notificationAutoLaunchMP = appPrefs.getBoolean("_Notification_AutoLaunchMultiplayer", false);
			if (autoLaunchMP) {
				Editor editor = appPrefs.edit();
				editor.putBoolean("_AutoLaunchMultiplayer", false);
		        editor.commit();
		        
				promptLogin();
	        } else if (notificationAutoLaunchMP) {
				Editor editor = appPrefs.edit();
				editor.putBoolean("_Notification_AutoLaunchMultiplayer", false);
		        editor.commit();
		        
				// The first-time notice is shown once; its flag is committed through the same
				// editor before the dialog appears.
				boolean notificationFirstAlerted = appPrefs.getBoolean("_Notification_FirstTimeAlerted", false);
				if (!notificationFirstAlerted) {
			        
			        editor.putBoolean("_Notification_FirstTimeAlerted", true);
			        editor.commit();
			        
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
					builder.setTitle("Game Notifications");
					builder.setMessage("There are different types of notifications in Cribbage Pro. You can disable specific types of notifications in the \"Options / Settings\" under the Account section at any time.");
					
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						    promptLogin();
						}
					});
	
					builder.setNeutralButton("Account Settings", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						    openAccountSettings();
						}
					});
	
					builder.setNegativeButton("Cancel", null);
					builder.show();
				} else {
				    promptLogin();
				}
				
	        } else {
	        	return false;
	        }
	        
	        return true;
		}
		
		/**
		 * Reached when a Facebook login finds no linked account (failure code 10). With a current
		 * token it asks for the account password through dialog 20; without one it asks the user
		 * to log in with Facebook.
		 */
		private void promptFacebookAssociation() {
			if (AccessToken.getCurrentAccessToken() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				builder.setTitle("Password Verification Required");
				builder.setMessage("To link an existing Cribbage Pro account to Facebook, you must validate your Cribbage Pro password.");
				
				builder.setPositiveButton("Validate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showDialog(20);
					}	    
				});
				builder.setNegativeButton("Cancel", null);
				
				builder.show();
			} else {
				logHome("promptForFBAssociation - No Current Token Found!");
				Toast.makeText(getApplicationContext(), "Please login with Facebook.", Toast.LENGTH_SHORT).show();
			}
		}
	    
	    /**
	     * Builds one of three login forms. fromRegistration (dialog 7) logs Facebook out, leaves
	     * the username editable and hides the save box. promptForFBAssociation (dialog 20) asks
	     * for the password to link Facebook. Otherwise (dialog 6) the username is locked and a
	     * valid Facebook token hides the password.
	     */
	    private Dialog createLoginDialog(final boolean fromRegistration, final boolean promptForFBAssociation) {
			logHome("showLoginDialog fromRegistration:" + fromRegistration);
			
			if (fromRegistration) {
		    	AccessToken token = AccessToken.getCurrentAccessToken();
		    	if (token != null) {
		    		logHome("Facebook profile found for login fromRegistration so needs to logout: " + token.getUserId() + " token:" + token);
		    		LoginManager.getInstance().logOut();
		    	}
			}
			
	    	final LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    final View textEntryView = factory.inflate(R.layout.login_dialog, null);
		    
	        boolean registrationExists = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("registrationExists", false);
	        // Id and name are reread from preferences at build time, because a registration or
	        // transfer may have changed them since the last start.
	        this.playerId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getLong("playerId", 0);
	        this.playerName = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("name_preference", "Anonymous");
    		// The saved password comes from the encrypted key when present, decrypted when longer
    		// than 3 characters, with a failed decrypt giving an empty string; otherwise it comes
    		// from the plain key.
    		String password = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("savedPasswordENC", "");
    		if (password == null || password.equals("")) {
    			password = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("savedPassword", "");
    		} else {
    			if (password.length() > 3) {
					try {
						password = CryptoUtils.decrypt("PASSWD_KEY_HERE!", password).trim();
					} catch (Exception ex) {
						ex.printStackTrace();
						password = "";
					}
    			}
    		}
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setView(textEntryView);
	        
			final EditText usernameEdit = ((EditText) textEntryView.findViewById(R.id.username_edit));
	        final TextView passwordView = ((TextView) textEntryView.findViewById(R.id.password_view));
			final EditText passwordEdit = ((EditText) textEntryView.findViewById(R.id.password_edit));
			final CheckBox chk = (CheckBox) textEntryView.findViewById(R.id.chk_savePass);

			// An Anonymous or missing name leaves the field empty rather than prefilled.
			if (this.playerName == null || this.playerName.equalsIgnoreCase("Anonymous")) {
				usernameEdit.setText("");
			} else {
				usernameEdit.setText(this.playerName);
			}
			
			passwordView.setVisibility(View.VISIBLE);

			
			final boolean addForgot;
	        if (fromRegistration) {
				builder.setTitle("Login to Register");
				usernameEdit.setEnabled(true);
				usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				chk.setVisibility(View.GONE);
				addForgot = true;
			} else {
             	builder.setTitle(promptForFBAssociation ? "Login to Link Facebook" : "Login for Multiplayer");
				usernameEdit.setInputType(InputType.TYPE_NULL);
				usernameEdit.setEnabled(false);
				chk.setVisibility(View.VISIBLE);
				
				AccessToken token = AccessToken.getCurrentAccessToken();
				logHome("showLoginDialog Facebook profile token:" + token);
				// A live Facebook token hides the password field and the save box and drops Forgot
				// Password, since the token stands in for the password.
				if (!promptForFBAssociation && token != null && token.getUserId() != null && !token.isExpired()) {
					logHome("Facebook profile found for login: " + token.getUserId() + " token:" + token);
					passwordView.setVisibility(View.GONE);
					passwordEdit.setVisibility(View.GONE);
					chk.setVisibility(View.GONE);
					addForgot = false;
				} else if (promptForFBAssociation){
					passwordView.setVisibility(View.VISIBLE);
					passwordEdit.setVisibility(View.VISIBLE);
					chk.setVisibility(View.GONE);
					addForgot = true;
				} else {
					passwordView.setVisibility(View.VISIBLE);
					passwordEdit.setVisibility(View.VISIBLE);
					chk.setVisibility(View.VISIBLE);
					addForgot = true;
				}
			}
	        
	        // Only a saved password longer than 3 characters is prefilled, and it also ticks the
	        // save box; the link dialog never prefills.
	        if (promptForFBAssociation || password == null || password.length() <= 3) {
	        	passwordEdit.setText("");
	        	chk.setChecked(false);
	        } else {
	        	passwordEdit.setText(password);
	        	chk.setChecked(true);
	        }
	        
	        builder.setCancelable(true).setPositiveButton("Login", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Player player = null;
						long playerId = HomeActivity.this.playerId;
						// Regular login identifies the account by the numeric player id as text,
						// not by the username field.
						String name = Long.toString(playerId);
						String password = passwordEdit.getText().toString();
					
						boolean usedFB = false;
						AccessToken token = AccessToken.getCurrentAccessToken();
						logHome("showLoginDialog Login Clicked - Facebook profile token:" + token);
						if (!fromRegistration && !promptForFBAssociation) {
							if (token != null && token.getUserId() != null) {
								logHome("Facebook profile found for login button click: " + token.getUserId() + " token:" + token);
								
								// A live Facebook token replaces the typed password, and the
								// request is marked FBLogin.
								if (!token.isExpired()) {
									password = token.getToken();
									usedFB = true;
								}
							}

							// A connection that is already live skips login and opens the games
							// list; -1 keeps the stored games-played count.
							if (connection != null && connection.isConnected()) {
								launchGamesList(-1, gold);
							} else {
								logHome("*** New Connection Required to Login ***");
								connection = new ConnectionHandler(2);
								
								// Passwords under 3 characters stop here. A typed password is
								// saved encrypted only when the box is ticked; otherwise both
								// saved forms are removed and the field is cleared.
								if (password != null && password.length() >= 3) {
									if (!usedFB) {
			        					Editor editor = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).edit();
										if (chk.isChecked()) { 
											editor.remove("savedPassword");
				    						try {
												editor.putString("savedPasswordENC", CryptoUtils.encrypt("PASSWD_KEY_HERE!", password));
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										} else {
											editor.remove("savedPassword");
											editor.remove("savedPasswordENC");
											passwordEdit.setText("");
										}
				    					editor.commit();
			        				}
									
									try {
										new LoginTask(HomeActivity.this, name, password).execute(usedFB ? "FBLogin" : "Login");
									} catch (Exception ex) {
										ex.printStackTrace();
										Toast.makeText(getApplicationContext(), "Unable to login, please try again later.", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(getApplicationContext(), "Invalid account information. Password too short.", Toast.LENGTH_SHORT).show();
								}
							}
						} else {
							// Linking needs a password of at least 3 characters and a live token.
							// The player carries the token's ids and dates, which are also stored,
							// and a failed check builds no player.
							if (promptForFBAssociation) {
								if (password != null && password.length() >= 3) {
									if (token != null && token.getUserId() != null && !token.isExpired()) {
										player = new Player(HomeActivity.this.playerId, name, password, null, HomeActivity.this.deviceUuid, null);
										player.setOauthApplicationId(token.getApplicationId());
										player.setOauthUserId(token.getUserId());
										player.setOauthToken(token.getToken());
										player.setOauthExpires(token.getExpires());
										player.setOauthLastRefresh(token.getLastRefresh());

										SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
										Editor editor = appPrefs.edit();
										editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", token.getApplicationId());
										editor.putString("OAUTH_USER_ID_PREFERENCE", token.getUserId());
										editor.apply();
									} else {
										Toast.makeText(getApplicationContext(), "Unable to login with Facebook, please try again later.", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(getApplicationContext(), "Invalid account information. Password too short.", Toast.LENGTH_SHORT).show();
								}
							} else {
								// From registration, the typed username is the login name.
								name = usernameEdit.getText().toString();
								player = new Player(HomeActivity.this.playerId, name, password, null, HomeActivity.this.deviceUuid, null);
							}
							
							// player stays null when a linking check failed, so no transfer
							// starts.
							if (player != null) {
								loginPlayer(player);
							}
						}
					}
				})
	    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (dialogTracker != null) {
							dialogTracker.setCurrentDialog(null);
							dialogTracker.stopTracking();
						}
					}
				});
	        
	        // From registration the username must pass the same 3-to-9 alphanumeric rule.
	        // Otherwise the reset is sent with only the player id and the device id.
	        if (addForgot) {
		        builder.setNeutralButton("Forgot\nPassword", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (fromRegistration) {
							String userName = usernameEdit.getText().toString();
							if (userName == null || userName.length() < 3) {
								Toast.makeText(getApplicationContext(), "You must provide a username.", Toast.LENGTH_SHORT).show();
							} else if (userName.length() > 9) {
								Toast.makeText(getApplicationContext(), "Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
							} else if (!userName.matches("[0-9a-zA-Z]+")) {
								Toast.makeText(getApplicationContext(), "Username must be alphanumeric characters only.", Toast.LENGTH_SHORT).show();
			               	} else {
								resetPassword(new Player(HomeActivity.this.playerId, userName, null, null, HomeActivity.this.deviceUuid, null));
			               	}
						} else {
							resetPassword(new Player(HomeActivity.this.playerId, null, null, null, HomeActivity.this.deviceUuid, null));
						}
					}
				});
	        }
	        
			final AlertDialog dialog = builder.create();
			
	        LoginButton loginButton =(LoginButton) textEntryView.findViewById(R.id.fb_login_button);
	        loginButton.setReadPermissions("public_profile", "email", "user_friends");
			
			loginButton.registerCallback(HomeActivity.this.callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					AccessToken token = loginResult.getAccessToken();
					
					if (token != null && token.getApplicationId() != null && token.getUserId() != null) {
						logHome("FB loginButton onSuccess:" + loginResult.getAccessToken().toString());
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
						
    	        		Editor editor = preferences.edit();
						editor.putString("ADDRESS_COUNTRYCODE_PREFERENCE", token.getApplicationId());
						editor.putString("OAUTH_USER_ID_PREFERENCE", token.getUserId());
						editor.commit();

						// A Facebook login from registration logs in straight away with the
						// Facebook user id as name and the token as password.
						if (fromRegistration) {
							Player player = new Player(HomeActivity.this.playerId, token.getUserId(), token.getToken(), null, HomeActivity.this.deviceUuid, null);
							player.setOauthApplicationId(token.getApplicationId());
							player.setOauthUserId(token.getUserId());
							player.setOauthToken(token.getToken());
							player.setOauthExpires(token.getExpires());
							player.setOauthLastRefresh(token.getLastRefresh());

	    	        		loginPlayer(player);
						} else {
	    	        		// Clicking the positive button in code makes the regular login path
	    	        		// run with the new token.
	    	        		Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    	        		if (btn != null) {
	    	            		btn.callOnClick();
	    	        		}
						}
					} else {
						Toast.makeText(getApplicationContext(), "Invalid account information. Facebook login failed.", Toast.LENGTH_SHORT).show();
					}

    	        	// Closed after both success and an incomplete token.
    	        	dialog.dismiss();
				}

				@Override
				public void onCancel() {
					logHome("FBLogin canceled");
				}

				@Override
				public void onError(FacebookException exception) {
					exception.printStackTrace();
					Toast.makeText(getApplicationContext(), "Invalid account information. Facebook login failed.", Toast.LENGTH_SHORT).show();
				}
	        });
			
			// Runs on every show of the cached dialog. It reapplies the Facebook-dependent
			// visibility, sets or removes the Forgot Password button, and then registers with
			// dialogTracker; the registration form keeps its build-time set-up.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	            @Override

	            public void onShow(final DialogInterface dialog) {
	                logHome("Login onShow...");
	                
	                if (!fromRegistration) {
	                	final boolean addForgotReal;
	    				AccessToken token = AccessToken.getCurrentAccessToken();
	    				logHome("showLoginDialog Facebook profile token:" + token);
	    				if (!promptForFBAssociation && token != null && token.getUserId() != null && !token.isExpired()) {
	    					logHome("Facebook profile found for login: " + token.getUserId() + " token:" + token);
	    					passwordView.setVisibility(View.GONE);
	    					passwordEdit.setVisibility(View.GONE);
	    					chk.setVisibility(View.GONE);
	    					addForgotReal = false;
	    				} else if (promptForFBAssociation) {
	    					passwordView.setVisibility(View.VISIBLE);
	    					passwordEdit.setVisibility(View.VISIBLE);
	    					chk.setVisibility(View.GONE);
	    					addForgotReal = true;
	    				} else {
			            	passwordView.setVisibility(View.VISIBLE);
			            	passwordEdit.setVisibility(View.VISIBLE);
			            	chk.setVisibility(View.VISIBLE);
	    					addForgotReal = true;
	    				}
	                	
		                if (addForgotReal) {
			                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEUTRAL, "Forgot\nPassword", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (fromRegistration) {
										String userName = usernameEdit.getText().toString();
										if (userName == null || userName.length() < 3) {
											Toast.makeText(getApplicationContext(), "You must provide a username.", Toast.LENGTH_SHORT).show();
										} else if (userName.length() > 9) {
											Toast.makeText(getApplicationContext(), "Username must be 9 characters or less.", Toast.LENGTH_SHORT).show();
										} else if (!userName.matches("[0-9a-zA-Z]+")) {
											Toast.makeText(getApplicationContext(), "Username must be alphanumeric characters only.", Toast.LENGTH_SHORT).show();
						               	} else {
											resetPassword(new Player(HomeActivity.this.playerId, userName, null, null, HomeActivity.this.deviceUuid, null));
						               	}
									} else {
										resetPassword(new Player(HomeActivity.this.playerId, null, null, null, HomeActivity.this.deviceUuid, null));
									}
								}
							});
		                } else {
			                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEUTRAL, null, (DialogInterface.OnClickListener) null);
		                }
	                }
	                
	                if (dialogTracker != null) {
	                	dialogTracker.setCurrentDialog(dialog);
	                	dialogTracker.startTracking();
	                }
		        }
		    });
	
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					if (dialogTracker != null) {
						dialogTracker.setCurrentDialog(null);
						dialogTracker.stopTracking();
					}
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (dialogTracker != null) {
						dialogTracker.setCurrentDialog(null);
						dialogTracker.stopTracking();
					}
				}
			});
			
			return dialog;
		}
	    
		/**
		 * Hands the live connection and the session values to the app before opening the games
		 * list. A negative games count keeps the value this activity already holds.
		 */
		public void launchGamesList(long gamesPlayedToday, double gold) {
			CribbageApp app = (CribbageApp) getApplicationContext();
			app.setConnection(connection);
			app.setGamesPlayedToday(gamesPlayedToday >= 0 ? gamesPlayedToday : this.gamesPlayedToday);
			app.setGold(gold);
			app.setOnlineVersion(this.onlineVersion);
			
			startActivity(new Intent(HomeActivity.this, ShowGamesListTabHostActivity.class));		    
		}
        
	/**
	 * All lookups give null when the home layout was not set, and the callers check for that.
	 */
	private void findViews() {	    	
        this.logoView = (ImageView)findViewById(R.id.homeLogo);
        
        this.newButton = (ImageButton) findViewById(R.id.newBtn);
        this.loadButton = (ImageButton) findViewById(R.id.loadBtn);
        this.multiplayerButton = (ImageButton) findViewById(R.id.btnMulti);
        this.settingsButton = (ImageButton) this.findViewById(R.id.settingsBtn);
        this.statsButton = (ImageButton) findViewById(R.id.statsBtn);
        this.helpButton = (ImageButton) findViewById(R.id.helpBtn);
        
        this.copyrightView = (TextView) findViewById(R.id.copyTextView);
        
        this.leaderboardButton = (ImageButton) findViewById(R.id.leaderboardBtn);
        
        // The friend-invite switch comes from the app's dynamic config, with true as the default
        // if reading it fails.
        boolean showFriendInvite = true;
	    CribbageApp app = (CribbageApp) getApplicationContext();
        try {
        	showFriendInvite = app.getDynamicConfig().SHOW_FRIEND_INVITE;
        } catch (Exception ignore) {}

        logHome("setupResources showFriendInvite:" + showFriendInvite);
	}


	/**
	 * Brings four local databases to their current schema using the SQLite user version: saves to
	 * 6, stats and achievements to 5, game replay to 2. Each step runs only when its stored
	 * version is lower, so repeat calls do little. An SQLiteException stops the remaining steps,
	 * and every database is closed in finally.
	 */
	private void upgradeDatabases() {
        SQLiteDatabase db = null;
        SQLiteDatabase statsDb = null;
        SQLiteDatabase achievementsDb = null;
        SQLiteDatabase replayDb = null;
        
		try {
			db = this.openOrCreateDatabase("db_saves", MODE_PRIVATE, null);
	        statsDb = this.openOrCreateDatabase("db_stats", MODE_PRIVATE, null);
	        achievementsDb = this.openOrCreateDatabase("db_achievements", MODE_PRIVATE, null);
	        replayDb = this.openOrCreateDatabase("db_gamereplay", MODE_PRIVATE, null); 
        
	    	int dbVersion = db.getVersion();
	    	int dbStatsVersion = statsDb.getVersion();
	    	int dbAchievementsVersion = achievementsDb.getVersion();
	    	int dbReplayVersion = replayDb.getVersion();
	        
	    	logHome("*** Verify Local DB Versions current value of saves:" + dbVersion + " stats:" + dbStatsVersion + " ach:" + dbAchievementsVersion + " gr:" + dbReplayVersion);
	    	
	    	if (dbVersion < 6) { //Save Database
            	// A new database gets the full current saves table at once; its version 0 then
            	// skips the per-version column additions below.
            	db.execSQL("CREATE TABLE IF NOT EXISTS saves (saveId INTEGER PRIMARY KEY, name VARCHAR,state INTEGER, diffLevel INTEGER, myDeal INTEGER, myTotal INTEGER, yourTotal INTEGER, myPrevTotal INTEGER, yourPrevTotal INTEGER, cardsPlayed INTEGER, numCardsInPlay INTEGER, userCardsPlayed INTEGER, playTotal INTEGER, peggingTotal INTEGER, highPeg INTEGER, handTotal INTEGER, highHand INTEGER, count28 INTEGER, count29 INTEGER, deckCutPosition INTEGER, actionState INTEGER, p0playText VARCHAR, p1playText VARCHAR, buttonText VARCHAR, playedCards VARCHAR, inPlayCards VARCHAR, cutCard VARCHAR, myCards VARCHAR, yourCards VARCHAR, myDiscards VARCHAR, yourDiscards VARCHAR, userAutoPeg INTEGER, allowMug INTEGER, lastButtonText VARCHAR, maxManualMove INTEGER, hintEnabled INTEGER, gameReplayDeckID INTEGER DEFAULT 0, oppPeggingTotal INTEGER DEFAULT 0  );");
            	
       			// Probes for the userAutoPeg column. Selecting a missing column throws
       			// SQLiteException, which leaves cur null and hasCol false. A table lacking it gets
       			// four columns and version 2 as an intermediate step.
       			boolean hasCol = false;
    			Cursor cur = null;
       			try {
           			cur = db.query("saves", new String[]{"userAutoPeg"}, null, null, null, null, null);
        		} catch (SQLiteException e) {
        		} finally {
    		    	if (cur != null) {
    		    		try {
    		    			cur.close();
    		    		} catch (Exception IGNORE) {}
    		    		hasCol = true;
    		    	}
    		    }
    			if (!hasCol) {
        			try {
        	        	// insert code to take the existing database
        				db.execSQL("ALTER TABLE saves ADD COLUMN userAutoPeg INTEGER DEFAULT 1;");
        				db.execSQL("ALTER TABLE saves ADD COLUMN allowMug INTEGER DEFAULT 0;");
        				db.execSQL("ALTER TABLE saves ADD COLUMN lastButtonText VARCHAR;");
        				db.execSQL("ALTER TABLE saves ADD COLUMN maxManualMove INTEGER DEFAULT 0;");
            			db.setVersion(2);	            			
            		} catch (Exception ex) {
            			ex.printStackTrace();
            		}
    	        }
            
        		// Versions 1 to 5 get each later column once. A column that already exists makes
        		// ALTER fail, and that failure is ignored. For example, version 4 adds only
        		// gameReplayDeckID and oppPeggingTotal.
        		if (dbVersion > 0 && dbVersion < 6) {
        			if (dbVersion < 3) {
        				try {
        					db.execSQL("ALTER TABLE saves ADD COLUMN hintEnabled INTEGER DEFAULT 0;");
	        			} catch (Exception ignored) {}
        				
                	}
        			if (dbVersion < 5) {
        				try {
        					db.execSQL("ALTER TABLE saves ADD COLUMN gameReplayDeckID INTEGER DEFAULT 0;");
	        			} catch (Exception ignored) {}
                	}
        			if (dbVersion < 6) {
        				try {
        					db.execSQL("ALTER TABLE saves ADD COLUMN oppPeggingTotal INTEGER DEFAULT 0;");
	        			} catch (Exception ignored) {}
                	}
        		}
            
        		db.setVersion(6);	            			
	        }
       		// Runs when either the stats or the achievements database is behind, and brings both
       		// to version 5.
       		if (dbStatsVersion < 5 || dbAchievementsVersion < 5) { //Stats & Uploads
           		//Create if non-existent
           		statsDb.execSQL("CREATE TABLE IF NOT EXISTS stats (statId INTEGER PRIMARY KEY, uploaded INTEGER, opponentId INTEGER, opponentType INTEGER, opponentScore INTEGER, score INTEGER, twentyeight INTEGER, twentynine INTEGER, highPeg INTEGER, highHand INTEGER, won INTEGER, skunk INTEGER, xskunk INTEGER, skunked INTEGER, xskunked INTEGER, dt DATETIME, winLossStreak INTEGER, GUID VARCHAR, hg VARCHAR  );");
           		statsDb.execSQL("CREATE TABLE IF NOT EXISTS stats_local (statId INTEGER PRIMARY KEY, opponentType INTEGER, totalPlayed INTEGER, wins INTEGER, losses INTEGER, highHand INTEGER, highPeg INTEGER, twentyeight INTEGER, twentynine INTEGER, skunk INTEGER, xskunk INTEGER, skunked INTEGER, xskunked INTEGER, dt DATETIME, winLossStreak INTEGER NOT NULL DEFAULT 0  );");
           		statsDb.execSQL("CREATE TABLE IF NOT EXISTS stats_unfin (unfinId INTEGER PRIMARY KEY, type INTEGER, dt DATETIME, GUID VARCHAR, hg VARCHAR );");

            	// Existing stats databases below version 3 gain winLossStreak, and below version 5
            	// the GUID and hg columns. New databases get them from the CREATE statements.
            	if (dbStatsVersion > 0) {
                	if (dbStatsVersion < 3) {
                		try {
                			statsDb.execSQL("ALTER TABLE stats_local ADD COLUMN winLossStreak INTEGER NOT NULL DEFAULT 0");
    	            		statsDb.execSQL("ALTER TABLE stats ADD COLUMN winLossStreak INTEGER NOT NULL DEFAULT 0");
                		} catch (SQLException e) {
                			e.printStackTrace();
                		}
                	}
                	if (dbStatsVersion < 5) {
                		try {
		                	statsDb.execSQL("ALTER TABLE stats ADD COLUMN GUID VARCHAR");
		                	statsDb.execSQL("ALTER TABLE stats ADD COLUMN hg VARCHAR");
		                	statsDb.execSQL("ALTER TABLE stats_unfin ADD COLUMN GUID VARCHAR");
		                	statsDb.execSQL("ALTER TABLE stats_unfin ADD COLUMN hg VARCHAR");
                		} catch (SQLException e) {
                			e.printStackTrace();
                		}
                	}
            	}
            	statsDb.setVersion(5);
	        	
	        	//init first stat: computer rows when the table is empty, a multiplayer row when none exists
            	boolean insertStat = true;
            	// A failed query leaves both flags true, so all four rows are inserted. A row
            	// exists when moveToFirst lands on it, which isFirst then reports.
            	boolean onlyPractice = true;
            	Cursor statsCur = null;
           		try {
           			statsCur = statsDb.query("stats_local", new String[]{"statId"}, null, null, null, null, null);
           		} catch(Exception ex) {
           			ex.printStackTrace();
           		}
           		if (statsCur != null) {
           			try {
               			statsCur.moveToFirst();
               			if (statsCur.isFirst()) {
               				insertStat = false;
               				Cursor statsCur2 = statsDb.query("stats_local", new String[]{"statId"}, "opponentType=" + OpponentType.HUMAN.ordinal(), null, null, null, null);
               				if (statsCur2 != null) {
               					try {
	               					statsCur2.moveToFirst();
	               					if (statsCur2.isFirst()) {
	               						onlyPractice = false;
	               					}
               					} finally {
               						try {
               							statsCur2.close();
               						} catch (Exception ignored) {}
               					}
               				}
               			}                			
               		} finally {
               			try {
               				statsCur.close();
               			} catch (Exception ignored) {}
               		}
            	} 
               	// One ContentValues is reused: only opponentType changes between inserts, so every
               	// row starts with zero totals and the same timestamp.
               	if (insertStat || onlyPractice) {
               		try {
                   		ContentValues values = new ContentValues();
                   		values.put("totalPlayed", 0);
                   		values.put("wins", 0);
                   		values.put("losses", 0);
                   		values.put("twentyeight", 0);
                   		values.put("twentynine", 0);
                   		values.put("skunk", 0);
                   		values.put("xskunk", 0);
                   		values.put("skunked", 0);
                   		values.put("xskunked", 0);
                   		values.put("highHand", 0);
                   		values.put("highPeg", 0);
                   		values.put("winLossStreak", 0);
                   		values.put("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
               			if (insertStat) {
	            			values.put("opponentType", Integer.valueOf(OpponentType.COMPUTER_STANDARD.ordinal()));
	                   		statsDb.insertOrThrow("stats_local", null, values);
	                   		values.put("opponentType", Integer.valueOf(OpponentType.COMPUTER_CHALLENGING.ordinal()));
	                   		statsDb.insertOrThrow("stats_local", null, values);
	                   		values.put("opponentType", Integer.valueOf(OpponentType.COMPUTER_BRUTAL.ordinal()));
	                   		statsDb.insertOrThrow("stats_local", null, values);
               			}
               			values.put("opponentType", Integer.valueOf(OpponentType.HUMAN.ordinal()));
               			statsDb.insertOrThrow("stats_local", null, values);
               		} catch (Exception ex) {
               			ex.printStackTrace();
               		}        
            	}

	        	// Both achievement tables are created if missing; no column migrations exist for
	        	// them.
	        	achievementsDb.execSQL("CREATE TABLE IF NOT EXISTS achievements (achievementId INTEGER PRIMARY KEY, earnedCount INTEGER, dtFirstEarned DATETIME, dtLastEarned DATETIME, useCountFirstEarned INTEGER, useCountLastEarned INTEGER  );");
	        	achievementsDb.execSQL("CREATE TABLE IF NOT EXISTS achievements_upload (GUID VARCHAR PRIMARY KEY, hg VARCHAR, achievementId INTEGER, dt DATETIME, useCount INTEGER  );");
	        	achievementsDb.setVersion(5);
        	}
     		// Version 1 gets the five new columns. Version 0 drops any leftover table and creates
     		// it fresh.
     		if (dbReplayVersion < 2) { //Game Replay Deck Saves
     			logHome("**** Creating game replay db ****");
    			
				if (dbReplayVersion > 0) {
     				try {
						replayDb.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN cutPosition INTEGER");
						replayDb.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN peggingTotal INTEGER");
						replayDb.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN handTotal INTEGER");
						replayDb.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN oppPeggingTotal INTEGER");
						replayDb.execSQL("ALTER TABLE gamereplay_deck_saves ADD COLUMN oppHandTotal INTEGER");
     				} catch (SQLException ex) {
     					ex.printStackTrace();
     				}
     			} else {
     				replayDb.execSQL("DROP TABLE IF EXISTS gamereplay_deck_saves;");
     			}
     			
   				String sql = "CREATE TABLE IF NOT EXISTS gamereplay_deck_saves (dt DATETIME, deck VARCHAR, cutPosition INTEGER, peggingTotal INTEGER, handTotal INTEGER, oppPeggingTotal INTEGER, oppHandTotal INTEGER  );";
            	replayDb.execSQL(sql);

     			replayDb.setVersion(2);
     		}
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception ignored) {}
			}
			if (statsDb != null) {
				try {
					statsDb.close();
				} catch (Exception ignored) {}
			}
			if (achievementsDb != null) {
				try {
					achievementsDb.close();
				} catch (Exception ignored) {}
			}
			if (replayDb != null) {
				try {
					replayDb.close();
				} catch (Exception ignored) {}
			}
		}
	}



	/**
	 * Records an unfinished-game marker, type 0 when isStart and 1 otherwise, with a random 32-hex
	 * GUID and a SHA-1 check value. Then it triggers an upload when play is allowed. If the hash
	 * cannot be made, nothing is stored. Synchronized with processUnfinStats on this activity.
	 */
	protected synchronized void insertUnfinStat(boolean isStart) {
		logHome("**** Inserting Unfinished Stat with isStart:" + isStart + " ****");
		
		String guid = UUID.randomUUID().toString().replace("-", "");
		String hg;
		try {
			// The check value is the SHA-1 of the GUID followed by the hex form of
			// CribbageApp.scrambleKey.
			hg = CryptoUtils.generateSHA1(guid + CryptoUtils.toHex(CribbageApp.scrambleKey, true), true);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		SQLiteDatabase statsDb = null;
		try {
			statsDb = this.openOrCreateDatabase("db_stats", MODE_PRIVATE, null);

			ContentValues values = new ContentValues();
			values.put("type", isStart ? 0 : 1);
			values.put("dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			values.put("GUID", guid);
			values.put("hg", hg);
			statsDb.insert("stats_unfin", null, values);
			
			if (this.playAllowed) {
				processUnfinStats();
			}
		} catch (SQLiteException se) {
			se.printStackTrace();
		} finally {
			if (statsDb != null) {
				try {
					statsDb.close();
				} catch (Exception ignored) {}
			}
		}
	}
	
	/**
	 * Builds a Stat from the app context and device id and hands it to UnfinishedStatsUploadTask.
	 * Memory errors are caught, so a failed launch only skips this upload.
	 */
	protected synchronized void processUnfinStats() {
		if (this.playAllowed) {
    		Stat stat = new Stat(getApplicationContext(), true, this.deviceUuid, this.playAllowed);
    		try {
				new UnfinishedStatsUploadTask().execute(stat);
    		} catch( OutOfMemoryError OOM) {
    			OOM.printStackTrace();
    			System.gc();
    		} catch( Exception ex) {
    			ex.printStackTrace();
    		}
		}
	}
	
	/**
	 * Online, ShowStatsActivity loads the stats itself and gets myStats as true. Offline, every
	 * stats_local row becomes a map that is passed as the myStats extra. An empty table shows a
	 * toast, and a failed read shows nothing.
	 */
	protected void showStatsData() {
		SQLiteDatabase statsDb = null;

		try {
    		if (isNetworkConnected()) {
    			Intent intent = new Intent(getApplicationContext(), ShowStatsActivity.class);
    	    	intent.putExtra("myStats", Boolean.valueOf(true));
    	        startActivity(intent);
    		} else {
        		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>> ();
        		String[] cols = null;
        		Cursor statsCur = null;
        		try {
                    statsDb = this.openOrCreateDatabase("db_stats", MODE_PRIVATE, null);
               		statsCur = statsDb.query("stats_local", cols, null, null, null, null, null);
               		if (statsCur == null) {
                		Toast.makeText(getApplicationContext(), "You currently have no stats.", Toast.LENGTH_SHORT).show();
               		} else {
    	           		statsCur.moveToFirst();
    	            	if (statsCur.isFirst()) {
    	            		do {
    	        				String[]columnNames = statsCur.getColumnNames();
    	            			HashMap<String, Object> map = new HashMap<String, Object>();
    	            			for (int i = 0; i < columnNames.length; i++) {
    	            				if (columnNames[i].equals("dt")) {
    	            					map.put(columnNames[i], statsCur.getString(i));
    	            				} else {
    	            					map.put(columnNames[i], statsCur.getInt(i));
    	            				}
    	            			}
    	            			
    	            			int oppType = (Integer)map.get("opponentType");
    	                    	float wins = (Integer)map.get("wins");
    	                    	float losses = (Integer)map.get("losses");
    	                    	Integer combined = 0;
    	                    	if (wins > 0 || losses > 0) {
    	                    		// Win percentage, truncated toward zero: 2 wins and 1 loss
    	                    		// give 66, and 3 and 1 give 75. With no games it stays 0, so
    	                    		// there is no division by zero.
    	                    		combined = (int) (wins / (wins + losses) * 100);
    	                    	}
    	                    	map.put("percent", combined);
    	                    	
    	            			// opponentType 0, 1 and 2 are labelled by computer difficulty, and
    	            			// any other value as Multiplayer.
    	            			String diffText = "Total for " + (oppType == 0 ? "Standard" : (oppType == 1 ? "Challenging" : (oppType == 2 ? "Brutal" : "Multiplayer")));
    	            			
    	            			map.put("diffText", diffText);
    	            			
    	            			list.add(map);
    		               } while (statsCur.moveToNext());
    		               
    					   Intent intent = new Intent(this.getApplicationContext(), ShowStatsActivity.class);
    					   intent.putExtra("myStats", list);
    				       startActivity(intent);
    	            	} else {
                    		Toast.makeText(getApplicationContext(), "You currently have no stats.", Toast.LENGTH_SHORT).show();
    	            	}
               		}
        		} catch (Exception e) {
        			e.printStackTrace();
        		} finally {
        			if (statsCur != null) {
        				try {
        					statsCur.close();
        				} catch (Exception ignored) {}
        			}
        		}
    		}
		} finally {
			if (statsDb != null) {
				try {
					statsDb.close();
				} catch (Exception ignored) {}
			}
		}
	}

	protected void displayPurchaseMessage(boolean upgrade) {
        if (upgrade) {
			showDialog(10); //Upgrade
        } else {
			showDialog(11); //Purchase
        }
	}
	
	/**
	 * OK opens the store page for the online package. With no store app, startActivity throws,
	 * which leads to dialog 12.
	 */
	private Dialog createPurchaseDialog(final Context context,
			boolean upgrade) {
        this.trackPageView("/purchaseRequired");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Remove the Ads?");
		builder.setMessage("Would you like to purchase Cribbage Pro Online to remove all advertising?\n\n" +
				"Select 'OK' to go to the store, view the price and purchase now.");
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        trackPageView("/purchaseAccepted");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + "com.norrato.cribbage.online"));
		        try {
		              startActivity(intent);
		        } catch (Exception ex) {
			        trackPageView("/noMarketFound");
		        	showDialog(12);
		        }
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        trackPageView("/purchaseDeclined");
			}
		});
		return builder.create();
	}
	
	private Dialog createStoreErrorDialog(Context context) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Store Error");
		builder.setMessage("You do not appear to have a Store on this device, please contact Acme Games Co. directly for purchase options.");
		
		builder.setPositiveButton("OK", null);
		return builder.create();
	}
	
	/**
	 * Compares client and server versions field by field; the client must not be older. For client
	 * 2.6.5, a server at 2.7.0 fails on the minor number and shows dialog 13, while a server at
	 * 2.6.5 passes, and a saveLevel below 2 then shows dialog 17. A client newer than the server
	 * passes. Failures disconnect first.
	 */
	private boolean checkServerVersion(int serverMajor, int serverMinor, int serverPatch, long serverStatus) {
		boolean proceed = false;
		//Check version:
		if (this.versionMajor < serverMajor
			|| (this.versionMajor == serverMajor && this.versionMinor < serverMinor)
			|| (this.versionMajor == serverMajor && this.versionMinor == serverMinor && this.versionPatch < serverPatch)) {
			this.disconnectClient();
			this.trackPageView("/versionCheckFailed");
			showDialog(13); //update version
		} else if (serverStatus < 2) { //saveLevel incompatible
			this.disconnectClient();
			this.trackPageView("/versionCheckFailedServer");
			showDialog(17); //update server
		} else {
			proceed = true;
		}
		return proceed;
	}

	private Dialog createUpdateRequiredDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("New Update Required");
		builder.setMessage("This version must be updated to the latest release in order to login.\n\n" +
			"Select 'OK' to go to the store to update.");
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String uri = null;
				// Chromium builds go to a web store listing; other devices use the market scheme
				// with this build's package.
				if (Build.BRAND != null && "chromium".equalsIgnoreCase(Build.BRAND)	&& Build.MANUFACTURER != null && "chromium".equalsIgnoreCase(Build.MANUFACTURER)) {
					uri = "https://chrome.google.com/webstore/detail/cribbage-pro-online/EXTENSION_ID";
				} else {
					uri = "market://details?id=" + (onlineVersion ? "com.norrato.cribbage.online" : "com.norrato.cribbage");
				}
				logHome("Sending to store:" + uri);
				intent.setData(Uri.parse(uri));
		        try {
		              startActivity(intent);
		        } catch (Exception ex) {
		              ex.printStackTrace();
		        }
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder.create();
	}

	private Dialog createIncompatibleServerDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Unable to Connect");
		builder.setMessage("This version of the game is not compatible with the current server your trying to connect to.\n\nThe server will be upgraded, please try again later.");
			
		builder.setPositiveButton("OK", null);
		return builder.create();
	}

	/**
	 * Shows a server message with its links made clickable. Closing messages get a plain OK;
	 * others go on to the games list when OK is pressed. When Linkify finds a link, Visit Link
	 * disconnects and opens the first one.
	 */
	private void showServerMessage(String messageUnformatted, boolean closeConnection) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Game Server Message");
		final SpannableString messagef = new SpannableString(messageUnformatted);
		boolean hasLink = Linkify.addLinks(messagef, Linkify.ALL);
		builder.setMessage(messagef);

		if (closeConnection) {
			builder.setPositiveButton("OK", null);
		} else {
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
		            trackPageView("/multiPlayer");
		            launchGamesList(gamesPlayedToday, gold);
				}
			});	    
		}
		
		if (hasLink) {
			builder.setNeutralButton("Visit Link", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					disconnectClient();
					
                    trackPageView("/visitMessageLink");
                    URLSpan[] urls = messagef.getSpans(0, messagef.length(), URLSpan.class);
                    if (urls != null && urls.length > 0) {
	                    String url = urls[0].getURL();
				        
			            Intent intent = new Intent(Intent.ACTION_VIEW);
	                    intent.setData(Uri.parse(url));
				        try {
				              startActivity(intent);
				        } catch (Exception ex) {
				        	ex.printStackTrace();
				        }
                    }
				}
			});	    
		}
		
		AlertDialog dlg = builder.create();
		// The message TextView exists only after show(), so link clicks are enabled afterwards.
		dlg.show();
		
		((TextView)dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	public boolean isOnlineVersion() {
		return onlineVersion;
	}

	private Dialog createRegistrationSuccessDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Registration Successful");
		builder.setMessage("An email will be sent from support@game.example to the address provided.\n\n" +
			"You must activate with the link sent prior to login.\n\nIf you don't see the email, try a different email address under settings (GMail preferred).");
		
		builder.setPositiveButton("OK", null);
		return builder.create();
	}
    
	/**
	 * OK goes straight on to login dialog 6.
	 */
	private Dialog createAccountSetupDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Registration Successful");
		builder.setMessage("Your account has now been setup on this device.");
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    showDialog(6);
			}
		});
		return builder.create();
	}
	
	private Dialog createPasswordResetDialog(Context context) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Password Reset Requested");
		builder.setMessage("Your request to reset your password was successful. An email was sent to the address provided on registration with instructions to create a new password.");
		builder.setPositiveButton("OK", null);
		return builder.create();
	}

	/**
	 * Called when a new game replaces a save. Only positive streaks for the given opponent type
	 * are set to 0; values of 0 or below are left as they are.
	 */
	private void resetWinStreak(OpponentType oppType) {
    	SQLiteDatabase statsDb = null;

    	try {
    		logHome("resetWinStreak Opening stat database...");
			statsDb = this.getBaseContext().openOrCreateDatabase("db_stats", MODE_PRIVATE, null);
			statsDb.execSQL("UPDATE stats_local SET winLossStreak = 0 WHERE winLossStreak > 0 AND opponentType = " + oppType.ordinal() + ";");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (statsDb != null) {
				try {
					statsDb.close();
				} catch (Exception ignored) {}
			}
		}
	}
    
	private void showStylesPrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Board, Background & Card Styles");
		builder.setMessage("Have you seen the different game boards, backgrounds & card styles and themes? They are now all free!");
		
		builder.setPositiveButton("View Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        trackPageView("/settings");
		        Intent intent = new Intent(HomeActivity.this, Preferences.class);
		        intent.putExtra("launch_styles", true);
		        startActivity(intent);
			}	    
		});
		builder.setNegativeButton("Maybe Later", null);
		builder.show();
	}

	/**
	 * Offered to new players from onResume. Tutorial stores the Standard difficulty and opens a
	 * game with the help overlay; each choice is reported to analytics.
	 */
	private void showWelcomePrompt() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Welcome to Cribbage Pro");
		builder.setMessage("Would you like to view a Tutorial while you play your first game or read an Overview on how to play cribbage?");
		
		builder.setNeutralButton("Overview", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Analytics
				trackEvent("GAME", "ACCEPT", "OVERVIEW_READ", 0, false);
		        trackPageView("/helpAbout/Overview");

		        Intent intent = new Intent(HomeActivity.this, HelpAboutActivity.class);
		        intent.putExtra("launch_overview", true);
		        startActivity(intent);
			}
		});
		builder.setPositiveButton("Tutorial", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Analytics
				trackEvent("GAME", "ACCEPT", "OVERVIEW_TUTORIAL", 0, false);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.super.getBaseContext());
		        Editor editor = prefs.edit();
		        editor.putString("difficulty_preference", "0");
				editor.apply();        
				
				Intent intent = new Intent(HomeActivity.this, CribbagePro.class);
		        intent.putExtra("show_game_help_overlay", true);
				intent.putExtra("diff", "0");
				startActivity(intent);
			}
		});
		
		builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//Analytics
				trackEvent("GAME", "DECLINE", "OVERVIEW_PROMPT", 0, false);
			}
		});
		builder.show();

		//Analytics
		trackEvent("GAME", "SHOW", "OVERVIEW_PROMPT", 0, false);
	}
		
	/**
	 * Debug log tag shared by this screen and its tasks.
	 */
	private void logHome(String msg) {
		Log.d("CribbagePro_Home", msg);
	}

	private void logError(String msg, Throwable e) {
		Log.d("CribbagePro_Home", msg, e);
	}
	
	/**
	 * Logs in to the multiplayer server off the UI thread. It fetches an auth token, derives a
	 * hashed password, then calls connection.login() until a callback marks the login done or 30
	 * seconds pass. Connection callbacks are forwarded as messages to the handler, and
	 * handleServerMessage completes a successful login.
	 */
	private class LoginTask extends AsyncTask<String, Integer, Long> implements LoginHandler {	
		private Activity activity;
		private String userName;
		private String password;
		private ProgressDialog progress;
		/**
		 * Set when an outcome is known: success, a server message, a definite failure or a user
		 * cancel. onPostExecute treats a run that ends without it as a network failure.
		 */
		private boolean loginDone;
		/**
		 * True until the token phase ends; disconnect callbacks are ignored while it is true.
		 */
		private boolean connecting = true;
		
		/**
		 * True while a login() call awaits its answer; clearing it lets the loop try again.
		 */
		protected boolean loginAttempted;
		
		private int failureCode; // 0 - no errors, 1 - bad password, 2 - activation issue, 3 - account templock, 4 - server timeout, 10 - Facebook account not linked
		
		/**
		 * Message codes: 2 logged in, 3 login failed with a reason, 4 disconnected with a forced
		 * flag and a reason, 5 server message with six values. Built with the no-argument
		 * constructor, it belongs to the looper of the thread that creates the task, here the UI
		 * thread of the dialog click.
		 */
		Handler handler = new Handler() { 
	        @Override 
	        public void handleMessage(Message msg) { 
	            switch (msg.what) { 
		            case 2:
		            	setLogin();
		            	break;
		            case 3:
		            	setLoginFailed((String) msg.obj);
		            	break;
		            case 4:
		            	Object[] disconnData = (Object[]) msg.obj;
		            	setDisconnected(((Boolean)disconnData[0]).booleanValue(), (String)disconnData[1]);
		            	break;
		            case 5:
		            	Object[] messageData = (Object[]) msg.obj;
		            	handleServerMessage((String)messageData[0], (String)messageData[1], ((Long)messageData[2]).longValue(), (Date)messageData[3], ((Long)messageData[4]).longValue(), ((Double)messageData[5]).doubleValue());
		            	break;
	            } 
	            super.handleMessage(msg); 
	        } 
	    }; 
	    
		public LoginTask(Activity activity, String userName, String password) {
			this.activity = activity;
			this.userName = userName;
			this.password = password;

			loginDone = false;
	    	connecting = true;
	    	loginAttempted = false;
	    	
	    	failureCode = 0;
		}
				
		@Override
		protected void onPreExecute() {
	    	connecting = true;
	    	loginAttempted = false;
	    	
	    	// Pressing back marks the login done with reason USER, which shows no failure message,
	    	// closes the progress dialog, and cancels the task.
	    	if (this.progress == null) {
	    		this.progress = ProgressDialog.show(activity, null, "Authorizing...");
	    		this.progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
	                @Override
			        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		        	loginDone = true;
	    		        	loginFailed("USER");
	    		        	
	    		        	dismissProgress();
		
	    		        	cancel(true);
	                    }	                    
	                    return false;
	                }
			    }); 
	    	}
		}
		
		@Override
		protected void onProgressUpdate(final Integer... items) {
			if (this.progress != null) {
				this.progress.setMessage("Processing Login...");
			}
		}

		@Override
		protected Long doInBackground(String... params) {
			boolean fromFacebook = "FBLogin".equals(params[0]);
			long startTime = System.currentTimeMillis();
			// A login started from a fresh dialog click already has a connection; one is created
			// here only if none exists.
			if (connection == null) {
				log("LoginTask - Creating New Connection...");
				connection = new ConnectionHandler(2);
			}
			this.loginDone = false;
			connection.setLoginHandler(this);
			
			// Any earlier session is dropped before the new login.
			if (connection.isConnected()) {
				try {
					connection.disconnect();
		    	} catch (Exception ignored) {
		    	}
			}
			
			this.failureCode = 0;
			
			CribbageApp cApp;
			String encodedToken = null;
			// Token errors map to failure codes 3, 1, 2 (or 10 for an unlinked Facebook account)
			// and 4, and each of them ends the login. With no network, encodedToken stays null and
			// the run ends without loginDone, which onPostExecute reports as unavailable.
			if (isNetworkConnected()) {
				try {
		        	cApp = (CribbageApp) this.activity.getApplicationContext();
					encodedToken = AuthTokenFetcher.getToken(playerId, password, cApp.isOnlineVersion(), cApp.getUseCount(), cApp.getSdkInt(), fromFacebook, cApp.getUUID());
        		} catch(AccountTempLockException ex) {
    				loginDone = true;
    				failureCode = 3;
        		} catch(InvalidPasswordException ex) {
    				loginDone = true;
    				failureCode = 1;
        		} catch(AccountNotActiveException ex) {
    				loginDone = true;
    				failureCode = 2;
    				if (fromFacebook && ex.getErrorCode() > 0) {
    					failureCode = 10;
    				}
        		} catch(SocketTimeoutException ex) {
    				loginDone = true;
    				failureCode = 4;
        		}
			}
			log("LoginTask - login failureCode:" + this.failureCode);
			
			if (encodedToken != null && this.failureCode == 0) {
				//System Hash:
				String hashValue;
				publishProgress(1);
				
				System.gc();
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {}
				
				try {
					// The session password is the SHA-1 of the password's SHA-1 (over its UTF-8
					// bytes) joined with the server token; all four credentials are set on the
					// connection before any attempt.
					hashValue = CryptoUtils.generateSHA1(CryptoUtils.generateSHA1(this.password.getBytes("UTF-8"), true) + encodedToken, true);
					
					connection.setUserName(this.userName);
					connection.setBasePassword(this.password, fromFacebook);
					connection.setPassword(hashValue);
					connection.setEncToken(encodedToken);
				} catch (Exception ex) {
					ex.printStackTrace();
					return -1L;
				}
				
				this.loginAttempted = false;
				this.connecting = false;
		    	// Polls until loginDone or 30 s. Iteration 0 tries at once; later ones sleep 2.5 s
		    	// and retry only if a failure or disconnect cleared loginAttempted. At iteration
		    	// 10, after about 22.5 s of waiting, it disconnects, resets the credentials and
		    	// sets i back to 1, so one more attempt fits before the limit.
		    	for(int i = 0; !loginDone && (System.currentTimeMillis() - startTime < 30000); i++) {
		    		if (connection == null) {
		    			break;
		    		}
		    		
		           if (i > 0) {
		    			if (i >= 10) {
			                try {
			    				connection.disconnect();
			    			} catch (Exception ignored) {}
		    				
		    				connection.setUserName(this.userName);
		    				connection.setBasePassword(this.password, fromFacebook);
		    				connection.setPassword(hashValue);
		    				connection.setEncToken(encodedToken);
		    				
		    				this.loginAttempted = false;
		    				i = 1;
		    			}
		    			System.gc();
		    			try {
		    				Thread.sleep(2500);
		    			} catch (InterruptedException e) {}
			        }
		           try {
				        // No attempt starts while offline or once the activity is finishing; the
				        // loop just waits out the limit.
				        if (isNetworkConnected() && !this.loginAttempted && !loginDone && !this.activity.isFinishing()) {
				        	this.loginAttempted = true;
				        	try {
					        	log("LoginTask - Attempting a login...");
					        	connection.setLoginHandler(this);
					        	connection.login();
					        	
		       			} catch (Exception e) {
		       				log("LoginTask - Login Failed!", e);
		    		    	this.loginAttempted = false;
		    		    	
		    		    	// An IllegalStateException from login() is answered by disconnecting
		    		    	// and waiting 250 ms, so the next pass can connect again; other errors
		    		    	// are only printed.
		    		    	if (e instanceof IllegalStateException) {
		    		    		try {
		    		    			log("LoginTask - Attempting to disconnect before next login...");
		    	    				connection.disconnect();
		    	    				
		    	    				try {
		    	    					Thread.sleep(250);
		    	    				} catch (InterruptedException ignored) {}
					        	} catch (Exception ignored) {
					        	}
		    		    		
		    		    	} else {
		    		    		e.printStackTrace();
		    		    	}
		       			}
			    	}
			    } catch (Exception ex) {
			    	ex.printStackTrace();
		       	}
			    	
		    	long current = System.currentTimeMillis();
		    	if (!(current - startTime < 30000)) {
		    		break;
		    	}
		    }
			}
		    
			return 1L;
		}
		
		/**
		 * A run that did not finish, or an activity that is finishing, drops the connection, and
		 * only the unfinished case shows a toast. Otherwise a non-zero failure code shows its
		 * message: code 10 goes to Facebook linking, and codes 1 and 3 add Forgot Password.
		 * Success needs nothing here, because handleServerMessage has already acted.
		 */
		protected void onPostExecute(Long result) {
	    	if (!this.loginDone || HomeActivity.this.isFinishing()) {
	        	try {
					connection.disconnect();
	        	} catch(Exception ex) {
	        		ex.printStackTrace();
	        	}
		    	connection = null;
		    	this.dismissProgress();
		    	
				if (!this.loginDone) {
					Toast.makeText(this.activity.getApplicationContext(), "The server or your network is currently unavailable.", Toast.LENGTH_SHORT).show();
				}
		    	activity = null;
			} else {
	        	try {

			        if (failureCode != 0) {
			        	this.dismissProgress();
			        	
			        	if (failureCode == 10) {
			        		promptFacebookAssociation();
			        	} else {
			        		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
							builder.setTitle("Login Failed");
							
							String errorMsg = "Failed to login. Ensure Internet connection is active and try again later.";
							if (failureCode == 1) {
								errorMsg = "Your login failed due to an invalid password.\n\nPasswords are case sensitive.\n\nTo reset your password, select 'Forgot Password'.\n\n" +
		        						"If using Facebook to login, make sure you have Cribbage Pro authorized in your Facebook apps list.";
					
								// A bad password with a live Facebook token also logs Facebook
								// out, so the next attempt does not reuse the token.
								AccessToken token = AccessToken.getCurrentAccessToken();
								if (token != null && token.getUserId() != null && !token.isExpired()) {
									log("Logging out of FB due to failed login.");
									LoginManager.getInstance().logOut();
								}
							} else if (failureCode == 2) {
								errorMsg = "Your login failed. Make sure that your account has been activated with the email sent on registration and try again later.";
							} else if (failureCode == 3) {
								errorMsg = "Your login failed because of too many failed login attempts. Please wait a few minutes and try again.\n\nTo reset your password, select 'Forgot Password'.";
							} else if (failureCode == 4) {
								errorMsg = "Your login failed because the game was unable to contact the server. Please check your connection stability and performance, and try again later.";
							}
							
							builder.setMessage(errorMsg);
							
							builder.setPositiveButton("OK", null);
							if (failureCode == 1 || failureCode == 3) {
								builder.setNeutralButton("Forgot Password", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										resetPassword(new Player(playerId, null, null, null, deviceUuid, null));
									}
								});		
							}
							
							builder.show();
			        	}
			        }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Safe against a dialog that is already closed or a window that is gone; progress is
		 * nulled so a second call does nothing.
		 */
		private void dismissProgress() {
	    	try {
				if (this.progress != null) {
		            try {
		            	this.progress.dismiss();
		    		} catch (Exception ex) {
		    			ex.printStackTrace();
		    		}
	        		this.progress = null;
				}
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
		}
		
		/**
		 * Called by the connection; only disconnects during a pending attempt after the token
		 * phase are forwarded to the handler.
		 */
		public void disconnected(boolean droppedForced, String reason) {
			if (!this.connecting && this.loginAttempted) {
				Message message = new Message(); 
				message.what = 4;
				message.obj = new Object[]{Boolean.valueOf(droppedForced), reason};
				handler.sendMessage(message);
			}
		}
		
		/**
		 * Reopens the loop for another attempt.
		 */
		public void setDisconnected(boolean droppedForced, String reason) {
			if (this.loginAttempted) {
		    	this.loginDone = false;
		    	this.loginAttempted = false;
			}
		}

		/**
		 * Runs on the caller's thread, not through the handler, and ends the loop as done.
		 */
		public void reconnected() {
			loginDone = true;
			this.loginAttempted = false;
		}
		
		/**
		 * Forwarded to the UI thread, where setLogin ends the loop as done.
		 */
		public void loggedIn() {
			Message message = new Message(); 
			message.what = 2; 
			handler.sendMessage(message); 
		}
		
		public void setLogin() {
			this.loginDone = true;
			this.loginAttempted = false;
		}

		public void incomingChat(String message) {
		}

		public void notifyPM(long fromId, int type, String fromName, String subject, String body, long readThresholdSeconds) {
		}

		public void notifyInvite(long gameId, int skillLevel, String challengerName, int lenString) {
			
		}

		/**
		 * Forwarded only while an attempt is pending, so failures after completion or a cancel are
		 * dropped.
		 */
		public void loginFailed(String excp) {
			if (loginAttempted) {
				Message message = new Message(); 
				message.what = 3; 
				message.obj = excp; 
				handler.sendMessage(message); 
			}
		}
		
		/**
		 * Ends the login as done and disconnects. A null reason shows a generic toast, USER (the
		 * back key) shows nothing, and Login Refused is replaced with a fuller explanation; any
		 * other text is shown as sent.
		 */
		public void setLoginFailed(String excp) {
			if (this.loginAttempted) {
				this.loginDone = true;
				this.loginAttempted = false;
		    	
				dismissProgress();
				
		        try {
		        	connection.disconnect();
		        } catch(Exception IGNORE) {}
		        
		        if (excp == null || excp.equals("USER")) {
		        	if (excp == null) {
			        	Toast.makeText(activity.getApplicationContext(), "Failed to login, try again later.", Toast.LENGTH_SHORT).show();
		        	}
		        } else {
		        	if (excp.equalsIgnoreCase("Login Refused")) {
						excp = "Your login was refused. Verify your username, password and that your account has been activated with the email sent on registration or try again later.";
		        	}
		        	
		            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		            builder.setTitle("Login Failed");
		            builder.setMessage(excp);
		            builder.setPositiveButton("OK", null);
		            builder.show();
		        }
			}
		}

		@Override
		public void log(String msg) {
			HomeActivity.this.logHome("CribbagePro_Login:" + msg);
		}
		
		public void log(String msg, Throwable ex) {
			HomeActivity.this.logError("CribbagePro_Login:" + msg, ex);
		}
		
		/**
		 * Stores gold directly on the calling thread, without going through the handler.
		 */
		public void goldUpdate(double gold, double goldRecd) {
			HomeActivity.this.gold = gold;
		}

		/**
		 * Wraps the six values into one message so they are handled together on the UI thread.
		 */
		public void serverMessage(String serverVersion, String serverMessage, long gamesPlayed, Date launched, long saveLevel, double gold) {
			log("Login got serverMessage...");
			Message message = new Message(); 
			message.what = 5; 
			message.obj = new Object[]{serverVersion, serverMessage, Long.valueOf(gamesPlayed), launched, Long.valueOf(saveLevel), Double.valueOf(gold)}; 
			handler.sendMessage(message); 
		}

 		/**
 		 * Completes a login on the UI thread. It stores games played and gold, acknowledges the
 		 * login, and checks versions. A passing check opens the games list, or shows the server
 		 * message first; a message starting with !! is shown and the connection closed.
 		 * serverVersion must have three dot-separated numbers.
 		 */
 		private void handleServerMessage(String serverVersion, String serverMessage, long gamesPlayed, Date launched, long saveLevel, double gold) {
			this.loginAttempted = false;
	    	this.loginDone = true;
			
			log("Login processing setServerMessage...");
			
			String[] versions = serverVersion.split("\\.");
			int serverMajor = Integer.parseInt(versions[0]);
			int serverMinor = Integer.parseInt(versions[1]);
			int serverPatch = Integer.parseInt(versions[2]);
			
			gamesPlayedToday = gamesPlayed;
			HomeActivity.this.gold = gold;
			
		    this.dismissProgress();
			
			// A connection cleared in the meantime, for example by onPostExecute, only gets
			// another disconnect.
			if (connection != null) {
				connection.sendLoginAck();
				
				boolean proceed = checkServerVersion(serverMajor, serverMinor, serverPatch, saveLevel);
				if (proceed && serverMessage != null && serverMessage.length() > 0) {
					// A leading "!!" marks a message that closes the connection
					if (serverMessage.startsWith("!!")) {
						serverMessage = serverMessage.substring(2);
						showServerMessage(serverMessage, true);
						
						disconnectClient();	        	
					} else {
						showServerMessage(serverMessage, false);
					}
				} else if (proceed) {
		            trackPageView("/multiPlayer");
		            launchGamesList(gamesPlayed, gold);
				} else {
					//Disconnect
					if (!proceed) {
						disconnectClient();
					}
				}
			} else {
				disconnectClient();
			}
		}

	}

	
	/**
	 * Shows dialog 16 after a successful reset. Failures show a toast unless the activity is
	 * finishing.
	 */
	private class PasswordResetTask extends ResetPasswordTask {
		public PasswordResetTask(Activity activity) {
			super(activity);
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if (result && !HomeActivity.this.isFinishing()) {
	            Log.d("CribbagePro_PassReset","Password Reset completed.");
	            HomeActivity.this.showDialog(16); //Password Reset Successful
			} else {
	            Log.d("CribbagePro_PassReset","Password Reset failed!");
	        	
	        	if (!HomeActivity.this.isFinishing()) {
	        		Toast.makeText(this.activity, "Password recovery failed, please try again later.", Toast.LENGTH_SHORT).show();
	        	}
			}
		}
	}
	
	/**
	 * Succeeds when a player with a positive id comes back while the activity is alive. It adopts
	 * that player's id, name, email and avatar, marks registration complete, and syncs
	 * achievements when the id changed. Success opens dialog 15, whose OK leads to login dialog 6.
	 */
	private class MainTransferRegistrationTask extends TransferRegistrationTask {
		/**
		 * Success needs this flag and the activity's registered both true; a preferences error
		 * clears both.
		 */
		boolean registered = false;
		String name;
		
		public MainTransferRegistrationTask(Activity activity, String _name) {
			super(activity);
            this.name = _name;
		}

		@Override
		public void onPostExecute(Player p) {
	    	super.onPostExecute(p);
	    	
	    	this.registered = false;
		    log("MainTransferRegistrationTask onPostExecute player:" + p);
	    	if (p != null && p.getPlayerId() > 0 && !HomeActivity.this.isFinishing()) {
	        	HomeActivity.this.registered = true;
	        	this.registered = true;
	        	
	        	long lastId = HomeActivity.this.playerId;
	        	HomeActivity.this.playerId = p.getPlayerId();
	        	HomeActivity.this.playerName = p.getName();
	        	
	        	try {
		        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.super.getBaseContext());
		        	prefs.getBoolean("registrationCompleted", false);
	
		        	Editor editor = prefs.edit();
					editor.putLong("playerId", HomeActivity.this.playerId);
					editor.putString("name_preference", HomeActivity.this.playerName);
					editor.putBoolean("registrationCompleted", HomeActivity.this.registered);
					editor.putString("email_preference", p.getEmail());
					editor.putInt("avatar_preference", p.getAvatarId());

					editor.commit();
	
					// Only a changed player id triggers fetching the achievement counts earned by
					// that account.
					if (lastId != HomeActivity.this.playerId) {
						log("New PlayerID; fetching achievements earned counts...");
						AchievementSyncTask syncTask = new AchievementSyncTask(activity.getApplicationContext(), HomeActivity.this.playerId);
						syncTask.execute();
					}
	        	} catch (Exception ex) {
	            	HomeActivity.this.registered = false;
	            	this.registered = false;
	            	ex.printStackTrace();
	        	}
	        	
	        }
			
		    if (HomeActivity.this.registered && this.registered) {
	            Log.d("CribbagePro_TransferReg","Registration completed.");
	            HomeActivity.this.showDialog(15); //Account Setup
			} else {
	            Log.d("CribbagePro_TransferReg","Registration failed!" + ":player:" + p);
	        	
	        	if (!HomeActivity.this.isFinishing()) {
	        		Toast.makeText(this.activity, "Registration failed, check username/password and try again.", Toast.LENGTH_LONG).show();
	        	}
			}
		}
	}
	
	/**
	 * Response 0 means success: the name and email are stored, and for an existing account
	 * (useExistingPlayer) its returned id replaces playerId. Codes 1 to 3 pick the failure toast,
	 * and every failure logs Facebook out.
	 */
	private class RegisterTask extends RegistrationTask {
		String name;
		String email;
		boolean useExistingPlayer;
		
		public RegisterTask(Activity activity, String _name, String _email, boolean _useExistingPlayer) {
			super(activity);
            this.name = _name;
            this.email = _email;
            this.useExistingPlayer = _useExistingPlayer;
		}

		@Override
		public void onPostExecute(Integer regResponse) {
	    	super.onPostExecute(regResponse);

	    	HomeActivity.this.registered = false;
            if (regResponse == 0 && !HomeActivity.this.isFinishing()) {
	        	HomeActivity.this.registered = true;
	        	HomeActivity.this.playerName = this.name;
        
	        	try {
		        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeActivity.super.getBaseContext());
		        	prefs.getBoolean("registrationCompleted", false);
	
		        	Editor editor = prefs.edit();
					// Only a reused account with a positive returned id replaces the device's
					// player id.
					if (this.useExistingPlayer && this.registeredPlayerId > 0) {
			        	HomeActivity.this.playerId = this.registeredPlayerId;
						editor.putLong("playerId", this.registeredPlayerId);
					}
					editor.putString("name_preference", HomeActivity.this.playerName);
					editor.putString("email_preference", this.email);

					editor.putBoolean("registrationCompleted", HomeActivity.this.registered);
					editor.putBoolean("registrationExists", HomeActivity.this.registered);

					editor.commit();
			        
					// For a reused account the ids now match, so no sync runs. For a new
					// registration whose returned id differs, the achievement counts of that id
					// are fetched.
					if (this.registeredPlayerId.longValue() != HomeActivity.this.playerId) {
						logHome("New PlayerID; fetching achievements earned counts...");
						AchievementSyncTask syncTask = new AchievementSyncTask(activity.getApplicationContext(), this.registeredPlayerId);
						syncTask.execute();
					}
	        	} catch (Exception ex) {
	            	HomeActivity.this.registered = false;
	            	ex.printStackTrace();
	        	}
	        	
	        }
			
		    if (HomeActivity.this.registered) { 
	            Log.d("CribbagePro_Register","Registration completed.");
	            HomeActivity.this.showDialog(14); //Registration Successful
		    } else {   
		        Log.d("CribbagePro_Register","Registration failed! code:" + regResponse);
		        
		        AccessToken token = AccessToken.getCurrentAccessToken();
		        if (token != null) {
		        	logHome("Facebook profile found for registration error so needs to logout: " + token.getUserId() + " token:" + token + " registrationExists:" + this.useExistingPlayer);
		        	LoginManager.getInstance().logOut();
		        }
		        
	        	if (!HomeActivity.this.isFinishing()) {
		        	if (regResponse == 1) {
		        		Toast.makeText(this.activity.getApplicationContext(), "Registration failed, please try again later.", Toast.LENGTH_SHORT).show(); //Server error		        		        	
		        	} else if (regResponse == 2) {
		        		Toast.makeText(this.activity.getApplicationContext(), "Invalid username or already in use, please try a different name.", Toast.LENGTH_SHORT).show(); //Invalid Username
		        	} else if (regResponse == 3) {
				    	Toast.makeText(this.activity.getApplicationContext(), "Invalid email provided, please try a different address.", Toast.LENGTH_SHORT).show(); //Invalid E-Mail
		        	} else {
		        		Toast.makeText(this.activity.getApplicationContext(), "Registration failed, please try again later.", Toast.LENGTH_SHORT).show(); //Server error		        		        	
		        	}
	        	}
		    }
		    activity = null;
		}
	}
	
	/**
	 * Creates the server-side player for this device. It POSTs the device id, avatar and any
	 * Facebook details, retrying every 500 ms for up to 30 s, and stores the returned identity in
	 * preferences. Afterwards playerId and playerName are reloaded and newAccountPending is
	 * cleared, whether or not the request worked.
	 */
	private class NewPlayerTask extends AsyncTask<Player, Integer, Long> {
		private Activity activity;
		
		public NewPlayerTask(Activity activity) {
			this.activity = activity;
		}

		private boolean sendNewPlayer(Player p) throws UnsupportedEncodingException, MalformedURLException {
			HttpURLConnection conn = null;
			
			boolean success = false;
			
            try
            {
				int avatarId = p.getAvatarId();
				String deviceId = p.getSimSerial();
            	
    	        URL url = new URL("https://www.game.example/controller_22.php?v=2.6.5&m=newPlayer");
    	        // Form body: the device id and avatar id, plus, when a Facebook application id is
    	        // set, the user id, token and two timestamps in yyyy-MM-dd HH:mm:ss, each
    	        // URL-encoded; in that case the body ends with &.
    	        StringBuilder sb=new StringBuilder("simSerial=" + URLEncoder.encode(deviceId) + "&avatarId=" + avatarId);
    	        
				if (p.getOauthApplicationId() != null) {
			        sb.append("&");
			        sb.append("oauth_applicationid=");
			        sb.append(URLEncoder.encode(p.getOauthApplicationId()));
			        sb.append("&");
			        sb.append("oauth_userid=");
			        sb.append(URLEncoder.encode(p.getOauthUserId()));
			        sb.append("&");
			        sb.append("oauth_token=");
			        sb.append(URLEncoder.encode(p.getOauthToken()));
			        sb.append("&");
			        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        sb.append("oauth_expires=");
			        sb.append(URLEncoder.encode(sdf.format(p.getOauthExpires())));
			        sb.append("&");
			        sb.append("oauth_lastrefresh=");
			        sb.append(URLEncoder.encode(sdf.format(p.getOauthLastRefresh())));
			        sb.append("&");
				}
    	        
                byte[] data = sb.toString().getBytes("UTF8");
                conn=(HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
	    		// The reply may be compressed, and it is unwrapped below according to its
	    		// Content-Encoding.
	    		conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                
                conn.connect();
            	
                OutputStream out = conn.getOutputStream(); 
                out.write(data); 
                out.flush(); 
                out.close(); 

                if (conn!=null && conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
    	    		InputStream responseStream = null;
    	    		String contentEncoding = conn.getContentEncoding();
    	    		if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
    	    			responseStream = new GZIPInputStream(conn.getInputStream());
    	    		} else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
    	    			// Inflater(true) reads raw deflate data without a zlib header.
    	    			responseStream = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
    	    		} else {
    	    			responseStream = conn.getInputStream();
    	    		}
                	BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream), 8192);
                	String line = "";

                	long playerId = 0;
					int id = 0;
					String name = "", email = "";
					boolean registered = false;
                	while (!success && reader != null && (line = reader.readLine()) != null) {
                		// The first line containing Processed is split on |. For
                		// Processed|42|pat|7|mail|2 the player is 42, named pat, avatar 7, and
                		// counts as registered (status 2 and an email over 3 characters). With
                		// only the id, the name and email are stored empty and the avatar as 0.
                		if (line.contains("Processed")) {
                			String[] fields = line.split("\\|");
                			playerId = Long.parseLong(fields[1]);
                			// With exactly five fields, reading field 5 throws, and the catch sets
                			// the status to 0, so the player counts as unregistered.
                			if (fields.length > 4) {
                				name = fields[2];
	                			id = Integer.parseInt(fields[3]);
	                			email = fields[4];
	                			
	                			int playerStatus;
		        				try {
		        					playerStatus = Integer.parseInt(fields[5]);
								} catch (Exception ex) {
									ex.printStackTrace();
									playerStatus = 0;
								}
		        				registered = playerStatus == 2 && email != null && email.length() > 3;
                			}
    	
                			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
    	                	Editor editor = prefs.edit();
    						editor.putLong("playerId", playerId);
    						editor.putString("name_preference", name);
    						editor.putInt("avatar_preference", id);
    						editor.putString("email_preference", email);
    						editor.putBoolean("registrationExists", registered);
    						editor.commit();
    						
                			reader.close();
	                		
                			success = true;

                			logHome("New PlayerID; fetching achievements earned counts...");
                    		AchievementSyncTask syncTask = new AchievementSyncTask(this.activity.getApplicationContext(), playerId);
                    		syncTask.execute();
                		}
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
            	if (conn != null) {
            		try {
            			conn.disconnect();
            		} catch(Exception ex) {
            			ex.printStackTrace();
            		}
            	}
            }

			return success;
		}
		
		/**
		 * Each player is sent until one attempt succeeds or 30 s pass; individual failures are
		 * printed and do not stop the loop.
		 */
		protected Long doInBackground(Player... players) {
			for(Player p: players) {
	        	try {
		        	long startTime = System.currentTimeMillis();
		        	boolean success = false;
					for(int i = 0; !success && (System.currentTimeMillis() - startTime < 30000); i++) {
						
			           if (i > 0) {
			                try {
			    				Thread.sleep(500);
			    			} catch (InterruptedException e) {
			    				e.printStackTrace();
			    			}
				        }
			    		success = sendNewPlayer(p);
	
				    	long current = System.currentTimeMillis();
				    	if (!(current - startTime < 30000)) {
				    		break;
				    	}
				    }
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
		        	// The fields are reloaded from preferences whether or not sendNewPlayer
		        	// succeeded, so they stay at 0 and Anonymous when nothing was stored.
		        	HomeActivity.this.playerId = prefs.getLong("playerId", 0);
					HomeActivity.this.playerName = prefs.getString("name_preference", "Anonymous");
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
			}
			
			// Clearing this lets startMultiplayer move past the pending-setup message.
			HomeActivity.this.newAccountPending = false;
            return null;
		}
		
		protected void onPostExecute(Long result) {
			this.activity = null;
		}
	}
}
