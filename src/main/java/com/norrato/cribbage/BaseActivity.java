/*
 * An abstract base activity that gives subclasses analytics helpers and a shared dialog for
 * contests that require earlier multiplayer games. Tracking calls go through the CribbageApp
 * application object, and failures in the tracking helpers are printed rather than thrown.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

public abstract class BaseActivity extends FragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Shows the minimum-games dialog, using the Manual Counting wording when manualCounting is true. A null
	 * context does nothing.
	 */
	public static void displayMinGamesContest(boolean manualCounting, Context context) {
		
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Minimum Games Required");
			if (manualCounting) {
				builder.setMessage("You must play 3 Manual Counting multiplayer games prior to your first Manual Counting contest.");
			} else {
				builder.setMessage("You must play 3 multiplayer games prior to your first contest.");
			}
			builder.setPositiveButton("OK", null);
			builder.show();
			
			// The page view is recorded under /contestMinGames after the dialog is shown.
			CribbageApp app = (CribbageApp) context.getApplicationContext();
			if (app != null)
				app.trackPageView("/contestMinGames");

		}

	}
	
	@SuppressWarnings({ "UnusedDeclaration" })
	protected void trackPageView(String path) {
		// Tracks the path without adding a domain.
		trackPageView(path, false);
	}

	protected void trackPageView(String path, boolean addDomain) {

		try {
			CribbageApp app = (CribbageApp) this.getApplicationContext();
			if (app != null)
				app.trackPageView(path, addDomain);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void trackEvent(String category, String action, String label, int quantity, boolean currentPage) {

		try {
			CribbageApp app = (CribbageApp) this.getApplicationContext();
			if (app != null)
				app.trackEvent(category, action, label, quantity, currentPage);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	

}
