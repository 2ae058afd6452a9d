package com.fenberen.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要，结果为32位十六进制字符串。
 */
public class MD5HashUtil {

	private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
	private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

	private static MD5HashUtil instance;

	public static synchronized MD5HashUtil getInstance() {
		if (instance == null) {
			instance = new MD5HashUtil();
		}
		return instance;
	}

	/**
	 * 字符串(UTF-8)的MD5，小写十六进制。
	 */
	public String hashCode(String str) {
		try {
			return hashCode(str.getBytes("UTF-8"), false);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 字节数组的MD5；upperCase为true时返回大写十六进制。
	 */
	public static String hashCode(byte[] data, boolean upperCase) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			char[] hex = upperCase ? HEX_UPPER : HEX_LOWER;
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = hex[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = hex[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
