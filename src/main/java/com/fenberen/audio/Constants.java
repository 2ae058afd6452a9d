/*
 * Packet sizes shared by the mixer, streamer and recorder: 4096 bytes are 1024 stereo 16-bit
 * frames, or 2048 shorts.
 */
package com.fenberen.audio;

/**
 * Audio constants
 */
public class Constants {
    public static final int BYTES_PER_PACKET = 4096;
    public static final int SAMPLE_PER_PACKET = BYTES_PER_PACKET >> 2;
    public static final int SAMPLE_PER_PACKET_2CHANNEL = SAMPLE_PER_PACKET << 1;
    public static final int SAMPLE_RATE = 44100;
}
