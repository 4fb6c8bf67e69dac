/*
 * Settings screen whose only actions are back and logout. Logout calls MyApplication.logout and
 * then restarts at the login screen in a fresh task.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;

public class SettingsActivity extends Activity implements View.OnClickListener {
	private Button btn_back, btn_opr, btn_logout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.settings_layout);
		init();
		setEvent();
	}

	private void init() {
		((TextView) findViewById(R.id.title)).setText("设置");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_opr = (Button) findViewById(R.id.btn_option);
		// The shared title bar's option button has no role here.
		btn_opr.setVisibility(View.GONE);
		btn_logout = (Button) findViewById(R.id.btn_logout);
	}

	private void setEvent() {
		btn_back.setOnClickListener(this);
		btn_logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_logout:
			// 退出登录，清空任务栈回到登录页
			((MyApplication) getApplication()).logout();
			Intent it = new Intent(this, LoginActivity.class);
			// NEW_TASK together with CLEAR_TASK drops every activity in the task, so Back from the
			// login screen cannot return to logged-in pages.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(it);
			finish();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
