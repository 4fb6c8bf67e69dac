/*
 * Keeps a single static ProgressDialog: show closes any earlier one before making a new one, and
 * dismiss always drops the reference.
 */
package com.pelnovex.kuaipin.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载对话框，同一时间只显示一个
 */
public class LoadingDialogUtil {
	private static ProgressDialog dialog;

	/**
	 * context须为Activity；已有对话框时先关闭旧的
	 */
	public static void show(Context context) {
		dismiss();
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The reference is cleared even when the dialog was already hidden, so calling dismiss
		// again does nothing.
		dialog = null;
	}
}
