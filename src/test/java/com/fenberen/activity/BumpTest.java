package com.fenberen.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.fenberen.AppTestBase;
import com.fenberen.R;
import com.fenberen.api.BumpApiImpl;
import com.fenberen.iMusicApplication;
import com.fenberen.model.bump.BumpReq;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** A bump matches others' bumps of the last seconds on the shared stand-in: the lone bump goes first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BumpTest extends AppTestBase {
	private Sensor accelerometer;

	@Before
	public void logInWithAnAccelerometer() throws Exception {
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login(IMSI));
		app.setProperties(app.getSystemApi().querySystemProperties());
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors().addSensor(accelerometer);
	}

	private static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	private SensorEvent reading(long millis, float x) {
		return SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, 0f, 9.8f })
				.setTimestamp(millis * 1000000L).build();
	}

	/** The phone at rest, then a sharp knock. */
	private BumpActivity bump() {
		BumpActivity b = start(BumpActivity.class, new Intent());
		sensors().sendSensorEventToListeners(reading(0, 0f));
		sensors().sendSensorEventToListeners(reading(20, 15f));
		idleUntil(() -> b.findViewById(R.id.rlResult).getVisibility() == View.VISIBLE, 20000);
		return b;
	}

	private static String text(BumpActivity b, int id) {
		return ((TextView) b.findViewById(id)).getText().toString();
	}

	@Test
	public void aBumpShowsWhoBumpedAtTheSameTimeWithTheirSong() throws Exception {
		// 阿杰 bumps his phone a moment before, listening to 一无所有 on his channel
		iMusicApplication app = iMusicApplication.getInstance();
		app.setUser(app.getUserApi().login("460001234567891"));
		BumpReq his = new BumpReq();
		his.setEndTime(System.currentTimeMillis());
		his.setRadioId(1002);
		his.setMusicId(104);
		his.setMusicName("一无所有");
		his.setSinger("崔健");
		new BumpApiImpl().requestBump(his);
		app.setUser(app.getUserApi().login(IMSI));

		BumpActivity b = bump();
		assertEquals("阿杰", text(b, R.id.tvPeople1Name));
		assertEquals("正在听: 一无所有", text(b, R.id.tvPeople1TrackName));
		assertEquals(View.GONE, b.findViewById(R.id.rlBtnPeople2).getVisibility());

		b.findViewById(R.id.rlBtnPeople1).performClick();
		Intent profile = nextStarted(b, 20000);
		assertEquals(PersonInfoActivity_new.class.getName(), profile.getComponent().getClassName());
		assertEquals("2", profile.getStringExtra("userId"));
		b.findViewById(R.id.ivPeople1MessageImage).performClick();
		Intent chat = nextStarted(b, 20000);
		assertEquals(ChartingActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(2, chat.getIntExtra("target", 0));
		b.findViewById(R.id.ivPeople1Play).performClick();
		Intent player = nextStarted(b, 20000);
		assertEquals(iMusicPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("1002", player.getStringExtra("radioId"));
		assertEquals(104, app.getPlayerEngineInterface().getRadioInfo().getPlayList().getSelectedTrack().getTrackId());
	}

	@Test
	public void aBumpAloneShowsNoOneAndListensAgain() {
		BumpActivity b = bump();
		assertEquals(View.GONE, b.findViewById(R.id.rlBtnPeople1).getVisibility());
		// the sensor is taken up again for the next bump
		idleUntil(() -> !sensors().getListeners().isEmpty(), 20000);
	}
}
