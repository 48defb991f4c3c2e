/*
 * Asks the card server to reset a player's password on a background thread while a progress dialog
 * covers the activity. onPreExecute shows the dialog, doInBackground retries sendResetRequest with
 * the first Player's id and name until it gets a definite answer or about four seconds pass, and
 * onPostExecute closes the dialog. The result is true only for a Processed reply.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.norrato.cribbage.model.Player;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ResetPasswordTask extends AsyncTask<Player, Integer, Boolean> {

    protected ProgressDialog progressDialog;
    protected Activity activity;

    public ResetPasswordTask(Activity activity) {
        Log.d("CribbagePro_PassReset", "Building Password Reset...");
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        Log.d("CribbagePro_PassReset", "Setting up progress dialog...");
        if (this.progressDialog == null) {
            // No dialog is created for a finishing activity, which leaves dismissProgress with
            // nothing to do.
            if (!activity.isFinishing()) {
                progressDialog = ProgressDialog.show(activity, null, "Processing request...");
            }
        }
    }

    /**
     * Makes one POST and returns 0 for a line equal to Processed in any case, 1 for a line
     * beginning with FAILED, -1 for a 200 reply with neither, and -99 for another status or any
     * exception. Only negative codes lead doInBackground to try again.
     */
    private int sendResetRequest(long playerId, String name) throws IOException {
        HttpURLConnection conn = null;
        int res = -99;

        try {
            URL url = new URL("https://www.cardserver.example/controller_22.php?v=2.6.5&m=resetPass&playerId=" + playerId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);  //IMPORTANT, prevents stale cache

            conn.setRequestProperty( "Connection", "Keep-Alive" );
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            StringBuffer buff = new StringBuffer();
            buff.append("playerId=").append(playerId).append("&");
            // A null name leaves the name field out of the body entirely. Any other value is
            // appended URL-encoded.
            if (name != null) {
                buff.append("name=").append(URLEncoder.encode(name, "UTF-8")).append("&");
            }

            // The body is ASCII after encoding, so default-charset bytes match UTF-8.
            byte[] postDataBytes = buff.toString().getBytes();
            conn.connect();
            DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
            wr.write( postDataBytes );
            wr.flush();
            wr.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String encoding = conn.getContentEncoding();
                InputStream stream = null;

                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(conn.getInputStream());
                } else if (encoding != null && encoding.equalsIgnoreCase("deflate")) {
                    // Inflater(true) expects raw deflate data without a zlib wrapper.
                    stream = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
                }else{
                    stream  = conn.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
                // stays -1 until the server answers with Processed or FAILED
                res = -1;
                String responseLine = null;
                // The first decisive line ends reading, and any lines after it are ignored.
                while (res == -1 && (responseLine = reader.readLine()) != null){
                    if (responseLine.equalsIgnoreCase("Processed")) {
                        res = 0;
                    } else if (responseLine.startsWith("FAILED")) {
                        res = 1;
                    }
                }
                reader.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, even after a code was set, turns the result into -99 so the caller
            // retries.
            res = -99;
        } finally {
            try {
                if (conn != null) conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    @Override
    protected Boolean doInBackground(Player... players) {
        Boolean res = false;
        int result = -1;
        long timeWaited = 0;
        long startTime = System.currentTimeMillis();
        Log.d("CribbagePro_PassReset", "Starting reset loop");
        int numAttemps = 0;
        // The loop continues while the code is negative, the activity is alive and under 4000 ms
        // have passed since the start. If requests return instantly, about five attempts run at
        // roughly one-second intervals. Elapsed time includes each request, so slow ones leave
        // fewer attempts.
        while (result < 0 && timeWaited < 4000L && !activity.isFinishing()) {
            if (activity.isFinishing() == false) {
                // The first request is sent immediately, and every later one follows a one-second
                // sleep.
                if (numAttemps > 0) {
                    try {
                        Log.d("CribbagePro_PassReset", "Sleeping...");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (result < 0 && !activity.isFinishing()) {
                    try {
                        // Only players[0] is used, so execute must be passed at least one Player.
                        Player p = players[0];
                        result = sendResetRequest(p.getPlayerId(), p.getName());
                    } catch (IOException e) {
                        result = -99;
                        e.printStackTrace();
                    }
                }
                timeWaited = System.currentTimeMillis() - startTime;
                numAttemps++;
            } else {
                // If the activity finishes before the loop condition is checked again, the task
                // gives up at once with false.
                return false;
            }
        }
        Log.d("CribbagePro_PassReset", "Done trying reset loop with wait of:" + timeWaited);
        // A FAILED reply stops retrying but still yields false, like timeouts and errors.
        if (result == 0) res = true;
        return res;
    }

    @Override
    public void onPostExecute(Boolean res) {
        dismissProgress();
    }

    /**
     * Errors from dismiss are only logged, and nulling the field keeps repeated calls harmless.
     */
    protected void dismissProgress(){
        if (this.progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }
}
