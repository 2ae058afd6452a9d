/*
 * Decodes the first track that has a sample rate with MediaExtractor and MediaCodec on its own
 * thread. The output becomes 2048-short stereo packets queued for the mixer. run() feeds
 * compressed samples in and drains decoded output only while fewer than three packets wait, so
 * getPacket on the mixer thread paces decoding. workStat is 1 while decoding, 2 while paused, 0
 * after end of stream and -1 after a failure. Any value of 0 or below ends the loop and frees the
 * codec and extractor.
 */
package com.fenberen.audio;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * decodes an audio source into stereo PCM packets
 */
@SuppressLint("NewApi")
public class AudioStreamer extends Thread implements IPCMProvider{
	private static final String LOG_TAG = "AudioStreamer";

	private MediaExtractor mediaExtractor;
	private MediaCodec mediaCodec;

	private ByteBuffer[] codecInputBuffers;
	private ByteBuffer[] codecOutputBuffers;

	private ConcurrentLinkedQueue<short[]> pcmBufQueue = new ConcurrentLinkedQueue<short[]>();

	private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	
	private volatile byte workStat;

	/**
	 * Starts at 2 and is replaced by the track's channel count and by any later output format
	 * change.
	 */
	private int decodedChannels = 2;
	
	private String musicURL;
	
	private int pcmBufferLimit = 3;

	private double volume=1;
	
	public void startMusic(String url) throws Exception
	{
		musicURL = url;
		super.setName("AStreamer");
		super.start();
	}
	
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

		try {
			mediaExtractor = new MediaExtractor();
			mediaExtractor.setDataSource(musicURL);

			MediaFormat mediaFormat = null;
			String mime = null;
			int numChannels = 0;
			int audioTrackIndex = -1;

			for(int i = 0; i < mediaExtractor.getTrackCount(); i++)
			{
				mediaFormat = mediaExtractor.getTrackFormat(i);

				Log.d(LOG_TAG,"Track format: " +mediaFormat);

				// The first track whose format has a sample rate is taken as the audio track.
				if (mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
				{
					audioTrackIndex = i;
					break;
				}
			}

			if(audioTrackIndex == -1)
				throw new Exception("No audio track found");

			mediaExtractor.selectTrack(audioTrackIndex);
			mime = mediaFormat.getString(MediaFormat.KEY_MIME);
			numChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

			if ((numChannels < 1) || (numChannels > 2))
			{ 
				throw new Exception("Audio must be mono or stereo");
			}
			decodedChannels = numChannels;

			mediaCodec = MediaCodec.createDecoderByType(mime);
			mediaCodec.configure(mediaFormat, null, null, 0);
			mediaCodec.start();

			codecInputBuffers = mediaCodec.getInputBuffers();
			codecOutputBuffers = mediaCodec.getOutputBuffers();
		
		} catch (Exception e) {
			// On a setup failure the decoder and extractor are freed here and run() returns with
			// workStat -1, so the decode loop and the final cleanup never run.
			if (mediaCodec != null) {
				mediaCodec.release();
				mediaCodec = null;
			}
			if (mediaExtractor != null) {
				mediaExtractor.release();
				mediaExtractor = null;
			}
			workStat = -1;
			return;
		}


		workStat = 1;

		short[] outBuf = new short[0];
		
		// BYTES_PER_PACKET >> 1 = 2048 shorts, the same length as the mixer's stereo buffer. A
		// packet is queued only once it is full.
		int shipLimit = Constants.BYTES_PER_PACKET >> 1;
		
		short[] ship = new short[shipLimit];
		
		int shipIdx = 0;
		int shipRemain = shipLimit;

		boolean inputEnded = false;

		while (workStat > 0) {
			try {
				if((pcmBufQueue.size() < pcmBufferLimit) && 1 == workStat) //keep 3 packet buffered
				{
					// After end of stream has been queued no more input is requested, but output
					// keeps being drained.
					int inputIdx = inputEnded ? -1 : mediaCodec.dequeueInputBuffer(0);

					
					if(inputIdx >= 0)
					{
						ByteBuffer inputBuf = codecInputBuffers[inputIdx];

						int sampleSize = mediaExtractor.readSampleData(inputBuf, 0);
						long presentationTimeUs;

						// At end of input an empty buffer carries the end-of-stream flag, and the
						// loop exits once the decoder returns that flag.
						if(sampleSize < 0)
						{
							inputEnded = true;
							presentationTimeUs = 0;
						}else
						{
							presentationTimeUs = mediaExtractor.getSampleTime();
						}

						mediaCodec.queueInputBuffer(inputIdx,
													0,
													sampleSize < 0 ? 0 : sampleSize,
													presentationTimeUs,
													sampleSize < 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);


						// advance() is skipped for zero-size reads as well as at end of input.
						if(sampleSize > 0)
							mediaExtractor.advance();
					}

					for(boolean need=true;need;)
					{
						int outputIdx = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
						
						if(outputIdx >= 0 )
						{
							ByteBuffer outBB = codecOutputBuffers[outputIdx];
							
							// Bytes become 16-bit samples. For mono the array must hold twice as
							// many so the stereo copy fits.
							int obLen = bufferInfo.size >> 1;
							
							int bufLen = decodedChannels == 1 ? obLen << 1 : obLen;
							if(outBuf.length < bufLen){
								outBuf = new short[bufLen];
							}
							
							outBB.asShortBuffer().get(outBuf,0,obLen);
							outBB.clear();
											
							mediaCodec.releaseOutputBuffer(outputIdx, false);

							if(decodedChannels == 1){
								// copies each mono sample into both stereo channels
								for(int i = obLen - 1; i >= 0; i--){
									short s = outBuf[i];
									outBuf[2 * i] = s;
									outBuf[2 * i + 1] = s;
								}
								obLen <<= 1;
							}

							if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
								workStat = 0;
								need = false;
							}

							int offset = 0;
						
							// split decoded samples into fixed-size packets
							while(obLen - offset > 0){
								if(obLen - offset >= shipRemain){
									System.arraycopy(outBuf, offset, ship, shipIdx, shipRemain);
									pcmBufQueue.add(ship);
									offset += shipRemain;
									// A fresh array is needed because the queued one will be read
									// by the consumer; reusing it would overwrite a waiting
									// packet.
									ship = new short[shipLimit];
									shipIdx = 0;
									shipRemain = shipLimit;
								}else{
									System.arraycopy(outBuf, offset, ship, shipIdx, obLen - offset);
									shipIdx += obLen - offset;
									shipRemain -= obLen - offset;
									offset = obLen;
								}
							}					
						}else if (outputIdx == -1) { //no output available yet
							need = false;
						}else if (outputIdx == -3) //output buffers changed
							codecOutputBuffers = mediaCodec.getOutputBuffers();
						else if (outputIdx == -2) //output format changed
							decodedChannels = mediaCodec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					}
				} else {
					sleep(2);
				}
			} catch (InterruptedException e) {
			} catch (Exception e) {
				Log.e(LOG_TAG, "Decoding failed", e);
				workStat = -1;
			}
		}

		//flush at the end
		if(shipIdx != 0){
			// A last partial packet is queued as is; its unused tail stays zero.
			pcmBufQueue.add(ship);
		}

		try {
			mediaCodec.stop();
		} catch (Exception e) {
			Log.w(LOG_TAG, "Codec stop failed", e);
		}
		mediaCodec.release();
		mediaCodec = null;
		mediaExtractor.release();
		mediaExtractor = null;
	}

	@Override
	public short[] getPacket() {
		short[] ret = pcmBufQueue.poll();

		// Scales the packet in place, truncating each product toward zero. At volume 1.0 the loop
		// is skipped.
		if(ret != null && 1.0 != volume){
			for(int i=0;i<ret.length;i++) {
				ret[i] = (short) (ret[i] * volume);
			}
			return ret;
		}
		else
			return ret;
	}

	/**
	 * Values above 1 are ignored, so the last value of 1 or less stays in effect.
	 */
	@Override
	public void setVolume(double value) {
		//disable amplifier
		if(1 >= value)
			volume = value;
	}
	
	@Override
	public int getChannelCount(){
		// Always 2 because run() widens mono output to stereo before packing.
		return 2;
	}

	@Override
	public void stopProvide() {
		// 2 keeps the thread alive but makes it sleep instead of decoding; startProvide sets 1 to
		// resume.
		workStat=2;
	}
	@Override
	public void startProvide() {
		workStat=1;
	}
}
