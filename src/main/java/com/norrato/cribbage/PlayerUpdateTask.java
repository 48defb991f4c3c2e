/*
 * Sends a player's account details to the server in the background and reports the outcome on the
 * UI. onPreExecute may show a progress dialog. doInBackground calls uploadPlayer for each player
 * and retries every 500 ms for about 10 seconds while the result is -199 or lower. onPostExecute
 * dismisses the dialog, shows a success dialog or a toast chosen by the code, and then drops the
 * activity. Codes of zero or more mean success, other negatives are server failures, and -199
 * means the transport or HTTP request failed.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.norrato.cribbage.model.Player;
import com.norrato.cribbage.model.PlayerNameAddress;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PlayerUpdateTask extends AsyncTask<Player, Integer, Integer> {
    private static final String TAG = "CribbagePro_Upd";
    /**
     * When true, uploadPlayer records in shared preferences whether the update still has to be
     * retried.
     */
    protected boolean savePreference = false;
    /**
     * Controls both the progress dialog and whether any result message is shown.
     */
    protected boolean showProgress = false;
    protected boolean forceUpdate = false;
    protected ProgressDialog progressDialog;
    protected Activity activity;
    /**
     * Text shown in the completion dialog on success.
     */
    protected String successMessage = "Your account was successfully updated.";

    public PlayerUpdateTask(Activity activity, boolean savePreference, boolean showProgress, boolean forceUpdate) {
        this.activity = activity;
        this.savePreference = savePreference;
        this.showProgress = showProgress;
        this.forceUpdate = forceUpdate;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            Log.d(TAG, "Setting up progress dialog...");
            // At most one dialog per task, and none if the activity is already finishing.
            if (progressDialog == null) {
                if (!activity.isFinishing()) {
                    progressDialog = ProgressDialog.show(activity, null, "Updating your account...");
                }
            }
        }
    }

    /**
     * Returns the server's status code, which is zero or more on success and negative on failure;
     * -199 is used for network or HTTP errors and for responses without a recognised result line.
     */
    private int uploadPlayer(Player player) throws IOException {
        int statusCode = -1;
        String urlPostData = null;

        long playerId = player.getPlayerId();
        int avatarId = player.getAvatarId();
        String serial = player.getSimSerial();
        boolean customAvatar = player.isCustomAvatar();
        String email = player.getEmail();
        String password = player.getPassword();
        PlayerNameAddress address = player.getAddress();

        String customAvatarId = null;
        // The hex avatar id is sent only when the flag is set and the image exists and is enabled.
        if (customAvatar && player.getCustomAvatarImage()!=null && player.getCustomAvatarImage().isEnabled()) {
            customAvatarId = CryptoUtils.toHex(player.getCustomAvatarImage().getId());
        }

        logMessage("Uploading player data to server...");

        HttpURLConnection urlConnection = null;
        try {
            // Id, avatar and signature travel in the query string; everything else goes in the
            // POST body built below.
            String urlParams = "playerId=" + playerId + "&avatarId=" + avatarId + "&sig=" + CryptoUtils.encrypt("Crib" + serial, serial);
            urlPostData = "playerId=" + playerId;

            // Change Email info to update in the users profile
            if (email != null && email.length() > 3) {
                // The password is only sent together with an email longer than three characters.
                urlPostData += "&email=" + URLEncoder.encode(email);
                urlPostData += "&pass=" + URLEncoder.encode(password);
            }

            // Check for existing address and send it if the user entered it
            if (address != null) {
                urlPostData += "&fn=" + URLEncoder.encode(address.getFirstName());
                urlPostData += "&ln=" + URLEncoder.encode(address.getLastName());
                urlPostData += "&a1=" + URLEncoder.encode(address.getAddress1());
                urlPostData += "&ci=" + URLEncoder.encode(address.getCity());
                urlPostData += "&zp=" + URLEncoder.encode(address.getZip());
                urlPostData += "&st=" + URLEncoder.encode(address.getStateStr());
                urlPostData += "&cc=" + URLEncoder.encode(address.getCountryCode());
            }

            URL url = new URL("https://www.cardgame.example/controller_22.php?v=2.6.5&m=updPlayer&" + urlParams);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(8000);
            urlConnection.setReadTimeout(8000);
            urlConnection.setRequestMethod("POST");

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            // The server may compress the reply in either format, which is why the response
            // branches on Content-Encoding below.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");

            urlConnection.connect();

            DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());

            // These fields are appended after connect() but before the body is written, so they
            // are still sent.
            if (customAvatar) {
                urlPostData += "&customAvatar=1";
                if (customAvatarId != null) {
                    urlPostData += "&caid=" + URLEncoder.encode(customAvatarId);
                }
            }

            if (urlPostData != null) {
                output.write(urlPostData.getBytes());
            }

            output.flush();
            output.close();

            int status = urlConnection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                // A non-200 reply maps to -199, which makes doInBackground retry.
                statusCode = -199;
            } else {
                InputStream inputStream;
                String contentEncoding = urlConnection.getContentEncoding();
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(urlConnection.getInputStream());
                } else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
                    // Inflater(true) reads raw deflate data without a zlib header.
                    inputStream = new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true));
                } else {
                    inputStream = urlConnection.getInputStream();
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);
                String line;
                // -1 marks "no result line seen yet" and keeps the loop reading.
                statusCode = -1;

                // Stop reading once a status has been set by a "Processed" or "FAILED" line
                while (((line = reader.readLine()) != null) && statusCode == -1) {
                    // "Processed|7" yields 7; a bare "Processed" or an unparsable number yields 0.
                    if (line.startsWith("Processed")) {
                        if (line.contains("|")) {
                            try {
                                statusCode = Integer.parseInt(line.split("\\|")[1]);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                statusCode = 0;
                            }
                        } else {
                            statusCode = 0;
                        }
                    } else {
                        // "FAILED|3" yields -3 and a bare "FAILED" yields -99. Lines matching
                        // neither leave the status at -1.
                        if (line.startsWith("FAILED")) {
                            if (line.contains("|"))
                                statusCode = Integer.parseInt(line.split("\\|")[1]) * -1; // *-1 to make negative return code
                            else
                                statusCode = -99;
                        }
                    }
                }
                reader.close();
            }
            urlConnection.disconnect();
        } catch (SocketTimeoutException e) {
            // A timeout is treated like any other transport failure and is retried.
            statusCode = -199;
            e.printStackTrace();
        } catch (IncompatibleClassChangeError e) {
            statusCode = -199;
            e.printStackTrace();
        } catch (Exception e) {
            statusCode = -199;
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Any negative code, including the -1 remapped just below, sets doPlayerUpdate to true,
        // and success clears it. The remapping comes after this, but both values are negative, so
        // the stored flag is the same.
        if (savePreference) {
            if (statusCode < 0) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("doPlayerUpdate", true);
                editor.commit();
            } else {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                editor.putBoolean("doPlayerUpdate", false);
                editor.commit();
            }
        }

        // A response with no recognised line is treated as a transport failure so that it gets
        // retried.
        if (statusCode == -1) {
            statusCode = -199;
        }

        return statusCode;
    }

    @Override
    protected Integer doInBackground(Player... players) {
        int statusCode = -199;
        int iteration = 0;
        long elapsed;
        long start;
        for (Player player : players) {
            statusCode = -199;
            elapsed = 0;
            start = System.currentTimeMillis();
            // Only -199 or lower keeps retrying; server answers such as -3 or -99 end the loop at
            // once. elapsed is measured after each attempt. With 8-second timeouts, the first
            // attempt ends at 8 s, which is under 10 s, so a second attempt runs and ends at about
            // 16.5 s, and the loop stops.
            while ((statusCode <= -199) && (elapsed < (1000 * 10))) { // 10 second timeout max
                // iteration is not reset per player, so later players also wait 500 ms before
                // their first attempt.
                if (iteration > 0) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    statusCode = uploadPlayer(player);
                } catch (IOException e) {
                    e.printStackTrace();
                    statusCode = -199;
                }
                elapsed = System.currentTimeMillis() - start;
                iteration++;
            }
        }
        // Only the last player's code is returned.
        return statusCode;
    }

    @Override
    public void onPostExecute(Integer failureCode) {
        logMessage("Account Update onPostExecute failureCode:" + failureCode);
        // The dialog is dismissed even when showProgress is false.
        dismissProgress();
        if (showProgress) {
            if ((failureCode >= 0) && !activity.isFinishing()) {
                Log.d(TAG, "Account Update completed.");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Account Update Completed");
                builder.setMessage(successMessage);
                builder.setPositiveButton("OK", null);
                builder.show();
            } else {
                logMessage("Account Update failed! failureCode:" + failureCode);
                if (!activity.isFinishing()) {
                    // -1 here comes from a "FAILED|1" line, since uploadPlayer remaps a bare -1 to
                    // -199. -99, -199 and other unlisted codes get the generic message.
                    if (failureCode == -1) {
                        Toast.makeText(activity.getApplicationContext(), "Account update failed, please try again later.", Toast.LENGTH_SHORT).show();
                    } else if (failureCode == -2) {
                        Toast.makeText(activity.getApplicationContext(), "Invalid user name or already in use, please try a different name.", Toast.LENGTH_SHORT).show();
                    } else if (failureCode == -3) {
                        Toast.makeText(activity.getApplicationContext(), "Invalid password provided or the email address is invalid, please try again.", Toast.LENGTH_SHORT).show();
                    } else if (failureCode == -5) {
                        Toast.makeText(activity.getApplicationContext(), "Custom Avatar failed to upload, please try a different image.", Toast.LENGTH_SHORT).show();
                    } else if (failureCode == -7) {
                        Toast.makeText(activity.getApplicationContext(), "Invalid address provided or contests are not available in your region.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), "Account update failed, please try again later.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // Releases the activity reference so the finished task does not keep it alive.
        activity = null;
    }

    /**
     * Exceptions from dismiss are caught, and the field is cleared so that a second call does
     * nothing.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }

    private static void logMessage(String msg) {
        Log.d(TAG, msg);
    }

}
