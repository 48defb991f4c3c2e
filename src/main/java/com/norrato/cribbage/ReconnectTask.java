/*
 * Reconnects in the background after a lost connection while a progress dialog is shown. It
 * disconnects the old ConnectionHandler, retries an HTTP auth-token fetch for up to 30 seconds,
 * then builds a new ConnectionHandler that carries over the old session state and asks it to
 * reconnect until 60 seconds after the task started. The task is also the connection's
 * LoginHandler: login callbacks are posted through a Handler to setLogin, setLoginFailed and
 * setDisconnected, which flip the volatile loginSucceeded and reconnecting flags that the
 * background loop polls. Both loops stop early once the activity is finishing.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norrato.cribbage.client.ConnectionHandler;
import com.norrato.cribbage.client.GameHandler;
import com.norrato.cribbage.client.LoginHandler;
import com.norrato.cribbage.model.MessageCacheVO;

import java.util.Date;

public class ReconnectTask extends AsyncTask<String, Integer, Long> implements LoginHandler {
	protected Activity activity;
	protected ConnectionHandler connection;
	protected volatile boolean loginSucceeded;
	protected long playerId;
	protected ProgressDialog progressDialog;
	protected volatile boolean reconnecting;

	public ReconnectTask(Activity activity, ConnectionHandler connection, long playerId) {
		Log.d("CribbagePro_Recon", "Building Reconnection...");
		this.activity = activity;
		this.connection = connection;
		this.playerId = playerId; 
		loginSucceeded = false;
		reconnecting = false;
	}
	
	/**
	 * If the login was NOT successful, connection will NOT be usable!
	 */
	public ConnectionHandler getConnection() {
		// After a token was fetched this is the newly built handler, not the one passed to the
		// constructor.
		return connection;
	}
	
	/**
	 * With no active network this returns false, so a loop iteration skips its attempt but its
	 * elapsed time still counts toward the limit.
	 */
	protected boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Returns -1 only when building the combined password throws and 1 in every other case,
	 * including timeouts; params are not read.
	 */
	protected Long doInBackground(String... params) {
		long wait = 0;
		long startTime = System.currentTimeMillis();
		int runCount = 0;
		reconnecting = false;
		loginSucceeded = false;
		if (activity.isFinishing()) return 1L;
				
		// The old connection's credentials, room pass, protocol version, message keys and message
		// cache are read here so the replacement can resume the same session.
		boolean addTokenKey = connection.isAddTokenKey();
		GameHandler gameHandler = connection.getGameHandler();
		
		Log.d("CribbagePro_Recon", "Clearing old connection");
		try {
			// Registering this task first means any disconnected callback reaches setDisconnected,
			// which changes nothing while reconnecting is still false.
			connection.setLoginHandler(this);
			connection.disconnect();
		} catch (Exception e) {
		}
		String userName = connection.getUserName();
		String password = connection.getBasePassword();
		boolean isFacebook = connection.isUseFBLogin();
		String roomPin = connection.getLastRoomPass();
		int protocolVersion = connection.getGameProtocolVersion();
		long lastMessageKey = connection.getLastMessageKey();
		long lastClientMessageKey = connection.getLastClientMessageKey();
		int playerMsgCacheCount = connection.getPlayerCacheCount();
		MessageCacheVO[] playerMsgCache = connection.getPlayerMsgCache();
		String encToken = null;
		
		try {
			Log.d("CribbagePro_Recon", "Reconnect Pre-Sleeping...");
			Thread.sleep(250);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		boolean contextfinishing = activity.isFinishing();
		// The loop ends at the first non-null token, once 30000 ms have passed since startTime
		// (the 250 ms pre-sleep included), or when the activity is finishing; only iterations
		// after the first sleep 500 ms.
		while (encToken==null && wait<30000 && !contextfinishing) {
			if (runCount>0) {
				try {
					Log.d("CribbagePro_Recon", "authToken Sleeping...");
					Thread.sleep(500);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
			}
			if (isNetworkConnected()) {
				if (encToken==null && !activity.isFinishing()) {
					//get the encToken http style
					try {	
						CribbageApp app = (CribbageApp)activity.getApplicationContext();
						// Exceptions are printed and swallowed, so encToken stays null and the
						// loop retries.
						encToken = AuthTokenFetcher.getToken(playerId, password, app.isOnlineVersion(), app.getUseCount(), app.getSdkInt(), isFacebook, app.getUUID());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			wait = System.currentTimeMillis()-startTime; 
			contextfinishing = activity.isFinishing();
			runCount++;
		} 
		Log.d("CribbagePro_Recon", "Done trying fetching authToken loop with wait of:"+wait+" and contextFinishing:"+contextfinishing+" authToken:"+(encToken!=null));
		if (encToken!=null) {
			//rebuild connection with encToken
			connection = new ConnectionHandler(protocolVersion);
			connection.setLastMessageKey(lastMessageKey);
			connection.setLastClientMessageKey(lastClientMessageKey);
			connection.setPlayerCacheCount(playerMsgCacheCount);
			connection.setPlayerMsgCache(playerMsgCache);
			String combinedPassword;
			try {
				// generateSHA1 is applied to the UTF-8 password bytes, the token is appended to
				// that result, and generateSHA1 is applied again.
				combinedPassword = CryptoUtils.generateSHA1(CryptoUtils.generateSHA1(password.getBytes("UTF-8"),true)+encToken,true);
			} catch (Exception e1) {
				e1.printStackTrace();
				return -1L;
			}
			connection.setUserName(userName);
			connection.setBasePassword(password, isFacebook);
			connection.setPassword(combinedPassword);
			connection.setLastRoomPass(roomPin);
			connection.setEncToken(encToken);
			// The second argument to setLoginHandler is true exactly when the old connection had a
			// game handler to carry over.
			if (gameHandler!=null) {
				connection.setGameHandler(gameHandler);
				connection.setLoginHandler(this,true);
			} else {
				connection.setLoginHandler(this,false);
			}
			connection.setAddTokenKey(addTokenKey);
			Log.d("CribbagePro_Recon", "Starting connection loop");
			// startTime is not reset, so the 60000 ms limit counts from the start of the task; if
			// the token took 5 s, about 55 s remain for reconnecting.
			wait=0;
			runCount = 0;
			while (!loginSucceeded && wait < 60000 && !activity.isFinishing()) {
				if (runCount>0) {
					try {
						Log.d("CribbagePro_Recon", "Sleeping...");
						Thread.sleep(650);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// reconnecting stops a second reconnect from being issued while one is pending. It
				// is cleared by reconnected, a login failure, a disconnect during the attempt, or
				// an exception from reconnect.
				if (isNetworkConnected() && !reconnecting && !loginSucceeded && !activity.isFinishing()) {
					reconnecting = true;
					Log.d("CribbagePro_Recon", "Trying to reconnect now");
					try {
						connection.reconnect();
					} catch (Exception e) {
						reconnecting=false;
						e.printStackTrace();
					}
				}
				wait = System.currentTimeMillis()-startTime;
				runCount++;
			}
		} else {
			// This zero only affects the log line below.
			wait = 0;
		}
		Log.d("CribbagePro_Recon", "Done trying re-connection loop with wait of:"+wait);
		return 1L;
	}

	/**
	 * Does nothing; the dialog is closed only through dismissProgress.
	 */
	protected void onPostExecute(Long result) {
	}
	
	/**
	 * A failing dismiss is printed and the reference is still cleared, so later calls do nothing.
	 */
	protected void dismissProgress() {	
		if (progressDialog!=null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			progressDialog=null;
		}
	}
	
	/**
	 * Runs before doInBackground. It shows the dialog only if none exists and the activity is
	 * alive, and it clears both flags.
	 */
	protected void onPreExecute() {
		//setup display part
		Log.d("CribbagePro_Recon", "Setting up progress dialog...");
		if (progressDialog==null && !activity.isFinishing()) {
			progressDialog = ProgressDialog.show(activity, null, "Connection Lost. Reconnecting...");
		}
		reconnecting = false;
		loginSucceeded = false;
	}


	@Override
	public void goldUpdate(double balance, double playerAward) {
	}

	@Override
	public void notifyInvite(long fromId, int clientType, String fromName,
			int roomType) {
	}

	@Override
	public void notifyPM(long gameKey, int readLeft, String room,
			String message, String from, long messageKey) {
	}

	@Override
	public void reconnected() {
		Log.d("CribbagePro_Recon", "Reconnected!!");
		reconnecting = false;
		loginSucceeded = true;
		connection.sendLoginAck();
	}

	/**
	 * The forced flag and reason are packed into an array under code 4, which the handler unpacks
	 * for setDisconnected.
	 */
	public void disconnected(boolean forced, String why) {
		Message handlermsg = new Message();
		handlermsg.what = 4;
		handlermsg.obj = new Object[]{forced,why};
		handler.sendMessage(handlermsg);
	}
	
	public void setDisconnected(boolean forced, String why) {
		Log.d("CribbagePro_Recon", "Reconnecting disconnected forced:"+forced+" reason:"+why);
		// Only a disconnect during a pending attempt resets the flags; after a completed login,
		// loginSucceeded stays true.
		if (reconnecting) {
			reconnecting=false;
			loginSucceeded=false;
		}
	}
	@Override
	public void loggedIn() {
		// Code 2 makes the handler call setLogin on its thread.
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	public void setLogin() {
		Log.d("CribbagePro_Recon", "LogIn!!");
		reconnecting = false;
		loginSucceeded = true;
	}
	
	public void loginFailed(String reason) {
		// Code 3 carries the reason string to setLoginFailed.
		Message msg = new Message();
		msg.what = 3;
		msg.obj = reason;
		handler.sendMessage(msg);
	}
	
	public void setLoginFailed(String reason) {
		Log.d("CribbagePro_Recon", "Login failed for reason:"+reason);
		reconnecting = false;
		loginSucceeded = false;
	}

	@Override
	public void incomingChat(String message) {
	}

	@Override
	public void log(String message) {
		Log.d("CribbagePro_Recon", message);
	}

	@Override
	public void serverMessage(String message, String other, long priority,
			Date created, long messageKey, double raise) {
	}
	
	/**
	 * Bound to the Looper of the thread that constructs the task. Code 2 marks login, 3 login
	 * failure, and 4 a disconnect with a [Boolean, String] payload; other codes only reach the
	 * superclass.
	 */
	Handler handler = new Handler() {
		 public void handleMessage(Message msg) {
			switch(msg.what) {
				case 2: setLogin(); break;
				case 3: setLoginFailed((String)msg.obj); break;
				case 4: {
					Object[] parts = (Object[])msg.obj;
					setDisconnected((Boolean)parts[0], (String)parts[1]);
					break;
				}
			}
			super.handleMessage(msg);
		 }
	};
}
