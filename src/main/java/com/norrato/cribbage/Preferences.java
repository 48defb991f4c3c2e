/*
 * Shows the settings screen and handles its special rows. The custom avatar row opens a chooser
 * and then AvatarEditorActivity, and the four account rows ask for the password before starting
 * the matching server task. Choosing a custom avatar does three things: it switches which of the
 * two avatar rows is enabled, stores the result in the shared preferences and, for a private
 * avatar, renders it to a PNG in app storage. Every account action goes through askPassword first,
 * and its OK button hands the typed passwords to runAccountTask. The static bitmap helpers decode
 * files or drawables at a reduced sample size for avatar-sized display.
 */
package com.norrato.cribbage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.norrato.cribbage.model.Avatar;
import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.ui.AvatarImage;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen (res/xml/preferences.xml). The boolean extra launch_game_options,
 * launch_account_options or launch_styles opens that part alone. The game and the home screen read
 * the values on their next start; HomeActivity uploads avatar changes, and the account actions
 * below go to the server from here.
 */
public class Preferences extends PreferenceActivity {

	private static final String TAG = "CribbagePro_Pref";
	/**
	 * Name of the private PNG in app storage. saveCustomAvatar stores this name in
	 * private_customavatar_preference only after the file was written.
	 */
	private static final String AVATAR_FILE = "avatarImage.png";

	/** The keys whose click asks for the password, in the order of the actions. */
	private static final List<String> ACCOUNT_KEYS = Arrays.asList("password_preference", "email_preference", "stats_reset", "account_delete");
	/**
	 * These are indexes into ACCOUNT_KEYS, TITLES and MESSAGES. Index 3, account deletion, has no
	 * constant and is handled by the last branch of runAccountTask.
	 */
	private static final int CHANGE_PASSWORD = 0, CHANGE_EMAIL = 1, RESET_STATS = 2;
	private static final String[] TITLES = { "Change Password", "Update E-mail", "Reset Statistics", "Delete Account" };
	private static final String[] MESSAGES = {
			"Enter your password and the new one.",
			"Enter your password to send the new e-mail address.",
			"This clears your statistics on the server. Enter your password to confirm.",
			"This removes your account from the server. Enter your password to confirm." };

	/**
	 * The preference manager's store, the same one the screen's rows write their values into.
	 */
	private SharedPreferences prefs;
	private AvatarPreference avatarPref;
	private CustomAvatarPreference customPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		prefs = getPreferenceManager().getSharedPreferences();

		avatarPref = (AvatarPreference) findPreference("avatar_preference");
		customPref = (CustomAvatarPreference) findPreference("customized_customavatar_preference");
		// A stored path of three or more characters counts as a custom avatar in use, and it
		// decides which avatar row starts enabled.
		showCustomAvatar(customPref.avatarPath.length() > 2);
		customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				chooseCustomAvatar();
				return true;
			}
		});

		Preference.OnPreferenceClickListener askPassword = new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The key's position in ACCOUNT_KEYS picks the action: the password key gives 0,
				// stats reset gives 2 and account delete gives 3.
				askPassword(ACCOUNT_KEYS.indexOf(preference.getKey()));
				return true;
			}
		};
		findPreference("password_preference").setOnPreferenceClickListener(askPassword);
		findPreference("stats_reset").setOnPreferenceClickListener(askPassword);
		findPreference("account_delete").setOnPreferenceClickListener(askPassword);
		// The new address is stored at once; the password is asked to send it.
		findPreference("email_preference").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				askPassword(CHANGE_EMAIL);
				return true;
			}
		});

		// Each matching extra narrows the screen to that subscreen. If several were set, the last
		// in this order (styles) would be the one shown.
		for (String part : new String[] { "game_options", "account_options", "styles" }) {
			if (getIntent().getBooleanExtra("launch_" + part, false)) {
				setPreferenceScreen((PreferenceScreen) findPreference(part));
			}
		}
	}

	/** The built-in avatar gallery is off while a custom avatar is in use. */
	private void showCustomAvatar(boolean custom) {
		avatarPref.setCustomEnabled(!custom);
		customPref.setCustomEnabled(custom);
	}

	private void chooseCustomAvatar() {
		String[] items = { "No Custom Avatar", "Public Avatar (seen by others)", "Private Avatar (this device only)" };
		new AlertDialog.Builder(this).setTitle("Custom Avatar").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Choosing no custom avatar clears both stored ids and re-enables the gallery,
				// without opening the editor.
				if (which == 0) {
					saveCustomAvatar(null, 0);
					return;
				}
				// The request code is the chosen kind: 1 public, 2 private.
				Intent intent = new Intent(Preferences.this, AvatarEditorActivity.class);
				// The stored value is sent as bytes only when a custom avatar is set, using the
				// same three-character test as onCreate.
				if (customPref.avatarPath.length() > 2) {
					intent.putExtra("AVATAR_ID", CryptoUtils.toByte(customPref.avatarPath));
				}
				startActivityForResult(intent, which);
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor, a missing reply or any other request code leaves the settings as
		// they were.
		if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK && data != null) {
			saveCustomAvatar(data.getByteArrayExtra("AVATAR_ID"), requestCode);
		}
	}

	/**
	 * Keeps the editor's avatar id: public (1) in customavatar_image_id, which HomeActivity uploads
	 * on its next start; private (2) drawn into the file that the avatar views read; 0 drops it.
	 */
	private void saveCustomAvatar(byte[] id, int kind) {
		// Example: kind 2 with a 3-byte id counts as custom. Kind 0, a null id, or an id of 2
		// bytes or fewer turns the custom avatar off.
		boolean custom = kind > 0 && id != null && id.length > 2;
		showCustomAvatar(custom);
		customPref.setAvatarImageFromCustomId(custom ? id : null);
		// The shown rows are bound again, as a row bound earlier may not be the one on screen.
		PreferenceScreen account = (PreferenceScreen) findPreference("account_options");
		((BaseAdapter) (account != null ? account : getPreferenceScreen()).getRootAdapter()).notifyDataSetChanged();
		String hex = custom ? CryptoUtils.toHex(id) : "";
		// Because of the && order, the PNG is drawn only for a private avatar. A failed write
		// leaves the file name preference empty.
		boolean saved = custom && kind == 2 && saveAvatarImage(new Avatar(id));
		// Only a public choice keeps the hex id; a private or cleared avatar empties it.
		// doPlayerUpdate is set on every call, clearing included.
		prefs.edit().putString("customavatar_image_id", kind == 1 ? hex : "")
				.putString("private_customavatar_preference", saved ? AVATAR_FILE : "")
				.putBoolean("doPlayerUpdate", true).commit();
		Log.d(TAG, "Custom avatar kind " + kind + ": " + hex);
	}

	private boolean saveAvatarImage(Avatar avatar) {
		AvatarImage view = new AvatarImage(this);
		view.setAvatar(avatar);
		// The view is never attached to a window, so it gets no layout pass of its own; it is laid
		// out by hand at 150 by 150 so that draw has a size.
		view.layout(0, 0, 150, 150);
		Bitmap bitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try {
			FileOutputStream fos = openFileOutput(AVATAR_FILE, MODE_PRIVATE);
			// PNG is lossless, so the quality value 90 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void askPassword(final int action) {
		final View view = getLayoutInflater().inflate(R.layout.prefs_password, null);
		final EditText newPassword = (EditText) view.findViewById(R.id.prefs_new_password);
		// For the other actions this field stays hidden and empty, so runAccountTask receives an
		// empty new password that it only checks for a password change.
		newPassword.setVisibility(action == CHANGE_PASSWORD ? View.VISIBLE : View.GONE);
		new AlertDialog.Builder(this).setTitle(TITLES[action]).setMessage(MESSAGES[action]).setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String password = ((EditText) view.findViewById(R.id.prefs_password)).getText().toString();
						runAccountTask(action, password, newPassword.getText().toString());
					}
				})
				.setNegativeButton("Cancel", null).show();
	}

	private void runAccountTask(int action, String password, String newPassword) {
		// Missing values fall back to player id 0 and an empty device id.
		long playerId = prefs.getLong("playerId", 0);
		String deviceId = prefs.getString("uuid_preference", "");
		if (action == CHANGE_PASSWORD) {
			// This check runs on the device before any request: a new password of "ab" stops here
			// with a toast.
			if (newPassword.length() < 3) {
				toast("Passwords must be at least 3 characters.");
				return;
			}
			new ChangePasswordTask(this, playerId, password, newPassword) {
				@Override
				public void onPostExecute(Boolean res) {
					super.onPostExecute(res);
					if (res) {
						// A saved login password is the old one now.
						prefs.edit().remove("savedPasswordENC").commit();
					}
					toast(res ? "Your password was changed." : "Password change failed, check your password and try again.");
				}
			}.execute();
		} else if (action == CHANGE_EMAIL) {
			String customAvatarId = prefs.getString("customavatar_image_id", "");
			Avatar custom = customAvatarId.length() > 2 ? new Avatar(CryptoUtils.toByte(customAvatarId)) : null;
			// By the time OK is pressed, the change listener has returned true, so
			// email_preference already holds the new address and that is what goes to the server.
			// A stored custom id longer than two characters is sent as the player's avatar.
			Player player = new Player(playerId, prefs.getInt("avatar_preference", 0), deviceId, custom != null, prefs.getString("email_preference", ""), custom);
			player.setPassword(password);
			new PlayerUpdateTask(this, false, true, false).execute(player);
		} else if (action == RESET_STATS) {
			new StatsResetTask(playerId, password, deviceId) {
				@Override
				protected void onPreExecute() {
					onPreExecute(Preferences.this);
				}

				@Override
				public void onPostExecute(Integer code) {
					super.onPostExecute(code);
					// A non-negative code means success, the same test the account deletion below
					// uses.
					toast(code >= 0 ? "Your statistics were reset." : "Statistics reset failed, check your password and try again.");
				}
			}.execute();
		} else {
			new AccountDeleteTask(playerId, password, deviceId) {
				@Override
				protected void onPreExecute() {
					onPreExecute(Preferences.this);
				}

				@Override
				public void onPostExecute(Integer code) {
					super.onPostExecute(code);
					if (code >= 0) {
						// HomeActivity tells the player on its return and closes.
						prefs.edit().putBoolean("ACCOUNT_DELETED", true).commit();
						finish();
					} else {
						toast("Account deletion failed, check your password and try again.");
					}
				}
			}.execute();
		}
	}

	private void toast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	/** A picture file as a bitmap of about avatar size, or null when it cannot be read. */
	public static Bitmap getImageFromFilePath(String path) {
		// Null and one-character paths return null without touching the file system.
		if (path == null || path.length() <= 1) {
			return null;
		}
		BitmapFactory.Options options = sampleOptions(path, null, 0, 150, 150);
		return BitmapFactory.decodeFile(path, options);
	}

	/** A drawable scaled down to about the size asked; a missing one gives a blank 1x1 bitmap. */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, sampleOptions(null, res, resId, reqWidth, reqHeight));
		// A blank 1x1 bitmap is returned in place of a failed decode, so callers never receive
		// null.
		return bitmap != null ? bitmap : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	/** Reads the image's size from the file or the resource and halves it while it stays above the size asked. */
	private static BitmapFactory.Options sampleOptions(String path, Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills in outWidth and outHeight; no pixels are allocated.
		options.inJustDecodeBounds = true;
		if (path != null) {
			BitmapFactory.decodeFile(path, options);
		} else {
			BitmapFactory.decodeResource(res, resId, options);
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Example: a 1200x800 image asked at 150x150 goes from 1 to 2 (600x400) to 4 (300x200) and
		// stops there. The next step fails because 1200/8 = 150 passes but 800/8 = 100 is below
		// 150, so the decode yields 300x200. A zero request, or a size that could not be read,
		// leaves the sample at 1.
		while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (options.inSampleSize * 2) >= reqWidth
				&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
			options.inSampleSize *= 2;
		}
		return options;
	}
}
