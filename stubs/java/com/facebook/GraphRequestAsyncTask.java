/*
 * Yields one GraphResponse, where the SDK's class yields a List of them.
 */
package com.facebook;

import android.os.AsyncTask;

/** Stand-in for the sign-in SDK's GraphRequestAsyncTask: runs one GraphRequest. */
public class GraphRequestAsyncTask extends AsyncTask<Void, Void, GraphResponse> {
	private final GraphRequest request;

	GraphRequestAsyncTask(GraphRequest request) {
		this.request = request;
	}

	@Override
	protected GraphResponse doInBackground(Void... params) {
		return request.execute();
	}

	@Override
	protected void onPostExecute(GraphResponse response) {
		if (request.getCallback() != null) {
			request.getCallback().onCompleted(response);
		}
	}
}
