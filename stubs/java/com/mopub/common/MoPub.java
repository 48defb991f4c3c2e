package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Stand-in for the ad SDK's MoPub class (the real SDK is not available to this build). It serves
 * no ads; it only keeps the consent state through PersonalInfoManager.
 */
public class MoPub {
	private static PersonalInfoManager personalInfoManager;

	public static synchronized void initializeSdk(Context context) {
		// Ready at once with no SdkConfiguration, unlike the real asynchronous initialisation.
		personalInfoManager = new PersonalInfoManager(context.getApplicationContext());
	}

	public static synchronized boolean isSdkInitialized() {
		return personalInfoManager != null;
	}

	public static synchronized PersonalInfoManager getPersonalInformationManager() {
		return personalInfoManager;
	}
}
