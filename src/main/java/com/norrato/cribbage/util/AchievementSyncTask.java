/*
 * Syncs the player's achievements with a remote server in the background. It reads the locally
 * earned achievement ids from SQLite and sends them as a comma-joined query parameter, retrying
 * the GET until an HTTP status arrives or 30 seconds pass. It takes the sixth pipe-separated field
 * of the response as the payload and saves each "id~count" entry through AchievementStore.
 * doInBackground sets responseOk, and onPostExecute only logs it.
 */
package com.norrato.cribbage.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.norrato.cribbage.achievements.Achievement;
import com.norrato.cribbage.achievements.AchievementStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class AchievementSyncTask extends AsyncTask<String, Integer, Long> {

    /**
     * Set by doInBackground and read by onPostExecute; it is true only when the final attempt got
     * HTTP 200, even if the body held no usable payload.
     */
    private boolean responseOk;
    private Context context;
    private long playerId;

    public AchievementSyncTask(Context c, long playerId) {
        this.context = c;
        this.playerId = playerId;
        responseOk = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns the earned ids as one comma-joined string, e.g. rows 3, 17, 42 give "3,17,42". If
     * opening or querying fails, it returns whatever was appended before the exception, which may
     * be empty.
     */
    private String loadEarnedIds(){
        SQLiteDatabase db=null;
        StringBuilder builder = new StringBuilder();
        try {
            db = context.openOrCreateDatabase("db_achievements", Context.MODE_PRIVATE, null);
            String[] columns = {"achievementId"};
            // Only ids below 900 are reported to the server.
            Cursor c = db.query("achievements", columns, "achievementId<900", null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                // isFirst is false when moveToFirst found no rows, so an empty table yields ""
                // without reading a column.
                if (c.isFirst()) {
                    do {
                        builder.append(c.getString(0));
                        // The comma is skipped after the last row, so the list never ends with a
                        // separator.
                        if (!c.isLast()) {
                            builder.append(",");
                        }
                    } while (c.moveToNext());
                }
                try {
                    c.close();
                } catch (Exception ignored) {
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(db!=null)
                try{db.close();}catch(Exception ignored){}
        }
        return builder.toString();
    }

    private void applySyncData(String s){
        log("processServerAchSync:"+s);
        // The payload is comma-separated "id~count" pairs, and blank pieces left by stray or
        // trailing commas are skipped.
        String[] pairs = s.split("\\,");
        for(String nextPair:pairs){
            nextPair = nextPair.trim();
            if(nextPair.length()>0){
                log("Saving achievement from server sync:"+nextPair);
                String[] achData = nextPair.split("\\~");
                int achId = Integer.parseInt(achData[0]);
                // For example, the pair "12~-3" saves achievement 12 with an earned count of 3.
                int count = Integer.parseInt(achData[1])*-1;            //Server sends the earned count negated
                Achievement achievement = new Achievement(achId);
                achievement.setEarnedCount(count);
                AchievementStore.saveAchievement(achievement, context, false);
            }
        }
    }

    @Override
    protected Long doInBackground(String... args) {
        // The result is always 1 whatever happens; the outcome is recorded only in responseOk.
        Long result = 1L;
        long maxSyncExecutionMS = 30000L;           //Keep retrying for at most 30 seconds
        URL url;
        HttpURLConnection connection = null;
        InputStream in;
        String syncData = "";
        long startTime = System.currentTimeMillis();
        long currentRuntime = 0L;
        int responseCode = -1;
        int loopCounter = 0;

        // The ids are read before the request because they travel in the e parameter of the URL.
        String earnedAchievementIds = loadEarnedIds();
        responseOk = false;

        try {
            url = new URL("https://www.cardserver.example/controller_22.php?v="+"2.6.5"
                    +"&m=achList"+"&x="+"1"+"&playerId="+playerId+"&e="+earnedAchievementIds);
            // The loop retries only while getResponseCode returns -1, meaning no valid HTTP
            // status. An exception from opening or connecting leaves the loop for the catch block
            // without a retry. Elapsed time is measured after each attempt, so a last attempt may
            // start just under 30s.
            while (responseCode < 0 && currentRuntime < maxSyncExecutionMS) {
                log("Fetching response:" + responseCode + " loopCounter:" + loopCounter + " for URL:" + url);
                // Before each retry, the previous connection is dropped and the loop pauses 500ms.
                if (loopCounter > 0) {
                    try {
                        connection.disconnect();
                    } catch (Exception d) {
                        d.printStackTrace();
                    }
                    connection = null;
                    System.gc();
                    try {
                        log("Sleeping...");
                        Thread.sleep(500);                  //Sleep for 500MS on retry to give it a bit of time
                    } catch (InterruptedException e) { }
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                connection.setRequestMethod("GET");
                connection.connect();
                responseCode = connection.getResponseCode();
                currentRuntime = System.currentTimeMillis()-startTime;
                loopCounter++;
            }

            log("Response code:"+responseCode);
            // Any non-200 result, including -1 after the time limit, leaves syncData empty, so the
            // achievement store is not touched.
            if(responseCode!=HttpURLConnection.HTTP_OK){
                log("Could NOT process http response...");
                responseOk = false;
                syncData = "";
            }
            else{
                responseOk = true;
                log("Processing http response now...");
                String contentEncoding = connection.getContentEncoding();
                // Inflater(true) reads raw deflate data without a zlib header.
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(connection.getInputStream());
                } else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
                    in = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
                } else
                    in = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in), 8192);
                String line;
                syncData = "";
                // Every line with more than five fields and a sixth field longer than one
                // character overwrites syncData, so the last such line wins.
                while ((line=br.readLine()) != null) {
                    if(line.contains("|")){
                        String[] valArray = line.split("\\|");
                        if(valArray.length>5){
                            if (valArray[5].length() > 1) {
                                syncData = valArray[5];
                            }
                        }else
                            log("Could NOT process http response, length invalid.");
                    }else
                        log("Could NOT process http response, missing separator or invalid response.");
                }
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The payload is applied only after the connection is closed, and only if it is longer
        // than one character.
        if(syncData!=null && syncData.length()>1){
            applySyncData(syncData);          //Update achievement store from payload sync
        }
        return result;
    }

    @Override
    protected void onPostExecute(Long result) {
        // Runs on the UI thread after doInBackground and only logs the outcome.
        log("onPostExecute success:" + responseOk);
    }

    private void log(String s){
        final String tag="CribbagePro_UpdAchEarn";
        Log.d(tag,s);
    }

}
