/*
 * Decodes a chat image thumbnail on a background thread, shows it in the given ImageView, and
 * makes a click open ScanBigPicActivity with that one image. doInBackground copies its six
 * positional arguments into fields, which onPostExecute and the click listener read later. A
 * thumbnail file that exists is used first; otherwise the full-size local file is decoded at
 * reduced size; if neither exists, nothing is shown.
 */
package com.pelnovex.kuaipin.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.pelnovex.kuaipin.activity.ScanBigPicActivity;
import com.pelnovex.kuaipin.model.Image;

import java.io.File;
import java.util.ArrayList;

/**
 * 加载聊天图片的缩略图，点击查看大图。
 * 参数：缩略图路径、本地大图路径、远程地址、ImageView、Activity、EMMessage
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
	// 缩略图长边约160px
	private static final int THUMB_SIZE = 160;
	private String thumbnailPath;
	private String localFullSizePath;
	private String remotePath;
	private ImageView iv;
	private Activity activity;

	@Override
	protected Bitmap doInBackground(Object... args) {
		// The casts depend on the argument order in the class comment; a wrong order fails with
		// ClassCastException here, on the worker thread.
		thumbnailPath = (String) args[0];
		localFullSizePath = (String) args[1];
		remotePath = (String) args[2];
		iv = (ImageView) args[3];
		activity = (Activity) args[4];
		EMMessage message = (EMMessage) args[5];

		// 本地大图；没有时用消息体自己的本地文件
		if (localFullSizePath == null || !new File(localFullSizePath).exists()) {
			// This replaces a missing or absent path with the message body's own local path, which
			// may also be null or absent; the checks below cover that.
			localFullSizePath = ((ImageMessageBody) message.getBody()).getLocalUrl();
		}
		if (thumbnailPath != null && new File(thumbnailPath).exists()) {
			return BitmapFactory.decodeFile(thumbnailPath);
		}
		if (localFullSizePath != null && new File(localFullSizePath).exists()) {
			return decodeScaled(localFullSizePath);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null result leaves the ImageView's previous image and click handler untouched.
		if (bitmap == null) {
			return;
		}
		if (thumbnailPath != null) {
			// The key is the thumbnail path even when the bitmap came from the scaled full-size
			// decode.
			new BitmapCache().putBitmap(thumbnailPath, bitmap);
		}
		iv.setImageBitmap(bitmap);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 查看大图：有远程地址用远程地址，否则用本地文件
				Image image = new Image();
				// The remote address is preferred; the local file is used only when there is no
				// remote path.
				image.setPic(remotePath != null ? remotePath : localFullSizePath);
				ArrayList<Image> imgs = new ArrayList<Image>();
				imgs.add(image);
				Intent it = new Intent(activity, ScanBigPicActivity.class);
				it.putExtra("imgs", imgs);
				activity.startActivity(it);
			}
		});
	}

	// 按比例缩小解码
	private Bitmap decodeScaled(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the width and height, so no pixel memory is used for a large
		// original.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int longer = Math.max(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;
		// Example: 1280x720 gives 1280/160 = 8, so a sample size of 8; an image whose longer side
		// is under 160 gives 0, which is raised to 1 (no scaling).
		opts.inSampleSize = Math.max(1, longer / THUMB_SIZE);
		return BitmapFactory.decodeFile(path, opts);
	}
}
