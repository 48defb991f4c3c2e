/*
 * Uploads a player's registration on a background thread and returns the updated Player, or null
 * on failure. onPreExecute shows a progress dialog on the given activity. doInBackground calls
 * transferRegistration, repeating it for about four seconds while the result is null, and
 * onPostExecute closes the dialog. transferRegistration sends the Player's fields as a
 * form-encoded POST and reads the reply, which may be gzip or deflate compressed, line by line. It
 * then writes either the server's values or a negative code into the same Player. The activity
 * field is shared by every stage, and its isFinishing state is checked before the dialog is shown
 * and before each pass.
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Posts the player's registration and returns the updated Player, or null on any failure, while a
 * progress dialog is shown.
 */
public class TransferRegistrationTask extends AsyncTask<Player, Long, Player> {

    /**
     * Set only in onPreExecute and cleared by dismissProgress, so null means this task has no
     * dialog showing.
     */
    protected ProgressDialog progressDialog;
    /**
     * Serves both as the dialog's context and as the stop signal: once it is finishing, no dialog
     * is shown and no new pass starts.
     */
    protected Activity activity;
        
    /**
     * Only the activity is stored here; the dialog is created later, when onPreExecute runs on the
     * UI thread.
     */
    public TransferRegistrationTask(Activity activity) { 
    	super();
    	
    	log("Building Registration...");
        this.activity = activity;
    }

    protected void onPreExecute() {
    	
    	log("Setting up progress dialog...");
    	// The dialog is not shown twice and is skipped while the activity is finishing.
    	if (progressDialog == null && !activity.isFinishing()) {
    		// ProgressDialog.show creates and shows the dialog in one call, with no title.
    		progressDialog = ProgressDialog.show(activity, null, "Registering your account...");
    	}
    }
    
    /**
     * The same Player object is mutated and returned. On success its id becomes the server's id,
     * and on failure it becomes a negative code. Null is returned only for a null player.
     */
    private Player transferRegistration(Player player) throws IOException {
    	if (player == null) {
    		return player;
    	}
    	
    	OutputStream os = null;
        BufferedReader br = null;
        InputStream is = null;
        // -1 means no answer line yet. -2 means a malformed Processed line, -99 means an HTTP
        // error, an exception or no answer, and -N comes from FAILED|N.
        long parseResult = -1;
        URL url;
        
        long playerId = player.getPlayerId();
        String name = player.getName();
    	String password = player.getPassword();
    	String simSerialNumber = player.getSimSerial();
    	
    	
    	
        final byte[] b;

        
        HttpURLConnection connection = null;

        try {

            // The player id is sent twice, once in the query string and again as the first field
            // of the body.
            url = new URL("https://api.cardgame.example/controller_22.php?v=2.6.5&m=transRegister&playerId=" + playerId);

            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // Because compressed replies are accepted, the reply stream is chosen below from the
            // Content-Encoding header.
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            StringBuilder parameterSb = new StringBuilder();
            parameterSb.append("playerId=");
            parameterSb.append(playerId);
            parameterSb.append("&");
            parameterSb.append("name=");
            // The one-argument encode uses the platform default charset. A null name, password or
            // SIM serial throws here, and the result is -99.
            parameterSb.append(URLEncoder.encode(name));
            parameterSb.append("&");
            parameterSb.append("password=");
            parameterSb.append(URLEncoder.encode(password));
            parameterSb.append("&");
            parameterSb.append("simSerial=");
            parameterSb.append(URLEncoder.encode(simSerialNumber));
            // Every field, the last included, is followed by an ampersand, so the body always ends
            // with a trailing one.
            parameterSb.append("&");
            
            // When an application id is present, all four other oauth values must be set. A null
            // one throws and ends as -99.
            if (player.getOauthApplicationId() != null) {
            	parameterSb.append("oauth_applicationid=");
            	parameterSb.append(URLEncoder.encode(player.getOauthApplicationId()));
            	parameterSb.append("&");
            	parameterSb.append("oauth_userid=");
            	parameterSb.append(URLEncoder.encode(player.getOauthUserId()));
            	parameterSb.append("&");
            	parameterSb.append("oauth_token=");
            	parameterSb.append(URLEncoder.encode(player.getOauthToken()));
            	parameterSb.append("&");
            	
            	// One formatter serves both timestamps, with a 24-hour clock in the device's
            	// default time zone.
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            	parameterSb.append("oauth_expires=");
            	parameterSb.append(URLEncoder.encode(sdf.format(player.getOauthExpires())));
            	parameterSb.append("&");
            	parameterSb.append("oauth_lastrefresh=");
            	parameterSb.append(URLEncoder.encode(sdf.format(player.getOauthLastRefresh())));
            	parameterSb.append("&");
            }
            
            // The body holds only percent-encoded values, field names and digits, so getBytes with
            // the default charset sees only ASCII characters.
            b = parameterSb.toString().getBytes();

            connection.connect();
            os = new DataOutputStream(connection.getOutputStream());

            os.write(b);
            os.flush();
            os.close();
            os = null;


            // retrieve response from server
            int responseCode = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 201, counts as failure,
            // and the body is not read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
            	parseResult = -99;
            } else {
            	String contentEncoding = connection.getContentEncoding();

                // The header is compared without case, and a missing or unknown encoding reads the
                // bytes as they are. For deflate, Inflater(true) expects raw deflate data with no
                // zlib header.
                if ( null != contentEncoding && contentEncoding.equalsIgnoreCase( "gzip" ) ) {
                    is = new GZIPInputStream(connection.getInputStream());
                }
                else if ( null != contentEncoding && contentEncoding.equalsIgnoreCase( "deflate" ) ) {
                    is = new InflaterInputStream( connection.getInputStream(), new Inflater(true));
                }
                else {
                    is = connection.getInputStream();
                }
            
                // retrieve response from server
                br = new BufferedReader( new InputStreamReader(is), 8192 );

                String line = null;
                // Reading stops at the first line that sets a result, and later lines are ignored.
                while ((line = br.readLine()) != null && parseResult == -1) {
                    log("Processing line:" + line);

                    // Expects at least five fields, as in Processed|123|name|4|email. Matching is
                    // case-sensitive.
                    if (line.startsWith("Processed")) {
                        //parse new player id and parameters
                        if (line.contains("|")) {
                            // The pipe is escaped because split takes a regular expression.
                            // Trailing empty fields are dropped, so Processed|5|n|2| gives only
                            // four parts and ends as -2.
                            String[] lineParts = line.split("\\|");

                            if (lineParts.length > 4) {
                                try {
                                    // Both numbers are parsed before any setter runs, so a bad
                                    // line leaves the player unchanged.
                                    parseResult = Long.parseLong(lineParts[1]);
                                    String tmpName = lineParts[2];
                                    int tmpAvatarId = Integer.parseInt(lineParts[3]);
                                    String tmpPlayerEmail = lineParts[4];
                                    // A negative id read here is treated as a failure code by the
                                    // check after the loop. An id of exactly -1 also lets reading
                                    // go on to the next line.
                                    player.setPlayerId(parseResult);
                                    player.setName(tmpName);
                                    player.setEmail(tmpPlayerEmail);
                                    player.setAvatarId(tmpAvatarId);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    parseResult = -2;
                                }


                            } else {
                                parseResult = -2;
                            }
                        } else {
                            parseResult = -2;
                        }
                    } else if (line.startsWith("FAILED")) {
                    	log("TransferRegistration failed:" + line);

                        if (line.contains("|")) {
                            // FAILED|0 gives 0, which is not negative. The player then keeps its
                            // old id and is returned as a success if that id is not negative.
                            String[] results = line.split("\\|");
                            // FAILED|3 gives -3. A non-numeric or missing code throws and ends as
                            // -99.
                            parseResult = Long.parseLong(results[1]) * -1;
                        } else {
                            // A FAILED line without a pipe carries no code, so it gets the general
                            // -99.
                            parseResult = -99L;
                        }

                    }
                }
                br.close();
                
            }
            connection.disconnect();

        }
        catch (IncompatibleClassChangeError e) {
        	// IncompatibleClassChangeError is an Error, not an Exception, so it needs its own
        	// catch. Other Errors still leave the method.
        	e.printStackTrace();
            parseResult = -99;
        }
        catch (Exception e) {
        	e.printStackTrace();
            parseResult = -99;
        }
        finally
        {
            // The disconnect is repeated here so that it also runs when an exception skips the one
            // inside the try.
            if(null != connection) {
              try {
                  connection.disconnect();
              } catch (Exception e) {
                  e.printStackTrace();
              }
            }
         }

        // A reply with no recognised line counts as a server error.
        if (parseResult == -1) {
            parseResult = -99;
        }

        // The negative code is stored in the player so that doInBackground can turn it into null.
        if (parseResult < 0) {
        	player.setPlayerId(parseResult);
        }
       
        return player;
    }
	
    /**
     * Only the first argument is used. An empty argument list makes players[0] throw, and that is
     * not caught here.
     */
    protected Player doInBackground(Player... players) {
    	Player result = null;

    	long duration = 0;
    	int pass = 0;
    	long startTime = System.currentTimeMillis();
    	
    	log("Starting registration transfer loop");
    	
    	// A pass repeats only while result is null, that is for a null player or an escaped
    	// IOException. The 4000 ms limit includes the sleeps, and a pass already started always
    	// runs to the end.
    	while (result == null && duration < 4000 && !activity.isFinishing()) {
    		
    		if (activity.isFinishing()) {
    			break;
    		}
    		
    		if (pass > 0) {
				try {
					log("Sleeping...");
					// An interrupt is logged and the loop continues.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		
    		// The activity is checked again because it may have started finishing during the
    		// one-second sleep.
    		if (result == null && !activity.isFinishing()) {
    			try {
					result = transferRegistration(players[0]);
				} catch (IOException e) {
					result = null;
					e.printStackTrace();
				}
    		}
    		// If each pass takes 500 ms, the passes end at 500, 2000, 3500 and 5000 ms. The loop
    		// then stops, so in that case there are at most four passes.
    		duration = (System.currentTimeMillis() - startTime);
    		pass++;
    	}
    	
        // Callers see only null for failure, and negative id codes are not passed on.
        if (result == null || result.getPlayerId() < 0) {
        	result = null;
        }
        
        return result;
    }
    
    /**
     * The result is not used here; only the dialog is closed.
     */
    public void onPostExecute(Player result) {
    	dismissProgress();
    }
    
    /**
     * Dismiss errors are ignored. Nulling the field makes later calls do nothing.
     */
    protected void dismissProgress() {
    	if (progressDialog != null) {
    	    try {
    	    	progressDialog.dismiss();
    	    } catch (Exception e) {
    	    	;
    	    }
    	    progressDialog = null;
    	}
    }
    
    public void log(String msg) {
    	// Null or empty messages are not logged.
    	if (msg != null && msg.length() > 0) {
    		// All of this task's messages share one debug tag, so they can be filtered together.
    		Log.d("CribbagePro_TransferReg", msg);
    	}
    }
}
