/*
 * Plays a live AAC audio stream on its own thread. Callers hand in packets through putAudioPacket,
 * which queues them and adds to a shared ready count. The run loop waits until that count reaches
 * a threshold, then feeds each packet's slices to a MediaCodec decoder and writes the PCM output
 * to an AudioTrack, padding with silence when output is late. init must run first, because it
 * creates the queue and starts the thread. stopDriver, pauseLive and resumeLive only change the
 * state flag that the loop polls.
 */
package com.fenberen.live;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.fenberen.live.message.AudioPacket;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(16)@SuppressLint("NewApi")
public class PlayDriver extends Thread implements ILiveAudioDriver {
	/**
	 * A workStat of 0 means stop: the run loop exits and frees the track and decoder.
	 */
	private static final byte PLAYING_STAT=1,PAUSE_STAT=2;
	private LinkedBlockingQueue<AudioPacket> apQueue; 
	/**
	 * readySize is the count needed before playback starts. newReadySize is a raised threshold
	 * that extendReadySize stages and checkReady adopts once the queue drains.
	 */
	private short readySize;private short newReadySize;
	/**
	 * Counts decoder inputs still queued. Each packet adds 1+sliceCount, matching the number of
	 * queueInputBuffer calls it will produce.
	 */
	private int readyCount;private boolean ready;
	private AudioTrack audioTrack;
	/**
	 * Volatile because other threads write it through stopDriver, pauseLive and resumeLive while
	 * the run loop reads it.
	 */
	private volatile byte workStat; 


	@Override
	public void init(int readySize) {
		this.apQueue=new LinkedBlockingQueue<AudioPacket>();
		this.newReadySize=this.readySize=(short)readySize;
		super.setName("playDrvTh");
		super.start();
	}

	/**
	 * Synchronized like addReadyCount and checkReady, because the producer thread and the decoder
	 * thread both change readyCount and ready.
	 */
	private synchronized void subReadyCount(int aCount) {
		this.readyCount-=aCount;
	}
	private synchronized void addReadyCount(int aCount) {
		this.readyCount+=aCount;
		if ((!this.ready)&&this.readyCount>=this.readySize) {
			this.ready=true;
		}
	}
	/**
	 * Starting playback needs ready, which addReadyCount sets once the count reaches readySize.
	 * When the count later drops to 0 while ready, this clears ready and adopts newReadySize, so
	 * the next start waits for the new threshold.
	 */
	private synchronized boolean checkReady() {
		if (this.ready&&this.readyCount>0) {
			return true;
		} else if(this.ready) {
			this.ready=false;
			this.readySize=this.newReadySize;
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Builds a fresh decoder from the same format. Callers must fetch the buffer arrays again,
	 * because the old arrays belong to the released codec.
	 */
	private MediaCodec restartDecoder(MediaCodec decoder,MediaFormat mf) throws IOException {
		decoder.stop();
		decoder.release();
		decoder=MediaCodec.createDecoderByType(mf.getString(MediaFormat.KEY_MIME));
		decoder.configure(mf, null, null, 0);
		decoder.start();
		return decoder;
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        this.workStat=PLAYING_STAT;
        int sampleRate=44100;
        MediaFormat mf=MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,sampleRate,1);
        // AAC-LC, 44100 Hz, mono
        byte[]csd0={0x12,0x08};
        mf.setByteBuffer("csd-0",ByteBuffer.wrap(csd0));
        MediaCodec decoder;
        try {
        	decoder=MediaCodec.createDecoderByType(mf.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
        	throw sneakyThrow(e);
        }
        decoder.configure(mf, null, null, 0);
        decoder.start();
        ByteBuffer[]inputBuffers=decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo=new MediaCodec.BufferInfo();
        byte[]readBuffer=new byte[4096];
        int buffSize=4096;
        byte[]silenceBuff=new byte[buffSize];
        // Set 20 ms in the past so the first pass clears the 16 ms gate below.
        long lastWrite=System.currentTimeMillis()-20;
        // Gap in ms since the last write after which a silence block is written instead.
        int expectSize=19;
        
        int i = -1;
        AudioPacket ap;
        byte[]packetData=null;
        int sliceCount=0,playDataLen=0,sliceIndex=1,dataIndex=0;
        int noWriteCount=0;
        while (this.workStat!=0) {
			// Decoding and writing run only when at least 16 ms have passed since the last track
			// write.
			if (System.currentTimeMillis()-lastWrite>=16) {
				i=-1;
				
				//读取数据开始解码
				try {
					// A packet still in progress keeps feeding without a ready check. A new packet
					// is taken only when checkReady allows it, so take() does not block while
					// ready holds.
					if (sliceIndex<=sliceCount||this.checkReady()) {
						i=decoder.dequeueInputBuffer(0);
						if (i>=0) {
							if (sliceIndex>sliceCount) {
								ap=this.apQueue.take();
								packetData=ap.getData();playDataLen=packetData.length;
								sliceCount=ap.getSliceCount();
								this.subReadyCount(1+sliceCount);
								// The first sliceCount bytes of a packet hold slice lengths, so
								// the payload starts right after them.
								sliceIndex=0;dataIndex=sliceCount;
							}
							sliceIndex++;
							int inputLen;
							// Lengths are read from the header in reverse, and after the last
							// slice the rest of the packet goes in as one extra input. Example:
							// with sliceCount 2, length 30 and header [10,8], inputs are bytes
							// 2-9, then 10-19, then 20-29.
							if (sliceIndex<=sliceCount) {
								inputLen=(packetData[sliceCount-sliceIndex]&0xff);
							} else {
								inputLen=playDataLen-dataIndex;
							}
							ByteBuffer buf=inputBuffers[i];
							buf.put(packetData, dataIndex, inputLen);
							((Buffer)buf).clear();
							decoder.queueInputBuffer(i, 0, inputLen, 0, 0);
							dataIndex+=inputLen;
						}
					}
					
				// The timeout is in microseconds, so this barely waits.
				int j=decoder.dequeueOutputBuffer(bufferInfo, 5);
				 if (j>=0) {
		                	noWriteCount=0;
                            //正常工作
		                	ByteBuffer buf=outputBuffers[j];
		                	int outSize=bufferInfo.size;
		                	// The copy buffer only grows, so an output larger than 4096 bytes is
		                	// never truncated.
		                	if (readBuffer.length<outSize) {
		                		readBuffer=new byte[outSize];
		                	}
		                	buf.get(readBuffer, 0, outSize);
		                	((Buffer)buf).clear();
		                	decoder.releaseOutputBuffer(j, false);
                            // The track is created on the first output. An output over 2048 bytes
                            // is taken as stereo.
                            if (this.audioTrack==null) {
                            	this.audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, (2048<outSize)?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO, 
                    					AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
                            	this.audioTrack.play();
                            }
                            // While paused, output is still decoded and released but not played,
                            // so the decoder keeps draining.
                            if (PLAYING_STAT==this.workStat) {
                            	this.audioTrack.write(readBuffer, 0, outSize);
                            	lastWrite=System.currentTimeMillis();
                            }
                        } else if (j==MediaCodec.INFO_TRY_AGAIN_LATER) {
                        	// Counts passes that queued input but got no output. After 81 in a row
                        	// the decoder is rebuilt. Any output resets the count.
                        	if (i>=0) {
                        		noWriteCount++;
                        		if (noWriteCount>80) {
                        			decoder=this.restartDecoder(decoder, mf);
                        			inputBuffers=decoder.getInputBuffers();
                        			outputBuffers=decoder.getOutputBuffers();
                        			noWriteCount=0;
                        		}
                        	}
                        	long tmpTime=System.currentTimeMillis();
                        	if (tmpTime-lastWrite>expectSize) {
                        		lastWrite=tmpTime;
                        		//填充空数据
                        		this.audioTrack.write(silenceBuff, 0, buffSize);
                        	}
                        } else if (j==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        	outputBuffers=decoder.getOutputBuffers();
                        } else if (j==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        	// The old track is stopped and released, and a new one is built with
                        	// the channel count the decoder reports.
                        	MediaFormat format =decoder.getOutputFormat();
                        	if (this.audioTrack!=null) {
                        		if (this.audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING) {
									this.audioTrack.stop();
								}
                        		this.audioTrack.release();
                        	}
                        	this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,
        						(1<format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) ? AudioFormat.CHANNEL_OUT_STEREO: AudioFormat.CHANNEL_OUT_MONO,
        						AudioFormat.ENCODING_PCM_16BIT,AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT),
        						AudioTrack.MODE_STREAM);
                        	this.audioTrack.play();
                        } else {
                        	long tmpTime=System.currentTimeMillis();
                        	if (tmpTime-lastWrite>expectSize) {
                        		lastWrite=tmpTime;
                        		//填充空数据
                        		this.audioTrack.write(silenceBuff, 0, buffSize);
                        	}
                        }
				} catch (Exception e) {
					// Only IllegalStateException recreates the decoder, and the loop ends if that
					// fails. Other exceptions are ignored and the loop continues.
					if (e instanceof IllegalStateException) {
						try {
							decoder=this.restartDecoder(decoder, mf);
							inputBuffers=decoder.getInputBuffers();
		                	outputBuffers=decoder.getOutputBuffers();
						} catch (Exception e1) {
							break;
						}
					}
				}
				}	
		}//end-while
		// Reached on stop, or when rebuilding the decoder after an IllegalStateException fails.
		if (this.audioTrack!=null) {
			if (this.audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING) {
				this.audioTrack.stop();
			}
			this.audioTrack.release();
		}
		// stop() throws IllegalStateException if the codec is in a bad state. That is ignored so
		// release still runs.
		try {
			decoder.stop();
		} catch (IllegalStateException e) {
		}
		decoder.release();
	}
	
	/**
	 * Counting happens after the put. If the put is interrupted, the packet is neither queued nor
	 * counted.
	 */
	@Override
	public void putAudioPacket(AudioPacket ap) {
		try {
			this.apQueue.put(ap);
			this.addReadyCount(1+ap.getSliceCount());
		} catch (InterruptedException e) {

		}
	}



	@Override
	public int getReadySize() {
		return this.readySize;
	}
	
	@Override
	public void stopDriver() {
		this.workStat=0;
	}
	
	/**
	 * Stages a higher threshold only while readySize is under 260 and 1 to 79 inputs are queued,
	 * and only while newReadySize is less than readySize+50. Example: at readySize 100 with step
	 * 20, calls raise newReadySize to 120, 140, 160, then stop.
	 */
	@Override
	public void extendReadySize(int step) {
		if (this.readySize<260&&this.readyCount<80) {
			if (this.readyCount>0) {
				if (this.newReadySize-50<this.readySize) {
					this.newReadySize+=step;
				}
			}
		}
	}
	
	/**
	 * The track pauses right away. The flag then makes the loop drop output instead of writing it.
	 */
	@Override
	public void pauseLive() {
		if (this.audioTrack!=null) {
			this.audioTrack.pause();
		}
		this.workStat=PAUSE_STAT;
	}
	@Override
	public void resumeLive() {
		if (this.audioTrack!=null) {
			this.audioTrack.play();
		}
		this.workStat=PLAYING_STAT;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of type erasure the cast to T is never checked at runtime, so the checked
		// IOException propagates out of run. The return type lets callers write throw at the call
		// site.
		throw (T) thrown;
	}

}
