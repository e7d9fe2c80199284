package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound (the phone's tone player), which no
 * registry serves. It makes no sound; it keeps the player's state:
 * 0 while playing, 1 when stopped.
 */
public class Sound {
	private int state = 1;

	public Sound(byte[] data, int format) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
