/*
 * Turns a chat image URL into a file path under the external storage chat folder, named after the
 * last path segment of the URL.
 */
package com.pelnovex.kuaipin.util;

import android.os.Environment;

/**
 * 聊天图片的本地路径
 */
public class ImageUtils {

	private static String chatDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/kuaipin/chat/";
	}

	private static String fileName(String url) {
		// With no slash, lastIndexOf gives -1, so the whole string is used; a URL ending in a
		// slash gives an empty name.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static String getImagePath(String remoteUrl) {
		if (remoteUrl == null) {
			return null;
		}
		return chatDir() + fileName(remoteUrl);
	}

	/**
	 * 缩略图路径，文件名前加"th"
	 */
	public static String getThumbnailImagePath(String url) {
		if (url == null) {
			return null;
		}
		return chatDir() + "th" + fileName(url);
	}
}
