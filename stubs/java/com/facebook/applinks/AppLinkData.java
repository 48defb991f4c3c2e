package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the sign-in SDK's AppLinkData. There is no deferred app link here: the handler is
 * told null, from a background thread as the real SDK does.
 */
public class AppLinkData {
	public interface CompletionHandler {
		void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
	}

	private final Uri targetUri;
	private final Bundle argumentBundle;

	private AppLinkData(Uri targetUri, Bundle argumentBundle) {
		this.targetUri = targetUri;
		this.argumentBundle = argumentBundle;
	}

	public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
		new Thread(new Runnable() {
			public void run() {
				// Always null, with no server query; the real SDK looks up a deferred link for the
				// install.
				completionHandler.onDeferredAppLinkDataFetched(null);
			}
		}).start();
	}

	public Uri getTargetUri() {
		return targetUri;
	}

	public Bundle getArgumentBundle() {
		return argumentBundle;
	}
}
