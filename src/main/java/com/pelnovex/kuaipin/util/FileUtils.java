/*
 * Helpers for the app's picture directory and for reading a file as Base64. The instance method
 * resolves the directory and records it in a static field, which the static existence check then
 * reads. getStorageDirectory must therefore be called first, or the check reports false.
 */
package com.pelnovex.kuaipin.util;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片文件工具
 */
public class FileUtils {
	// 最近一次取得的图片目录
	private static String saveDir;
	private Context context;

	public FileUtils(Context context) {
		this.context = context;
	}

	/**
	 * 应用保存图片的目录
	 */
	public String getStorageDirectory() {
		File dir = context.getExternalFilesDir("pictures");
		if (dir == null) {
			// The fallback is only a path and is not created here, so createDirectory may be
			// needed.
			dir = new File(context.getFilesDir(), "pictures");
		}
		saveDir = dir.getPath();
		return saveDir;
	}

	/**
	 * 图片目录是否存在
	 */
	public static boolean checkSaveLocationExists() {
		return saveDir != null && new File(saveDir).isDirectory();
	}

	public static void createDirectory(String path) {
		new File(path).mkdirs();
	}

	public static File createFile(String dir, String name) {
		File file = new File(dir, name);
		try {
			// An existing file is left as it is, and an IOException is only printed; the File is
			// returned either way.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 文件内容转Base64，读取失败时为空串
	 */
	public static String imageToBase64String(String path) {
		if (path == null) {
			return "";
		}
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				// The whole file is held in memory before encoding, and Base64.DEFAULT inserts
				// line breaks into the output.
				return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return "";
		}
	}
}
