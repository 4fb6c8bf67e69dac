/*
 * Builds a bottom popup in code, with three full-width buttons stacked vertically. Every button
 * first dismisses the popup. The first two start the camera or the gallery picker with
 * startActivityForResult on the stored Activity, so the results reach that Activity with request
 * code CAMERA or SDCARD. The camera is given the passed file as its output target.
 */
package com.pelnovex.kuaipin.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.File;

/**
 * 底部弹出的选图菜单：拍照(请求码10)、从相册选择(请求码11)
 */
public class PopWindowUtil {
	private static final int CAMERA = 10;
	private static final int SDCARD = 11;
	/**
	 * This Activity supplies the context for the views and receives both activity results.
	 */
	private Activity activity;

	public PopWindowUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param file 拍照保存的文件
	 * @param crop 调用方都传true，未使用
	 */
	public void show(View anchor, final File file, boolean crop) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		// The last argument makes the popup focusable, so touches and keys go to it while it is
		// shown.
		final PopupWindow pop = new PopupWindow(layout,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable together with outside-touchable lets a tap outside the popup
		// dismiss it.
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pop.setOutsideTouchable(true);

		// 拍照
		addButton(layout, "拍照", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The captured photo is written to this file's URI, so the caller must create the
				// file beforehand and read it from there.
				it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				activity.startActivityForResult(it, CAMERA);
			}
		});
		// 从相册选择
		addButton(layout, "从相册选择", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				Intent it = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(it, SDCARD);
			}
		});
		// 取消
		addButton(layout, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// BOTTOM with zero offsets pins the popup to the bottom edge of the anchor's window; the
		// anchor only supplies that window.
		pop.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Buttons appear in the order addButton is called: 0 takes a photo, 1 picks from the gallery,
	 * 2 cancels. The tests click them by these child indexes.
	 */
	private void addButton(LinearLayout layout, String text,
			View.OnClickListener listener) {
		Button btn = new Button(activity);
		btn.setText(text);
		btn.setOnClickListener(listener);
		layout.addView(btn, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
