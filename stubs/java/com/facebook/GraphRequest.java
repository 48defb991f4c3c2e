package com.facebook;

import android.os.Bundle;

/**
 * Stand-in for the sign-in SDK's GraphRequest. There is no Graph server here: every request ends,
 * on the main thread, with a response that carries an error.
 */
public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public GraphRequestAsyncTask executeAsync() {
		GraphRequestAsyncTask task = new GraphRequestAsyncTask(this);
		task.execute();
		return task;
	}

	/**
	 * Always an error, with no network call; parameters and httpMethod are ignored, unlike the
	 * real request.
	 */
	GraphResponse execute() {
		String why = accessToken == null ? "no access token" : "the Graph API is not available";
		return new GraphResponse(null, new FacebookRequestError(graphPath + ": " + why));
	}

	Callback getCallback() {
		return callback;
	}
}
