package app.media;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The SoundManager class is a singleton that handles playing of sound on
 * supported mobile devices. The class supports two kinds of sound files:
 * <ul>
 * <li>Wav, amr and mid files. These are played through the Mobile Media API
 * (MMAPI) via the Manager class: <code>javax.microedition.media.Manager</code>.
 * <li>Ott files. These are played through the Nokia Sound API:
 * <code>com.nokia.mid.sound.Sound class</code>.
 * </ul>
 *
 */
public final class SoundManager {
	/**
	 * Flag used to indicate if sound should be played at all. Can be turned on/off externally 
	 */
	public boolean soundEnabled = true;
    /**
     * Volume will be a number in the range of 0-100 representing
     * percentage
     */
    public static int volume = 100;

	/**
	 * These arrays are allocated only by the constructor, so getInstance() must have run before
	 * load().
	 */
	private static SoundManager instance;
	private static Player[] players;
	private static Sound[] sounds;
	private static int[] clipTypes;
	private static int loadCount;

	// Index of the sound clip currently playing
	private static int playingIndex = -1;

	// Default volume
	static {
		// This static block runs after the field initializer, so the default volume is 40, not
		// 100.
		volume = 40;
	}
	
	
	/**
	 * The constructor is private enforcing this to be a static class
	 */
	private SoundManager() {
		// Initialize the arrays
		players = new Player[12];
		sounds = new Sound[12];
		clipTypes = new int[12];
		// Starts at -1 because load() increments before use, so the first clip gets index 0.
		loadCount = -1;
	}

	/**
	 * Get the one instance of this class
	 */
	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

    public final void play(int clip, boolean loop, boolean checkIfAlreadyPlaying) {
    	// Valid indices are 0..11. -1 is what load() returns on failure.
    	if((clip >= 12) || (clip == -1))
    		return;
		
		if(!soundEnabled)
			return;
    	
    	// If told to check for already playing then don't interrupt a playing clip that has a higher index than the one asked for
    	if(checkIfAlreadyPlaying) {
    		refreshPlaying();
    		// A higher index counts as a higher priority.
    		if(playingIndex > clip)
    			return;
    	}
    	
    	// Only one clip plays at a time. The current one is stopped even when it is the clip being
    	// requested.
    	stopClip(playingIndex);
		// A slot that was never loaded has type 0 and matches no case, so nothing plays.
		switch(clipTypes[clip]) {
			case 2: //MID:	
				VolumeControl volumeControl;
		        if ((volumeControl = (VolumeControl) players[clip].getControl("VolumeControl")) != null) {
		           volumeControl.setLevel(volume);
		        }		
				
		        // Retry starting the player up to 5 times
		        boolean isStarted = false;
		        int started_failed_cnt = 0;
		        // After 5 failed attempts playingIndex stays -1.
		        while(!isStarted && started_failed_cnt < 5) {
			        try {
			            // A loop count of -1 repeats indefinitely.
			            players[clip].setLoopCount(loop ? -1 : 1);
			            players[clip].start();
			            playingIndex = clip;
			            isStarted = true;
			        } catch (Exception mex) {
			            mex.printStackTrace();
			            started_failed_cnt++;
			        }
		        }
				break;
			case 1:
				playingIndex = clip;
				
				// Gain of the Sound API is in the range 0-255
				sounds[clip].setGain(volume * 255 / 100);
				// With the Sound API a loop value of 0 repeats indefinitely.
				sounds[clip].play(loop ? 0 : 1);
				return;
		}
	}
    
    /**
     * Stops a running clip depending on its type
     * @param clip
     */
    private static void stopClip(int clip) {

    	if ((clip >= 12) || (clip == -1))
    		return;
    	
		switch (clipTypes[clip]) {
			case 2: // MID
				// Stop only a started player: stop() on another one may fail every time
				boolean isStoppedMidi = players[clip].getState() != Player.STARTED;
				// Retries until stop() returns without throwing.
				while (!isStoppedMidi) {
					try {
						players[clip].stop();
						isStoppedMidi = true;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 1: // OTT
				sounds[clip].stop();
				break;
    	}
		
		// Cleared even when the stopped clip was not the playing one.
		playingIndex = -1;
    }

	/**
	 * Loads a mid, wav, amr or ott file and returns an index to the file which can later be passed to the play method 
	 * @param filename
	 */
	public static int load(String filename) {
		// Every call consumes a slot, including null or failing ones; after 12 calls all further
		// loads return -1.
		loadCount++;
		if (filename == null)
			return -1;
		
		if(loadCount >= 12)
			return -1;

		String extension;
        // The filename must contain a dot. The extension is compared case-insensitively, so
        // "A.MID" matches .mid.
        extension = filename.substring(filename.lastIndexOf('.')).toLowerCase();
        if (extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid")) {
	        byte[] sound = ResourceLoader.getInstance().loadBytes(filename);
            if (sound != null) { // MMAPI player
	            try { 				
	                // For example, ".wav" gives "audio/wav" and ".amr" gives "audio/amr".
	                String mimeType = extension.equals(".mid") ? "audio/midi" : "audio/" + extension.substring(1);
	                Player player = Manager.createPlayer(new ByteArrayInputStream(sound), mimeType);
	                // Realized here because getControl() in play() is not allowed on an unrealized
	                // player.
	                player.realize();
	
	                players[loadCount] = player;
	                clipTypes[loadCount] = 2;
	                return loadCount;
	            } catch (Exception mex) {
                    mex.printStackTrace();
	            }
	        }
        }
        
        // A wav, amr or mid file that fails to load falls through to return -1.
        if (extension.equals(".ott")) {
	        // Get the data
	        byte[] sound = ResourceLoader.getInstance().loadBytes(filename);
	        if (sound == null)
	        	return -1;
	        
	        // Wrap the data into a Sound class instance (format 1: tone data)
	        Sound toneSound = new Sound(sound, 1);
	        
	        // All OK - let this be the index
	        sounds[loadCount] = toneSound;
	        clipTypes[loadCount] = 1;
	        return loadCount;
        }

        return -1;
	}

	/**
	 * Refreshes the index of the currently playing sound clip into playingIndex
	 */
	private static int refreshPlaying() {
		// Clears playingIndex once the clip has finished.
		if (playingIndex != -1) {
			switch(clipTypes[playingIndex]) {
			case 2: // MMAPI player
		        if (players[playingIndex].getState() != Player.STARTED) {
		        	playingIndex = -1;
		        }
				break;
			case 1: // OTT - Sound state 0 means playing
		        if (sounds[playingIndex].getState() != 0) {
		        	playingIndex = -1;
		        }
				break;
			}
	    }
        return playingIndex;
	}
	
	/**
	 * Stops all sounds
	 */
	public final void stopAll() {
		// loadCount may exceed 11; stopClip ignores those indices.
		for(int i=0;i<=loadCount;i++)
			stopClip(i);
	}
}
