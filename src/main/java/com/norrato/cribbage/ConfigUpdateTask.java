/*
 * Fetches a JSON configuration from a remote server on a background thread and hands it to the
 * application. doInBackground calls fetchConfig, which builds a form-encoded body from player,
 * screen-resource, preference and ad-privacy values. It posts that body with a retry loop bounded
 * by about 15 seconds, decompresses and reads the reply, and keeps it only if it parses as a JSON
 * object. Any failure ends in a null result, and onPostExecute passes only a non-null string to
 * setDynamicConfig, so the app keeps its current config when the fetch fails.
 */
package com.norrato.cribbage;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.util.ConnectionTimeoutTimer;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

/**
 * Takes no parameters and reports no progress; the String result is the raw JSON text, delivered
 * to onPostExecute on the main thread.
 */
public class ConfigUpdateTask extends AsyncTask<Void, Void, String> {


    /**
     * When this is null, fetchConfig skips all work and returns null, so onPostExecute only logs
     * and never dereferences it.
     */
    private CribbageApp app;


    public ConfigUpdateTask(CribbageApp app) {

        this.app = app;
    }




    /**
     * Returns the response body only when the server answers 200 with non-empty text that parses
     * as a JSON object, and null in every other case; failures inside the request are caught and
     * logged here rather than thrown.
     */
    private String fetchConfig() throws IOException {

        String result = null;
        long start;
        // Time spent on completed connection attempts
        long elapsed = 0L;

        InputStream in;
        HttpURLConnection connection = null;
        Thread connectionTimeoutTimer = null;
        // A value of -1 means no status has been read yet, and the retry loop keeps going while it
        // stays negative.
        int responseCode = -1;
        int retryCount = 0;

        if (app != null) {

            long playerId = app.getMyPlayerID();
            boolean useXL = app.getResources().getBoolean(R.bool.use_xlarge);
            boolean useLG = app.getResources().getBoolean(R.bool.use_large);
            // The non-short-circuit OR forces the hdpi flag on for extra-large devices, whatever
            // the hdpi resource says; the tablet flag below works the same way.
            boolean useHDPI = app.getResources().getBoolean(R.bool.use_hdpi) | useXL;
            boolean useXXXHDPI = app.getResources().getBoolean(R.bool.use_xxxhdpi);
            boolean useTablet = app.getResources().getBoolean(R.bool.use_tablet) | useXL;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getBaseContext());
            String uuid = prefs.getString("uuid_preference", "");
            boolean bn1 = prefs.getBoolean("block_notification_1_preference", false);
            boolean bn2 = prefs.getBoolean("block_notification_2_preference", false);

            // The retry budget is measured from here, so building the body counts toward the 15000
            // ms as well.
            start = System.currentTimeMillis();

            StringBuilder sb;


            byte[] b = null;
            URL url;

            try {
                // Build a StringBuilder
                sb = new StringBuilder();

                sb.append("playerId=");
                sb.append(playerId);

                sb.append("&");
                sb.append("onlineVersion=");
                sb.append(Integer.toString(app.isOnlineVersion() ? 1 : 0));

                sb.append("&");
                sb.append("useCount=");
                sb.append(Integer.toString(app.getUseCount()));

                sb.append("&");
                sb.append("sdkInt=");
                sb.append(Integer.toString(app.getSdkInt()));

                sb.append("&");
                sb.append("store=");
                sb.append("G");

                sb.append("&");
                sb.append("USE_HDPI=");
                sb.append(Integer.toString(useHDPI ? 1 : 0));
                sb.append("&");
                sb.append("USE_XL=");
                sb.append(Integer.toString(useXL ? 1 : 0));
                sb.append("&");
                sb.append("USE_LG=");
                sb.append(Integer.toString(useLG ? 1 : 0));
                sb.append("&");
                sb.append("USE_XXXHDPI=");
                sb.append(Integer.toString(useXXXHDPI ? 1 : 0));
                sb.append("&");
                sb.append("USE_TABLET=");
                sb.append(Integer.toString(useTablet ? 1 : 0));
                sb.append("&");
                sb.append("deviceType=1");

                sb.append("&");
                sb.append("s=");
                sb.append(uuid);
                sb.append("&");
                sb.append("bn_1=");
                sb.append(Integer.toString(bn1 ? 1 : 0));
                sb.append("&");
                sb.append("bn_2=");
                sb.append(Integer.toString(bn2 ? 1 : 0));
                sb.append("&");
                sb.append("sl=");
                sb.append(Integer.toString(app.isSideLoaded() ? 1 : 0));

                // gdpr=1 is sent only when the SDK is initialized, a manager exists and
                // gdprApplies returns true; gdpr_pac then reports whether personal information may
                // be collected. Every other path, including an exception, sends gdpr=0 without
                // gdpr_pac.
                if (!MoPub.isSdkInitialized()) {
                    sb.append("&");
                    sb.append("gdpr=0");
                } else {
                    try {
                        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
                        if (manager != null) {
                            // gdprApplies returns a Boolean that can be null, so the null check
                            // must come first or unboxing would throw.
                            if (manager.gdprApplies() != null && manager.gdprApplies()) {
                                sb.append("&");
                                sb.append("gdpr=1");
                                if (manager.canCollectPersonalInformation())  {
                                    sb.append("&");
                                    sb.append("gdpr_pac=1");
                                } else {
                                    sb.append("&");
                                    sb.append("gdpr_pac=0");
                                }
                            } else {
                                sb.append("&");
                                sb.append("gdpr=0");
                            }
                        } else {
                            sb.append("&");
                            sb.append("gdpr=0");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sb.append("&");
                        sb.append("gdpr=0");
                    }
                }


                // The body is encoded once, before the loop, so every attempt posts the same
                // bytes.
                b = sb.toString().getBytes();

                // Part of the body's fields is repeated here in the query string.
                url = new URL("https://www.config-host.example/config/getConfig.php?v=2.6.5" +
                        "&playerId=" + playerId + "&onlineVersion=" + Integer.toString(app.isOnlineVersion() ? 1 : 0) + "&useCount=" + Integer.toString(app.getUseCount())  + "&sdkInt=" + Integer.toString(app.getSdkInt()) + "&store=" + "G" + "&sl=" + Integer.toString(app.isSideLoaded() ? 1 : 0));



                // Retry only while no response code could be read and time remains
                while (responseCode < 0 && elapsed < 15000L) {

                    // Only a failure of getResponseCode leads to another pass, because errors from
                    // openConnection, connect or the write jump to the outer catch. Example: if
                    // the first attempt cannot read a status and elapsed is 4000 ms, this cleanup
                    // runs, the thread pauses 500 ms and a second attempt starts; no new attempt
                    // begins once elapsed reaches 15000.
                    if (retryCount > 0) {
                        // Found a problem during first attempt - let's reset and try again
                        // Stop the timer
                        if (connectionTimeoutTimer != null) {
                            try {
                                connectionTimeoutTimer.interrupt();
                            } catch (Exception e) {
                            }
                        }

                        // Disconnect
                        try {
                            if (connection != null)
                                connection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Clearing the reference means the finally block will not disconnect this
                        // connection again if the next openConnection throws.
                        connection = null;
                        // Try cleaning up memory
                        System.gc();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                    }

                    // Each attempt opens a new connection, since the request method and output
                    // settings cannot be changed on one that has already connected.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // A new timer thread is started for each attempt, given this thread, the
                    // connection and 15000 ms; the previous one is interrupted in the cleanup
                    // above and the last one in finally.
                    connectionTimeoutTimer = new Thread(new ConnectionTimeoutTimer("reloadConfig", Thread.currentThread(), connection, 15000L));
                    connectionTimeoutTimer.start();
                    // Set the URLConnection method to POST
                    connection.setRequestMethod("POST");
                    // Allow writing data
                    connection.setDoOutput(true);
                    // setDoInput is unnecessary as GET has input by default but it will be useful for POST
                    connection.setDoInput(true);
                    // enable gzip/deflate
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    // set to false to return unique results
                    connection.setUseCaches(false);
                    // Start connection
                    connection.connect();


                    // Write data...
                    OutputStream os = connection.getOutputStream();
                    // With setDoOutput enabled, writing and closing this stream sends the POST
                    // payload before the status is read.
                    os.write(b);

                    os.flush();
                    os.close();

                    try {
                        responseCode = connection.getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                        responseCode = -1;
                    }

                    // Measured from start, so it covers all earlier attempts and pauses, not just
                    // this one.
                    elapsed = System.currentTimeMillis() - start;
                    retryCount++;
                }

                // Any other non-negative status, such as a redirect or 500, ends the loop at once
                // without a retry and is only logged; a loop that ran out of time logs -1.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // get the compression type
                    String encoding = connection.getContentEncoding();
                    // The Content-Encoding header is compared without regard to case;
                    // Inflater(true) expects raw deflate data with no zlib header or checksum.
                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(connection.getInputStream());
                    } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                        in = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
                    } else {
                        in = connection.getInputStream();
                    }

                    BufferedReader rd = new BufferedReader(new InputStreamReader(in), 8192);
                    sb = new StringBuilder();
                    String line;
                    // readLine drops line terminators, so a multi-line reply is joined without
                    // newlines before parsing.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    rd.close();

                    // An empty body leaves the result null.
                    if (sb.length() > 0) {
                        String response = sb.toString();
                        // Only accept a response that parses as JSON
                        new JSONObject(response);
                        // If the parse above throws a JSONException, this assignment is skipped
                        // and the general handler below catches it, so the result stays null.
                        result = response;
                    }
                } else {
                    log("Invalid response from server responseCode:" + responseCode);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                log("Failed to load Config from server due to SocketTimeoutException: " + e.getMessage()
                        + " - FAILED TO LOAD Config!!! *******");
            } catch (StackOverflowError | IncompatibleClassChangeError | Exception e) {
                // These errors are swallowed along with any Exception, so the task still finishes
                // with a null result instead of failing on the worker thread.
                e.printStackTrace();
            } finally {
                // Stop the timer
                if (connectionTimeoutTimer != null) {
                    try {
                        // The finally block runs on success and failure alike, stopping the latest
                        // timer and then disconnecting the latest connection.
                        connectionTimeoutTimer.interrupt();
                    } catch (Exception e2) {
                    }
                }
                // Disconnect
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e2) {
                    }
                }
            }

        }


        return result;

    }


    @Override
    protected String doInBackground(Void... arg0) {

        log("Checking for updated config...");

        String result = null;

        try {
            // Check server for updated config
            result = fetchConfig();
            if (result == null) {
                log("Invalid config - Found NULL response!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String response) {

        if (response != null) {
            app.setDynamicConfig(response);
        } else {
            log("Skipping dynamic config update as no valid config returned from server.");
        }

    }

    /**
     * Every message from this task goes to the debug log under one tag, so they can be filtered
     * together.
     */
    private static void log(String msg) {
        Log.d("CribbagePro_CONF", msg);
    }

}
