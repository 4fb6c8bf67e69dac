/*
 * Finishes a registration by collecting nickname, birthday and sex, combined with phone, password,
 * picture path and SMS code taken from the launching Intent's extras. On submit, the picture is
 * turned into a Base64 string and a RequestThread posts all fields to the registration endpoint.
 * The thread stores the returned user in the application object and the "LOGIN" preferences, then
 * reports to handler with a what code. On the main thread, handler either logs into the chat
 * service and opens the main screen, or shows an error toast.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.util.FileUtils;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.NetUtil;
import com.pelnovex.kuaipin.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private RadioGroup rg_sex;
	private Button btn_login;
	private Button btn_back;
	private TextView tv_brithday;
	private EditText et_username;
	private EditText et_pwd;
	private Button btn_reg;
	/**
	 * Holds "1" when the man button is checked and "0" for felman; it stays null until a sex is
	 * picked, which blocks submit.
	 */
	private String sex;
	private Calendar calendar;
	private DatePickerDialog dataPicker;
	/**
	 * Set only by updateDate, as a yyyy-MM-dd string for a date no later than today; while null,
	 * submit is refused.
	 */
	private String birthday;
	private MyApplication app;
	/**
	 * Intent extras carrying phone, password, pic and smscode; read on submit and again by handler
	 * when logging into chat.
	 */
	private Bundle bundle;
	private String code;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edituserinfo_layout);
		getActionBar().hide();
		init();
		setEvent();
	}

	private void init() {
		app = (MyApplication) getApplication();
		preferences = getSharedPreferences("LOGIN", Activity.MODE_PRIVATE);
		bundle = getIntent().getExtras();
		btn_login = (Button) findViewById(R.id.btn_login);

		btn_reg = (Button) findViewById(R.id.btn_reg);
		// Only btn_login submits here: the layout's register button is hidden and the back button
		// shown.
		btn_reg.setVisibility(View.INVISIBLE);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		tv_brithday = (TextView) findViewById(R.id.et_birthday);
		et_username = (EditText) findViewById(R.id.et_nickname);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		rg_sex = (RadioGroup) findViewById(R.id.radiogroup_sex);

		calendar = Calendar.getInstance();
		// The dialog opens on the date captured when init ran. onDateSet writes only year, month
		// and day into calendar, so the time of day stays as it was, and updateDate then checks
		// the result.
		dataPicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						updateDate();
					}

				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	private void setEvent() {
		btn_login.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		tv_brithday.setOnClickListener(this);
		rg_sex.setOnCheckedChangeListener(this);
	}

	SimpleDateFormat df;

	/**
	 * Formats both today and the picked date as yyyy-MM-dd and parses them back, which drops the
	 * time of day. Picking today therefore gives equal times and is accepted, while picking
	 * tomorrow gives a later midnight, shows a toast and leaves birthday unchanged.
	 */
	private void updateDate() {
		df = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = df.format(new Date());
		String birdth = df.format(calendar.getTime());
		try {
			Date now = df.parse(currentDate);
			Date birdthDate = df.parse(birdth);
			if (birdthDate.getTime() > now.getTime()) {
				Toast.makeText(this, "请选择正确时间", Toast.LENGTH_SHORT).show();
			} else {
				birthday = birdth;
				tv_brithday.setText(birthday);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		// Only three ids act: back closes the screen, btn_login submits, and the birthday text
		// opens the picker.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_login:
			final String phone = bundle.getString("phone");
			final String pwd = bundle.getString("password");
			String path = bundle.getString("pic");
			// The picture at the path from the extras is sent as the picdata string.
			final String img = FileUtils.imageToBase64String(path);
			final String code = bundle.getString("smscode");
			// Checks run in order nickname, birthday, sex. The first failure shows a toast and
			// breaks before the loading dialog appears, so nothing is sent.
			final String name = et_username.getText().toString();
			if (name.length() <= 0) {
				Toast.makeText(getApplicationContext(), "请输入昵称",
						1000).show();
				break;
			}
			if (birthday == null) {
				Toast.makeText(getApplicationContext(), "请设置您的生日",
						1000).show();
				break;
			}
			if (sex == null) {
				Toast.makeText(getApplicationContext(), "请设置您的性别",
						1000).show();
				break;
			}
			// The dialog shown here is dismissed in every handler branch, so each outcome of the
			// thread must post a message.
			LoadingDialogUtil.show(this);
			// The thread's constructor reads the sex and birthday fields right away, on the UI
			// thread, so later changes on screen don't alter the request already built.
			new RequestThread(phone, pwd, name, img, code).start();
			// Built but never added to a request queue; the RequestThread performs the registration
			new StringRequest(Request.Method.POST,
					"http://www.regservice.example/wss/", new Response.Listener<String>() {

						@Override
						public void onResponse(String str) {
							try {
								final JSONObject json = new JSONObject(str);
								boolean result = json.optBoolean("RESULT");
								if (result) {
									EMChatManager.getInstance().login(phone, StringUtil.getMD5(pwd), new EMCallBack() {
										
										@Override
										public void onSuccess() {
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													LoadingDialogUtil.dismiss();
													User user = new User(json.optJSONObject("userinfo")); 
													app.setUsername(user.getPhone());
													app.setUid(user.getId());
													app.setPassword(pwd);
													app.setUser(user);
													app.isHXLogin = true;
													startActivity(new Intent(EditUserInfoActivity.this,MainActivity.class));
													finish();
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
													LoadingDialogUtil.dismiss();
													startActivity(new Intent(EditUserInfoActivity.this,LoginActivity.class));
													finish();
												}
											});
										}
									});
								} else {
									LoadingDialogUtil.dismiss();
									int err = json.optInt("err");
									switch (err) {
									case 1:
										Toast.makeText(getApplicationContext(),
												"验证码错误", 1000)
												.show();
										break;
									case 2:
										Toast.makeText(getApplicationContext(),
												"图片上传失败", 1000)
												.show();
										break;
									case 3:
										Toast.makeText(getApplicationContext(),
												"图片截取失败", 1000)
												.show();
										break;
									case 4:
										Toast.makeText(getApplicationContext(),
												"用户已注册过", 1000)
												.show();
										break;
									case 5:
										Toast.makeText(getApplicationContext(),
												"环信注册失败", 1000)
												.show();
										break;
									default:
										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LoadingDialogUtil.dismiss();
							Toast.makeText(getApplicationContext(), "网络异常,请重试",
									1000).show();
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("m", "user");
					params.put("a", "sign");
					params.put("phone", phone);
					params.put("password", pwd);
					params.put("name", name);
					params.put("sex", sex);
					params.put("birthday", URLEncoder.encode(birthday));
					params.put("sign", "");
					params.put("interest", "");
					params.put("picdata", img);
					params.put("smscode", code);
					params.put("job", "");
					params.put("hometown", "");
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					return super.getHeaders();
				}
			};
			break;
		case R.id.et_birthday:
			dataPicker.show();
			break;
		default:
			break;
		}
	}
	
	// 1: registered, 0: server error code in arg1, 3: unreadable response, other: network failure
	Handler handler = new Handler() {
		// Runs on the main thread, because the Handler is created with the activity and so uses
		// the main looper.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Registration has already succeeded when the chat login runs, using the phone and
				// the MD5 of the password. Its callbacks are posted back with runOnUiThread, and a
				// failed chat login still leaves the account registered and sends the user to
				// LoginActivity.
				EMChatManager.getInstance().login(bundle.getString("phone"),
						StringUtil.getMD5(bundle.getString("password")),
						new EMCallBack() {

							@Override
							public void onSuccess() {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										LoadingDialogUtil.dismiss();
										startActivity(new Intent(
												EditUserInfoActivity.this,
												MainActivity.class));
										// RESULT_OK tells whichever activity started this one for
										// a result that registration finished.
										setResult(RESULT_OK);
										finish();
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
										LoadingDialogUtil.dismiss();
										startActivity(new Intent(
												EditUserInfoActivity.this,
												LoginActivity.class));
										finish();
									}
								});
							}
						});
				break;
			case 0:
				LoadingDialogUtil.dismiss();
				// arg1 is the server's err value. optInt yields 0 when err is absent, which
				// matches no case, so only the dialog is dismissed and no message is shown.
				int error = msg.arg1;
				switch (error) {
				case 1:
					Toast.makeText(getApplicationContext(), "验证码错误",
							1000).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), "图片上传失败",
							1000).show();
					break;
				case 3:
					Toast.makeText(getApplicationContext(),
							"图片截取失败", 1000).show();
					break;
				case 4:
					Toast.makeText(getApplicationContext(),
							"用户已注册过", 1000).show();
					break;
				case 5:
					Toast.makeText(getApplicationContext(),
							"环信注册失败", 1000).show();
					break;
				}
				break;
			case 3:
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "注册失败,请重试",
						1000).show();
				break;
			// Receives what 2, which the thread sends for protocol and I/O failures.
			default:
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "网络异常,请重试",
						1000).show();
				break;
			}
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.man:
			// Stored as strings because it is posted directly as the sex form value.
			sex = 1 + "";
			break;
		case R.id.felman:
			sex = 0 + "";
			break;
		default:
			break;
		}
	}

	/**
	 * The form parameters are built in the constructor on the caller's thread, and run sends them
	 * over the network on this background thread.
	 */
	class RequestThread extends Thread {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		public RequestThread(String phone, String pwd, String name,
				String img, String code) {
			params.add(new BasicNameValuePair("m", "user"));
			params.add(new BasicNameValuePair("a", "sign"));
			params.add(new BasicNameValuePair("phone", phone));
			params.add(new BasicNameValuePair("password", pwd));
			params.add(new BasicNameValuePair("name", name));
			params.add(new BasicNameValuePair("sex", sex));
			// A yyyy-MM-dd value contains only digits and hyphens, so encoding leaves it
			// unchanged, e.g. "2000-01-02" stays "2000-01-02".
			params.add(new BasicNameValuePair("birthday", URLEncoder
					.encode(birthday)));
			params.add(new BasicNameValuePair("sign", ""));
			params.add(new BasicNameValuePair("interest", ""));
			params.add(new BasicNameValuePair("picdata", img));
			params.add(new BasicNameValuePair("smscode", code));
			params.add(new BasicNameValuePair("job", ""));
			params.add(new BasicNameValuePair("hometown", ""));

		}

		@Override
		public void run() {
			String url = "http://www.regservice.example/wss/";
			try {
				String result = NetUtil.requestByPost(url, params);
				// A response that is not a JSON object throws JSONException and ends in what 3.
				// optBoolean treats a missing RESULT as false, which takes the err path.
				JSONObject json = new JSONObject(result);
				boolean results = json.optBoolean("RESULT");
				if (results) {
					// The application's user state is set here, on the background thread, before
					// handler is told of success.
					User user = new User(json.optJSONObject("userinfo"));
					app.setUsername(user.getPhone());
					app.setUid(user.getId());
					app.setUser(user);
					// Saves the phone and the raw password from the extras, not their MD5. commit
					// writes synchronously before the success message is sent.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("username", bundle.getString("phone"));
					editor.putString("password", bundle.getString("password"));
					editor.commit();
					handler.sendEmptyMessage(1);
				} else {
					int err = json.optInt("err");
					Message message = Message.obtain();
					message.what = 0;
					message.arg1 = err;
					handler.sendMessage(message);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
		}

	}
}
