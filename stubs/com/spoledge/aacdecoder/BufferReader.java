// Stand-in for the AAC decoder library's BufferReader (com.spoledge.aacdecoder), written for the
// com.fenberen project because no registry serves that library. live/ClientPacketMgr takes it as
// its ILiveAudioDriver below Android 4.1 (JELLY_BEAN), where PlayDriver's MediaCodec is missing.
// It has no decoder: the live packets it is given are dropped, so the room runs without sound.
package com.spoledge.aacdecoder;

import com.fenberen.live.ILiveAudioDriver;
import com.fenberen.live.message.AudioPacket;

public class BufferReader implements ILiveAudioDriver {
	private int readySize;

	/** Keeps the buffer size in packets, which ClientPacketMgr reads back to time its waits. */
	@Override
	public void init(int packetNumInBuff) {
		this.readySize = packetNumInBuff;
	}

	@Override
	public void putAudioPacket(AudioPacket ap) {
	}

	/** Nothing plays, so the buffer never runs dry and its size stays as init set it. */
	@Override
	public void extendReadySize(int step) {
	}

	@Override
	public void stopDriver() {
	}

	@Override
	public void pauseLive() {
	}

	@Override
	public void resumeLive() {
	}

	@Override
	public int getReadySize() {
		return readySize;
	}
}
