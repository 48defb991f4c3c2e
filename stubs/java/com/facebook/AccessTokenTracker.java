package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sign-in SDK's AccessTokenTracker: while tracking, it is told every change of
 * the current AccessToken. Like the real one, it starts tracking when it is made.
 */
public abstract class AccessTokenTracker {
	static final List<AccessTokenTracker> tracking = new ArrayList<AccessTokenTracker>();

	public AccessTokenTracker() {
		startTracking();
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void startTracking() {
		if (!tracking.contains(this)) {
			tracking.add(this);
		}
	}

	public void stopTracking() {
		tracking.remove(this);
	}
}
