/*
 * Sends an account-delete request to the card server on a background thread, retrying network
 * failures, and turns the server's reply into an integer status code. doInBackground drives
 * deleteAccount in a timed retry loop. deleteAccount builds a form body and a signed query string,
 * posts them, and reads the first status line of the response. The result only reaches
 * onPostExecute, which logs it and closes the progress dialog, so no caller receives it. A dialog
 * appears only when onPreExecute(Activity) is called with an activity, because the framework's own
 * onPreExecute passes null.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AccountDeleteTask extends AsyncTask<Void, Integer, Integer>
{
    /**
     * Created by onPreExecute(Activity) and cleared by dismissProgress, so it is null whenever no
     * dialog is showing.
     */
    private ProgressDialog progressDialog;

    private long playerId;
    private String devId;
    private String password;

    /**
     * Arguments come in the order id, password, device id, which differs from the field order; a
     * null password is later sent as an empty one.
     */
    AccountDeleteTask(long pid, String pw, String did)
    {
        playerId = pid;
        devId = did;
        password = pw;
    }

    protected void onPreExecute()
    {
        // Passing null means the framework-run path never shows a dialog; a caller that wants one
        // must call onPreExecute(Activity) itself.
        onPreExecute(null);
    }

    protected void onPreExecute(Activity act)
    {
        logMessage("Setting up progress dialog...");
        // The null check stops a second call from opening another dialog, and a finishing activity
        // is skipped so no dialog is attached to a window that is going away.
        if (act != null && progressDialog == null && !act.isFinishing())
            progressDialog = ProgressDialog.show(act, null, "Updating your account...");
    }

    private int deleteAccount()
    {
        // Codes used here: -199 means no usable reply (network error, non-200 status or no status
        // line); -1 marks reading in progress; -99 is a FAILED line without a number; anything
        // else is the server's number.
        int retVal = -199;
        HttpURLConnection conn = null;
        logMessage("Uploading player data to server for account delete...");

        try {
            // The signature is "Crib" plus the device id, encrypted by CryptoUtils with the device
            // id as key; it is sent both in the query string and in the body.
            String deviceIdEnc = "Crib" + devId;
            deviceIdEnc = CryptoUtils.encrypt(deviceIdEnc, devId);
            String request = "playerId=" + playerId + "&sig=" + deviceIdEnc;
            String params = "playerId=" + playerId;
            if (password == null)
                password = "";
            // Only the password is URL-encoded; the id and device id are appended as they are.
            params += "&password=" + URLEncoder.encode(password, "UTF-8");
            params += "&devId=" + devId;
            params += "&" + "sig=" + deviceIdEnc;
            URL url = new URL("https://www.cardserver.example/controller_22.php?v=2.6.5&m=accDel&" + request);
            conn = (HttpURLConnection)url.openConnection();
            // One attempt can spend up to 8 seconds connecting and 8 more reading, which bounds
            // how long a single pass of the retry loop in doInBackground can block.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.connect();

            //Send request
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(params.getBytes());
            wr.flush();
            wr.close();

            //Get Response
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String contentEncoding = conn.getContentEncoding();
                InputStream inputStream = null;
                // Asking for gzip or deflate means the body may come back compressed; deflate is
                // read with nowrap=true, which expects raw deflate data with no zlib header.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                    inputStream = new GZIPInputStream(conn.getInputStream());
                else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate"))
                    inputStream = new InflaterInputStream(conn.getInputStream(), new Inflater(true)); //need to use nowrap=true!
                else
                    inputStream = conn.getInputStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 8192);
                //-1 means no status line has been read yet
                retVal = -1;
                String line;
                // Reading stops at the first Processed or FAILED line because retVal then leaves
                // -1; all other lines are skipped.
                while ((line = in.readLine()) != null && retVal == -1) {
                    // Processed|N yields N and a bare Processed yields 0; FAILED|N yields -N, so
                    // FAILED|3 gives -3, and a bare FAILED gives -99. A non-numeric FAILED value
                    // throws to the outer catch and becomes -199.
                    if (line.startsWith("Processed")) {
                        try {
                            if (line.contains("|"))
                                retVal = Integer.parseInt(line.split("\\|")[1]);
                            else
                                retVal = 0;
                        }
                        catch (Exception e) {
                            //Problem parsing status from back-end...assume success
                            e.printStackTrace();
                            retVal = 0;
                        }
                    }
                    else if (line.startsWith("FAILED")) {
                        if (line.contains("|"))
                            retVal = -1 * Integer.parseInt(line.split("\\|")[1]);
                        else
                            retVal = -99;
                    }
                }
                in.close();
            }
            else {
                retVal = -199;
            }
            conn.disconnect();
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace();
            retVal = -199;
        }
        catch (IncompatibleClassChangeError e) {
            e.printStackTrace();
            retVal = -199;
        }
        catch(Exception e) {
            e.printStackTrace();
            retVal = -199;
        }
        finally {
            // Runs on every path, so the connection is released even when an exception skipped the
            // disconnect above.
            if (conn != null) {
                try {
                    conn.disconnect();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A 200 reply with no status line leaves the -1 marker in place; it is treated like a
        // network failure so that doInBackground retries it.
        if (retVal == -1)
            retVal = -199;

        return retVal;
    }


    protected Integer doInBackground(Void... opt) {
        long startTime = System.currentTimeMillis();
        long elapsed = 0;
        int retVal = -199;
        int retryCount = 0;
        // Only -199 or lower is retried, so server answers such as 0, -3 or -99 end the loop at
        // once. Elapsed time is checked only between attempts, so a second attempt that starts at
        // 8.5 seconds can push the total past 10 seconds.
        while (retVal <= -199 && elapsed < 10000) {
            if (retryCount > 0) {
                // The 500 ms pause comes before every attempt except the first.
                try { Thread.sleep(500L); } catch (InterruptedException e) {e.printStackTrace();}
            }
            try {
                retVal = deleteAccount();
            }
            catch (Exception e) {
                e.printStackTrace();
                retVal = -199;
            }
            elapsed = System.currentTimeMillis() - startTime;
            retryCount++;
        }

        return retVal;

    }

    /**
     * The status code is only logged; nothing else here reads it.
     */
    public void onPostExecute(Integer code)
    {
        logMessage("Account Update account delete onPostExecute failureCode:" + code);
        dismissProgress();
    }

    protected void dismissProgress()
    {
        // Errors from dismiss are caught and logged, and the field is cleared so that repeat calls
        // do nothing.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }

    private static void logMessage(String msg)
    {
        Log.d("CribbagePro_Upd", msg);
    }

}
