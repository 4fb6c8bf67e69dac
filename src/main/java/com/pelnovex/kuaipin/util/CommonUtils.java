/*
 * Holds a static check for whether external storage is currently mounted.
 */
package com.pelnovex.kuaipin.util;

import android.os.Environment;

public class CommonUtils {

	/**
	 * 是否有SD卡
	 */
	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}
