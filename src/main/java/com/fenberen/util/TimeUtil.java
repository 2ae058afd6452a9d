package com.fenberen.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式和直播评论的时间间隔。服务器时间格式为 "yyyy-MM-dd HH:mm:ss"，列表中显示为 "MM-dd HH:mm"。
 */
public class TimeUtil {

	private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String SHOW_FORMAT = "MM-dd HH:mm";

	/**
	 * 距上次评论(lastTime, 毫秒)是否已过 interval 秒
	 */
	public static boolean canComment(long lastTime, int interval) {
		return getLeftSeconds(lastTime, interval) <= 0;
	}

	/**
	 * 还要等多少秒才能发下一条评论
	 */
	public static long getNextCommentTime(long lastTime, int interval) {
		return Math.max(0, getLeftSeconds(lastTime, interval));
	}

	/**
	 * 直播开始(startLiveTime, 毫秒)后是否已过 startSec 秒
	 */
	public static boolean canStartComment(long startLiveTime, int startSec) {
		return getLeftSeconds(startLiveTime, startSec) <= 0;
	}

	/**
	 * 还要等多少秒才能开始评论
	 */
	public static long getStartCommentTime(long startLiveTime, int startSec) {
		return Math.max(0, getLeftSeconds(startLiveTime, startSec));
	}

	/**
	 * 剩余秒数，不足一秒按一秒算
	 */
	private static long getLeftSeconds(long from, int seconds) {
		long left = from + seconds * 1000L - System.currentTimeMillis();
		return left <= 0 ? 0 : (left + 999) / 1000;
	}

	/**
	 * 毫秒转为 "mm:ss"，例如 75000 为 "01:15"，负数为 "00:00"
	 */
	public static String getTimeForint(int millis) {
		int seconds = millis < 0 ? 0 : millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 直播评论时间(毫秒)转为 "MM-dd HH:mm"
	 */
	public static String parseLiveTime(long millis) {
		return new SimpleDateFormat(SHOW_FORMAT).format(new Date(millis));
	}

	/**
	 * 服务器时间 "yyyy-MM-dd HH:mm:ss" 转为 "MM-dd HH:mm"；格式不对时原样返回
	 */
	public static String parseTime(String time) {
		if (time == null) {
			return null;
		}
		try {
			Date date = new SimpleDateFormat(SERVER_FORMAT).parse(time);
			return new SimpleDateFormat(SHOW_FORMAT).format(date);
		} catch (ParseException e) {
			return time;
		}
	}
}
