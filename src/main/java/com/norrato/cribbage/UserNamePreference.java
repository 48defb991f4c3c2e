/*
 * A text preference for the player's user name that checks an edited name locally and then with a
 * server before keeping it. `onBindView` copies the stored name into `savedName` and reads
 * `playerId` from shared preferences. After the dialog closes, the stored text is set back to
 * `savedName` whenever there is no player id or a check fails. A name that passes the local rules
 * is posted by a background task, whose result decides on the main thread whether the new or the
 * previous name is stored.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class UserNamePreference extends EditTextPreference {

	private EditText editText;
	/**
	 * Last accepted name, restored whenever a change is rejected and updated only after the server
	 * accepts a new name.
	 */
	private String savedName;
	/**
	 * Read from shared preferences under "playerId"; 0 means no id is stored.
	 */
	private long playerId;

	public UserNamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UserNamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserNamePreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		this.editText = this.getEditText();
		// A null stored text becomes an empty `savedName`.
		savedName = String.copyValueOf(this.getText() == null ? "".toCharArray()  : this.getText().toCharArray());

		// Get the playerId
		this.playerId = this.getSharedPreferences().getLong("playerId", 0);

		// If playerId is 0 that means the preferences system called this and not the user
		if (this.playerId == 0) {
			applyName(savedName);
		}
	}

	@Override 
	protected void onDialogClosed(boolean positiveResult) {
		// When the dialog is confirmed, the superclass has already stored the edited text, so each
		// rejection below calls `applyName` to put `savedName` back.
		super.onDialogClosed(positiveResult);

		// Check for no playerId
		if (this.playerId == 0) {
			// Without a player id, nothing is sent and the old name is kept, whichever button
			// closed the dialog.
			applyName(savedName);
			Toast.makeText(this.getContext(), "Server unable to validate - try later.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (positiveResult == true) {
			String currentName = this.editText.getText().toString();
			// The rules, in order: at most 9 characters, not "Anonymous" in any letter case, at
			// least 3 characters, letters and digits only. "ab" fails on length, "Bob_1" on
			// characters, and "Bob1" goes on to the server.
			if (currentName.length() > 9) {
				Toast.makeText(this.getContext(), "User name must be 9 characters or less.", Toast.LENGTH_SHORT).show();
				applyName(savedName);
				return;
			}
			if (currentName.equalsIgnoreCase("Anonymous")) {
				Toast.makeText(this.getContext(), "Invalid user name.", Toast.LENGTH_SHORT).show();
				applyName(savedName);
				return;
			}
			if (currentName.length() < 3) {
				Toast.makeText(this.getContext(), "User name must be at least 3 characters.", Toast.LENGTH_SHORT).show();
				applyName(savedName);
				return;
			}
			if (!currentName.matches("[0-9a-zA-Z]+")) {
				Toast.makeText(this.getContext(), "User name must be alpha numeric characters only.", Toast.LENGTH_SHORT).show();
				applyName(savedName);
				return;
			}

			// Check on the site
			startValidation(currentName, savedName);
		}			
	}

	/**
	 * Runs asynchronously, and the edited name stays stored until the task finishes.
	 */
	private void startValidation(String currentName, String savedName) {
		ValidateNameTask task = new ValidateNameTask(this.getContext(), this.playerId);
		task.execute(currentName, savedName);
	}

	@SuppressWarnings("deprecation")
	private void applyName(String savedName) {
		this.setText(savedName);
	}

	/**
	 * Inner class, so `onPostExecute` can update `savedName` and the preference text directly.
	 */
	private class ValidateNameTask extends AsyncTask<String, Integer, Long> {

		private ProgressDialog progressDialog;
		private boolean valid = false;
		private String name;
		private String previousName;
		private Context context;
		private long playerId;

		/**
		 * The `ProgressDialog` is created on the caller's thread so that `onPreExecute` can show
		 * it.
		 */
		public ValidateNameTask(Context context, long playerId) {
			this.context = context;
			this.progressDialog = new ProgressDialog(context);
			this.playerId = playerId;
		}

		@Override
		protected void onPreExecute(){
			progressDialog.setMessage("Validating.."); 
			progressDialog.show(); 
		}

		@Override
		protected Long doInBackground(String...strings) {
			HttpURLConnection urlConnection = null;
			long startTime = System.currentTimeMillis();
			long currentTime = 0;
			Long result = 0l;
			this.name = strings[0];
			this.previousName = strings[1];
			// Form body holding the id and the name, URL-encoded with the platform default
			// charset.
			String post = "playerId=" + playerId + "&name=" + URLEncoder.encode(name);
			byte[] postdata = post.getBytes();
			this.valid = false;

			// Retry for up to 10 seconds until the server gives an answer
			int count = 0;
			// `result` stays 0 until a 200 response with at least one line has been read, so
			// failures, other status codes and empty bodies are retried every 500 ms until 10
			// seconds have passed. An attempt that starts before the limit may finish after it.
			while (result <= 0 && currentTime < 10000) { 
				try {
					if (count > 0) {
						try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
					}
					URL url = new URL("https://www.cardgame-server.example/controller_22.php?v=2.6.5&m=valName");
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setUseCaches(false);
					urlConnection .setRequestProperty("Accept-Encoding", "gzip, deflate");
					
					urlConnection.connect();
					OutputStream os = urlConnection.getOutputStream();
					os.write(postdata);
					os.flush();
					os.close();

					int responseCode = urlConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						// The response may be gzip or deflate compressed
						String ce = urlConnection.getContentEncoding();
						// Responses are unwrapped by Content-Encoding: gzip through
						// `GZIPInputStream`, deflate as raw deflate data (`Inflater(true)` expects
						// no zlib header), and anything else is read as is.
						InputStream in = (ce != null && ce.equalsIgnoreCase("gzip"))
								? new GZIPInputStream(urlConnection.getInputStream())
										: (ce != null && ce.equalsIgnoreCase("deflate"))
										? new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true))
										: urlConnection.getInputStream();
										BufferedReader rd = new BufferedReader(new InputStreamReader(in), 8192);
										String line;
										// Only the last line counts. A line containing "Valid"
										// sets `valid`, and any later line without it clears
										// `valid` again, so "Valid" followed by a blank line ends
										// invalid. Either way, `result` 1 marks that the server
										// answered.
										while ((line = rd.readLine()) != null) {
											if (line != null && line.contains("Valid")) {
												this.valid = true;
												result = 1l;
												continue;
											} else {
												this.valid = false;
												result = 1l;
											}
										}
										rd.close();
										if (!this.valid) {
											Log.d("CribbagePro_UserName", "Failed to validate user name.");
										}
					} else {
						Log.d("CribbagePro_UserName", "Failed to validate user name - Response Code:"+responseCode);
						Log.d("CribbagePro_UserName", "Failed to validate user name - Response Message:"+urlConnection.getResponseMessage());
						this.valid = false;
						result = 0l;
					}
					urlConnection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					result = 0l;
				} finally {
					if (urlConnection != null) {
						try {urlConnection.disconnect();} catch (Exception e) {e.printStackTrace();}
					}
				}
				// Elapsed time is measured from the first attempt, including the pauses.
				currentTime = System.currentTimeMillis() - startTime;
				count++;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Long result) {
			try {
				progressDialog.dismiss();
				
				// `result` 0 means no answer came within the time limit; `result` 1 without
				// `valid` means the server answered and rejected the name.
				if (this.valid == false) {
					if (result <= 0)
						Toast.makeText(this.context, "Server unable to validate - try later.", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(this.context, "User name invalid or already in use.", Toast.LENGTH_SHORT).show();
					applyName(this.previousName);
				} else {
					Toast.makeText(this.context, "User name accepted.", Toast.LENGTH_SHORT).show();
					// Later rejections then restore the newly accepted name.
					savedName = this.name;
					applyName(this.name);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
