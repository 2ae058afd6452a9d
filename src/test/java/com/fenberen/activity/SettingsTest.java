package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.fenberen.AppTestBase;
import com.fenberen.iMusicApplication;
import com.fenberen.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		// the start (WelcomeActivity) opens the settings the screen writes to
		WelcomeActivity.sp = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
		WelcomeActivity.spEditor = WelcomeActivity.sp.edit();
	}

	/** Taps a row of the settings screen. */
	private static void tap(SettingActivity s, String key) {
		s.findPreference(key).performClick(s.getPreferenceScreen());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static boolean checked(SettingActivity s, String key) {
		return ((CheckBoxPreference) s.findPreference(key)).isChecked();
	}

	@Test
	public void cacheScreenLightVibrateLocationAndAboutAreKept() {
		iMusicApplication app = iMusicApplication.getInstance();
		SettingActivity s = start(SettingActivity.class, new Intent());
		tap(s, "buffer_cleaning_setting");
		AlertDialog sizes = (AlertDialog) ((ListPreference) s.findPreference("buffer_cleaning_setting")).getDialog();
		sizes.getListView().performItemClick(null, 2, 2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(100, app.getDatabaseInterface().queryIntSetting("cache_size"));

		assertFalse(checked(s, "screen_light_setting"));
		tap(s, "screen_light_setting");
		assertTrue(app.isKeepScreenLight());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		tap(s, "message_vibrator_setting");
		assertTrue(app.getDatabaseInterface().queryBooleanSetting("message_vibrator_setting"));

		tap(s, "location_setting");
		idleUntil(() -> "设置成功！".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertTrue(server().received("UserLFSetting").stream().anyMatch(p -> "1".equals(p.get("LF"))));
		assertTrue(app.getDatabaseInterface().queryBooleanSetting("location_setting"));

		// a release build keeps to the real server
		assertTrue(checked(s, "server_setting"));
		assertFalse(s.findPreference("server_setting").isEnabled());

		tap(s, "about_setting");
		assertEquals("关于-听我（版本:" + app.getVersion() + "）",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void screenLightStaysOffWhenTheScreenOpensAgain() {
		SettingActivity s = start(SettingActivity.class, new Intent());
		tap(s, "screen_light_setting");
		tap(s, "screen_light_setting");
		assertFalse(iMusicApplication.getInstance().isKeepScreenLight());
		SettingActivity again = start(SettingActivity.class, new Intent());
		assertFalse(checked(again, "screen_light_setting"));
	}

	@Test
	public void aTestBuildSwitchesToTheRealServer() {
		iMusicApplication app = iMusicApplication.getInstance();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0_t";
		SettingActivity s = start(SettingActivity.class, new Intent());
		assertTrue(s.findPreference("server_setting").isEnabled());
		assertFalse(checked(s, "server_setting"));
		assertEquals(iMusicApplication.getLabServer(), app.getServer());
		tap(s, "server_setting");
		assertTrue(app.getDatabaseInterface().queryBooleanSetting("server_setting"));
		assertEquals(server().getBase(), app.getServer());
	}

	/** Types into a row's text dialog and confirms it. */
	private static void enter(SettingActivity s, String key, String text) {
		EditTextPreference row = (EditTextPreference) s.findPreference(key);
		tap(s, key);
		row.getEditText().setText(text);
		((AlertDialog) row.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void enterStopMinutes(SettingActivity s, String minutes) {
		enter(s, "auto_stop_setting", minutes);
	}

	/** The next command the app sent to PlayerService with this action. */
	private static Intent playerCommand(String action) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (i != null && !action.equals(i.getAction())) {
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		assertEquals(PlayerService.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void theStopTimeSetsAnAlarmThatStopsThePlaying() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		SettingActivity s = start(SettingActivity.class, new Intent());
		enterStopMinutes(s, "30");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		long minutes = (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000;
		assertTrue("" + minutes, minutes >= 29 && minutes <= 30);
		assertEquals(alarm.getTriggerAtMs(), iMusicApplication.getInstance().getDatabaseInterface().queryLongSetting("autostop_time"));

		shadowOf(am).fireAlarm(alarm);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		playerCommand("stop");
	}

	@Test
	public void theStartTimeSetsADailyAlarmThatStartsThePlaying() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		SettingActivity s = start(SettingActivity.class, new Intent());
		tap(s, "auto_start_setting");
		enter(s, "auto_start_time", "7:30");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(24L * 60 * 60 * 1000, alarm.getIntervalMs());
		shadowOf(am).fireAlarm(alarm);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		playerCommand("play");
	}

	@Test
	public void aStartTimeWithoutAColonIsRefused() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		SettingActivity s = start(SettingActivity.class, new Intent());
		tap(s, "auto_start_setting");
		enter(s, "auto_start_time", "730");
		assertEquals("输入值有误！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void aStopTimeThatIsNoNumberIsRefused() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		SettingActivity s = start(SettingActivity.class, new Intent());
		enterStopMinutes(s, "半小时");
		assertEquals("数字格式不正确", ShadowToast.getTextOfLatestToast());
		enterStopMinutes(s, " ");
		assertEquals("输入值有误！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		assertEquals(0, iMusicApplication.getInstance().getDatabaseInterface().queryLongSetting("autostop_time"));
	}
}
