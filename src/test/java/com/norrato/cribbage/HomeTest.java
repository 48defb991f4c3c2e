/*
 * Checks the home screen under Robolectric: the first start's prompts and set-up, the consent
 * answer, the help pages and log sending, the difficulty prompt, settings and the store link. Each
 * test builds a fresh HomeActivity. The static helpers press() and showing() act on the dialogs on
 * screen, and waitFor() lets background work land by idling the main looper in real time.
 */
package com.norrato.cribbage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.norrato.cribbage.util.SendLogActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start and the home screen's jobs that need no account. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private HomeActivity home;

	/**
	 * Idles the main looper every 50 ms of real time until ms have passed, then once more, so
	 * results posted from other threads get handled.
	 */
	static void waitFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void start() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * Clicks a button of an AlertDialog, then runs what the click posted to the main looper.
	 */
	static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Intent nextStarted() {
		return shadowOf(home).getNextStartedActivity();
	}

	/** The last dialog shown that is still showing. */
	static Dialog showing() {
		// Keeps the last dialog, in the order shown, that is still showing; returns null if none
		// is.
		Dialog top = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			top = d.isShowing() ? d : top;
		return top;
	}

	@Test
	public void startSetsUpTheAppAndGetsAPlayerId() throws Exception {
		// issue 14: the licence agreement over the first start's other prompts; OK accepts it, and
		// the next start does not show it again
		Dialog eula = showing();
		assertTrue(((TextView) eula.findViewById(android.R.id.message)).getText().toString().startsWith("End-User License Agreement\n"));
		press(eula, DialogInterface.BUTTON_POSITIVE);
		// The acceptance is stored in the eula preferences file.
		assertTrue(home.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
		assertEquals("Personalized Ads", ((TextView) showing().findViewById(R.id.alertTitle)).getText().toString());
		// A second start must not bring the licence back, and the consent prompt stays on top.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertFalse(eula.isShowing());
		assertEquals("Personalized Ads", ((TextView) showing().findViewById(R.id.alertTitle)).getText().toString());
		CribbageApp app = (CribbageApp) home.getApplication();
		// Without the online version, the remove-ads text on the logo is shown.
		assertFalse(app.isOnlineVersion());
		assertEquals(View.VISIBLE, home.findViewById(R.id.homeLogoPurchaseText).getVisibility());
		for (int id : new int[] { R.id.newBtn, R.id.loadBtn, R.id.btnMulti, R.id.settingsBtn, R.id.statsBtn, R.id.leaderboardBtn, R.id.helpBtn })
			assertTrue(home.findViewById(id).isShown());
		assertNotNull(app.getUUID());
		// The UUID is expected to match the copy kept in the public storage cache file.
		assertEquals(app.getUUID(), app.getPublicStorageCacheFileValue());
		assertTrue(home.getDatabasePath("db_stats").exists());
		// The player id arrives from the server in the background, so it is polled for about 10 s;
		// a value above 255 is expected.
		for (int i = 0; i < 100 && app.getMyPlayerID() <= 0; i++)
			waitFor(100);
		assertTrue(app.getMyPlayerID() > 255);
	}

	@Test
	public void consentDialogRecordsTheAnswer() {
		assertTrue(MoPub.isSdkInitialized());
		press(showing(), DialogInterface.BUTTON_POSITIVE);	// the licence agreement
		// After the licence the consent question is on top; declining it stops it from being asked
		// again and forbids collecting personal information.
		Dialog d = showing();
		assertTrue(d.isShowing());
		assertTrue(MoPub.getPersonalInformationManager().shouldShowConsentDialog());
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(MoPub.getPersonalInformationManager().shouldShowConsentDialog());
		assertFalse(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
	}

	@Test
	public void helpShowsSendLogOnTheAboutPage() throws Exception {
		home.findViewById(R.id.helpBtn).performClick();
		Intent help = nextStarted();
		assertEquals(HelpAboutActivity.class.getName(), help.getComponent().getClassName());
		HelpAboutActivity about = Robolectric.buildActivity(HelpAboutActivity.class, help).setup().get();
		WebView web = (WebView) about.findViewById(R.id.webview);
		// Help opens on index.html, with Send Log hidden.
		assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
		View sendLog = about.findViewById(R.id.sendLog);
		assertEquals(View.GONE, sendLog.getVisibility());
		// Calling the WebView client directly stands for tapping a link to about.html, which
		// reveals Send Log.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/about.html");
		assertEquals(View.VISIBLE, sendLog.getVisibility());
		sendLog.performClick();
		Intent send = shadowOf(about).getNextStartedActivity();
		assertEquals(SendLogActivity.class.getName(), send.getComponent().getClassName());
		// issue 13: OK collects the app's log (logcat, stubs/logcat) and mails it under its label
		SendLogActivity activity = Robolectric.buildActivity(SendLogActivity.class, send).setup().get();
		// OK on SendLogActivity's first dialog starts collecting the log.
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// logTask is private, so it is read by reflection; get() waits at most 20 s for the
		// collected text.
		Field task = SendLogActivity.class.getDeclaredField("logTask");
		task.setAccessible(true);
		String log = ((AsyncTask<?, ?, ?>) task.get(activity)).get(20, TimeUnit.SECONDS).toString();
		assertTrue(log, log.contains("D/CribbagePro_SL: CollectLogTask, starting..."));
		// Idling lets the task's result reach the main thread, which then starts a chooser whose
		// EXTRA_INTENT is the mail.
		ShadowLooper.idleMainLooper();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Cribbage Pro Log:\n"));
	}

	@Test
	public void newShowsTheDifficultyPromptAndRemembersTheChoice() {
		home.findViewById(R.id.newBtn).performClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Three difficulty levels plus the Remember My Choice item.
		assertEquals(4, list.getAdapter().getCount());
		View brutal = list.getAdapter().getView(2, null, list);
		// Index 0 of getCompoundDrawables() is the left drawable, which the brutal item is
		// expected to have.
		assertNotNull(((TextView) brutal.findViewById(R.id.difficulty_text1)).getCompoundDrawables()[0]);
		// Remember is ticked before a level is picked, so picking brutal both starts the game with
		// diff "2" and stores that choice.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);  // Remember My Choice
		list.performItemClick(brutal, 2, 2);
		Intent game = nextStarted();
		assertEquals(CribbagePro.class.getName(), game.getComponent().getClassName());
		assertEquals("2", game.getStringExtra("diff"));
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(home).getString("difficulty_preference", null));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("difficulty_prompt_remembered", false));
	}

	@Test
	public void settingsOpensPreferences() {
		home.findViewById(R.id.settingsBtn).performClick();
		assertEquals(Preferences.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void removeTheAdsSendsToTheStore() {
		home.findViewById(R.id.homeLogoLayout).performClick();
		// The logo opens a dialog whose positive button sends the user to the store page of the
		// online package.
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.norrato.cribbage.online", nextStarted().getDataString());
	}
}
