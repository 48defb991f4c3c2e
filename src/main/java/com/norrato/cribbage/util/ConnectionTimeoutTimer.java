package com.norrato.cribbage.util;

import android.util.Log;

import java.net.HttpURLConnection;

/**
 * Stops a hung thread from holding its parent indefinitely due to long running operation e.g. downloading a file with no network activity
 */
public class ConnectionTimeoutTimer implements Runnable {
	private static final String TAG = ConnectionTimeoutTimer.class.getSimpleName();
	String connectionName;
	Thread parentThread;
	HttpURLConnection connection;
	long waitTime = 5000;

	/**
	 * waitTime is in milliseconds.
	 */
	public ConnectionTimeoutTimer(String connectionName, Thread parentThread, HttpURLConnection connection, long waitTime) {
		this.connectionName = connectionName;
		this.parentThread = parentThread;
		this.connection = connection;
		this.waitTime = waitTime;
	}

	public void run() {
		boolean fullWaitTime = false;
		long startTime = System.currentTimeMillis();
		try {
			// The owner interrupts this thread to stop the timer before waitTime ends.
			Thread.sleep(waitTime);
			fullWaitTime = true;
		} catch (InterruptedException e) {
			// if we were interrupted and the sleep period was complete then that's ok
			e.printStackTrace();
			long endTime = System.currentTimeMillis();
			// An interrupt in the last second still counts as a timeout. With waitTime 5000, an
			// interrupt at 4200 ms disconnects, but one at 3000 ms does not.
			if (endTime - startTime >= (waitTime - 1000)) //allow 1sec grace period
				fullWaitTime = true;
		}

		//if not being stopped then we timed out and parent is expected to exit, force it by closing stream and exiting
		if (connection != null && fullWaitTime) {
			try {
				Log.d(TAG, "Timer thread forcing parent to quit connection with name: " + connectionName + " waitTime:" + waitTime);
				// Disconnecting from this thread breaks the parent's blocked read. parentThread is
				// stored but never interrupted.
				connection.disconnect();
				Log.d(TAG, "Timer thread closed connection held by parent, exiting with name: " + connectionName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "Timer thread exit without closing connection held by parent with name: " + connectionName + " waitTime:" + waitTime + " waitedFullTime:" +
					fullWaitTime);
		}
	}
}
