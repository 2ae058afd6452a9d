/*
 * Runs a thread that takes one packet from each registered PCM provider, mixes them into one
 * stereo 16-bit buffer and writes it to an AudioTrack. The first provider's packet is the base
 * that each later provider is folded into. Mono providers are widened by using every sample for
 * two output slots. workStat is shared with the control methods: 1 mixes, 2 writes the idle buffer
 * instead, and 0 ends the loop, after which run() stops and releases the track.
 */
package com.fenberen.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;

/**
 * mix multiply audio PCM data  in realtime.
 * receive PCM with 44100Hz/16bit,only support two or single channel data
 * mixing: n = m1 + m2 - ((m1 * m2) >> 16)
 *
 */
public class AudioMixer extends Thread{
	
	private ArrayList<IPCMProvider> pcmProviders = new ArrayList<IPCMProvider>(3);
	
	private AudioTrack audioTrack;

	/**
	 * Written by the control methods on other threads and read by the mixing loop, hence volatile.
	 */
	private volatile byte workStat;
	
	private IAudioHook postMixHook;
	
	public AudioMixer()
	{
		postMixHook = new dumyHook();
	}
	
	public void setPostMixHook(IAudioHook hook)
	{
		postMixHook = hook;
	}

	
	/**
	 * Returns 0 on success and -2 if the same object is already registered. It returns -1 if the
	 * first provider added is not stereo; later providers may be mono.
	 */
	public synchronized int addPCMProvider(IPCMProvider e)
	{
		if(pcmProviders.size() != 0 )
		{	
			for(IPCMProvider p:pcmProviders)
			{
				if(p == e)
					return -2;
			}
			
			pcmProviders.add(e);
			
			return 0;
		}
		
		if(2 != e.getChannelCount()){
			return -1;
		}
		
		pcmProviders.add(e);

		return 0;
	}

	@Override
	public void start() {
		workStat = 1;
		super.setName("AMixer");
		super.start();
	}
	
	public void pause()
	{
		workStat = 2;

		// audioTrack is created in run(), so pause and resumePlay need the thread to be running
		// first.
		audioTrack.pause();
	}
	
	public void resumePlay()
	{
		workStat = 1;

		audioTrack.play();
	}
	
	public void toStop()
	{
		// The loop ends after its current pass; run() then stops and releases the track.
		workStat = 0;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

		int bufSize = AudioTrack.getMinBufferSize(Constants.SAMPLE_RATE,
		        AudioFormat.CHANNEL_OUT_STEREO,
		        AudioFormat.ENCODING_PCM_16BIT);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				Constants.SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufSize,
				AudioTrack.MODE_STREAM);
		
		audioTrack.play();
		
		short[] buffer = new short[Constants.SAMPLE_PER_PACKET_2CHANNEL];

		while(workStat > 0)
		{
			try {
				IPCMProvider[] providers;
				synchronized (this) {
					// Copying under the lock lets addPCMProvider run while this pass uses the
					// providers.
					providers = pcmProviders.toArray(new IPCMProvider[0]);
				}
				int size = providers.length;
				short[] tmp;

				if(size > 0 && 1 == workStat )
				{
					Log.d("mixer", "begin prepare data");
					
					tmp = providers[0].getPacket();
					
					// A missing base packet becomes silence so the other providers are still
					// heard.
					if(tmp == null)
						tmp = new short[buffer.length];

					for(int i = 1;i < size;i++)
					{
						IPCMProvider p = providers[i];
						short[] data = p.getPacket();
						
						if(data == null)
							continue;
						
						boolean mono = true;
						
						if(p.getChannelCount() == 2)
							mono = false;

						int m1;
						int m2 = 0;

						boolean flipFlop = true;

						int sum = 0;

						for(int j = 0;j < buffer.length;j++)
						{
							m1 = tmp[j];

							if(mono)
							{
								// each mono sample feeds both stereo channels
								if(flipFlop)
								{
									// data[0] serves tmp[0] and tmp[1], data[1] serves tmp[2] and
									// tmp[3], and so on. This way a 1024-sample mono packet fills
									// the 2048-sample stereo buffer.
									m2 = data[j/2];
								}

								flipFlop = !flipFlop;
							}else
								m2 = data[j];

							// E.g. m1 = m2 = 16384: the product 268435456 >> 16 = 4096, so sum =
							// 32768 - 4096 = 28672. Two samples of -20000 give -40000 - 6103 =
							// -46103, which the clamp below turns into -32768.
							sum = m1+m2-((m1*m2)>> 16);

							if(sum>32767) sum=32767;
							else if(sum<-32768) sum=-32768;

							tmp[j]=(short)sum;
						}
					}
					Log.d("mixer", "end prepare data");
				}else{
					// The mixing code never fills buffer, so writing it plays silence.
					tmp = buffer;
				}
				audioTrack.write(tmp, 0, buffer.length);
				
				//hook for visualization
				postMixHook.gotAudioData(tmp);
			} catch (Exception e) {
			}
		}
		
		if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			audioTrack.stop();

		audioTrack.release();
	}
}
