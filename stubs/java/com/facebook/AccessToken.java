package com.facebook;

import java.util.ArrayList;
import java.util.Date;

/**
 * Stand-in for the sign-in SDK's AccessToken. Nobody is signed in: the current token is null
 * unless a test sets one with setCurrentAccessToken. Changes are told to the tracking
 * AccessTokenTrackers.
 */
public final class AccessToken {
	private static AccessToken currentAccessToken = null;

	private final String token;
	private final String applicationId;
	private final String userId;
	private final Date expires;
	private final Date lastRefresh;

	public AccessToken(String token, String applicationId, String userId, Date expires, Date lastRefresh) {
		this.token = token;
		this.applicationId = applicationId;
		this.userId = userId;
		this.expires = expires;
		this.lastRefresh = lastRefresh;
	}

	public static AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	/**
	 * Kept only in memory, with trackers called at once on this thread, whereas the real SDK
	 * caches the token and notifies trackers through a local broadcast.
	 */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		AccessToken old = currentAccessToken;
		currentAccessToken = accessToken;
		if (old != accessToken) {
			for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(AccessTokenTracker.tracking)) {
				tracker.onCurrentAccessTokenChanged(old, accessToken);
			}
		}
	}

	public boolean isExpired() {
		return expires != null && new Date().after(expires);
	}

	public String getToken() {
		return token;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getUserId() {
		return userId;
	}

	public Date getExpires() {
		return expires;
	}

	public Date getLastRefresh() {
		return lastRefresh;
	}

	@Override
	public String toString() {
		return "{AccessToken applicationId:" + applicationId + " userId:" + userId + " expires:" + expires + "}";
	}
}
