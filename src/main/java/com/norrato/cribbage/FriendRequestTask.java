/*
 * Posts a friend-request message to the card server in the background behind a progress dialog
 * that the back key cancels. It then passes an integer result to the subclass's processResult on
 * the UI thread. doInBackground hands the first parameter to postRequest, which posts it as the
 * msg form field and returns the number from the response's processed line. Pressing back on the
 * dialog cancels the task and reports -1 at once, and onPostExecute skips its own report for a
 * cancelled task.
 */
package com.norrato.cribbage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class FriendRequestTask extends AsyncTask<String, Integer, Integer> {

    private Context context;
    private ProgressDialog progressDialog;

    public FriendRequestTask(Context context) {
        this.context = context;
        this.progressDialog = null;
    }

    /**
     * Returns 0 when msg is null or empty, when the reply is not 200, or when no processed line is
     * found. The method is synchronized on this task, so two calls on the same instance cannot
     * overlap.
     */
    private synchronized int postRequest(String msg) throws IOException {
        int retVal = 0;
        HttpURLConnection urlConnection = null;

        Log.d("CribbagePro_FriendReq", "postRequest...");

        try {
            if (msg != null && msg.length() > 0) {
                // msg goes into the body unchanged, so the caller must pass text that is already
                // form-encoded.
                String params = "msg=" + msg + "&";
                URL url = new URL("https://www.cardserver.example/controller_22.php?v=2.6.5&m=freq");
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                urlConnection.setUseCaches(false);
                urlConnection.connect();

                OutputStream out = urlConnection.getOutputStream();
                out.write(params.getBytes());
                out.flush();
                out.close();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String contentEncoding = urlConnection.getContentEncoding();

                    InputStream inputStream = null;
                    if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                        inputStream = new GZIPInputStream(urlConnection.getInputStream());
                    else if(contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate"))
                        inputStream = new InflaterInputStream(urlConnection.getInputStream(), new Inflater(true)); //need to use nowrap=true!
                    else
                        inputStream = urlConnection.getInputStream();

                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 8192);
                    String responseLine;
                    // Every line is read, so if several lines contain "processed" the last one's
                    // number wins; the match ignores case and can be anywhere in the line.
                    while ((responseLine = in.readLine()) != null) {
                        if (responseLine.toLowerCase().contains("processed")) {
                            Log.d("CribbagePro_FriendReq", "Request POSTED response:" + responseLine);
                            // Processed|5 yields 5. A line without '|', or with a non-number after
                            // it, throws; the catch below logs it and retVal keeps its earlier
                            // value.
                            retVal = Integer.parseInt(responseLine.split("\\|")[1]);
                        }
                        else {
                            Log.d("CribbagePro_FriendReq", "Request response:" + responseLine);
                        }
                    }
                    in.close();
                }

                urlConnection.disconnect();
            }
        } catch (IncompatibleClassChangeError e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects again on every path, covering exceptions that skipped the call above.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    @Override
    protected Integer doInBackground(String... params) {
        Log.d("CribbagePro_FriendReq", "Uploading friend request...");
        // Only the first parameter is sent; with none, the result is 0 and no request is made.
        String msg = (params != null && params.length > 0) ? params[0] : null;
        int retVal = 0;

        try {
            if (msg != null)
                retVal = postRequest(msg);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return Integer.valueOf(retVal);
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, null, "Sending...");
            // Returning false also leaves the back key to the dialog's normal handling.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK)   {
                        Log.d("CribbagePro_FriendReq", "Cancel friend request...");
                        dismissProgress();
                        // cancel(true) may interrupt the network thread; -1 is reported here
                        // because onPostExecute does not report for a cancelled task.
                        cancel(true);
                        processResult(-1);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        dismissProgress();
        if (!isCancelled())
            processResult(result);
    }

    private void dismissProgress()
    {
        // The outer catch also covers errors outside the dismiss call, and the field is nulled
        // after any dismiss attempt.
        try {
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
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread with the server's number, with 0 when there is no result, or with -1
     * after a back-key cancel.
     */
    protected abstract void processResult(Integer result);

}
