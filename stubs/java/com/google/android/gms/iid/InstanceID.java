package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Stand-in for Google Play services' InstanceID (not available to this build): an id made once
 * per install and kept in the app's private storage.
 */
public class InstanceID {
	private static final String PREFS = "com.google.android.gms.iid";
	private static final String KEY_ID = "id";

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getId() {
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
			id = sb.toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}
}
