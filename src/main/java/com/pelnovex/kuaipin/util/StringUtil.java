/*
 * Holds static helpers for an MD5 hex digest, looking up this package's PackageInfo, a
 * null-or-empty check, and formatting durations and unix times.
 */
package com.pelnovex.kuaipin.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 小写十六进制MD5（环信密码）
	 */
	public static String getMD5(String str) {
		try {
			// A null str throws NullPointerException; it is not caught below.
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR-ing with 0x100 forces three hex digits, and substring(1) drops the leading 1,
				// keeping a leading zero. Example: 0x0a becomes 0x10a, then "10a", then "0a".
				// Sixteen bytes give 32 characters.
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The Java platform must provide both MD5 and UTF-8, so these wrappers only satisfy
			// the checked-exception rules.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 本应用的包信息（版本号）
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Callers get null when the lookup fails and must check for it before reading the
			// version fields.
			return null;
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 秒数转为 HH:MM:SS，负数为 00:00:00
	 */
	public static String secToTime(long seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		// Example: 3725 gives 01:02:05. Hours are not capped, so 360000 gives 100:00:00.
		return twoDigits(seconds / 3600) + ":" + twoDigits(seconds % 3600 / 60)
				+ ":" + twoDigits(seconds % 60);
	}

	private static String twoDigits(long n) {
		// Only values under 10 are padded; larger values are written as they are.
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/**
	 * unix秒数转为 yyyy-MM-dd HH:mm，无效时为空
	 */
	public static String getDate(String unixSeconds) {
		try {
			// A null string, blank text or non-number throws, and the catch below turns all of
			// these into "".
			long sec = Long.parseLong(unixSeconds.trim());
			// Seconds become milliseconds for Date; the pattern is applied in the device's default
			// time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(sec * 1000));
		} catch (Exception e) {
			return "";
		}
	}
}
