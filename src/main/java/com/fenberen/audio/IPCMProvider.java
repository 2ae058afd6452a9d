package com.fenberen.audio;

/**
 * audio source interface
 * for audio mixer inputs usage
 */
public interface IPCMProvider {
	/**
	 * Returns the next packet, or null when none is ready.
	 */
	public short[] getPacket();

	public int getChannelCount();

	public void setVolume(double value);

	public void stopProvide();

	public void startProvide();


}
