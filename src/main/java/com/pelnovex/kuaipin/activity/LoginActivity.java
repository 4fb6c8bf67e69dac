/*
 * Login and registration entry screen. Both buttons share one click handler, which first requires
 * a non-empty phone and password. Registration hands both values to the profile-editing screen.
 * Login first signs in to the Easemob chat service and only then sends the server login request. A
 * successful server reply fills the shared MyApplication with the user and credentials and opens
 * the main screen.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.StringUtil;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText et_phone, et_pwd;
	private Button btn_login, btn_reg;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.login_layout);
		init();
		setEvent();
	}

	private void init() {
		app = (MyApplication) getApplication();
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_reg = (Button) findViewById(R.id.btn_reg);
	}

	private void setEvent() {
		btn_login.setOnClickListener(this);
		btn_reg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The phone is trimmed but the password is taken as typed, so spaces in a password are
		// kept.
		String phone = et_phone.getText().toString().trim();
		String pwd = et_pwd.getText().toString();
		if (phone.length() <= 0) {
			Toast.makeText(getApplicationContext(), "请输入手机号", 1000).show();
			return;
		}
		if (pwd.length() <= 0) {
			Toast.makeText(getApplicationContext(), "请输入密码", 1000).show();
			return;
		}
		// Both checks run before the button is identified, so registration also needs a phone and
		// a password.
		switch (v.getId()) {
		case R.id.btn_login:
			login(phone, pwd);
			break;
		case R.id.btn_reg:
			// 注册：昵称、生日、性别在下一页填写
			Intent it = new Intent(this, EditUserInfoActivity.class);
			it.putExtra("phone", phone);
			it.putExtra("password", pwd);
			startActivity(it);
			break;
		}
	}

	// 先登录环信，成功后再登录服务器
	void login(String phone, final String pwd) {
		// The loading dialog stays up across both network steps and is dismissed by whichever
		// callback ends the attempt.
		LoadingDialogUtil.show(this);
		String url = "http://www.service.example/wss/?m=user&a=login&phone=" + Uri.encode(phone)
				+ "&password=" + Uri.encode(pwd);
		// The request is only built here and is queued in the chat login's onSuccess, so the
		// server is never asked unless the chat login worked.
		final JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LoadingDialogUtil.dismiss();
						// A false or absent "RESULT" counts as wrong credentials. The password
						// stored in the app is the one typed, not the hashed value sent to chat.
						if (response.optBoolean("RESULT")) {
							User user = new User(response.optJSONObject("user"));
							app.setUsername(user.getPhone());
							app.setPassword(pwd);
							app.setUid(user.getId());
							app.setUser(user);
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
							finish();
						} else {
							Toast.makeText(getApplicationContext(), "账号或密码错误", 1000).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						loginFailed();
					}
				});
		// The chat login receives StringUtil.getMD5 of the password rather than the password
		// itself.
		EMChatManager.getInstance().login(phone, StringUtil.getMD5(pwd), new EMCallBack() {

			@Override
			public void onSuccess() {
				// Chat callbacks are posted back to the UI thread before app state is changed or
				// the request is queued.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						app.isHXLogin = true;
						app.getRequestQueue().add(jor);
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loginFailed();
					}
				});
			}
		});
	}

	/**
	 * Shared ending for both a chat login error and a server network error.
	 */
	private void loginFailed() {
		LoadingDialogUtil.dismiss();
		Toast.makeText(getApplicationContext(), "登陆失败,请重试", 1000).show();
	}
}
