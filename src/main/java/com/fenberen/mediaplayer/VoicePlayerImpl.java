/*
 * Plays the voice clip named by a RadioInfo's voice URL, then hands playback to the application's
 * main player engine. play() pauses the main engine and loads the radio into it. It then starts a
 * DownloadThread that saves the clip under BASE_PATH plus "Voice/" and reports by message code to
 * mHandler on the main looper; the handler builds and starts a MediaPlayer, or on failure resumes
 * the main engine. playVoice() downloads and plays the clip alone, without touching the main
 * engine. The app-wide isPlayingVoice flag is set before the download in play() and cleared on
 * handoff, on failure or by cleanUp(); several navigation methods have empty bodies and the list
 * methods forward to the main engine.
 */
package com.fenberen.mediaplayer;

import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenberen.iMusicApplication;
import com.fenberen.iMusicConstant;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.model.RadioInfo;
import com.fenberen.util.HttpRequest;
import com.fenberen.util.ImageUtil;
import com.fenberen.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VoicePlayerImpl implements IPlayerEngine {
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;

	private static final long FAIL_TIME_FRAME = 1000;

	private RadioInfo mRadioInfo = null; // 当前播放对象
	private IPlayerEngineListener mPlayerEngineListener;

	/**
	 * The one voice player in use, null when none is built, after cleanUp(), or once its clip
	 * completes; when it is already set, handler cases 1 and 3 restart it and do not use the new
	 * path in msg.obj.
	 */
	private InternalMediaPlayer mCurrentMediaPlayer;
	private long mLastFailTime;
	private long mTimesFailed;

	/**
	 * Ratio of current to maximum volume that the fade in case 3 lowers step by step.
	 */
	private float currentVolume = 0;
	private PlayList mPlaylist = null; // 当前列表内容
	/**
	 * Fade timer of the playing clip; it is cancelled before a new clip starts and in cleanUp(),
	 * so an old timer's onFinish cannot stop a newer clip.
	 */
	private CountDownTimer mVoiceTimer = null;
	
	// The player may be made on a worker thread (ReceiveSongDialog.listen): its messages go to the main thread.
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		// Codes come from DownloadThread: 1 and 2 are success and failure of a clip played alone,
		// 3 and 4 success and failure of a clip played before the main engine.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					cancelVoiceTimer();
					String playUrl2 = (String) msg.obj;
					if (null == mCurrentMediaPlayer) {
						mCurrentMediaPlayer = build(playUrl2);
					}
					if (null != mCurrentMediaPlayer) {// 当前有播放器且可用
						mCurrentMediaPlayer.start();// 播放铃声

						iMusicApplication.getInstance().startPlayVoiceService();
					}
				} catch (Exception e) {
					// A failure to build or start, including the FileNotFoundException build()
					// throws for an empty path or unreadable file, ends in stop(), which releases
					// any player and clears the voice flag.
					e.printStackTrace();
					// 主要看下载下来的文件是不是能够播放
					stop();
				}
				break;
			case 2:// 文件播放失败
				try {
					String str = (String) msg.obj;
					// A failed play-alone download only logs its text, since playVoice() left the
					// main engine untouched.
					LogUtil.i("play single voice", str);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				CountDownTimer countDownTimer = null;
				try {
					String playUrl = (String) msg.obj;
					cancelVoiceTimer();
					if (null == mCurrentMediaPlayer) {
						mCurrentMediaPlayer = build(playUrl);
					}
					if (null != mCurrentMediaPlayer) {// 当前有播放器且可用
						mCurrentMediaPlayer.start();// 播放铃声

						iMusicApplication.getInstance().startPlayVoiceService();
						
						// Clips of 3000 ms or less skip the fade: the main engine resumes right
						// away while the clip plays over it, no timer is made, and break leaves
						// the switch.
						if(mCurrentMediaPlayer.getDuration()<=3*1000){
							iMusicApplication.getInstance().setIsPlayingVoice(false);
							iMusicApplication.getInstance().getPlayerEngineInterface().play();
							
							break;
						}
						// The cast applies before the division, so this is float division: current
						// 7 of max 15 gives about 0.467, where int division would give 0.
						currentVolume = (float)iMusicApplication.getInstance().getCurrentVolume()/iMusicApplication.getInstance().getMaxVolume();
						
						// Runs for the clip's whole length with a tick about every 500 ms; only
						// ticks with 3000 ms or less remaining act.
						countDownTimer = new CountDownTimer(mCurrentMediaPlayer.getDuration(), 500) {// 每0.5秒调节一次音量

							@Override
							public void onTick(long millisUntilFinished) {								
								// In the last 3 s each tick lowers the clip by 1/30 of full volume
								// and calls the main engine's play() again; with about six such
								// ticks, a start of 0.8 ends near 0.6.
								if(millisUntilFinished<=3*1000){
									try {
										currentVolume -= 0.033333333f;
										if(null!=mCurrentMediaPlayer){
											mCurrentMediaPlayer.setVolume(currentVolume,currentVolume);
										}
										
										iMusicApplication.getInstance().setIsPlayingVoice(false);
										
										iMusicApplication.getInstance().getPlayerEngineInterface().play();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							public void onFinish() {
								// stop() releases the clip if the completion listener has not
								// already cleared mCurrentMediaPlayer, and clears the voice flag
								// either way.
								stop();
							}

						};

						countDownTimer.start();
						mVoiceTimer = countDownTimer;
					}else{
						// build() returns null for non-IO setup errors; the clip is then skipped
						// and the main engine resumed.
						iMusicApplication.getInstance().setIsPlayingVoice(false);
						
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
					}
				} catch (Exception e) {
					// The clip is released, the local timer is cancelled as well since it may not
					// yet be stored in mVoiceTimer, and the main engine is resumed so playback
					// does not stay paused.
					stop();
					if (null!=countDownTimer) {
						countDownTimer.cancel();
					}
					try {
						iMusicApplication.getInstance().setIsPlayingVoice(false);
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
					// 主要看下载下来的文件是不是能够播放
				}
				break;
			case 4:// 文件播放失败
				try {
					// play() already paused and loaded the main engine, so a failed download only
					// resumes it; if that throws, it is paused, reloaded with mRadioInfo and
					// started again.
					iMusicApplication.getInstance().setIsPlayingVoice(false);
					
					iMusicApplication.getInstance().getPlayerEngineInterface().play();
				} catch (Exception e) {
					e.printStackTrace();
					
					try {
						iMusicApplication.getInstance().setIsPlayingVoice(false);
						
						iMusicApplication.getInstance().getPlayerEngineInterface().pause();
						
						iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(mRadioInfo);
						
						iMusicApplication.getInstance().getPlayerEngineInterface().play();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void  logPlayer(){
		LogUtil.d(this.getClass().getName(), "mCurrentMediaPlayer:" + mCurrentMediaPlayer);
	}
	
	@Override
	public RadioInfo getRadioInfo() {
		return mRadioInfo;
	}

	@Override
	public void setRadioInfo(RadioInfo r) {
		mRadioInfo = r;
	}

	@Override
	public PlayList getPlayList() {
		return mPlaylist;
	}

	@Override
	public int getDuration() {
		int duration = 0;
		try {
			if (null != mCurrentMediaPlayer) {
				duration = mCurrentMediaPlayer.getDuration();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}

	@Override
	public int getCurrentPosition() {
		int position = 0;
		try {
			if (null != mCurrentMediaPlayer) {
				position = mCurrentMediaPlayer.getCurrentPosition();
			}
		} catch (Exception e) {
		}
		return position;
	}

	@Override
	public boolean isPlaying() {
		if (null != mCurrentMediaPlayer) {
			try {
				return mCurrentMediaPlayer.isPlaying();
			} catch (Exception e) {
			}

		}
		return false;
	}

	@Override
	public void nextInArray(int prevTrackId, int prevPosition, int prevRadioId) {

	}

	@Override
	public void next() {

	}

	@Override
	public void openRadio(RadioInfo radioInfo) {
		mRadioInfo = radioInfo;
	}

	@Override
	public void pause() {
		try {
			if(null!=mCurrentMediaPlayer){
				mCurrentMediaPlayer.pause();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	@Override
	public void playWoDownload(int position) {

	}

	@Override
	public void seekTo(int msec) {

	}

	@Override
	public void play() {
		try{
			String voiceUrl = mRadioInfo.getVoiceUrl();
			// Without a voice URL there is no clip: the main engine is paused, loaded with this
			// radio and played directly.
			if(voiceUrl!=null && !voiceUrl.equals("")){
				String fileName = ImageUtil.getImageName(voiceUrl);
				String dir = iMusicConstant.BASE_PATH+"Voice/";
				
				// The flag stays true until handler case 3 or 4, or cleanUp(), clears it.
				iMusicApplication.getInstance().setIsPlayingVoice(true);
				
				// The main engine is paused and loaded now, so case 3 or 4 only has to call its
				// play() when the clip ends or fails.
				iMusicApplication.getInstance().getPlayerEngineInterface().pause();
				
				iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(mRadioInfo);
				
				DownloadThread dt=new DownloadThread(dir, fileName, voiceUrl, false);
				dt.start();
			}else{
				iMusicApplication.getInstance().getPlayerEngineInterface().pause();
				
				iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(mRadioInfo);
				
				iMusicApplication.getInstance().getPlayerEngineInterface().play();
			}
		}catch(Exception e){
			e.printStackTrace();
			// Any failure still starts the radio on the main engine, without the clip.
			iMusicApplication.getInstance().getPlayerEngineInterface().pause();
			
			iMusicApplication.getInstance().getPlayerEngineInterface().openRadio(mRadioInfo);
			
			iMusicApplication.getInstance().getPlayerEngineInterface().play();
		}
	}
	
	@Override
	public void playVoice(){
		try{
			String voiceUrl = mRadioInfo.getVoiceUrl();
			if(voiceUrl!=null && !voiceUrl.equals("")){
				String fileName = ImageUtil.getImageName(voiceUrl);
				String dir = iMusicConstant.BASE_PATH+"Voice/";
				
				DownloadThread dt=new DownloadThread(dir, fileName, voiceUrl, true);
				dt.start();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void flush(boolean onComplete) {

	}

	@Override
	public void skipTo(int index) {
		try {
			mPlaylist.select(index);
			play();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	@Override
	public void prev() {

	}

	@Override
	public void setListener(IPlayerEngineListener listener) {
		mPlayerEngineListener = listener;
	}

	@Override
	public void stop() {
		try {
			cleanUp();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Nulls the field after cancelling, so a second call does nothing.
	 */
	private void cancelVoiceTimer() {
		if (null != mVoiceTimer) {
			mVoiceTimer.cancel();
			mVoiceTimer = null;
		}
	}

	private void cleanUp() {
		try {
			cancelVoiceTimer();
			if (null != mCurrentMediaPlayer) {
				try {
					// stop() is called only on a playing player; an IllegalStateException from
					// either call is logged, and release() and the nulling still run in finally.
					if (mCurrentMediaPlayer.isPlaying()) {
						mCurrentMediaPlayer.stop();
					}
				} catch (IllegalStateException e) {
					LogUtil.e(this.getClass().getName(), "", e);
				} finally {
					mCurrentMediaPlayer.release();
					LogUtil.d(this.getClass().getName(), "Player Released: " + mCurrentMediaPlayer + " " + this);
					mCurrentMediaPlayer = null;
				}
			}
			
			// Cleared even when there was no player.
			iMusicApplication.getInstance().setIsPlayingVoice(false);
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	/**
	 * Returns a prepared player for a local path. A null or empty path, or an IOException from
	 * setDataSource or prepare, ends in a FileNotFoundException, because the one thrown inside is
	 * caught by the IOException branch and replaced; any other exception returns null. prepare()
	 * is synchronous and blocks the calling thread, the main looper here.
	 */
	private InternalMediaPlayer build(String path) throws FileNotFoundException {
		InternalMediaPlayer p = new InternalMediaPlayer();
		try {
			if (null == path || path.length() == 0) {
				LogUtil.d(this.getClass().getName(), "Player building: path is null" + path);
				throw new FileNotFoundException();
			}
			p.setDataSource(path);

			// A second name for p that the listeners can capture, since p is set to null in a
			// catch and so is not effectively final.
			InternalMediaPlayer player = p;
			p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						// Clears the field only if it still points to this player, so completion
						// of an older player does not drop a newer one.
						if (mCurrentMediaPlayer == player) {
							mCurrentMediaPlayer = null;
						}
						player.stop();
						player.release();

					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e(this.getClass().getName(), "", e);
					}
				}
			});

			// Returning true marks the error handled, so MediaPlayer does not go on to call the
			// completion listener; false, after a failed stop or release, lets it run.
			p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					LogUtil.w(this.getClass().getName(), "Player fail, what (" + what + ") extra (" + extra + ")");

					boolean handle = false;
					try {
						player.stop();
						player.release();

						handle = true;
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e(this.getClass().getName(), "", e);
						handle = false;
					}

					return handle;
				}
			});

			p.prepare();
		} catch (IOException e) {
			LogUtil.e(this.getClass().getName(), "", e);
			throw new FileNotFoundException();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
			p = null;
		}

		return p;
	}

	@Override
	public void playSingle(PlayListItem selectedItem) {
		
	}

	@Override
	public void setOnStateChangedListener(OnStateChangedListener l) {
		
	}

	@Override
	public void playFavoriteSpecificList(PlayList selectedItem, int currentDJFavoriteRadioId) {
		iMusicApplication.getInstance().getPlayerEngineInterface().playFavoriteSpecificList(selectedItem,currentDJFavoriteRadioId);
	}
	@Override
	public void randomPlayFavorite(PlayList mPlayList, int currentDJFavoriteRadioId) {
		iMusicApplication.getInstance().getPlayerEngineInterface().randomPlayFavorite(mPlayList,currentDJFavoriteRadioId);
	}
	@Override
	public void randomPlay(RadioInfo thisRadio, PlayList selectedItem) {
		iMusicApplication.getInstance().getPlayerEngineInterface().randomPlay(thisRadio,selectedItem);
	}
	
	@Override
	public void playSpecificList(RadioInfo thisRadio, PlayList selectedItem) {
		iMusicApplication.getInstance().getPlayerEngineInterface().playSpecificList(thisRadio,selectedItem);
	}
	
	/**
	 * Downloads url to dir plus fileName off the main thread and posts one message to mHandler:
	 * code 1 or 3 with the file path on success, or 2 or 4 with a failure text otherwise, picked
	 * by isOnlyVoice.
	 */
	class DownloadThread extends Thread{
		 private String dir;
		 private String fileName;
		 private Message msg;
		 private String url;
	     private boolean isOnlyVoice;
	     public DownloadThread(String dir,String fileName,String url,boolean isOnlyVoice) {
	          this.dir=dir;
	          this.fileName=fileName;
	          this.url=url;
	          this.isOnlyVoice = isOnlyVoice;
	          this.msg=new Message();
	     }

	     public synchronized void run() {
	          try {
	        	   boolean result = HttpRequest.downloadFile(dir, fileName, url);
		           if(isOnlyVoice){
		        	   if(result){
				           msg.what=1;
				           msg.obj=dir+fileName;
		        	   }else{
		        		   // A failed download removes any file left at the target path.
		        		   File f=new File(dir+fileName);
						   if(f.exists()){
							   f.delete();
						   }
							
						   msg.what=2;
				           msg.obj="文件播放失败，请稍后再试";
		        	   }
		           }else{
			           if(result){
				           msg.what=3;
				           msg.obj=dir+fileName;
			           }else{
			        	   File f=new File(dir+fileName);
						   if(f.exists()){
							   f.delete();
						   }
							
						   msg.what=4;
				           msg.obj="文件播放失败，请稍后再试";
			           }
		           }
	          } catch(Exception e) {
	        	  e.printStackTrace();
	        	  
	        	  if(isOnlyVoice){
	        		  msg.what=2;
	        	  }else{
	        		  msg.what=4;
	        	  }
	        	  
	              msg.obj="文件播放失败，请稍后再试";
	          }
	          mHandler.sendMessage(msg);
	     }
	}
	
	/**
	 * Only build() creates these, on the handler's main looper thread, so the priority change
	 * applies to that thread.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public String filePath;

		public InternalMediaPlayer() {
			// raise the calling thread's priority for playback
			android.os.Process.setThreadPriority(-10);
		}
	}
}
