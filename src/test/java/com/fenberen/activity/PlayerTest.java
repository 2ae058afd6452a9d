package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.iMusicApplication;
import com.fenberen.mediaplayer.IPlayerEngine;
import com.fenberen.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

public class PlayerTest extends AppTestBase {
	PlayerService service;
	java.util.Map<String, android.app.Service> services = new java.util.HashMap<String, android.app.Service>();

	/** The phone's PlayerService as WelcomeActivity starts it, the user logged in, WAVs that play 60 s. */
	@Before
	public void startPlayerService() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		service = Robolectric.buildService(PlayerService.class).create().get();
		services.put(PlayerService.class.getName(), service);
	}

	/** Runs the main looper, handing the commands sent to the app's services (player, downloads) to them. */
	void runUntil(java.util.function.BooleanSupplier condition, long ms) {
		idleUntil(() -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				android.app.Service s = services.get(i.getComponent().getClassName());
				if (s == null) {
					try {
						s = Robolectric.buildService(Class.forName(i.getComponent().getClassName())
								.asSubclass(android.app.Service.class)).create().get();
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
					services.put(i.getComponent().getClassName(), s);
				}
				s.onStartCommand(i, 0, 1);
			}
			return condition.getAsBoolean();
		}, ms);
	}

	static IPlayerEngine engine() {
		return iMusicApplication.getInstance().getPlayerEngineInterface();
	}

	/** The player opened as a channel list opens it (RadioListAdapter: playRadio), until it plays. */
	iMusicPlayerActivity play(String radioId) {
		Intent open = new Intent().putExtra("radioId", radioId).putExtra("playRadio", true);
		iMusicPlayerActivity player = start(iMusicPlayerActivity.class, open);
		runUntil(() -> engine().isPlaying(), 20000);
		return player;
	}

	/** The song list of the playing channel, opened from the player's "more" button. */
	PlayRadioEditActivity openSongs(iMusicPlayerActivity player) {
		player.findViewById(R.id.iv_playing_more).performClick();
		Intent songs = nextStarted(player, 20000);
		assertEquals(1001, songs.getIntExtra("radioId", 0));
		PlayRadioEditActivity edit = start(PlayRadioEditActivity.class, songs);
		runUntil(() -> visibleTexts(edit).contains("董小姐"), 20000);
		return edit;
	}

	static String playing() {
		return engine().getPlayList().getSelectedTrack().getTitle();
	}

	@Test
	public void aChannelOpenedFromTheListPlaysAndPauses() {
		iMusicPlayerActivity player = play("1001");
		assertEquals(1001, engine().getRadioInfo().getRadioId());
		assertEquals("晴天", engine().getPlayList().getSelectedTrack().getTitle());
		assertEquals("小雨的午后", ((TextView) player.findViewById(R.id.tv_midTitle)).getText().toString());

		// the song's download ends first: its end swaps in a player of the whole file, which would
		// start again over a pause that it meets half done
		runUntil(() -> engine().getPlayList().getSelectedTrack().isDownloaded(), 20000);
		player.findViewById(R.id.iv_play).performClick();
		runUntil(() -> !engine().isPlaying(), 20000);
		player.findViewById(R.id.iv_play).performClick();
		runUntil(() -> engine().isPlaying(), 20000);
	}

	@Test
	public void aPlayedChannelIsListedAmongTheListenedChannels() {
		play("1002");
		// the player reports the song it starts; 已听频道, as the profile opens it, lists the channels so heard
		runUntil(() -> server().received("actionFeedback").stream().anyMatch(q -> "1002".equals(q.get("RadioId"))), 20000);
		Intent in = new Intent().putExtra("type", 8).putExtra("title", "已听频道").putExtra("tUserId", 1);
		RadioListActivity list = start(RadioListActivity.class, in);
		android.widget.ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.pull_refresh_list))
				.getRefreshableView();
		java.util.List<String> titles = new java.util.ArrayList<String>();
		runUntil(() -> {
			titles.clear();
			for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
				TextView title = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_radioTitle);
				if (title != null) {
					titles.add(title.getText().toString());
				}
			}
			return !titles.isEmpty();
		}, 20000);
		assertEquals(java.util.Arrays.asList("阿杰的摇滚夜"), titles);
	}

	@Test
	public void songListPlaysNextPreviousAndAChosenSong() {
		PlayRadioEditActivity songs = openSongs(play("1001"));
		assertTrue(visibleTexts(songs).contains("晴天"));
		songs.findViewById(R.id.rl_next).performClick();
		runUntil(() -> "董小姐".equals(playing()) && engine().isPlaying(), 20000);
		songs.findViewById(R.id.rl_prev).performClick();
		runUntil(() -> "晴天".equals(playing()) && engine().isPlaying(), 20000);

		android.widget.ListView list = (android.widget.ListView) songs.findViewById(R.id.lv_songs);
		list.getChildAt(1).findViewById(R.id.rl_list_play).performClick();
		runUntil(() -> "董小姐".equals(playing()) && engine().isPlaying(), 20000);
	}

	@Test
	public void lyricsFollowThePlayingTime() {
		PlayRadioEditActivity songs = openSongs(play("1001"));
		songs.findViewById(R.id.rl_lrc).performClick();
		com.fenberen.component.LyricView lyric = (com.fenberen.component.LyricView) songs.findViewById(R.id.tvLyricView);
		assertEquals(android.view.View.VISIBLE, lyric.getVisibility());
		// 晴天's lyric lines start at 0, 1 and 2 s: past 2 s of playing the view is at least on the third
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
		runUntil(() -> lyric.index >= 2, 20000);
	}

	@Test
	public void theNowPlayingHandleGuessesWithNothingPlayingAndOtherwiseOpensThePlayingChannel() {
		Intent in = new Intent().putExtra("target", 9).putExtra("params", "{\"Type\":\"1\"}").putExtra("hasPlayerBar", true);
		QueryHomeRadioActivity list = start(QueryHomeRadioActivity.class, in);
		int guesses = server().received("GuessYouLike").size();
		list.findViewById(R.id.iv_handleIcon).performClick();
		Intent guess = nextStarted(list, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), guess.getComponent().getClassName());
		assertEquals(guesses + 1, server().received("GuessYouLike").size());

		play("1001");
		list.findViewById(R.id.iv_handleIcon).performClick();
		assertEquals("1001", nextStarted(list, 2000).getStringExtra("radioId"));
	}

	@Test
	public void aShakeSkipsToTheNextSongWhenTheSettingIsOn() throws Exception {
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		play("1001");
		SettingActivity settings = start(SettingActivity.class, new Intent());
		settings.findPreference("shake_detect_setting").performClick(settings.getPreferenceScreen());
		runUntil(() -> true, 100);
		android.hardware.Sensor accelerometer = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		shadowOf(sensors).sendSensorEventToListeners(
				org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 0 }).build());
		Thread.sleep(150);
		shadowOf(sensors).sendSensorEventToListeners(
				org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometer, new float[] { 30, 30, 30 }).build());
		runUntil(() -> "董小姐".equals(playing()) && engine().isPlaying(), 20000);
	}

	@Test
	public void theSeekBarMovesThePlayingSong() {
		// songs of 90 s or more use their length as the bar's maximum
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		iMusicPlayerActivity player = play("1001");
		android.widget.SeekBar seek = (android.widget.SeekBar) player.findViewById(R.id.player_seekbar);
		runUntil(() -> seek.getMax() == 180000, 20000);
		seek.setProgress(30000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		runUntil(() -> engine().getCurrentPosition() >= 30000, 20000);
	}

	@Test
	public void playingAChannelStartsWithItsDjsVoiceIntro() {
		// the intro is shorter than 3 s, so the songs start beside it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		iMusicPlayerActivity player = start(iMusicPlayerActivity.class, new Intent().putExtra("radioId", "1001"));
		runUntil(() -> "小雨的午后".equals(((TextView) player.findViewById(R.id.tv_midTitle)).getText().toString()), 20000);
		player.findViewById(R.id.iv_play).performClick();
		runUntil(() -> iMusicApplication.getInstance().getVoicePlayerInterface().isPlaying(), 20000);
		runUntil(() -> engine().isPlaying() && engine().getRadioInfo().getRadioId() == 1001, 20000);
	}

	@Test
	public void musicPlaysAgainAfterAnAnsweredCall() {
		play("1001");
		runUntil(() -> engine().getPlayList().getSelectedTrack().isDownloaded(), 20000);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		// ringing, then answered: the pause at answering is the call's, not the user's
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		runUntil(() -> !engine().isPlaying(), 20000);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		runUntil(() -> engine().isPlaying(), 20000);
	}

	@Test
	public void aSongOfTheListIsAddedToMyChannel() {
		iMusicPlayerActivity player = play("1002");
		player.findViewById(R.id.iv_playing_more).performClick();
		PlayRadioEditActivity songs = start(PlayRadioEditActivity.class, nextStarted(player, 2000));
		runUntil(() -> ((android.widget.ListView) songs.findViewById(R.id.lv_songs)).getChildCount() > 0, 20000);
		int updates = server().received("UpdatePRadioPlaylist").size();
		((android.widget.ListView) songs.findViewById(R.id.lv_songs)).getChildAt(0).findViewById(R.id.rl_list_collect).performClick();
		// an unregistered user is warned first; "later" goes on to the choice of channel
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
				.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		runUntil(() -> true, 100);
		android.app.Dialog choose = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.ListView mine = (android.widget.ListView) choose.getWindow().getDecorView().findViewById(R.id.lv_radio);
		assertEquals("小雨的午后", ((TextView) mine.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		mine.performItemClick(mine.getChildAt(0), 0, 0);
		runUntil(() -> server().received("UpdatePRadioPlaylist").size() == updates + 1, 20000);
		java.util.Map<String, String> sent = server().received("UpdatePRadioPlaylist").get(updates);
		assertTrue(sent.toString(), sent.toString().contains("1001") && sent.toString().contains("104"));
	}
}
