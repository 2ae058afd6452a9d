package com.fenberen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilTest {

	@Test
	public void millisecondsShowAsMinutesAndSeconds() {
		assertEquals("01:15", TimeUtil.getTimeForint(75000));
		assertEquals("00:00", TimeUtil.getTimeForint(-500));
	}

	@Test
	public void serverTimeShowsAsMonthDayHourMinuteAndOtherTextStaysAsItIs() {
		assertEquals("10-19 08:05", TimeUtil.parseTime("2013-10-19 08:05:09"));
		assertEquals("刚刚", TimeUtil.parseTime("刚刚"));
	}

	@Test
	public void aCommentWaitsForTheIntervalAndTellsTheSecondsLeft() {
		long tenSecondsAgo = System.currentTimeMillis() - 10000;
		assertFalse(TimeUtil.canComment(tenSecondsAgo, 30));
		assertEquals(20, TimeUtil.getNextCommentTime(tenSecondsAgo, 30));
		assertTrue(TimeUtil.canComment(tenSecondsAgo, 10));
		assertFalse(TimeUtil.canStartComment(System.currentTimeMillis(), 5));
	}
}
