/*
 * Writes debug-level log lines under one fixed tag.
 */
package com.pelnovex.kuaipin.util;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtil {
	private static final String TAG = "kuaipin";

	public static void log(String msg) {
		// String.valueOf logs a null message as "null" instead of throwing.
		Log.d(TAG, String.valueOf(msg));
	}
}
