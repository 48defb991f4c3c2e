/*
 * Plays short game sounds through one process-wide SoundPool. init must run before getInstance,
 * which otherwise throws NullPointerException. loadSounds then registers nine raw resources under
 * keys 1 to 9, and playSound looks sounds up by those keys. The pool, key map and audio manager
 * are static, so cleanup releases them and clears the instance, and after it init and loadSounds
 * must both run again.
 */
package com.norrato.cribbage;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {
	private static  SoundPool soundPool;
    private static  SparseIntArray soundIds;
    private static  AudioManager audioManager;
	private static SoundManager instance;
	
    private SoundManager(Context context) {
    	// A limit of one stream means only one sound plays at a time.
    	soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIds = new SparseIntArray();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
    public static synchronized SoundManager init(Context context) {
    	// Later calls return the existing instance and ignore their context.
    	if (instance == null) {
    		instance = new SoundManager(context);
    	}

    	return instance;
    }
    
    public static synchronized SoundManager getInstance() {
    	if (instance != null) {
    		return instance;
    	} else {
    		throw new NullPointerException("SoundManager must be initialized first with \"init\"");
    	}
    }
    
    public static synchronized boolean isInitialized() {
    	return instance != null;
    }
	
	public synchronized void loadSounds(Context context) {
		soundIds.put(1, soundPool.load(context, R.raw.joined, 1));
		soundIds.put(2, soundPool.load(context, R.raw.pop, 1));
		soundIds.put(3, soundPool.load(context, R.raw.shuffle, 1));
		soundIds.put(4, soundPool.load(context, R.raw.tick, 1));
		soundIds.put(5, soundPool.load(context, R.raw.warn, 1));
		soundIds.put(6, soundPool.load(context, R.raw.notify, 1));
		soundIds.put(7, soundPool.load(context, R.raw.cardflip, 1));
		soundIds.put(8, soundPool.load(context, R.raw.attention, 1));
		soundIds.put(9, soundPool.load(context, R.raw.levelup, 1));
	}
	
    public synchronized void playSound(int index,float speed) {
		if (audioManager == null) {return;}

		float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Plays at the music stream's current level as a fraction of its maximum; for example, 6
		// of 15 gives 0.4.
		float volume = streamVolumeCurrent / streamVolumeMax;
        
	    // An unknown key, or a pool already released by cleanup, makes the call do nothing.
	    if (soundPool != null && soundIds != null && soundIds.indexOfKey(index) >= 0) {
	    	int soundId = soundIds.get(index);
	        soundPool.play(soundId, volume, volume, 1, 0, speed);
        }
    }
 
    public static synchronized void cleanup() {
    	if (soundPool != null) {
    		try {
    			soundPool.release();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	soundPool = null;
        if (soundIds != null) {
        	soundIds.clear();
        }
        soundIds = null;
        audioManager = null;
        // Clearing the instance makes isInitialized false and getInstance throw until init runs
        // again.
        instance = null;
    }

}
