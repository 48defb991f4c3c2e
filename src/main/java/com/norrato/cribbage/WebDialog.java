/*
 * Shows a web page in a dialog sized to 90% of the display, with a separate progress dialog shown
 * while pages load. onCreate builds the progress dialog, a vertical container and a ContentWebView
 * wired to DialogWebViewClient. onStart then loads the stored URL, and onStop dismisses the
 * spinner and sets stopped, which the client checks so that late page callbacks cannot show the
 * spinner again. An optional external WebViewClient is forwarded page start, finish, error and
 * URL-override callbacks. Cookies are cleared on both start and stop.
 */
package com.norrato.cribbage;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class WebDialog extends Dialog {

    private static final String TAG = WebDialog.class.getName();

    /**
     * Shared by every instance; it makes the web view fill the container.
     */
    static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Each dialog keeps its own URL, which it loads on every onStart.
	 */
	private String url = null;
	/**
	 * Used only in log messages; the progress message shown depends only on the isLoading flag
	 * passed to setSpinnerText.
	 */
	private String spinnerText = "";
    private WebView webView;
    private LinearLayout container;
    private ProgressDialog progressDialog;
    /**
     * Written by onStart and onStop and read by the client's page callbacks.
     */
    private boolean stopped = false;
    /**
     * When null, a load error dismisses the dialog instead of being forwarded.
     */
    private WebViewClient externalClient = null;

    public WebDialog(Context context, String urlString, String text, WebViewClient webViewClient) {
        super(context);

        url = urlString;
        spinnerText = text;
        externalClient = webViewClient;
    }

    /**
     * Needs container to exist already, so onCreate creates it first; JavaScript is enabled and
     * caching is off, so each load goes to the network.
     */
    private void setupWebView() {
        webView = new ContentWebView(getContext());
        
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setWebViewClient(new DialogWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setLayoutParams(FILL_PARAMS);
        container.addView(webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setSpinnerText, which dereferences progressDialog; calling
        // setSpinnerText before onCreate would throw.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setSpinnerText(true, null);
        
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        
        setupWebView();

        // Window features must be requested before content is added, which is why this precedes
        // addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Display display = getWindow().getWindowManager().getDefaultDisplay();

        // The cast truncates, so a 1080x1920 display gives a 972x1728 dialog.
        int dialogWidth = (int) (display.getWidth() * .9);
        int dialogHeight = (int) (display.getHeight() * .9);
        
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(dialogWidth, dialogHeight);
        addContentView(container, rootParams);
    }

    @Override
    protected void onStart() {

    	Log.d(TAG, "*** onStart mSpinnerText:" + spinnerText);
        super.onStart();
    	
        stopped = false;
        
        // webView is null only before onCreate; the URL is loaded on every start, so reshowing the
        // dialog reloads the page from the beginning.
        if (webView != null) {
        	webView.loadUrl(url);
        }
        
        try {
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {

    	Log.d(TAG, "*** onStop mSpinnerText:" + spinnerText);
        super.onStop();
        
        progressDialog.dismiss();
        stopped = true;

        try {
            CookieManager.getInstance().removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Blanks the web view's content before the dialog closes.
        clearWebView();
        super.dismiss();
    }

    public void clearWebView() {
        if (webView != null) {
        	webView.clearView();
        }
    }

    /**
     * The text argument only updates spinnerText when it is non-null; the visible message is
     * either "Loading..." or "Disconnecting...".
     */
    public void setSpinnerText(boolean isLoading, String text) {
    	if (text != null) {
    		spinnerText = text;
    	}

        if (isLoading) {
	    	progressDialog.setMessage("Loading...");
	    } else {
	    	progressDialog.setMessage("Disconnecting...");
	    }
	}

    /**
     * An inner class, so onKeyDown can call the enclosing dialog's dismiss.
     */
    class ContentWebView extends WebView {

        public ContentWebView(Context context) {
            super(context);
        }

        @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
				     
	    	// The back key is always consumed by returning true; other keys get the default
	    	// handling.
	    	boolean rtnVal = true;
	    	
	    	if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
	    		
	    		Log.d(TAG, "*** MyWebViewClient-onKeyDown for KEYCODE_BACK");
	    		
	    		String urlString = getUrl();
	    		
	    		boolean isCribbageProPage = false;
	    		if (urlString != null && urlString.contains("www.cardgame.example")) {
	    			isCribbageProPage = true;
	    		}
	    		
	    		if (isCribbageProPage || !canGoBack()) {
	    			dismiss();
	    		} else {
	    			goBack();
	    		}
	        } else {
	        	rtnVal = super.onKeyDown(keyCode, event);
	        }
	    	
	        return rtnVal;
		}
    }

    class DialogWebViewClient extends WebViewClient {

        /**
         * Private, so only the enclosing dialog creates this client.
         */
        private DialogWebViewClient() {
        }

        @Override
    	public void onLoadResource (WebView view, String urlString) {
	    	
	    	Log.d(TAG, "*+*+*+* MyWebViewClient-onLoadResource:" + urlString);
	    	
	    	return;
        }
        
	    @Override
	    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
	    	
	    	Log.d(TAG, "*+*+*+* MyWebViewClient-shouldOverrideKeyEvent:" + event);
	    	
	    	// Returning false lets the web view handle every key itself, including the back key
	    	// handled in ContentWebView.
	    	return false;
	    }
        
        @Override
        public void onPageFinished (WebView view, String urlString) {
        	
        	Log.d(TAG, "*** MyWebViewClient-onPageFinished loading URL:" + urlString + " for mSpinnerText:" + spinnerText);
	    	
	    	// The external client is told first; the spinner is then hidden rather than dismissed,
	    	// so the next onPageStarted can show it again.
	    	if (externalClient != null) {
	    		externalClient.onPageFinished(view, urlString);
	    	}
        	
	    	if (!stopped) {
	    		progressDialog.hide();
	    	}
	    	
        	if (urlString != null && urlString.contains("www.cardgame.example")) {
	    		//do nothing
	    	}
        	
        	super.onPageFinished(view, urlString);
        }
        
        @Override
        public void onPageStarted (WebView view, String urlString, Bitmap favicon) {
        	
        	Log.d(TAG, "*** MyWebViewClient-onPageStarted loading URL:" + urlString + " for mSpinnerText:" + spinnerText);
        	
        	if (externalClient != null) {
        		externalClient.onPageStarted(view, urlString, favicon);
	    	}
        	
        	// Skipped after onStop, so a load still running once the dialog has stopped cannot
        	// show the spinner.
        	if (!stopped) {
	    		progressDialog.show();
	    	}
        	
            super.onPageStarted(view, urlString, favicon);
        }
        
        @Override
        @SuppressLint("NewApi")
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
        	if (error != null) {
        		String errorURL = error.getUrl();
        		Log.d(TAG, "*** MyWebViewClient-onReceivedSslError loading error:" + error.toString() + " URL:" + errorURL + " for mSpinnerText:" + spinnerText);
        	}
        	
        	// The base implementation cancels the request, so a page with a certificate error is
        	// not loaded.
        	super.onReceivedSslError(view, handler, error);
        	return;
        }
        
        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        	
	    	Log.d(TAG, "*** MyWebViewClient-onReceivedError loading description:" + description + " URL:" + failingUrl + " for mSpinnerText:" + spinnerText);

	    	// With an external client, handling the error is left to it and the dialog stays open.
	    	if (externalClient != null) {
	    		externalClient.onReceivedError(view, errorCode, description, failingUrl);
	    	} else {
	    		dismiss();
	    	}
	    	
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
	    	
	    	Log.d(TAG, "*+*+*+* MyWebViewClient-shouldOverrideUrlLoading for urlString:" + urlString);
	
			boolean overridden = false;
			
			if (externalClient != null) {
				// Short-circuit: the base class is consulted only when the external client returns
				// false; true stops the web view from loading the URL itself.
				overridden = externalClient.shouldOverrideUrlLoading(view, urlString) || super.shouldOverrideUrlLoading(view, urlString);
	    	} else {
	    		overridden = super.shouldOverrideUrlLoading(view, urlString);
	    	}
			
	        return overridden;
	    }
    }
}
