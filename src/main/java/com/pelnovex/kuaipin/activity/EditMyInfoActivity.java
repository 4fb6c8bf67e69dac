/*
 * Shows a user's profile fetched from the server and, when the viewed uid equals the logged-in
 * uid, lets that user unlock the text fields and post changes. onCreate runs init to bind views
 * and read the "uid" extra, then setEvent to route clicks to onClick, then requestUserDetail,
 * whose response fills the fields and builds a row of photo thumbnails. The status field flips
 * between EDIT and SAVE: the option button either unlocks the fields or sends them through
 * request, whose success callback locks them again. Tapping a photo on one's own profile can make
 * it the head picture through setHeadpic, and returning from UserPicActivity with RESULT_OK
 * reloads the profile. All network calls go through the application's Volley request queue.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.myview.RoundedImageView;
import com.pelnovex.kuaipin.util.BitmapCache;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.LogUtil;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so the back, option, image-row and edit-image views are all
 * dispatched by view id in onClick.
 */
public class EditMyInfoActivity extends Activity implements View.OnClickListener {

	private EditText et_nickname;
	private EditText et_sign;
	private EditText et_interest;
	private EditText et_job;
	private TextView tv_sex;
	private TextView tv_point;
	/**
	 * Declared as an EditText, so it is enabled and disabled together with the other text fields.
	 */
	private EditText tv_hometown;

	private Button btn_back;
	private Button btn_save;
	private ImageView img_edit_img;
	private LinearLayout line_img;
	private RelativeLayout rela_edit_img;

	private MyApplication app;
	private User user;
	private ImageLoader mImageLoader;
	/**
	 * The uid whose profile is shown, read from the intent; comparing it with app.getUid() decides
	 * whether editing controls appear.
	 */
	private String to_uid;
	/**
	 * Set to the index of the last tapped thumbnail frame.
	 */
	private int position;

	private final int EDIT = 1;
	private final int SAVE = 2;

	/**
	 * Starts at 1, which equals EDIT, so the first tap on the option button unlocks the fields
	 * instead of saving.
	 */
	private int status = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.edit_my_info);

		init();
		setEvent();
		// Must run after init, because to_uid is read there and the response handler uses the
		// bound views.
		requestUserDetail(to_uid);

	}

	private void init() {
		app = (MyApplication) getApplication();

		mImageLoader = new ImageLoader(
				app.getRequestQueue(),
				new BitmapCache());

		to_uid = getIntent().getStringExtra("uid");
		LogUtil.log(to_uid);

		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_sign = (EditText) findViewById(R.id.et_sign);
		et_interest = (EditText) findViewById(R.id.et_interest);
		et_job = (EditText) findViewById(R.id.et_job);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_point = (TextView) findViewById(R.id.tv_point);
		tv_hometown = (EditText) findViewById(R.id.tv_hometown);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_save = (Button) findViewById(R.id.btn_option);
		// Stays hidden until requestUserDetail finds that the profile belongs to the logged-in
		// user.
		btn_save.setVisibility(View.INVISIBLE);

		rela_edit_img = (RelativeLayout) findViewById(R.id.rela_edit_img);
		img_edit_img = (ImageView) findViewById(R.id.img_upload);
		line_img = (LinearLayout) findViewById(R.id.line_showimage);

	}

	private void setEvent() {
		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		line_img.setOnClickListener(this);
		rela_edit_img.setOnClickListener(this);
	}

	private void request(final String name, final String sign,
			final String intrest, final String job, final String hometown) {

		LoadingDialogUtil.show(this);

		StringBuilder sb = new StringBuilder();
		sb.append("http://www.server.example/wss/").append("?m=user&a=editUserinfo")
				.append("&uid=").append(app.getUid()).append("&name=")
				.append(URLEncoder.encode(name)).append("&sex=&birthday=")
				.append("&sign=").append(URLEncoder.encode(sign))
				.append("&interest=").append(URLEncoder.encode(intrest));

		String url = sb.toString();

		// built but never queued; the POST request below is the one sent
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LoadingDialogUtil.dismiss();
						LogUtil.log(response.toString());
						boolean result = response.optBoolean("RESULT");
						if (result) {
							status = EDIT;
							disableEditing();
							btn_save.setText("编辑");
							Toast.makeText(getApplicationContext(),
									"个人信息修改成功", 1000).show();
							app.getCurrentUser().setName(name);
							app.getCurrentUser().setInterest(intrest);
							app.getCurrentUser().setSign(sign);
							setResult(Activity.RESULT_OK);
							requestUserDetail(app.getUid());

						} else {
							status = SAVE;
							btn_save.setText("保存");
							Toast.makeText(getApplicationContext(),
									"个人信息修改失败", 1000).show();
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LoadingDialogUtil.dismiss();
						status = SAVE;
						btn_save.setText("保存");
					}
				});

		// Sends the fields as POST form parameters from getParams, which Volley encodes into the
		// body, so unlike the URL above no manual encoding is needed.
		StringRequest sr = new StringRequest(Request.Method.POST,
				"http://www.server.example/wss/", new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LoadingDialogUtil.dismiss();
						LogUtil.log(response);
						JSONObject jsonObject = null;
						try {
							// A body that is not JSON ends up in the catch, which restores SAVE
							// mode so the user can retry with the same input.
							jsonObject = new JSONObject(response);
						} catch (JSONException e) {
							e.printStackTrace();
							status = SAVE;
							btn_save.setText("保存");
							Toast.makeText(getApplicationContext(),
									"个人信息修改失败", 1000).show();
							return;
						}
						// On success the server's "userinfo" object replaces the cached user in
						// app, rather than reloading through requestUserDetail.
						if (jsonObject != null && jsonObject.optBoolean("RESULT")) {
							status = EDIT;
							disableEditing();
							btn_save.setText("编辑");
							Toast.makeText(getApplicationContext(),
									"个人信息修改成功", 1000).show();
							app.setUser(new User(jsonObject.optJSONObject("userinfo")));
							// Tells the caller the profile changed; the activity stays open in
							// locked view mode.
							setResult(Activity.RESULT_OK);
						} else {
							status = SAVE;
							btn_save.setText("保存");
							Toast.makeText(getApplicationContext(),
									"个人信息修改失败", 1000).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LoadingDialogUtil.dismiss();
						// A network failure leaves the fields enabled and in SAVE mode, so the
						// typed edits are kept and can be resent; no toast is shown.
						status = SAVE;
						btn_save.setText("保存");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("m", "user");
				params.put("a", "editUserinfo");
				params.put("uid", app.getUid());
				params.put("name", name);
				params.put("sign", sign);
				params.put("interest", intrest);
				params.put("job", job);
				params.put("hometown", hometown);
				return params;
			}
		};

		app.getRequestQueue().add(sr);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rela_edit_img:
			Intent it = new Intent(this, UserPicActivity.class);
			startActivityForResult(it, 88);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_option:
			// In EDIT mode the button only unlocks the fields; the actual save happens on the next
			// tap, when status is SAVE.
			if (status == EDIT) {
				status = SAVE;
				btn_save.setText("保存");
				enableEditing();
			} else {
				String name = et_nickname.getText().toString().trim();
				String sign = et_sign.getText().toString().trim();
				String intrest = et_interest.getText().toString().trim();
				String job = et_job.getText().toString().trim();
				// Hometown is sent untrimmed, unlike the other four fields.
				String hometown = tv_hometown.getText().toString();
				// Only an empty nickname after trimming blocks the save; the other fields may be
				// empty.
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(getApplicationContext(), "请输入昵称", 1000)
							.show();
				} else
					request(name, sign, intrest, job, hometown);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Loads the profile for uid and rebuilds the whole screen from it; it is called on start,
	 * after a head picture is set and after UserPicActivity returns OK.
	 */
	private void requestUserDetail(String uid) {
		LoadingDialogUtil.show(this);
		StringBuilder sb = new StringBuilder();
		sb.append("http://www.server.example/wss/").append("?m=user&a=getuser")
				.append("&uid=").append(uid);
		String url = sb.toString();
		LogUtil.log(url);
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LoadingDialogUtil.dismiss();
						try {
							JSONObject json = response.optJSONObject("userinfo");
							// Any exception thrown while building the User is caught here, leaving
							// the previously shown values in place.
							user = new User(json);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), 
									"数据异常", 1000)
									.show();
							return;
						}

						// Even when the data loaded, an empty to_uid shows the error toast and
						// nothing is drawn.
						if (TextUtils.isEmpty(to_uid)) {
							Toast.makeText(getApplicationContext(), 
									"数据异常", 1000)
									.show();
						} else {

							// Clears the old thumbnails so repeated reloads do not stack duplicate
							// rows.
							line_img.removeAllViews();
							// Only one's own profile is cached in app and gets the option button
							// and image edit icon; other profiles are view-only.
							if (to_uid.equals(app.getUid())) {

								app.setUser(user);
								btn_save.setText("编辑");
								btn_save.setVisibility(View.VISIBLE);
								img_edit_img.setVisibility(View.VISIBLE);
							} else {
								btn_save.setVisibility(View.INVISIBLE);
								img_edit_img.setVisibility(View.GONE);
							}
							// Every reload ends with the fields locked and the keyboard hidden.
							disableEditing();

							et_nickname.setText(user.getName());
							et_sign.setText(user.getSign());
							et_interest.setText(user.getInterest());
							et_job.setText(user.getJob());
							// tv_sex shows the constellation text, while its background below
							// shows the sex icon.
							tv_sex.setText(user.getConstellation());
							tv_point.setText(user.getPoint());
							tv_hometown.setText(user.getHometown());

							// A sex value of "1" selects the man icon; any other value selects the
							// other icon.
							if (user.getSex().equals("1")) {
								tv_sex.setBackgroundResource(R.drawable.ic_sex_man);
							} else {
								tv_sex.setBackgroundResource(R.drawable.ic_sex_feman);
							}

							for (int i = 0; i < user.getImages().size(); i++) {
								// Copied into a final local so the anonymous listeners below can
								// use the loop index.
								final int index = i;
								View view = getLayoutInflater().inflate(
										R.layout.user_icon_layout, null);
								// Each thumbnail is a square a quarter of line_img's current
								// width, so an 800-pixel row gives 200 by 200 frames.
								LinearLayout.LayoutParams img_params = new LinearLayout.LayoutParams(
										line_img.getWidth() / 4,
										line_img.getWidth() / 4);
								view.setLayoutParams(img_params);
								RoundedImageView img = (RoundedImageView) view
										.findViewById(R.id.img);
								ImageView img_checked = (ImageView) view
										.findViewById(R.id.img_checked);
								ImageView img_delete = (ImageView) view
										.findViewById(R.id.img_delete);
								// The default user drawable serves as both the placeholder and the
								// error image.
								ImageLoader.ImageListener listener = ImageLoader
										.getImageListener(img,
												R.drawable.ic_user_default,
												R.drawable.ic_user_default);
								mImageLoader.get(user.getImages().get(i)
										.getPic(), listener);
								view.setPadding(10, 10, 10, 10);
								// Written as "1".equals so a null userhead just hides the check
								// mark.
								if ("1".equals(user.getImages().get(i)
										.getUserhead())) {
									img_checked.setVisibility(View.VISIBLE);
								} else {
									img_checked.setVisibility(View.INVISIBLE);
								}
								img.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The owner gets a dialog to set this photo as head
										// picture; anyone else opens the large-picture viewer with
										// the whole image list.
										if (to_uid.equals(app.getUid())) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													EditMyInfoActivity.this);
											builder.setTitle("提示");
											builder.setMessage("是否要将这张照片设置为头像?");
											builder.setPositiveButton(
													"设为头像",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															setHeadpic(user
																	.getImages()
																	.get(index)
																	.getId());

														}
													});
											builder.setNegativeButton(
													"取消",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													});
											builder.create().show();
										} else {
											Intent it = new Intent(
													EditMyInfoActivity.this,
													ScanBigPicActivity.class);
											Bundle bundle = new Bundle();
											// The cast only succeeds if the list object returned
											// by getImages is Serializable at runtime; otherwise
											// it throws ClassCastException.
											bundle.putSerializable("imgs",
													(Serializable) user
															.getImages());
											it.putExtras(bundle);
											startActivity(it);
										}

									}
								});
								// A tap on the frame outside the round image only records this
								// thumbnail's index.
								view.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										position = index;
									}
								});
								line_img.addView(view);
							}

						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LoadingDialogUtil.dismiss();
					}
				});

		app.getRequestQueue().add(jor);
	}

	/**
	 * 设置不可编辑
	 */
	void disableEditing() {
		// Locks all five editable fields and hides the keyboard using the nickname field's window
		// token.
		et_interest.setEnabled(false);
		et_job.setEnabled(false);
		et_nickname.setEnabled(false);
		et_sign.setEnabled(false);
		tv_hometown.setEnabled(false);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_nickname.getWindowToken(), 0);

	}

	/**
	 * 设置可编辑
	 */
	void enableEditing() {
		et_interest.setEnabled(true);
		et_job.setEnabled(true);
		et_nickname.setEnabled(true);
		et_sign.setEnabled(true);
		tv_hometown.setEnabled(true);

		// Focus moves to the nickname field first so showSoftInput has a focused view to open the
		// keyboard for.
		et_nickname.setFocusable(true);
		et_nickname.setFocusableInTouchMode(true);
		et_nickname.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) et_nickname
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

		inputManager.showSoftInput(et_nickname, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 88, the one used for UserPicActivity, triggers a reload, and only when
		// it returns RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 88:
				requestUserDetail(app.getUid());
				break;

			}
		}
	}

	/**
	 * 调整图片像素大小
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {

		// Asks a crop activity for a 1:1 crop scaled to 600 by 600; with return-data false the
		// result is written back to the same uri given as output, not returned in the intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX,aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);

		intent.putExtra("return-data", false);
		intent.putExtra("output", uri);
		startActivityForResult(intent, 50);
	}

	/**
	 * 从URI中获取位图
	 * 
	 * @param uri
	 * @return
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		// Returns null when the uri cannot be opened; decodeStream also yields null when the data
		// cannot be decoded.
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Marks the given photo id as the head picture for the logged-in user; unlike the other
	 * requests it shows no loading dialog.
	 */
	void setHeadpic(String pic_id) {
		String url = "http://www.server.example/wss/" + "?m=user&a=setHeadpicByPhoto"
				+ "&uid=" + app.getUid() + "&photoid=" + pic_id;
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						boolean result = response.optBoolean("RESULT");

						if (result) {
							Toast.makeText(getApplicationContext(), "头像设置成功",
									1000).show();
							// Reloading redraws the thumbnails so the check mark moves to the new
							// head picture.
							requestUserDetail(app.getUid());
							setResult(Activity.RESULT_OK);
						} else {
							Toast.makeText(getApplicationContext(), "头像设置失败",
									1000).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors show the same failure toast as a false RESULT.
						Toast.makeText(getApplicationContext(), "头像设置失败",
								1000).show();
					}
				});

		app.getRequestQueue().add(jor);
	}
}
