/*
 * Supplies random seed bytes from a process-wide cache of bytes downloaded from a remote server,
 * for the uncommons-maths SeedGenerator interface. The static cacheBytes and cacheOffset are
 * shared by all instances and guarded by cacheLock. generateSeed first restores the cache from
 * SharedPreferences once, then copies bytes from cacheOffset onward. It refills through
 * fetchRandomBytes when the cache runs out, and writes the cache and offset back as hex so
 * consumed bytes are not reused after a restart. refreshCache fetches a new block on demand.
 */
package com.norrato.cribbage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrato.cribbage.CribbageApp;
import com.norrato.cribbage.CryptoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.uncommons.maths.random.SecureRandomSeedGenerator;
import org.uncommons.maths.random.SeedException;
import org.uncommons.maths.random.SeedGenerator;

public class RemoteSeedGenerator implements SeedGenerator {

    /**
     * Sent as the User-Agent header on each fetch request.
     */
    private static final String userAgent = RemoteSeedGenerator.class.getName()+"- CribbagePro Client 2.6.5";

    /**
     * Guards cacheBytes and cacheOffset. generateSeed holds it for its whole copy loop, and
     * refreshCache takes it only while rewriting the cache.
     */
    private static final ReentrantLock cacheLock = new ReentrantLock();
    private static byte[] cacheBytes = new byte[512];
    /**
     * Bytes before cacheOffset are consumed, so an offset equal to the length means the cache is
     * empty.
     */
    private static int cacheOffset = cacheBytes.length;           // Start with no remaining bytes
    /**
     * Makes the disk restore run at most once per process; saveCacheToDisk also clears it so a
     * later restore cannot overwrite newer bytes.
     */
    private static boolean diskCacheNotLoaded = true;


    /**
     * Returns true only when a saved cache was restored and its adjusted offset written back. A
     * null context returns false and leaves the flag set, so a later call with a context still
     * loads.
     */
    public static boolean checkDiskCache(Context c){
        boolean updateSharedPrefCacheOffset = false;
        if(!diskCacheNotLoaded || c==null){
            log("checkDiskCache: Cache is valid, nothing to do.");
            return updateSharedPrefCacheOffset;
        }

        log("checkDiskCache: Attempting to read cache from disk...");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String s = sp.getString("rdo_cache", "");
        if(s.length()>2){
            try{
                byte[] temp = CryptoUtils.toByte(s);
                System.arraycopy(temp,0,cacheBytes,0,getCacheSize()); //Store saved bytes as cache
                // The saved offset is clamped to 512 and then advanced by two, e.g. a saved 100
                // becomes 102. A saved 510 or more reaches 512 or above, and the check below
                // treats that as no usable bytes.
                cacheOffset = Math.min(sp.getInt("rdo_cacheOffset",0),getCacheSize())+2; //Update cache offset if valid
                log("Found cache from disk with cacheOffset:"+cacheOffset+" out of total CACHE_SIZE:"+getCacheSize());

                if(cacheBytes.length<getCacheSize() || cacheOffset>=getCacheSize()){
                    log("Disk cache invalid, clearing.");
                    cacheBytes = new byte[getCacheSize()];
                    cacheOffset = cacheBytes.length;
                }else{
                    //Persist the adjusted offset
                    updateSharedPrefCacheOffset = true;
                    sp.edit().putInt("rdo_cacheOffset", cacheOffset).commit();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Set even when decoding or copying threw, so a bad saved value is not retried.
        diskCacheNotLoaded = false;
        return updateSharedPrefCacheOffset;
    }

    private static void saveCacheToDisk(Context c){
        diskCacheNotLoaded = false;
        if(c==null)return;
        log("Writing cache to disk at cacheOffset:"+cacheOffset);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Both the cache and the offset are written in one commit so they stay consistent on disk.
        sp.edit().putString("rdo_cache", CryptoUtils.toHex(cacheBytes)).putInt("rdo_cacheOffset", cacheOffset).commit();
    }


    /**
     * Generates seed data from the remote random cache.
     * @param requiredSeedBytes The length of the seed to generate (in bytes).
     * @return The generated seed.
     * @throws org.uncommons.maths.random.SeedException If an error occurs while trying to generate the requested
     * amount of seed data.
     */
    @Override
    public byte[] generateSeed(int requiredSeedBytes) throws SeedException {
        // Without a context, fetchRandomBytes returns without a request, so this succeeds only
        // while the cache still holds enough bytes and otherwise throws SeedException.
        return generateSeed(null, requiredSeedBytes);
    }

    /**
     * Generates seed data from the remote random cache.
     * @param requiredSeedBytes The length of the seed to generate (in bytes).
     * @return The generated seed.
     * @throws org.uncommons.maths.random.SeedException If an error occurs while trying to generate the requested
     * amount of seed data.
     */
    public byte[] generateSeed(Context c, int requiredSeedBytes) throws SeedException {

        //Start from a locally generated seed
        final byte[] seed = new SecureRandomSeedGenerator().generateSeed(requiredSeedBytes);

        // Runs before the lock is taken; it is a no-op after the first successful call.
        checkDiskCache(c);

        try
        {	int bytesRead = 0;
            cacheLock.lock();

            //Get required data bytes from cache if it has enough
            while(bytesRead < requiredSeedBytes){
                if(cacheOffset < cacheBytes.length){
                    int lengthToGet = Math.min(requiredSeedBytes - bytesRead, cacheBytes.length - cacheOffset);
                    System.arraycopy(cacheBytes, cacheOffset, seed, bytesRead, lengthToGet);
                    bytesRead += lengthToGet;
                    cacheOffset += lengthToGet;
                }else{
                    fetchRandomBytes(requiredSeedBytes-bytesRead, false, c);    //We already have the lock so we're not locking a second time.
                    // If the refill left the cache empty, because of a null context, a non-200
                    // reply or no application object, the loop would spin, so it fails here.
                    if(cacheOffset >= cacheBytes.length) throw new IOException("Unable to refill random cache.");
                }
            }
            // Persisting after each successful read records the advanced offset, so the same bytes
            // are not served again after a restart.
            saveCacheToDisk(c);
        }
        catch (IOException ex)
        {
            throw new SeedException("Failed downloading bytes from random source", ex);
        }
        catch (SecurityException ex)
            {
                throw new SeedException("SecurityManager prevented access to random source", ex);
            }finally {
                cacheLock.unlock();
            }
        return seed;
    }

    /**
     * The network request runs without the lock; the lock is held only while the received bytes
     * replace the cache.
     */
    public void refreshCache(int sizeInBytes, Context c) throws IOException {
        fetchRandomBytes(sizeInBytes, true, c);
    }

    /**
     * manageLock is false when the caller already holds cacheLock, as generateSeed does, and true
     * for refreshCache.
     */
    private void fetchRandomBytes(final int requiredSeedBytes, final boolean manageLock, Context c) throws IOException
    {
        HttpURLConnection connection = null;
    try
    {
        CribbageApp app = c == null ? null : (CribbageApp) c.getApplicationContext();
        if(app ==null)return;
        //numberOfBytes requested at once shouldn't be massive
        int numberOfBytes = Math.min(Math.max(requiredSeedBytes, cacheBytes.length),1024);

        log("Refreshing main random cache for required bytes:" + requiredSeedBytes + " getting numberOfBytes:" + numberOfBytes);
        URL req = new URL("https://www.cardserver.example/random/get.php"+
                        ("?s=" + numberOfBytes) +
                        ("&i=" + app.getMyPlayerID()) +
                        ("&onlineVersion=" + Integer.toString(app.isOnlineVersion() ? 1 : 0)) +
                        ("&useCount=" + Integer.toString(app.getUseCount()))+
                        ("&sdkInt=" + Integer.toString(app.getSdkInt()))+
                        ("&store=" + "G")+
                        ("&v=" + "2.6.5"));
        connection= (HttpURLConnection) req.openConnection();

        connection.setRequestProperty("User-Agent", userAgent);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.setRequestMethod("GET");

        connection.connect();

        int responseCode = connection.getResponseCode();

        if(responseCode == HttpURLConnection.HTTP_OK)
        {
            InputStream in = null;
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(connection.getInputStream());
            } else if (contentEncoding != null && contentEncoding.equalsIgnoreCase("deflate")) {
                in = new InflaterInputStream(connection.getInputStream(), new Inflater(true));
            }else
                in= connection.getInputStream();

            BufferedReader r = null ;
            try
            {
                if(manageLock)cacheLock.lock();
                // Resize the cache bytes
                if (numberOfBytes != cacheBytes.length) {
                    cacheBytes = new byte[numberOfBytes];
                    cacheOffset = cacheBytes.length;
                }

                r = new BufferedReader(new InputStreamReader(in), 8192);
                String line = r.readLine();
                byte[] temp = CryptoUtils.toByte(line);
                System.arraycopy(temp,0,cacheBytes,0,temp.length);
                // The decoded line must supply at least cacheBytes.length - 1 bytes; a shorter
                // reply leaves cacheOffset unchanged, so the cache still counts as empty.
                if(temp.length<(cacheBytes.length-1)) throw new IOException("Insufficient data received.");

                // The offset is reset only after the length check passes.
                cacheOffset = 0;            //Cache is full again, consume from the start

                log("refreshCache: Completed, new random cache ready!");
            }
            finally
            {
                if(r !=null)
                    try { r.close(); } catch(Exception e) { }
            }
        }
        else
        {
            // A non-200 reply leaves the cache as it was; generateSeed then reports the failure.
            log("refreshCache: Unable to fetch new data with response code:"+responseCode);
        }
    }
    finally
    {
        // The lock is taken only after an HTTP 200, so on other paths unlock throws
        // IllegalMonitorStateException, which this catch absorbs.
        if(manageLock)
            try { cacheLock.unlock(); } catch(Exception e) { }
        if (connection != null)
            try { connection.disconnect(); } catch(Exception e) {e.printStackTrace(); }
    }
    }

    private static void log(String s)
    {
        Log.d("CribbagePro_Random", s);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {	return "http://www.cardserver.example/";
    }

    // Get the size of the random cache
    public static int getCacheSize()
    {
        // Fixed at 512 even after fetchRandomBytes resizes cacheBytes up to 1024; the disk restore
        // copies and validates against this value.
        return 512;
    }

    // Get the position of the cache offset
    public static int getCacheOffset()
    {
        // Read without taking cacheLock.
        return cacheOffset;
    }

}
