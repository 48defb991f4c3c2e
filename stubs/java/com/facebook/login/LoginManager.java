package com.facebook.login;

import com.facebook.AccessToken;

/** Stand-in for the sign-in SDK's LoginManager: logging out clears the current access token. */
public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
