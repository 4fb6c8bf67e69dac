/*
 * Shows the guide screen with a single start button; tapping it records in private preferences
 * that the guide was seen and then closes the screen.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelnovex.kuaipin.R;

public class GuideActivity extends Activity implements View.OnClickListener {
	private Button btn_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.guide_layout);
		init();
		setEvent();
	}

	private void init() {
		btn_start = (Button) findViewById(R.id.btn_start);
	}

	private void setEvent() {
		btn_start.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 记录引导页已看过，MainActivity 不再打开
		getSharedPreferences("SHOW_GUIDE", MODE_PRIVATE).edit().putBoolean("isShowed", true).commit();
		// The flag is written with commit(), which saves synchronously, so it is stored before the
		// activity closes.
		finish();
	}
}
