/*
 * Asks the user for consent, then dumps logcat, prefixes it with device, player, install and time
 * details, packs it as a password-protected AES zip and offers it Base64-encoded to an email app.
 * onCreate builds the device info and shows the prompt; OK calls sendLog, which starts
 * CollectLogTask. The task's onPreExecute shows a cancellable progress dialog, doInBackground runs
 * logcat in dump mode, and onPostExecute trims, annotates, zips and sends, then finishes the
 * activity. onPause cancels a running task and closes both dialogs, so leaving the screen midway
 * can abandon the send.
 */
package com.norrato.cribbage.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.io.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class SendLogActivity extends Activity {
	/**
	 * Characters of log text kept from the end; a 300000-character dump loses its first 44000.
	 */
	final int maxLogSize = 256000;
	public static final String lineSeparator = System.getProperty("line.separator");

	private ProgressDialog progressDialog;
	private AlertDialog alertDialog;
	private CollectLogTask logTask;
	private String deviceInfo;
	/**
	 * Passed to logcat after -v; onCreate sets it to time.
	 */
	private String logcatFormat; // time, thread, threadtime, long
	/**
	 * Only chooses the label in the email text; it is set from the MULTIPLAYER intent extra when
	 * OK is tapped.
	 */
	private boolean isMultiplayer = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// device_info_fmt receives five values in this order: app version, model, OS release,
		// kernel text and display build.
		deviceInfo = getString(R.string.device_info_fmt,
				getAppVersion(this),
				Build.MODEL,
				Build.VERSION.RELEASE,
				getKernelVersion(),
				Build.DISPLAY);

		logcatFormat = "time";

		alertDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.main_dialog_text))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = getIntent();
						boolean isMulti = intent.getBooleanExtra("MULTIPLAYER", false);
						if (isMulti)
							isMultiplayer = true;

						sendLog();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.show();
	}

 	/**
 	 * With logcatFormat set, the task gets [-v, time]; with it null, logcat runs in its default
 	 * format.
 	 */
 	void sendLog() {
		ArrayList<String> logcatArgs = new ArrayList<String>();

		if (logcatFormat != null) {
			logcatArgs.add("-v");
			logcatArgs.add(logcatFormat);
		}

		logDebug("collectAndSendLog, starting task...");
		// Kept so cancelLogTask can stop it from onPause or from the progress dialog's cancel.
		logTask = (CollectLogTask) new CollectLogTask().execute(logcatArgs);
	}

	void showErrorDialog(String message) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
									 .setMessage(message)
									 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										 public void onClick(DialogInterface dialog, int whichButton) {
											 finish();
										 }
									 })
									 .show();
	}

	/**
	 * Clears the field only when the dialog was showing.
	 */
	void dismissAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	void showProgressDialog(String message) {
		progressDialog = new ProgressDialog(this);

		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);

		// Backing out of the progress dialog stops collection and closes the activity without
		// sending.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				cancelLogTask();
				finish();
			}
		});

		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Only a RUNNING task is cancelled, with interruption allowed; a cancelled AsyncTask skips
	 * onPostExecute, so no email is prepared.
	 */
	void cancelLogTask() {
        if (logTask != null &&
            (logTask.getStatus() == AsyncTask.Status.RUNNING) ) {
            logTask.cancel(true);
            logTask = null;
        }
    }

	@Override
	protected void onPause() {
		cancelLogTask();
		dismissProgressDialog();
		dismissAlertDialog();
		super.onPause();
	}

	/**
	 * Yields versionName followed by versionCode in parentheses, or ? when the package lookup
	 * fails.
	 */
	private static String getAppVersion(Context context) {
		String appVersion = "?";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
			appVersion += " (" + packageInfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return appVersion;
	}

	// Reads and formats the kernel version from /proc/version.
	private String getKernelVersion() {
		try {
			// Only the first line of /proc/version is parsed.
			BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				String line = bufferedReader.readLine();

				// 1: Linux version (kernel release)
				// 2: Kernel version data (build user/host)
				// 3: GCC version
				// 4: Build date
				Matcher m = Pattern.compile("\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\([^)]+\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)").matcher(line);
				if (!m.matches()) {
					Log.e("AndroidLogCollector", "Regex did not match on /proc/version: " + line);
					return "Unavailable";
				} else if (m.groupCount() < 4) {
					Log.e("AndroidLogCollector", "Regex match on /proc/version only returned " + m.groupCount() + " groups");
					return "Unavailable";
				}
				// The output is three lines: the release, then the second and third captures
				// joined by a space, then the fourth capture.
				return (new StringBuilder(m.group(1)).append("\n").append(m.group(2)).append(" ").append(m.group(3)).append("\n").append(m.group(4))).toString();
			} finally {
				bufferedReader.close();
			}
		} catch (IOException e) {
			Log.e("AndroidLogCollector", "IO Exception when getting kernel version for Device Info screen", e);
			return "Unavailable";
		}
	}

	private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {

		@Override
		protected void onPreExecute() {
			logDebug("CollectLogTask, starting...");
			showProgressDialog(getString(R.string.acquiring_log_progress_dialog_message));
		}

		@Override
		protected StringBuilder doInBackground(ArrayList<String>... params) {
			logDebug("CollectLogTask, gathering...");

			final StringBuilder log = new StringBuilder();
			try {
				ArrayList<String> commandLine = new ArrayList<>();
				commandLine.add("logcat"); //$NON-NLS-1$
				commandLine.add("-d"); //$NON-NLS-1$

				// Without arguments the command is just logcat -d, which prints the buffer and
				// exits, so the read loop ends.
				ArrayList<String> logcatArgs = (params != null && params.length > 0) ? params[0] : null;
				if (logcatArgs != null) {
					commandLine.addAll(logcatArgs);
				}

				Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line);
					log.append(lineSeparator); //$NON-NLS-1$
				}
				bufferedReader.close();
				process.destroy();
			} catch (IOException e) {
				Log.e("AndroidLogCollector", "CollectLogTask.doInBackground failed", e);
			}

			logDebug("CollectLogTask, returning...");

			return log;
		}

		@Override
		protected void onPostExecute(StringBuilder builder) {
			logDebug("CollectLogTask, post...");

			if (builder != null) {
				// truncate if necessary
				int offset = builder.length() - maxLogSize;
				offset = Math.max(offset, 0);
				if (offset > 0) {
					builder.delete(0, offset);
				}

				CribbageApp cribbageApp = (CribbageApp) getApplicationContext();
				if (cribbageApp != null) {
					// Each header is inserted at index 0, separator first, so later inserts sit
					// above earlier ones; the final order is device info, time, OVIN line, ID
					// line, then the log.
					builder.insert(0,lineSeparator);
					builder.insert(0,"ID:" + cribbageApp.getMyPlayerID());

					// isAmazon starts from the package name and may be overridden below.
					boolean isAmazon = "com.norrato.cribbage.online".equalsIgnoreCase(cribbageApp.getPackageName());
					if (isAmazon || cribbageApp.isOnlineVersion()) {
						String installerPackageName;
						try {
							installerPackageName = cribbageApp.getPackageManager().getInstallerPackageName("com.norrato.cribbage.online");

							// googlePlay stays true unless the installer name is non-empty and
							// contains amazon or starts with com.android; a null installer gives
							// OVIN:null:2.6.5:true:false.
							boolean googlePlay = true;
							if(installerPackageName != null && installerPackageName.length() > 0) {
								if(installerPackageName.contains("amazon") || installerPackageName.startsWith("com.android"))
									googlePlay = false;
							}

							if(googlePlay)
								isAmazon = false;

							builder.insert(0, lineSeparator);
							builder.insert(0, "OVIN:" + installerPackageName + ":2.6.5:" + googlePlay + ":" + isAmazon);
						} catch (Throwable error) {
							error.printStackTrace();
						}
					} else {
						// Reached only when isAmazon is false, so the last field is always false.
						builder.insert(0, lineSeparator);
						builder.insert(0, "OVIN:NA:2.6.5:NA:" + isAmazon);
					}
				}

				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
				// The formatter uses the device's default zone, so the printed time is the current
				// instant in that zone, named by z, not in UTC.
				Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

				builder.insert(0,lineSeparator);
				builder.insert(0,"Time: "+formatter.format(gmtCal.getTime()));
				
				if (deviceInfo != null) {
					builder.insert(0, lineSeparator); //$NON-NLS-1$
					builder.insert(0, deviceInfo);
				}

				// attempt to zip the file
				ZipOutputStream zipFile = null;
				ByteArrayOutputStream baos = null;
				boolean didZip = true;
				try {
					byte[] bytes = builder.toString().getBytes(Charset.forName("UTF-8"));

					baos = new ByteArrayOutputStream();
					// The zip is built entirely in memory.
					zipFile = new ZipOutputStream(baos);
					ZipParameters parameters = new ZipParameters();

					parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
					parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

					// The single entry is AES-256 encrypted with a fixed password, so recipients
					// need that password to open the log.
					parameters.setEncryptFiles(true);

					// Set the encryption method to AES Zip Encryption
					parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);

					parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");

					parameters.setFileNameInZip("CribbageProLog.txt");
					// Tells zip4j the data comes from a stream, so putNextEntry needs no source
					// file and the entry takes the name set above.
					parameters.setSourceExternalStream(true);

					zipFile.putNextEntry(null, parameters);
					zipFile.write(bytes);

					zipFile.closeEntry();

					// finish writes the zip's closing records; without it the bytes would not form
					// a complete archive.
					zipFile.finish();
				} catch (Exception e1) {
					e1.printStackTrace();
					// A zip failure falls back to sending the plain text.
					didZip = false;
				}

				finally {
					// Dont forget to close the output stream
					if (zipFile != null) {
						try {
							zipFile.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}

				// SENDTO with a mailto URI limits the chooser to email apps.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
				String subject = getString(R.string.message_subject);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

				if (baos != null && didZip) {
					try {
						byte[] data = baos.toByteArray();

						String message = isMultiplayer ? "Cribbage Pro Multiplayer" : "Cribbage Pro";
						// Base64.DEFAULT wraps the encoded zip at 76 characters per line in the
						// mail body.
						emailIntent.putExtra(Intent.EXTRA_TEXT, message + " Log:\n" + new String(Base64.encode(data, Base64.DEFAULT), "UTF-8"));
					} catch (Exception e2) {
						e2.printStackTrace();
						emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
					}
				} else {
					emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
				}

				// The chooser is started before the dialogs close and the activity finishes.
				startActivity(Intent.createChooser(emailIntent, getString(R.string.chooser_title)));

				dismissProgressDialog();
				dismissAlertDialog();
				finish();
			} else {
				dismissProgressDialog();
				showErrorDialog(getString(R.string.failed_to_get_log_message));
			}
		}
	}

	private void logDebug(String msg) {
		Log.d("CribbagePro_SL",msg);
	}
}
