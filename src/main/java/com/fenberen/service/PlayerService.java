/*
 * Runs the music playback engine as a background service. onCreate builds a PlayerEngineImpl,
 * hands it to the application singleton, and wires call-state, broadcast and timer hooks around
 * it. onStart turns start intents (play, pause, next, prev, stop, widget buttons) into engine
 * calls, several of them on short-lived threads followed by a widget refresh. Engine events come
 * back through mLocalEngineListener, which forwards them to the remote listener the application
 * currently holds and queues tracks for download. onDestroy removes the call listener, receiver,
 * sensor and timer that onCreate set up.
 */
package com.fenberen.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fenberen.iMusicApplication;
import com.fenberen.mediaplayer.IPlayerEngine;
import com.fenberen.mediaplayer.IPlayerEngineListener;
import com.fenberen.mediaplayer.PlayerEngineImpl;
import com.fenberen.model.PlayList;
import com.fenberen.model.PlayListItem;
import com.fenberen.util.LogUtil;
import com.fenberen.util.SensorProcessor;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service {

	public static final String ACTION_PLAY = "play";
	public static final String ACTION_PLAY_VOICE = "playVoice";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_PREPARED = "prepared";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_BIND_LISTENER = "bind_listener";
	public static final String ACTION_NEXT = "next";
	public static final String ACTION_PREV = "prev";
	public static final String ACTION_INIT = "init";
	public static final String ACTION_PLAY_WODOWNLOAD = "playwodownload";
	public static final String ACTION_WIDGET_RANDOMPLAY = "widget_random_play";
	public static final String ACTION_WIDGET_PLAY_PAUSE = "widget_play_pause";
	private  static final int PLAYING_NOTIFY_ID = 123456;
	private NotificationManager mNotificationManager = null;
	private IPlayerEngine mPlayerEngine;
	
	private SensorProcessor sensorProc;
	private IPlayerEngineListener mRemoteEngineListener;
	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;
	private TelephonyManager mTelephonyManager;
	private PhoneStateListener mPhoneStateListener;
	private Timer mTimer;
	/**
	 * Captured when a call begins: true if the engine was not playing at that moment. When the
	 * call ends, playback is resumed only if this is false.
	 */
	private boolean onCallPaused = false;
	/**
	 * Static, so the 3-second shake window is shared by every instance of this service in the
	 * process.
	 */
	private static long lastShakeTime = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		
		LogUtil.i(this.getClass().getName(), "Player Service onCreate");
		
		
		if(mTimer!=null&&handleDBCacheTimerTask!=null){

			handleDBCacheTimerTask.cancel();
		}
		
		// Daemon timer, so it does not keep the process alive by itself. The cache flush first
		// runs after 120000 ms (2 minutes) and then every 60000 ms.
		mTimer = new Timer(true);
		handleDBCacheTimerTask = new HandleDBCacheTimerTask();
		mTimer.schedule(handleDBCacheTimerTask,120000, 60000);
		mPlayerEngine = new PlayerEngineImpl();
		LogUtil.d(this.getClass().getName(), "Creating new mPlayerEngine:" + mPlayerEngine);
		// Engine callbacks go to the local listener first; it forwards them to
		// mRemoteEngineListener.
		mPlayerEngine.setListener(mLocalEngineListener);
		mPlayerEngine.setOnStateChangedListener(iMusicApplication.getInstance().getStateChangedListener());
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			private int mLastCallState = TelephonyManager.CALL_STATE_IDLE;

			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				
				LogUtil.e(this.getClass().getName(), "onCallStateChanged");
				// Keeps the previous state so that only the step out of idle records whether music
				// was playing.
				int prevState = mLastCallState;
				mLastCallState = state;
				if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (onCallPaused && mPlayerEngine != null) {
						mPlayerEngine.pause();
					}
					else if (mPlayerEngine != null) {
						mPlayerEngine.play();
					}
				} else {
					if (mPlayerEngine != null) {
						// On ringing followed by offhook, only the idle-to-ringing step sets
						// onCallPaused. By the offhook step the engine is already paused, so
						// reading isPlaying then would always give false.
						if (prevState == TelephonyManager.CALL_STATE_IDLE) {
							if(!mPlayerEngine.isPlaying())
								onCallPaused = true;
							else
								onCallPaused = false;
						}
						mPlayerEngine.pause();
					}
					// The voice player is paused along with the engine. Failures are only printed,
					// so the call handling still completes.
					try {
						if (iMusicApplication.getInstance().getVoicePlayerInterface() != null) {
							iMusicApplication.getInstance().getVoicePlayerInterface().pause();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};

		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		iMusicApplication.getInstance().setNotificationManager(mNotificationManager);
		mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mWifiLock = mWifiManager.createWifiLock("iMusic Client: ");
		// A non-reference-counted lock is dropped by a single release, however many times it was
		// acquired.
		mWifiLock.setReferenceCounted(false);
		// Publishes the engine through the application singleton, which other code such as the
		// shake receiver uses through getPlayerEngineInterface.
		iMusicApplication.getInstance().setConcretePlayerEngine(mPlayerEngine);
		mRemoteEngineListener = iMusicApplication.getInstance().getPlayerEngineListener();
		// One receiver serves all four shake actions. A single unregisterReceiver in onDestroy
		// removes all of them.
		PlayerService.this.registerReceiver(this.mReceiver, new IntentFilter("shake"));
		PlayerService.this.registerReceiver(this.mReceiver, new IntentFilter("stop_shake"));
		PlayerService.this.registerReceiver(this.mReceiver, new IntentFilter("stop_shake_dect"));
		PlayerService.this.registerReceiver(this.mReceiver, new IntentFilter("start_shake_dect"));
		
		//shake sensor registration
		sensorProc = new SensorProcessor(PlayerService.this);
		// Shake detection starts only when the stored setting is on. A failed settings query is
		// logged and the service still finishes creating.
		try {
			if (iMusicApplication.getInstance().getDatabaseInterface()
					.queryBooleanSetting("shake_detect")) {
				sensorProc.regShakeSensor();
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
		
	}
	
	BroadcastReceiver mReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(intent.getAction().equalsIgnoreCase("shake")){
					long curTime=System.currentTimeMillis();
					LogUtil.d(getClass().getName(),"Shake Broadcast Received!");
					// Debounce example: a shake at t=10000 ms is handled; one at 12500 is ignored
					// (2500 is not over 3000); one at 13100 is handled.
					if(curTime-lastShakeTime>3000){
						LogUtil.d(getClass().getName(),"Shake Broadcast Processed!");
						lastShakeTime=curTime;
						// Skips to the next track only if the selected track is already prepared.
						// A null anywhere in this chain ends in the catch below.
						if(iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack().isPrepared())
							iMusicApplication.getInstance().getPlayerEngineInterface().next();
					}
				}else if(!intent.getAction().equalsIgnoreCase("stop_shake")){
					// Reached for every action except shake and stop_shake, so stop_shake arrives
					// but matches no branch.
					if(intent.getAction().equalsIgnoreCase("stop_shake_dect")){
						sensorProc.unregShakeSensor();
					}else if(intent.getAction().equalsIgnoreCase("start_shake_dect")){
						// The processor is recreated if it is null before the sensor is registered
						// again.
						if(sensorProc==null)
							sensorProc = new SensorProcessor(PlayerService.this);
						sensorProc.regShakeSensor();
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A null intent or null action does nothing. STOP and BIND_LISTENER are handled on their own;
	 * every other action first calls updateRadio and then goes through the branches below.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			
			LogUtil.i(this.getClass().getName(), "Player Service onStart - " + action + " " + this);
			if (action != null) {
				if (action.equals(ACTION_STOP)) {
					if (mNotificationManager != null)
						mNotificationManager.cancelAll();
					// Pause and stop run off the calling thread. stopSelfResult stops the service
					// only if startId is the most recent start request.
					new Thread() {
						public void run() {
							try {
								PlayerService.this.mPlayerEngine.pause();
								PlayerService.this.mPlayerEngine
										.stop();
							} catch (Exception e) {
								LogUtil.e(this.getClass().getName(), "", e);
							}
						}
					}.start();
					this.stopSelfResult(startId);
				} else if (action.equals(ACTION_BIND_LISTENER)) {
					// Picks up the remote listener again, for when the application has replaced it
					// since onCreate.
					mRemoteEngineListener = iMusicApplication.getInstance().getPlayerEngineListener();
				} else {
					updateRadio();
					// With no engine, the app's launch activity is opened instead, and the action
					// handling below still runs.
					if(mPlayerEngine==null){
						 PackageManager packageManager = getPackageManager();  
					        Intent intent_music;  
					        intent_music = packageManager.getLaunchIntentForPackage("com.fenberen");  
					        startActivity(intent_music);
					}
					
					// This check sits outside the else-if chain. For this action, none of the
					// branches below match, so only playWoDownload runs; a missing position extra
					// means 0.
					if (action.equals(ACTION_PLAY_WODOWNLOAD)) {
						int position = intent.getIntExtra("position",0);
						this.mPlayerEngine.playWoDownload(position);
					}
					if (action.equals(ACTION_PLAY)) {
						// Play, next, prev and pause run on new threads. The widget is updated
						// after the engine call returns.
						new Thread() {
							public void run() {
								PlayerService.this.mPlayerEngine.play();
								iMusicApplication.getInstance().playWidget();
							}
						}.start();
					}else if(action.equals(ACTION_PLAY_VOICE)){
						LogUtil.i(this.getClass().getName(), "PlayVoice Service onStart - " + action + " " + this);
					}else if (action.equals(ACTION_NEXT)) {
						new Thread() {
							public void run() {
								PlayerService.this.mPlayerEngine.next();
								iMusicApplication.getInstance().playWidget();
							}
						}.start();
					} else if (action.equals(ACTION_PREV)) {
						new Thread() {
							public void run() {
								PlayerService.this.mPlayerEngine.prev();
								iMusicApplication.getInstance().playWidget();
							}
						}.start();
					} else if (action.equals(ACTION_PAUSE)) {
						new Thread() {
							public void run() {
								PlayerService.this.mPlayerEngine.pause();
								iMusicApplication.getInstance().pauseWidget();
							}
						}.start();
					} else if (action.equals(ACTION_INIT)) {
						// nothing to do on init
					}else if (action.equals(ACTION_WIDGET_PLAY_PAUSE)) {
						// handle widget button play, pause
						if (mPlayerEngine.isPlaying()) {
							mPlayerEngine.pause();
							iMusicApplication.getInstance().pauseWidget();
						} else  {
							// With no playlist, the UI is asked by broadcast to start local music,
							// and play is still called straight away.
							if (mPlayerEngine.getPlayList() == null) {
								Intent startLocalMusicIntent = new Intent("widget_start_localmusic");
								PlayerService.this.sendBroadcast(startLocalMusicIntent);
								System.out.println("sendBroadcast(startLocalMusicIntent)");
							}
							  mPlayerEngine.play();
							  iMusicApplication.getInstance().playWidget();
						}
					} else if (action.equals(ACTION_WIDGET_RANDOMPLAY)) {
						// random play from the current playlist
						PlayList playList = mPlayerEngine.getPlayList();
						// With a playlist, random play runs on it using the engine's radio info.
						// Without one, the UI is asked to start it.
						if (playList != null) {							
							mPlayerEngine.randomPlay(mPlayerEngine.getRadioInfo(), playList);
							iMusicApplication.getInstance().playWidget();
						} else {
							// no playlist yet: let the UI start random play
							Intent randomPlayIntent = new Intent("widget_random_play");
							PlayerService.this.sendBroadcast(randomPlayIntent);
						}
					}
				}
			}
		}
	}

	/**
	 * The playlists are compared by reference, so the current radio is reopened only when the
	 * engine holds a different list object. Errors are logged and the calling action still runs.
	 */
	private void updateRadio() {
		try {
			if (iMusicApplication.getInstance().getCurrentRadio() != null) {
				if (mPlayerEngine.getPlayList() != iMusicApplication.getInstance().getCurrentRadio().getPlayList())
					mPlayerEngine.openRadio(iMusicApplication.getInstance().getCurrentRadio());
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}

	}

	@Override
	public void onDestroy() {
		LogUtil.i(this.getClass().getName(), "Player Service onDestroy");
		// The engine is stopped before the application's reference is cleared, so no caller
		// reaches a stopped engine through the singleton after this point.
		mPlayerEngine.stop();
     try {
			if (iMusicApplication.getInstance().getVoicePlayerInterface() != null) {
				iMusicApplication.getInstance().getVoicePlayerInterface().stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		iMusicApplication.getInstance().setConcretePlayerEngine(null);
		LogUtil.d(this.getClass().getName(), "Destory new mPlayerEngine:" + mPlayerEngine);
		mPlayerEngine = null;
		// Stops call-state callbacks, which would otherwise reach the engine after it has been set
		// to null.
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		if (mNotificationManager != null) {
			mNotificationManager.cancelAll();
		}
		unregisterReceiver(mReceiver);
		if (sensorProc != null) {
			sensorProc.unregShakeSensor();
		}
		// Cancelling the timer also drops the scheduled cache-flush task.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	private void displayNotifcation(PlayListItem playlistItem) {

	}

	/**
	 * Kept as a field so that onCreate can cancel a previous task before it schedules a new one.
	 */
	private HandleDBCacheTimerTask handleDBCacheTimerTask;
	
	/**
	 * Each run flushes the cached favorite additions, then favorite removals, then label
	 * additions, then label removals.
	 */
	class HandleDBCacheTimerTask extends java.util.TimerTask {
		public void run() {
			iMusicApplication.getInstance().executeAddFavoriteDBCache();
			iMusicApplication.getInstance().executeRemoveFavoriteDBCache();
			iMusicApplication.getInstance().executeAddLabelDBCache();
			iMusicApplication.getInstance().executeRemoveLabelDBCache();
		}
	};
	
	private IPlayerEngineListener mLocalEngineListener = new IPlayerEngineListener() {

		@Override
		public void onNext(PlayListItem newItem) {
			LogUtil.d(this.getClass().getName(), "Next! Next!");

		}

		@Override
		public void onPrev(PlayListItem oldItem, PlayListItem newItem) {
			LogUtil.d(this.getClass().getName(), "Prev! Prev!");

		}

		@Override
		public void onTrackBuffering(int percent) {
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackBuffering(percent);
		}

		@Override
		public void onTrackChanged(PlayListItem playlistItem) {
			// Forwards the change, queues downloads, then broadcasts so the UI can highlight the
			// song name.
			displayNotifcation(playlistItem);
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackChanged(playlistItem);
			}

			PlayList list = iMusicApplication.getInstance()
			.getPlayerEngineInterface().getPlayList();
			// The new track is queued with code 0 only if it is not prepared. The following track
			// is always queued with code 1.
			if (!playlistItem.isPrepared())
				iMusicApplication
						.getInstance()
						.getDownloadInterface()
						.addToDownloadQueue((short) 0,
								playlistItem);
			iMusicApplication.getInstance().getDownloadInterface()
						.addToDownloadQueue((short) 1,
								list.getNextTrack());
			Intent intent = new Intent("songname_hightlight");
			PlayerService.this.sendBroadcast(intent);
		}

		@Override
		public void onTrackProgress(int seconds) {
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackProgress(seconds);
		}

		@Override
		public void onTrackStop() {
			// A stop releases the Wi-Fi lock, removes the playing notification and forwards the
			// event.
			mWifiLock.release();
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);
			if (mRemoteEngineListener != null) {
				mRemoteEngineListener.onTrackStop();
			}
		}

		// Returns false when the remote listener refuses the start or when there is no playlist.
		// Otherwise, including when an exception is caught, it returns true.
		@Override
		public boolean onTrackStart() {
			try {
				if (mRemoteEngineListener != null
						&& !mRemoteEngineListener.onTrackStart())
					return false;
			
				else {
					if(iMusicApplication.getInstance().getPlayerEngineInterface().getPlayList()==null)
						return false;
					PlayListItem item = iMusicApplication.getInstance()
							.getPlayerEngineInterface().getPlayList()
							.getSelectedTrack();
					if (!item.isPrepared())
						iMusicApplication
								.getInstance()
								.getDownloadInterface()
								.addToDownloadQueue((short) 0,
										item);

					// widget update track info
					Intent intent = new Intent("widget_update_trackinfo");
					// Sends the widget a single string, for example "Song - Artist".
					intent.putExtra("trackinfo", item.getTitle() + " - " + item.getCreator());
					PlayerService.this.sendBroadcast(intent);
				}
			} catch (Exception e) {
				LogUtil.e(this.getClass().getName(), "", e);
			}
			return true;
		}

		@Override
		public void onTrackPause() {
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackPause();
			
		}
		@Override
		public void onTrackStreamError() {
			if (mRemoteEngineListener != null)
				mRemoteEngineListener.onTrackStreamError();
			
		}
	};
}
