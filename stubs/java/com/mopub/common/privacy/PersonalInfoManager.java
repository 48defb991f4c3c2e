package com.mopub.common.privacy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's PersonalInfoManager. Every user is treated as one the GDPR applies to,
 * so consent is asked until it is granted or revoked; the answer is kept across starts.
 */
public class PersonalInfoManager {
	private static final String PREFS = "com.mopub.privacy";
	private static final String KEY_STATUS = "consent_status";
	private static final String UNKNOWN = "unknown";
	private static final String EXPLICIT_YES = "explicit_yes";
	private static final String EXPLICIT_NO = "explicit_no";

	private final SharedPreferences prefs;

	public PersonalInfoManager(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private String getStatus() {
		return prefs.getString(KEY_STATUS, UNKNOWN);
	}

	public boolean shouldShowConsentDialog() {
		return UNKNOWN.equals(getStatus());
	}

	public Boolean gdprApplies() {
		// Always TRUE, whereas the real manager decides from the user's location and can return
		// null while that is unknown.
		return Boolean.TRUE;
	}

	public boolean canCollectPersonalInformation() {
		return EXPLICIT_YES.equals(getStatus());
	}

	public void grantConsent() {
		prefs.edit().putString(KEY_STATUS, EXPLICIT_YES).commit();
	}

	public void revokeConsent() {
		prefs.edit().putString(KEY_STATUS, EXPLICIT_NO).commit();
	}
}
