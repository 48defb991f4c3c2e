/*
 * Controls navigation inside the payment WebView. Pages on the game server or PayPal hosts load in
 * place, while any other link is handed to an outside app through the dialog's context. The dialog
 * is closed once a page starting with the dismiss prefix begins loading.
 */
package com.norrato.cribbage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

class PayPalWebViewClient extends WebViewClient {

    private String dismissPrefix;
    private String secondaryPrefix;
    private WebDialog payPalDialog;

    public PayPalWebViewClient(String dismissPrefix, String secondaryPrefix) {
        this.dismissPrefix = dismissPrefix;
        this.secondaryPrefix = secondaryPrefix;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        //it is now finished at this point, lets close the dialog
        if (url.startsWith(dismissPrefix) || url.startsWith(secondaryPrefix)) {
            // A URL matching only secondaryPrefix passes the outer test but closes nothing.
            if (url.startsWith(dismissPrefix) && payPalDialog != null) {
                payPalDialog.dismiss();
            }
        }
        super.onPageStarted(view, url, favicon);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean shouldOverride = true;

        // Exclude our own page and PayPal pages
        if (isOwnOrPayPalHost(url)) {
            // The default return lets the WebView itself load the page.
            shouldOverride = super.shouldOverrideUrlLoading(view, url);
        } else {
            Log.d("PayPalWebViewClient", "NOT loading this ourselves:" + url);
            // setPpDialog must have been called before any off-site link is followed.
            // A link that no installed app can open is ignored.
            try {
                // Returning true below stops the WebView from also loading this URL.
                payPalDialog.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        return shouldOverride;
    }

    private static boolean isOwnOrPayPalHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("www.cardserver.example")
                || host.equals("paypal.com")
                || host.endsWith(".paypal.com");
    }

    public void setPpDialog(WebDialog ppDialog) {
        this.payPalDialog = ppDialog;
    }

    public WebDialog getPpDialog() {
        return payPalDialog;
    }
}
