/*
 * Splash screen that decides where the app goes next. If the local Tag table is empty, it
 * downloads the tag list, stores every row, and then logs in with the credentials saved in the
 * "LOGIN" preferences. Otherwise it waits `time` milliseconds and routes on whether the
 * application object already holds phone, password and uid. All routing ends in `handler`, and
 * each branch finishes this activity so back does not return to the splash. Login has two stages:
 * the chat login must succeed before the server login request is queued.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.db.MySQLhelper;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.LogUtil;
import com.pelnovex.kuaipin.util.StringUtil;
import com.testin.agent.TestinAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends Activity{

	/**
	 * Delay in milliseconds before routing, so the splash stays visible for one second.
	 */
	private final int time = 1000;
	private SharedPreferences preferences;
	private MyApplication app;

	
	/**
	 * Opened writable in onCreate and kept open, because the tag inserts happen later in
	 * requestDataBase's response callback.
	 */
	SQLiteDatabase sql;
	MySQLhelper sqlHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TestinAgent.init(this);
		getActionBar().hide();
		setContentView(R.layout.start_layout);
		app = (MyApplication) getApplication();
		preferences = getSharedPreferences("LOGIN", MODE_PRIVATE);
		sqlHelper = new MySQLhelper(this, "Kuaipin", null, 1);
		sql = sqlHelper.getWritableDatabase();
		// Only the row count is used to decide whether tags must be downloaded.
		String[] col = {"id","name","fid"};
		Cursor cur = sql.query("Tag", col,
				null, null, null, null, null);
		int count = cur.getCount();
		// No tags stored yet: download them before going on
		if(count <= 0){
			requestDataBase();
		}else{
			// On this path the stored application values decide the route, with no network call.
			String phone = app.getUsername();
			String pwd = app.getPassword();
			String uid = app.getUid();

			// Any one of the three empty sends message 0 (login screen); all present sends message
			// 1 (main screen).
			if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)|| TextUtils.isEmpty(uid)) {
				handler.sendEmptyMessageDelayed(0, time);
			} else {
				handler.sendEmptyMessageDelayed(1, time);
			}
		}
		cur.close();
	}
	
	/**
	 * The chat login gets the MD5 digest of the password, while the server URL carries the
	 * URL-encoded plain password. When both succeed, the app keeps the plain password for later. A
	 * failure at either stage dismisses the dialog, shows a toast and routes to the login screen.
	 */
	void login(final String phone,final String pwd){
		String md5pwd = StringUtil.getMD5(pwd);
		String url = "http://www.service.example/wss/?m=user&a=login&phone=" + Uri.encode(phone)
				+ "&password=" + Uri.encode(pwd);
		// Built here but only queued from the chat onSuccess callback, so a failed chat login
		// never reaches the server.
		final JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LoadingDialogUtil.dismiss();
						boolean result = response.optBoolean("RESULT");
						if (result) {
							User user = new User(response.optJSONObject("user"));
							// The stored username is the phone returned by the server, not the
							// phone that was passed in.
							app.setUsername(user.getPhone());
							app.setPassword(pwd);
							app.setUid(user.getId());
							app.setUser(user);
							startActivity(new Intent(StartActivity.this, MainActivity.class));
							finish();
						}else{
							Toast.makeText(getApplicationContext(), "登陆失败,请重试", 1000)
							.show();
							handler.sendEmptyMessage(0);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LoadingDialogUtil.dismiss();
						Toast.makeText(getApplicationContext(), "登陆失败,请重试", 1000)
								.show();
						handler.sendEmptyMessage(0);
					}
				});
		// The server login is only sent after the chat login succeeds
		EMChatManager.getInstance().login(phone, md5pwd, new EMCallBack() {

			@Override
			public void onSuccess() {
				// Both chat outcomes move to the UI thread before touching app state, the request
				// queue or the dialog.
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
						Toast.makeText(getApplicationContext(), "登陆失败,请重试", 1000)
								.show();
						LoadingDialogUtil.dismiss();
						handler.sendEmptyMessage(0);
					}
				});
			}
		});
	
	}

	/**
	 * Message 0 opens LoginActivity. Message 1 opens MainActivity and forwards a "pid" extra from
	 * the launching intent when present. The login success path starts MainActivity directly and
	 * does not forward "pid".
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startActivity(new Intent(StartActivity.this, LoginActivity.class));
				finish();
				break;

			case 1:
				Intent it = new Intent(StartActivity.this,MainActivity.class);
				if(getIntent().hasExtra("pid")){
					it.putExtra("pid", getIntent().getStringExtra("pid"));
				}
				startActivity(it);
				finish();
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Runs only when the Tag table is empty, so rows are inserted without checking for duplicates.
	 * Credentials then come from the "LOGIN" preferences rather than the application object used
	 * in onCreate.
	 */
	void requestDataBase(){
		String url = "http://www.service.example/wss/?m=kuaipin_v2&a=getTagList&fid=0";
		LogUtil.log(url);
		JsonArrayRequest jar = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
							LogUtil.log(response.toString());

							// An empty array inserts nothing, so the next launch downloads the
							// tags again.
							for (int j = 0; j < response.length(); j++) {
								JSONObject obj = response.optJSONObject(j);
									ContentValues tcv = new ContentValues();
									tcv.put("id", obj.optString("id"));
									tcv.put("name", obj.optString("name"));
									tcv.put("fid", obj.optString("fid"));
									sql.insert("Tag", null, tcv);
							}
							String phone = preferences.getString("username", null);
							String pwd = preferences.getString("password", null);
							// Missing credentials go to the login screen after the delay;
							// otherwise the full two-stage login runs.
							if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)) {
								handler.sendEmptyMessageDelayed(0, time);
							} else {
								login(phone, pwd);
							}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error routes to the login screen at once, without the splash
						// delay.
						Toast.makeText(getApplicationContext(), "网络异常,请重试", 1000).show();
						handler.sendEmptyMessage(0);
					}
				});
		app.getRequestQueue().add(jar);
	}


}
