/*
 * A hook that ignores every buffer; it is the mixer's default until another is set.
 */
package com.fenberen.audio;

public class dumyHook implements IAudioHook{

	@Override
	public void gotAudioData(short[] audio) {
		return;
	}
	
}
