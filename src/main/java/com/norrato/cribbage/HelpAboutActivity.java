/*
 * Shows the help and about pages bundled in the app's assets in a WebView, starting at index.html,
 * and decides where each tapped link goes. A file: link stays in the view and sets whether the
 * send-log button shows. The tutorial link also resets the difficulty and opens the game screen
 * with its help overlay, while any other link goes to whatever app can view it. Start and stop are
 * passed on to the application object, and the back key walks the page history before closing.
 */
package com.norrato.cribbage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.norrato.cribbage.util.SendLogActivity;

/**
 * Shows the help and about screen of the application
 */
public class HelpAboutActivity extends BaseActivity
{
	WebView webView;
	Button sendLogButton;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, and the icon drawable can only
		// be set after it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.helpabout);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

		webView = (WebView) findViewById(R.id.webview);
		sendLogButton = (Button) findViewById(R.id.sendLog);

		if( sendLogButton != null )
		{
			// The button starts hidden because index.html is loaded directly and never passes
			// through the link handler; only a tapped link whose URL contains "about" makes it
			// visible.
			sendLogButton.setVisibility(View.GONE);

			sendLogButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Intent intent = new Intent(getApplicationContext(), SendLogActivity.class);

					logHelp("Starting SendLogActivity...");

					startActivity(intent);
				}
			});
		}

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		settings.setAllowFileAccess(true);
		
		// The two file-URL access settings exist only from API 16, so older devices get just the
		// general file access above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(true);
		}

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The handler returns true for every URL, so the WebView never loads anything by
				// itself: file: pages are loaded here explicitly and all others leave the app.
				if( url.startsWith("file:") )
				{
					Log.d("CribWebView", "loading this ourselves:" + url); 
					view.loadUrl(url);

					// Matching is a case-insensitive substring test on the whole URL, and "about"
					// is checked first, so a URL containing both words only shows the button.
					if( url.toLowerCase().contains("about") )
					{
						if( sendLogButton != null )
						{
							sendLogButton.setVisibility(View.VISIBLE);
						}
					}
					else if( url.toLowerCase().contains("viewtutorial") )
					{
						if( sendLogButton != null )
						{
							sendLogButton.setVisibility(View.GONE);
						}

						// The tutorial plays at difficulty "0", which is stored as a string
						// preference and also passed as the "diff" extra.
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

						SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

						prefsEditor.putString("difficulty_preference", "0");
						prefsEditor.apply();

						{
							Intent intent = new Intent(HelpAboutActivity.this, CribbagePro.class);
							intent.putExtra("show_game_help_overlay", true);
							intent.putExtra("diff", "0");
							startActivity(intent);
						}
					}
					else
					{
						if( sendLogButton != null )
						{
							sendLogButton.setVisibility(View.GONE);
						}
					}
				}
				else
				{
					Log.d("CribWebView", "NOT loading this ourselves:" + url); 
					// A link that no installed app can open is ignored.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}

				return true;
			} 
		});

		webView.loadUrl("file:///android_asset/index.html");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		CribbageApp app = (CribbageApp)getApplicationContext();

		// Any failure while the application object starts for this screen, including out-of-memory
		// and verify errors, is caught so that the help still opens; each case clears the same
		// availability flag on the app.
		try
		{
			app.onStart(this);
		}
		catch(OutOfMemoryError outOfMemoryError)
		{
			outOfMemoryError.printStackTrace();
			app.setKiipAvailable(false);
			System.gc();
		}
		catch(VerifyError verifyError)
		{
			verifyError.printStackTrace();
			app.setKiipAvailable(false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			app.setKiipAvailable(false);
		}

		Intent intent = getIntent();

		// getIntent keeps returning the launching intent, so with this extra set the overview page
		// is reloaded on every start, not only the first.
		if( intent.getBooleanExtra("launch_overview", false) )
		{
			webView.loadUrl("file:///android_asset/overview.html");
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		try
		{
			CribbageApp app = (CribbageApp)getApplicationContext();
			app.onStop(this);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{

		super.onConfigurationChanged(newConfig);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norrato.cribbage.BaseActivity#onKeyDown(int, android.view.KeyEvent)
	 */
	//Back button will navigate back through web views.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isHandled = false;

		// The back key is always consumed; other keys return false without reaching the superclass
		// handler.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			if( webView != null && webView.canGoBack() )
			{
				webView.goBack();
			}
			else
				finish();

			isHandled = true;
		}

		return isHandled;
	}

	/**
	 * Centralizes where the messages go from this log
	 */
	private void logHelp(String message)
	{
		Log.d("CribbagePro_Help", message);
	}
}
