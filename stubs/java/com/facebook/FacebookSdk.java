package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the sign-in SDK's FacebookSdk (the real SDK is not available to this build).
 * It only remembers that it was initialised; nobody is signed in.
 */
public final class FacebookSdk {
	private static Context applicationContext;

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
		Log.d("FacebookSdk", "sign-in stand-in initialised");
	}
}
