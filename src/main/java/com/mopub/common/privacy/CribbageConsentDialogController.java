/*
 * Shows a dialog that cannot be cancelled, with HTML consent text, and passes the user's answer to
 * the PersonalInfoManager from MoPub: "I Agree" grants consent and "No Thanks" revokes it. If
 * there is no manager or no text, it only logs and returns, so nothing is recorded and a later
 * call can try again. Links in the message become tappable only after the dialog has been shown,
 * because the message view exists only then.
 */
package com.mopub.common.privacy;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.mopub.common.MoPub;

/**
 * The app's own ad consent dialog: shows the consent text (HTML) and records the answer through
 * the ad SDK's PersonalInfoManager, which stops asking once consent is granted or revoked.
 */
public class CribbageConsentDialogController {
	private final Context context;

	public CribbageConsentDialogController(Context context) {
		this.context = context;
	}

	public void showConsentDialog(String html) {
		final PersonalInfoManager manager = MoPub.getPersonalInformationManager();
		// Both are needed: without a manager there is nowhere to record the answer, and without
		// text there is nothing to show. The log line prints the manager and only whether text was
		// given, not the text itself.
		if (manager == null || html == null) {
			Log.d("CribbagePro_Consent", "Consent dialog not shown; manager:" + manager + " text:" + (html != null));
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Personalized Ads");
		builder.setMessage(Html.fromHtml(html));
		// Back and taps outside the dialog do nothing, so the only ways out are the two buttons,
		// and each one records an answer.
		builder.setCancelable(false);
		builder.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.d("CribbagePro_Consent", "Consent granted");
				manager.grantConsent();
			}
		});
		builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.d("CribbagePro_Consent", "Consent revoked");
				manager.revokeConsent();
			}
		});
		AlertDialog dialog = builder.show();

		// The platform message view can be looked up only once show() has built the dialog.
		// LinkMovementMethod lets anchors in the HTML react to taps; without it they are drawn but
		// cannot be tapped.
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		if (message != null) {
			message.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
