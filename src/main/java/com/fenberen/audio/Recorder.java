/*
 * Records mono 16-bit microphone audio at the shared sample rate on its own thread and queues it
 * in 1024-sample packets for the mixer to poll. initRecorder creates the AudioRecord and starts
 * the thread idle. startProvide or switchRecordStat begin recording, and stopProvide or
 * switchRecordStat pause it. cleanup ends the loop, after which run() stops and releases the
 * recorder.
 */
package com.fenberen.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * recorder providing realtime audio recording
 */
public class Recorder extends Thread implements IPCMProvider{
	private ConcurrentLinkedQueue<short[]> recordQueue = new ConcurrentLinkedQueue<short[]>();
	
	private AudioRecord audioRecord;
	
	private volatile byte workStat;
	
	private static final byte END_STAT = 0;
	private static final byte STOP_STAT = 1;
	private static final byte RECORDING_STAT = 2;

	public int initRecorder() {
		int bufferSize = AudioRecord.getMinBufferSize(
				Constants.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		
		// Both error results return without creating the recorder or starting the thread.
		if(bufferSize == AudioRecord.ERROR_BAD_VALUE)
			return -1;
		
		if(bufferSize == AudioRecord.ERROR)
			return -2;
		
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				Constants.SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		workStat = STOP_STAT;
		super.setName("ARecorder");
		super.start();
		
		return 0;
	}
	
	public short[] getRecordData(){
		return recordQueue.poll();
	}
	
	public void cleanup(){
		workStat = END_STAT;
	}
	
	public void run() {

		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

		// SAMPLE_PER_PACKET = 1024 mono samples, which the mixer spreads over its 2048-short
		// stereo buffer.
		int buffersize =  Constants.SAMPLE_PER_PACKET;
		
		final int maxRecordQueueLen = 3;
		
		while(workStat > 0)
		{
			try {
				if(RECORDING_STAT == workStat)
				{
					short[] buffer = new short[buffersize];
					audioRecord.read(buffer, 0, buffersize);
					
					// The size is checked before adding, so up to four packets can wait. Later
					// reads are dropped while the queue is that full.
					if(recordQueue.size() <= maxRecordQueueLen )
						recordQueue.add(buffer);
				}else {
					sleep(3);
				}
			} catch (Exception e) {
			}
		}
		audioRecord.stop();
		audioRecord.release();
	}
	
	public void switchRecordStat() {
		//TODO: unsafe operation
		
		if(workStat >0)
		{
			if (RECORDING_STAT == workStat) {
				workStat = STOP_STAT;
				audioRecord.stop();
			} else {
				workStat = RECORDING_STAT;
				audioRecord.startRecording();
			}
		}
	}
	
	@Override
	public short[] getPacket() {
		return recordQueue.poll();
	}
	
	@Override
	public void setVolume(double value) {
		//volume is not adjustable for recording
	}
	
	@Override
	public int getChannelCount(){
		return 1;
	}

	@Override
	public void stopProvide() {
		workStat = STOP_STAT;
		audioRecord.stop();
	}

	@Override
	public void startProvide() {
		workStat = RECORDING_STAT;
		audioRecord.startRecording();
	}

	

}
