/*
 * Shows the user info layout with the action bar and the option button hidden; only the back
 * button gets a listener.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelnovex.kuaipin.R;

public class UserInfoActivity extends Activity implements View.OnClickListener {
	private Button btn_back, btn_opr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_layout);
		getActionBar().hide();
		init();
		setEvent();
	}

	private void init() {
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_opr = (Button) findViewById(R.id.btn_option);
		btn_opr.setVisibility(View.GONE);
	}

	private void setEvent() {
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
