package com.fenberen.util;

import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * 字符串长度：汉字等非ASCII字符算2个，ASCII字符算1个，例如 "你好ab" 为 6。null 为 0。
	 */
	public static int getStrLen(String str) {
		if (str == null) {
			return 0;
		}
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			len += str.charAt(i) > 0x7f ? 2 : 1;
		}
		return len;
	}

	/**
	 * 是否是邮箱地址，如 "a.b@c.com"
	 */
	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str.trim()).matches();
	}

	/**
	 * 是否全部由数字组成；null 和空串不是数字。
	 */
	public static boolean isNumeric(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
