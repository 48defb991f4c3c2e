/*
 * Sends one player's password change to the card server on a background thread while a progress
 * dialog covers the activity. onPreExecute shows the dialog, doInBackground retries
 * requestPasswordChange until it gets a definite answer or about four seconds pass, and
 * onPostExecute closes the dialog. The background result is true only when the server answered
 * Processed.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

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

public class ChangePasswordTask extends AsyncTask<Object, Integer, Boolean> {

    protected ProgressDialog progressDialog;
    protected Activity activity;
    protected String oldPassword;
    protected String newPassword;
    protected long playerId;

    public ChangePasswordTask(Activity activity, long playerId, String oldPassword, String newPassword) {
        Log.d("CribbagePro_PassChange", "Building Password Change...");
        this.activity = activity;
        this.playerId = playerId;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected void onPreExecute() {
        Log.d("CribbagePro_PassChange", "Setting up progress dialog...");
        if (this.progressDialog == null) {
            // When the activity is already finishing no dialog is shown, so progressDialog stays
            // null and dismissProgress later does nothing.
            if (!activity.isFinishing()) {
                progressDialog = ProgressDialog.show(activity, null, "Processing request...");
            }
        }
    }

    /**
     * Makes one POST and returns a code: 0 when a line equals Processed in any case, 1 when a line
     * starts with FAILED, -1 for a 200 reply with neither, and -99 for a non-200 status or any
     * exception. Negative codes make doInBackground retry, while 0 and 1 stop it.
     */
    private int requestPasswordChange() throws IOException {
        HttpURLConnection conn = null;
        int res = -99;

        try {
            URL url = new URL("https://www.cardserver.example/controller_22.php?v=2.6.5&m=changePass&playerId=" + playerId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);  //IMPORTANT, prevents stale cache

            conn.setRequestProperty( "Connection", "Keep-Alive" );
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            StringBuffer buff = new StringBuffer();
            buff.append("playerId=" + playerId + "&");
            // Both passwords are URL-encoded so characters such as & or = cannot split or add form
            // fields.
            buff.append("oldPass=" + URLEncoder.encode(oldPassword, "UTF-8") + "&");
            buff.append("newPass=" + URLEncoder.encode(newPassword, "UTF-8") + "&");
            String postData = buff.toString();

            // After encoding, the body holds only ASCII characters, so the platform default
            // charset yields the same bytes.
            byte[] postDataBytes = postData.getBytes();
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
                    // Inflater(true) reads raw deflate data with no zlib header or checksum.
                    stream = new InflaterInputStream(conn.getInputStream(), new Inflater(true));
                }else{
                    stream  = conn.getInputStream();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
                // stays -1 until the server answers with Processed or FAILED
                res = -1;
                String responseLine = null;
                // The loop stops at the first decisive line, so later lines are never read.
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
            // This also replaces a code already set if a later step such as closing the reader
            // throws.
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
    protected Boolean doInBackground(Object... objs) {
        Boolean res = false;
        int result = -1;
        long timeWaited = 0;
        long startTime = System.currentTimeMillis();
        Log.d("CribbagePro_PassChange", "Starting change loop");
        int numAttemps = 0;
        // Retries while the code is negative, under 4000 ms have passed and the activity is alive.
        // With instant requests, attempts run at about 0, 1, 2, 3 and 4 s. Time is measured after
        // each request, so slow requests mean fewer attempts.
        while (result < 0 && timeWaited < 4000L && !activity.isFinishing()) {
            if(activity.isFinishing()){
                return false;
            }
            // The first attempt runs at once, and each later one waits one second first.
            if (numAttemps > 0) {
                try {
                    Log.d("CribbagePro_PassChange", "Sleeping...");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (result < 0 && !activity.isFinishing()) {
                try {
                    result = requestPasswordChange();
                } catch (IOException e) {
                    result = -99;
                    e.printStackTrace();
                }
            }
            timeWaited = System.currentTimeMillis() - startTime;
            numAttemps++;
        }
        Log.d("CribbagePro_PassChange", "Done trying change password loop with wait of:" + timeWaited);
        // FAILED (1) ends the loop like success but gives false, as do a timeout and errors.
        if (result == 0) res = true;
        return res;
    }

    @Override
    public void onPostExecute(Boolean res) {
        dismissProgress();
    }

    /**
     * Dismiss errors are only logged, and the field is cleared anyway so a second call does
     * nothing.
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
