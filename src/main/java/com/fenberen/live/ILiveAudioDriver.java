/*
 * Playback sink that takes audio packets in order; getReadySize feeds the delay estimate.
 */
package com.fenberen.live;

import com.fenberen.live.message.AudioPacket;

public interface ILiveAudioDriver {
	void init(int packetNumInBuff);
	void putAudioPacket(AudioPacket ap);
	void extendReadySize(int step);
	void stopDriver();
	void pauseLive();
	void resumeLive();
	int getReadySize();
}
