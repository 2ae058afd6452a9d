/*
 * Preference screen that mirrors app settings kept in the database and in WelcomeActivity's shared
 * preferences. onCreate fills each widget from those stores and registers this activity as change
 * and click listener. onPreferenceChange persists accepted values and schedules the auto-start and
 * auto-stop alarms through AlarmManager, while onPreferenceClick prepares the auto-stop editor or
 * shows the about dialog. A screen wake lock in the wakeLock field follows the keep-screen-light
 * flag across onCreate, onRestart, onStop and checkbox changes. Location changes go to the server
 * on a background thread that reports back through mHandler and rolls the checkbox back on
 * failure.
 */
package com.fenberen.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenberen.R;
import com.fenberen.db.IDatabase;
import com.fenberen.iMusicApplication;
import com.fenberen.iMusicException;
import com.fenberen.util.AlarmReceiver;
import com.fenberen.util.LogUtil;
import com.fenberen.util.ScreenManager;
import com.fenberen.util.ToastUtil;

import java.io.IOException;
import java.util.Calendar;

public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Widgets looked up by key in onCreate; each key must exist in R.layout.setting with the
	 * matching preference type, or the cast fails or a later call on the widget throws.
	 */
	CheckBoxPreference musicSize;
	ListPreference cacheSize;
	Preference about;
	EditTextPreference versionSetting;
	EditTextPreference autoStopTime;
	CheckBoxPreference serverSetting;
	ListPreference musicSource;
	CheckBoxPreference screenLightSetting;
	CheckBoxPreference msgVibratorSetting;
	CheckBoxPreference dynamicSetting;
	CheckBoxPreference locationSetting;
	CheckBoxPreference downloadImageSetting;
	CheckBoxPreference shakeDetectSetting;
	CheckBoxPreference autoStartSetting;
	EditTextPreference autoStartTime;
	CheckBoxPreference autoStartRepeat;
	/**
	 * Held only while keep-screen-light is on; ScreenManager's acquire and release return the lock
	 * to keep, so every call reassigns this field.
	 */
	PowerManager.WakeLock wakeLock;
	/**
	 * Created in onCreate on the UI thread, so the location thread can post toasts and checkbox
	 * rollbacks back to it.
	 */
	Handler mHandler;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.setting);
		mHandler = new Handler();

		// Registered both as current activity and in the activity list; onDestroy removes it from
		// the list again.
		ScreenManager.getScreenManager().setCurrentActivity(this);
		ScreenManager.getActivities().add(this);
		about = findPreference("about_setting");
		musicSize = (CheckBoxPreference) findPreference("music_size_setting");
		cacheSize = (ListPreference) findPreference("buffer_cleaning_setting");
		autoStopTime = (EditTextPreference) findPreference("auto_stop_setting");
		versionSetting = (EditTextPreference) findPreference("version_setting");
		serverSetting = (CheckBoxPreference) findPreference("server_setting");
		musicSource = (ListPreference) findPreference("music_source_setting");
		screenLightSetting = (CheckBoxPreference) findPreference("screen_light_setting");
		msgVibratorSetting = (CheckBoxPreference) findPreference("message_vibrator_setting");
		locationSetting = (CheckBoxPreference) findPreference("location_setting");
		downloadImageSetting = (CheckBoxPreference) findPreference("auto_download_image_setting");
		dynamicSetting = (CheckBoxPreference) findPreference("dynamic_setting");
		shakeDetectSetting = (CheckBoxPreference) findPreference("shake_detect_setting");
		autoStartSetting = (CheckBoxPreference) findPreference("auto_start_setting");
		autoStartTime = (EditTextPreference) findPreference("auto_start_time");
		autoStartRepeat = (CheckBoxPreference) findPreference("auto_start_repeat");
		// Any exception in this block is only logged, so widgets after the failing step keep their
		// XML state, while the listener setup below still runs.
		try {
			if (iMusicApplication.getInstance().isKeepScreenLight()) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock);
			}
			// Only ever set to checked here; a false value leaves whatever state the preference
			// already had.
			if (getDb().queryBooleanSetting("music_size"))
				musicSize.setChecked(true);

			// The list holds strings, so the integer cache size is turned into its string form; it
			// must match one of the list's entry values for an item to show as selected.
			String value = String.valueOf(getDb().queryIntSetting("cache_size"));
			cacheSize.setValue(value);
			serverSetting.setChecked(getDb().queryBooleanSetting("server_setting"));
			shakeDetectSetting.setChecked(getDb().queryBooleanSetting("shake_detect"));
			autoStartSetting.setChecked(getDb().queryBooleanSetting("auto_start_setting"));
			autoStartRepeat.setChecked(getDb().queryBooleanSetting("auto_start_repeat"));
			autoStopTime.setDefaultValue(0);

			// Music source lives in WelcomeActivity's shared preferences, not the database; code 1
			// gives the online summary and any other code, including the default 2, the local one.
			int musicSourceCode = WelcomeActivity.sp.getInt(
					"music_source_setting", 2);
			if (musicSourceCode == 1) {
				musicSource.setSummary("在线音乐");
			} else {
				musicSource.setSummary("本地音乐");
			}

			// The D530 model is forced off and disabled, so only other models read the stored
			// screen_light_setting.
			if ("D530".equals(Build.MODEL)) {
				screenLightSetting.setChecked(false);
				screenLightSetting.setEnabled(false);
				screenLightSetting.setSummaryOff("此型号手机不支持设置屏幕常亮");
			} else if (WelcomeActivity.sp.getBoolean("screen_light_setting", false)) {
				screenLightSetting.setChecked(true);
			}

			if (getDb().queryBooleanSetting("message_vibrator_setting")) {
				msgVibratorSetting.setChecked(true);
			}

			if (getDb().queryBooleanSetting("location_setting")) {
				locationSetting.setChecked(true);
			} else {
				locationSetting.setChecked(false);
			}
			// The dynamic_setting widget is backed by the database key dynamic_notice_setting, the
			// same key onPreferenceChange writes for it.
			if (getDb().queryBooleanSetting("dynamic_notice_setting")) {
				dynamicSetting.setChecked(true);
			} else {
				dynamicSetting.setChecked(false);
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}

		// Non-"_t" versions always use the server setting and cannot change it
		if (!iMusicApplication.getInstance().getVersion().contains("_t")) {
			serverSetting.setChecked(true);
			serverSetting.setEnabled(false);
		}
		musicSize.setOnPreferenceChangeListener(this);
		musicSize.setOnPreferenceClickListener(this);
		cacheSize.setOnPreferenceChangeListener(this);
		cacheSize.setOnPreferenceClickListener(this);
		serverSetting.setOnPreferenceChangeListener(this);
		serverSetting.setOnPreferenceClickListener(this);
		about.setOnPreferenceClickListener(this);
		autoStopTime.setOnPreferenceChangeListener(this);
		autoStopTime.setOnPreferenceClickListener(this);
		// Read-only entry used only to show the version in its summary.
		versionSetting.setEnabled(false);
		String s = "";
		// The "-LAB" suffix is added only when the configured server equals the lab server,
		// ignoring case.
		if (iMusicApplication.getInstance().getServer()
				.equalsIgnoreCase(iMusicApplication.getLabServer())) {
			s = "-LAB";
		}
		versionSetting.setSummary(iMusicApplication.getInstance().getVersion()
				+ s);

		musicSource.setOnPreferenceChangeListener(this);
		musicSource.setOnPreferenceClickListener(this);
		screenLightSetting.setOnPreferenceChangeListener(this);
		screenLightSetting.setOnPreferenceClickListener(this);
		msgVibratorSetting.setOnPreferenceChangeListener(this);
		msgVibratorSetting.setOnPreferenceClickListener(this);
		locationSetting.setOnPreferenceChangeListener(this);
		// These get no click listener, so onPreferenceClick never runs for them.
		downloadImageSetting.setOnPreferenceChangeListener(this);
		dynamicSetting.setOnPreferenceChangeListener(this);
		shakeDetectSetting.setOnPreferenceChangeListener(this);
		autoStartSetting.setOnPreferenceChangeListener(this);
		autoStartTime.setOnPreferenceChangeListener(this);
		autoStartRepeat.setOnPreferenceChangeListener(this);

		// The contains check stops this second add from creating a duplicate entry.
		if (!ScreenManager.getActivities().contains(this)) {
			ScreenManager.getActivities().add(this);
		}
	}

	/**
	 * Returning false rejects the change and the widget keeps its old value; returning true lets
	 * it store newValue. Checkbox values arrive as Boolean and become "true" or "false" through
	 * toString, which Boolean.valueOf parses back.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Blank or whitespace-only values are refused for every key except mobilenum_setting; a
		// checkbox value is never blank, so this only affects text and list entries.
		if (newValue.toString().trim().length() == 0
				&& !preference.getKey().equals("mobilenum_setting")) {
			Toast.makeText(this, "输入值有误！", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (preference.getKey().equals("music_size_setting"))
			getDb().addSetting("music_size",
					Boolean.valueOf(newValue.toString()));
		else if (preference.getKey().equals("shake_detect_setting")) {
			getDb().addSetting("shake_detect",
					Boolean.valueOf(newValue.toString()));
			if (Boolean.valueOf(newValue.toString())) {
				// 启动摇一摇
				Intent intent = new Intent("start_shake_dect");
				sendBroadcast(intent);
			} else {
				// 关闭摇一摇
				Intent intent = new Intent("stop_shake_dect");
				sendBroadcast(intent);
			}
		} else if (preference.getKey().equals("buffer_cleaning_setting"))
			getDb().addSetting("cache_size",
					Integer.valueOf(newValue.toString()));
		else if (preference.getKey().equals("server_setting"))
			getDb().addSetting("server_setting",
					Boolean.valueOf(newValue.toString()));
		else if (preference.getKey().equals("message_vibrator_setting")) {
			getDb().addSetting("message_vibrator_setting",
					Boolean.valueOf(newValue.toString()));
			iMusicApplication.getInstance().setVibrator(
					Boolean.valueOf(newValue.toString()));
		} else if (preference.getKey().equals("location_setting")) {
			getDb().addSetting("location_setting",
					Boolean.valueOf(newValue.toString()));
			// Called after the new value is stored, because the thread it starts reads the
			// database to decide what to send.
			setLockLocation();
		} else if (preference.getKey().equals("auto_download_image_setting")) {
			getDb().addSetting("auto_download_image_setting",
					Boolean.valueOf(newValue.toString()));
		} else if (preference.getKey().equals("auto_start_setting"))
			getDb().addSetting("auto_start_setting",
					Boolean.valueOf(newValue.toString()));
		else if (preference.getKey().equals("auto_start_repeat")) {
			getDb().addSetting("auto_start_repeat",
					Boolean.valueOf(newValue.toString()));
			// Alarms are rescheduled only when auto start is on. This PendingIntent equals the one
			// in the auto_start_time branch (same receiver, action and request code 0), so setting
			// it again replaces the earlier alarm.
			if (getDb().queryBooleanSetting("auto_start_setting")) {
				Intent intent = new Intent(this, AlarmReceiver.class);
				intent.setAction("auto_start");
				PendingIntent sender = PendingIntent.getBroadcast(this, 0,
						intent, 0);
				long time = getDb().queryLongSetting("autostart_time");

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time);
				// A true new value sets one RTC_WAKEUP alarm at the stored time; false sets a
				// daily ELAPSED_REALTIME_WAKEUP alarm.
				if (Boolean.valueOf(newValue.toString())) {
					// Rebuilds the stored time from its own fields with seconds set to 0, e.g. a
					// stored 07:30:42 becomes 07:30:00 on the same date; a time already past fires
					// at once.
					int year = calendar.getTime().getYear() + 1900, month = calendar
							.getTime().getMonth(), day = calendar.getTime()
							.getDate(), hour = calendar.getTime().getHours(), min = calendar
							.getTime().getMinutes();
					calendar.set(year, month, day, hour, min, 0);
					// 开始闹钟

					AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarm.set(AlarmManager.RTC_WAKEUP,
							calendar.getTimeInMillis(), sender);
					LogUtil.d(
							this.getClass().getName(),
							"Alarm Service Started: wait to "
									+ calendar.getTime().toString());

				} else {
					// Converts the wall-clock target to the elapsed-realtime clock by adding the
					// remaining wall time to current uptime: uptime 5,000,000 ms and a target
					// 1,800,000 ms ahead give 6,800,000. The interval 24 * 60 * 60 * 1000 is
					// 86,400,000 ms, one day.
					long firstime = SystemClock.elapsedRealtime();
					firstime += calendar.getTimeInMillis()
							- System.currentTimeMillis();

					AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
					alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							firstime, 24 * 60 * 60 * 1000, sender);
					LogUtil.d(this.getClass().getName(),
							"Alarm Service Started: wait to "
									+ calendar.getTime().toString());
				}
			}
		} else if (preference.getKey().equals("auto_start_time")) {
			// parseCalendar throws on text without a colon or with non-numeric parts, and the
			// change is then refused.
			Calendar newCalendar;
			try {
				newCalendar = parseCalendar(newValue.toString());
			} catch (Exception e) {
				Toast.makeText(this, "输入值有误！", Toast.LENGTH_SHORT).show();
				return false;
			}
			// Stored even when auto start is off, so turning on repeat later reads the time from
			// autostart_time.
			getDb().addSetting("autostart_time",
					newCalendar.getTimeInMillis());
			if (!getDb().queryBooleanSetting("auto_start_setting"))
				return true;

			Intent intent = new Intent(this, AlarmReceiver.class);
			intent.setAction("auto_start");
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
					0);

			// Reads the stored repeat flag, not the widget; as in the auto_start_repeat case, true
			// gives one RTC_WAKEUP alarm and false a daily elapsed-realtime one.
			if (getDb().queryBooleanSetting("auto_start_repeat")) {
				AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarm.set(AlarmManager.RTC_WAKEUP,
						newCalendar.getTimeInMillis(), sender);
				LogUtil.d(
						this.getClass().getName(),
						"Alarm Service Started: wait to "
								+ newCalendar.getTime().toString());
			} else {

				long firstime = SystemClock.elapsedRealtime();
				firstime += newCalendar.getTimeInMillis()
						- System.currentTimeMillis();

				AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						firstime, 24 * 60 * 60 * 1000, sender); // 启动闹钟，每24 *
																// 60 * 60 * 1000
																// 毫秒重复一次
				LogUtil.d(this.getClass().getName(),
						"Alarm Service Started: wait to "
								+ newCalendar.getTime().toString());
			}

		} else if (preference.getKey().equals("auto_stop_setting")) {
			// The auto_stop action keeps this PendingIntent distinct from the auto_start one even
			// though both use request code 0, so the two alarms do not replace each other.
			Intent intent = new Intent(this, AlarmReceiver.class);
			intent.setAction("auto_stop");
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
					0);
			// Target is now with seconds zeroed plus the entered minutes: at 10:15:42 an entry of
			// 30 gives 10:45:00. A negative entry parses too and gives a past time, which
			// AlarmManager fires at once.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.SECOND, 0);
			try {
				calendar.add(Calendar.MINUTE,
						Integer.valueOf(newValue.toString()));
			} catch (Exception e) {
				Toast.makeText(this, "数字格式不正确", Toast.LENGTH_SHORT).show();
				return false;
			}
			// Stored so onPreferenceClick can show the minutes left the next time the editor
			// opens.
			iMusicApplication.getInstance().getDatabaseInterface()
					.addSetting("autostop_time", calendar.getTimeInMillis());
			AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					sender);
			LogUtil.d(this.getClass().getName(),
					"Alarm Service Started: wait to "
							+ calendar.getTime().toString());
		}
		else if (preference.getKey().equals("music_source_setting")) {
			// 音乐源设置
			WelcomeActivity.spEditor.putInt("music_source_setting",
					Integer.valueOf(newValue.toString()));
			// commit writes the change synchronously before returning.
			WelcomeActivity.spEditor.commit();
			if (1 == Integer.valueOf(newValue.toString())) {
				musicSource.setSummary("在线音乐");
			} else {
				musicSource.setSummary("本地音乐");
			}
		}
		else if (preference.getKey().equals("screen_light_setting")) {
			// 屏幕常亮设置
			WelcomeActivity.spEditor.putBoolean("screen_light_setting",
					Boolean.valueOf(newValue.toString()));
			WelcomeActivity.spEditor.commit();
			// onCreate and onRestart check this application flag, so the lock is taken again on
			// return only while it is true.
			iMusicApplication.getInstance().setKeepScreenLight(
					Boolean.valueOf(newValue.toString()));

			if (Boolean.valueOf(newValue.toString())) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock);
			} else {
				wakeLock = ScreenManager.releaseWakeLock(wakeLock);
			}
		} else if (preference.getKey().equals("dynamic_setting")) {
			getDb().addSetting("dynamic_notice_setting",
					Boolean.valueOf(newValue.toString()));
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The wake lock is released whenever the screen stops. It is acquired in onCreate, in
		// onRestart and when the box is checked.
		wakeLock = ScreenManager.releaseWakeLock(wakeLock);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (iMusicApplication.getInstance().isKeepScreenLight()) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = ScreenManager.acquireWakeLock(pm, this, wakeLock);
		}
	}

	public boolean onPreferenceClick(Preference preference) {
		// Runs when the entry is tapped, before its text dialog shows, so the field holds the
		// minutes left until the stored stop time: 1,470,000 ms remaining / 60,000 gives 24 after
		// integer division. A stored 0 or a past time leaves the text as it was.
		if (preference.getKey().equals("auto_stop_setting")) {
			long autoStopTimeInMs = iMusicApplication.getInstance()
					.getDatabaseInterface().queryLongSetting("autostop_time");
			if (autoStopTimeInMs != 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(autoStopTimeInMs);
				if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
					long time = (calendar.getTimeInMillis() - System
							.currentTimeMillis()) / (1000 * 60);
					autoStopTime.setText(String.valueOf(time));
				}
			}
		}
		else if (preference.getKey().equals("about_setting")) {
			try {
				View v = LayoutInflater.from(this).inflate(
						R.layout.about_dialog, null);

				TextView textView = (TextView) v.findViewById(R.id.version);
				textView.setText("版本号:"
						+ iMusicApplication.getInstance().getVersion());

				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				b.setTitle("关于-听我（版本:"
						+ iMusicApplication.getInstance().getVersion() + "）");

				AlertDialog aboutDialog = b.create();
				aboutDialog.setView(v, 0, 0, 0, 0);

				aboutDialog.show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			} catch (OutOfMemoryError e) {
				LogUtil.e("", "", e);
			}

			// Returns false for the about entry and true for every other key.
			return false;

		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Removal runs before and after super.onDestroy, each in its own try, so the list still
		// loses this activity if the first attempt throws.
		try {
			ScreenManager.getActivities().remove(this);
			iMusicApplication.getInstance().unbindDrawables(
					findViewById(R.id.RootView));
			System.gc();
		} catch (Exception ex) {
			LogUtil.e(this.getClass().getName(), "", ex);
		}
		super.onDestroy();
		try {
			ScreenManager.getActivities().remove(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds today's date at the given hour and minute with seconds 0 from text like "7:30";
	 * anything after a second colon is ignored. A missing colon throws
	 * ArrayIndexOutOfBoundsException, a non-number NumberFormatException, and hours or minutes out
	 * of range roll over because Calendar is lenient by default.
	 */
	public Calendar parseCalendar(String time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		String[] timeParts = time.split(":");

		int year = calendar.getTime().getYear() + 1900, month = calendar
				.getTime().getMonth(), day = calendar.getTime().getDate(), hour = Integer
				.parseInt(timeParts[0]), min = Integer.parseInt(timeParts[1]);
		calendar.set(year, month, day, hour, min, 0);

		return calendar;
	}

	/**
	 * Most database access here goes through this accessor to the application's database
	 * interface.
	 */
	public IDatabase getDb() {
		return iMusicApplication.getInstance().getDatabaseInterface();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows errDesc as a long toast; mMobileNumModifyFail below does the same with a short one.
	 */
	Runnable mNicknameModifyFail = new Runnable() {
		public void run() {
			try {
				Toast.makeText(SettingActivity.this, errDesc, Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	Runnable mMobileNumModifyFail = new Runnable() {
		public void run() {
			try {
				Toast.makeText(SettingActivity.this, errDesc, Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				LogUtil.e("", "", e);
			}
		}
	};
	private String errDesc;
	private String errorMsg = null;

	/**
	 * Posted by the location thread, so the text it wrote into errorMsg is shown on the UI thread.
	 */
	Runnable errorRunnable = new Runnable() {
		public void run() {
			ToastUtil.showMessage(SettingActivity.this, errorMsg);
		}
	};
	/**
	 * The value sent to the server: 1 when location is checked, 0 otherwise. Each request keeps its
	 * own copy for the rollback.
	 */
	private int lf=0;

	/**
	 * Each call starts its own thread, so quick toggles can run several requests at once, each
	 * rolling back from its own sent value.
	 */
	public void setLockLocation() {
		
		new Thread() {
			// The value this request sends; the rollback uses it.
			int sent = 0;

			public void run() {			
				boolean isSuccess = false;	
				try {
					errorMsg = "";
					
					// The stored value is the new one; the box itself is ticked only after the change.
					if (getDb().queryBooleanSetting("location_setting")) {
						lf=sent=1;
					}else{
						lf=sent=0;
					}
		            // isSuccess stays false if this returns false or throws, and either way the
		            // rollback below runs.
		            isSuccess = iMusicApplication.getInstance().getUserApi().settingLocation(sent);
								
			          if (isSuccess) {
						// 更新完成
						errorMsg = "设置成功！";
					}
				
				} catch (IOException e) {
					errorMsg = "网络不给力，请稍后再试！";
				
				} catch (iMusicException e) {
					errorMsg = e.getDesc();
				
				} catch (Exception e) {
					errorMsg = "未知错误";
				} finally {
					// Posted in every case, so a false return without an exception shows the empty
					// errorMsg set at the start.
					mHandler.post(errorRunnable);
					if (!isSuccess) {
						// 将按钮恢复成原来的状态
						mHandler.post(new Runnable() {

							
							public void run() {
								// Restores the opposite of what was sent: unchecking sends 0, and
								// on failure the box and the stored setting go back to true.
								if (sent == 0) {
									locationSetting.setChecked(true);
									getDb().addSetting("location_setting", true);
								} else {
									locationSetting.setChecked(false);
									getDb().addSetting("location_setting", false);
								}

							}
						});
					}

				}

			}

		}.start();
	}
}
