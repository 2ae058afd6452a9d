/*
 * Runs a daily timer that reads a timestamp stored in the "Settings" preferences. Once a week has
 * passed, it posts a reminder notification that opens WelcomeActivity, unless a process with the
 * app's own package name is running. onStartCommand starts the timer. onDestroy cancels it and
 * starts the service again, which schedules the timer anew. Binding returns the IRemoteService
 * binder only for the matching action.
 */
package com.fenberen.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.fenberen.R;
import com.fenberen.activity.WelcomeActivity;
import com.fenberen.util.LogUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RemoteService extends Service {
	private NotificationManager notificationManager;
	private final static String TAG = "BindRemoteService";
	private Timer mTimer;

	// 该方法返回一个binder对象，该对象实现了定义的AIDL接口
	@Override
	public IBinder onBind(Intent intent) {

		// Only an intent whose action is the IRemoteService class name gets the binder; any other
		// action gets null, so that binding fails.
		if (IRemoteService.class.getName().equals(intent.getAction())) {
			return mRemoteServiceBinder;
		}
		return null;
	}

	/**
	 * The same id is used for every reminder, so a new one replaces the previous one.
	 */
	int notificationId = 1000001;

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			try {
				mTimer.cancel();
				mTimer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Starting the service again from onDestroy brings onStartCommand back, which schedules a
		// new timer.
		this.startService(new Intent(this, RemoteService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showNotify();
		return super.onStartCommand(intent, flags, startId);
	}

	public void showNotify() {
		// The timer is created only once, however many start commands arrive.
		if (mTimer == null) {
			mTimer = new Timer();
			// First check after 20000 ms (20 seconds), then one check every 86400000 ms.
			mTimer.schedule(new TimerTask() {
				public void run() {
					try {
						// Gives 0 both when the value was never stored and when reading it fails.
						long scheduletime = querySetting("scheduletime");
						// The first check stores its time, so the first reminder comes a week
						// after it.
						if (scheduletime == 0) {
							scheduletime = System.currentTimeMillis();
							addSetting("scheduletime", scheduletime);
						}
						// one week in milliseconds
						if (System.currentTimeMillis() - scheduletime >= 604800000) {
							ActivityManager activityManager = (ActivityManager) RemoteService.this
									.getSystemService(Context.ACTIVITY_SERVICE);
							List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager
									.getRunningAppProcesses();
							boolean isExist = false;
							// If the app's process is found running, the timestamp is reset and no
							// reminder is posted. Example: with the value stored on day 0, the
							// checks on days 1 to 6 do nothing, and the day-7 check either resets
							// the timestamp or posts the reminder.
							for (int i = 0; i < appProcessList.size(); i++) {
								ActivityManager.RunningAppProcessInfo appProcess = appProcessList
										.get(i);
								if (appProcess.processName.equals("com.fenberen")) {
									addSetting("scheduletime", System
											.currentTimeMillis());
									isExist = true;
									break;
								}
							}
							// The timestamp is reset before the reminder is posted, so the next
							// reminder comes at least a week later.
							if (!isExist) {
								addSetting("scheduletime", System
										.currentTimeMillis());
								showNotification("您已经有一个星期没登录“听我”了哦！");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}, 20000, 86400000); // 1000*60*60*24
		}
	}
	
	private void showNotification(String contentText) {
		try {
			Notification notification = new Notification(R.drawable.icon, "听我的朋友们想你了",
					System.currentTimeMillis());
			Intent notificationIntent = new Intent(RemoteService.this,
					WelcomeActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					RemoteService.this, 0, notificationIntent, 0);
			// The notification is removed when the user taps it, which opens WelcomeActivity.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(RemoteService.this, "听我-通知",
					contentText, contentIntent);
			notificationManager.notify(this.notificationId, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化一个AIDL接口的binder对象，
	private final IRemoteService.Stub mRemoteServiceBinder = new IRemoteService.Stub() {

		public int getPid() {
			// Reports the id of the process this service runs in.
			Log
					.i(TAG, "Remote Service ----> IRemoteService & getPid()");
			return android.os.Process.myPid();
		}

		@Override
		public String getName() {
			return "RemoteService diaomao......";
		}
	};

	private static final int REPORT_MSG = 1;


	public void addSetting(String settingName, long value) {
		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = this.getSharedPreferences(STORE_NAME,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(settingName, value);
			// commit writes synchronously, so querySetting sees the new value on the next timer
			// run.
			editor.commit();
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
		}
	}

	/**
	 * Missing keys and read failures both give 0, which the timer treats as "not yet stored".
	 */
	public long querySetting(String settingName) {
		long value = 0;
		try {
			String STORE_NAME = "Settings";
			SharedPreferences settings = this.getSharedPreferences(STORE_NAME,
					Context.MODE_PRIVATE);
			value = settings.getLong(settingName, 0);
		} catch (Exception e) {
			value = 0;
		}
		return value;

	}

}
