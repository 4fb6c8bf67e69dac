/*
 * Started service that downloads a new APK and opens the system installer. onStartCommand reads
 * the version and address extras and downloads on a worker thread. It then posts back to the main
 * looper, where the installer is launched on success and the service stops itself either way.
 */
package com.pelnovex.kuaipin.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelnovex.kuaipin.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包并调起系统安装
 */
public class UpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String version = intent.getStringExtra("serverVersion");
		final String url = intent.getStringExtra("downLoadUrl");
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				File dir = getExternalFilesDir(null);
				if (dir == null) {
					dir = getFilesDir();
				}
				// The file name carries the version; for example, serverVersion "2.1" gives
				// kuaipin_2.1.apk.
				final File file = new File(dir, "kuaipin_" + version + ".apk");
				final boolean ok = download(url, file);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							install(file);
						}
						stopSelf();
					}
				});
			}
		}.start();
		// With NOT_STICKY, the service is not restarted if the process is killed mid-download.
		return START_NOT_STICKY;
	}

	private boolean download(String url, File file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 counts as a failure, and nothing is written.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					LogUtil.log("download failed: HTTP " + conn.getResponseCode());
					return false;
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[8192];
					int len;
					// Copies in 8 KB chunks until read returns -1 at the end of the stream.
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
				return true;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			LogUtil.log("download failed: " + e);
			return false;
		}
	}

	// 调起系统安装
	private void install(File file) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// NEW_TASK is required because the activity is started from a Service context.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
	}
}
