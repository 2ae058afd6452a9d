package com.fenberen.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.activity.ShakeActivity;
import com.fenberen.activity.ShakeGuideActivity;
import com.fenberen.activity.iMusicPlayerActivity;
import com.fenberen.component.ShakeResultDialog;
import com.fenberen.iMusicApplication;
import com.fenberen.live.message.base.NeedResRequest;
import com.fenberen.live.model.RockReport;
import com.fenberen.live.model.RockResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The rock game of a live: the host starts a round, the phone is shaken, the beats are reported, the round ends with the ranks. */
public class RockGameTest extends AppTestBase {
	static final int LIVE_RADIO = 1002;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void logIn() throws Exception {
		liveServer();
		iMusicApplication.getInstance().setUser(iMusicApplication.getInstance().getUserApi().login(IMSI));
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	@After
	public void endTheLive() {
		try {
			liveServer().control(LIVE_RADIO, (byte) 3, (short) 0);
		} catch (IllegalStateException noLive) {
		}
	}

	@Test
	public void shakingInARoundReportsBeatsAndTheEndShowsTheRanks() throws Exception {
		iMusicPlayerActivity player = start(iMusicPlayerActivity.class,
				new Intent().putExtra("isLiveFromIndex", true).putExtra("radioId", LIVE_RADIO + ""));
		idleUntil(() -> iMusicApplication.getInstance().isLiving() && iMusicApplication.getInstance().getLiveEngine().getLiveId() != 0, 20000);
		short me = iMusicApplication.getInstance().getLiveEngine().getLiveId();

		liveServer().startRock(LIVE_RADIO, (short) 60);
		ShakeGuideActivity guide = start(ShakeGuideActivity.class, nextStarted(player, 15000));
		guide.findViewById(R.id.RootView).performClick();
		ShakeActivity shake = start(ShakeActivity.class, nextStarted(guide, 2000));
		assertTrue("the guide is shown once", iMusicApplication.getInstance().getDatabaseInterface().queryBooleanSetting("first_start_shake"));

		shake(1500);
		TextView score = (TextView) shake.findViewById(R.id.tv_score);
		TextView rank = (TextView) shake.findViewById(R.id.tv_rank);
		idleUntil(() -> "排名：1/1".equals(rank.getText().toString()) && score.getText().toString().matches("[1-9][0-9]*"), 20000);
		assertTrue(liveServer().received().stream().anyMatch(l -> l.matches("15 " + me + " [1-9][0-9]*")));

		liveServer().endRock(LIVE_RADIO);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShakeResultDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
		ListView ranks = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_result);
		assertEquals(iMusicApplication.getInstance().getUser_2().getNickName(), nick(ranks, 0));
		assertEquals("这名次没有人", nick(ranks, 1));
		assertEquals("the host's row", "阿杰", nick(ranks, 3));
	}

	/** A same-kind swing that is no bigger than the beat before it (from the window before) does not take its place. */
	@Test
	public void aSmallerPeakDoesNotReplaceTheBiggerOneOfTheWindowBefore() throws Exception {
		List<List<String>> reports = new ArrayList<List<String>>();
		startRock((byte) 2, reports);
		window(0, steps(-150, 10, 150, 10, 60, 11));
		// rises to 100 from 60 (too small a valley), falls to -150, rises again
		window(0, steps(60, 5, 100, 5, -150, 5, 0, 16));
		assertEquals(Arrays.asList("2:-150", "1:150", "2:-150"), reports.get(1));
	}

	/** With a one-second period, a report held back (they go out 5.8 s apart) drops that window's beats, and shaking goes on. */
	@Test
	public void aHeldBackReportOfAOneSecondPeriodDropsItsBeatsAndShakingGoesOn() throws Exception {
		List<List<String>> reports = new ArrayList<List<String>>();
		startRock((byte) 1, reports);
		window(0, steps(-150, 10, 150, 10, 60, 11));
		long reported = System.currentTimeMillis();
		window(0, steps(60, 10, -150, 10, 0, 11));
		window(reported + 5900, steps(0, 10, 150, 10, -150, 11));
		assertEquals(Arrays.asList(Collections.<String>emptyList(), Arrays.asList("2:-150", "1:150"), Arrays.asList("1:150")), reports);
	}

	/** RockMgr of a round with this period, as LiveClient starts it; each report's points ("type:value") are kept instead of sent. */
	private void startRock(byte period, List<List<String>> reports) {
		LiveClient client = new LiveClient() {
			@Override
			public void sendNeedResRequest(NeedResRequest req) {
				try {
					ByteBuffer b = req.encode();
					b.position(4);
					List<String> points = new ArrayList<String>();
					for (int n = b.get(); n > 0; n--) {
						short value = b.getShort();
						points.add(b.get() + ":" + value);
					}
					reports.add(points);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		};
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		RockMgr rockMgr = new RockMgr(client);
		rockMgr.processSetting(period);
		rockMgr.startRock(new IRockDelegate() {
			public void leftSecondChanged(short leftSecond) {}
			public void jumpUp() {}
			public void disappear() {}
			public void endRock(RockResult result) {}
			public void gotException(String msg) {}
			public void gotRockReport(RockReport rockReport) {}
			public Activity getActivity() {
				return screen;
			}
		});
	}

	private static int[] steps(int... valueAndCount) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = 0; i < valueAndCount.length; i += 2) {
			l.addAll(Collections.nCopies(valueAndCount[i + 1], valueAndCount[i]));
		}
		return l.stream().mapToInt(Integer::intValue).toArray();
	}

	private float gravityX;

	/**
	 * One window of RockMgr (31 readings, closed by the last one after a second, or at notBefore):
	 * the readings along x whose linear part, as RockMgr scales it (5 per m/s²), is each value.
	 */
	private void window(long notBefore, int... scaled) throws InterruptedException {
		long closeAt = Math.max(System.currentTimeMillis() + 1010, notBefore);
		for (int i = 0; i < scaled.length; i++) {
			if (i == scaled.length - 1) {
				Thread.sleep(Math.max(0, closeAt - System.currentTimeMillis()));
			}
			float linear = (scaled[i] + Math.signum(scaled[i]) * 0.5f) / 5f;
			float x = gravityX + linear / 0.8f;
			gravityX = 0.8f * gravityX + 0.2f * x;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 0f, 0f }).setTimestamp(System.nanoTime()).build());
		}
	}

	private static String nick(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_nickname)).getText().toString();
	}

	/** Swings the phone to and fro along x (about 4 times a second) for ms, 50 readings a second. */
	private void shake(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			float x = (float) (30 * Math.sin(i * Math.PI / 6));
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 0f, 9.8f }).setTimestamp(System.nanoTime()).build());
			Thread.sleep(20);
		}
	}
}
