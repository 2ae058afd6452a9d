package com.fenberen.audio;

/**
 * an interface for development debug or ui display
 */
public interface IAudioHook {
	/**
	 * Called on the mixer thread after each packet is written out.
	 */
	public void gotAudioData(short[] audio);
}
