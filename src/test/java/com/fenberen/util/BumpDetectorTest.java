package com.fenberen.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BumpDetectorTest {

	private static SensorEvent reading(long millis, float x) {
		return SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, 0f, 9.8f })
				.setTimestamp(millis * 1000000L)
				.build();
	}

	@Test
	public void aSharpChangeIsOneBumpAndTheNextNeedsTheReadingsToSettleFirst() {
		BumpDetector detector = new BumpDetector();
		assertFalse(detector.isBumpAction(reading(0, 0f)));
		// change 15 m/s²: 15 * 15 = 225 > 200
		assertTrue(detector.isBumpAction(reading(20, 15f)));
		// falling back is as sharp, but the detector has not reset yet
		assertFalse(detector.isBumpAction(reading(40, 0f)));
		// a still reading resets it, so the next sharp change is a new bump
		assertFalse(detector.isBumpAction(reading(60, 0f)));
		assertTrue(detector.isBumpAction(reading(80, 15f)));
	}

	@Test
	public void aChangeAtOrBelowTheThresholdIsNoBump() {
		BumpDetector detector = new BumpDetector();
		detector.isBumpAction(reading(0, 0f));
		// 12 * 12 = 144 < 200
		assertFalse(detector.isBumpAction(reading(20, 12f)));
	}

	@Test
	public void readingsCloserThanTheSampleIntervalAreSkipped() {
		BumpDetector detector = new BumpDetector();
		detector.isBumpAction(reading(0, 0f));
		// 10 ms after the last sample: ignored, and not kept as the base either
		assertFalse(detector.isBumpAction(reading(10, 15f)));
		assertTrue(detector.isBumpAction(reading(20, 15f)));
	}
}
