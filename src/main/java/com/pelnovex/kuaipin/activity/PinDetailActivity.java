/*
 * Shows one group activity identified by the "pid" extra and lets the current user join it, leave
 * it, report it, share it or change its picture. onCreate starts two Volley requests: one fills
 * the header views and chooses what btn_join does, the other fills the member avatar grid. Joining
 * runs an HTTP GET on JoinThread and returns its outcome through handler. On success, sendMsg
 * posts a notice to the chat group hx_id and then opens PinChatActivity. The owner's picture
 * change passes through tempFile, which is created in onClick, filled by the camera or crop
 * activity, and uploaded as Base64 in onActivityResult.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.Image;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.myview.RoundedImageView;
import com.pelnovex.kuaipin.util.BitmapCache;
import com.pelnovex.kuaipin.util.FileUtils;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.LogUtil;
import com.pelnovex.kuaipin.util.NetUtil;
import com.pelnovex.kuaipin.util.PopWindowUtil;
import com.pelnovex.kuaipin.util.StringUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PinDetailActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Filled only by the detail response; tv_sex shows the creator's constellation text over a
	 * background picked from the creator's sex.
	 */
	private TextView tv_user_name,tv_sex,tv_title,tv_pin_time,tv_pin_address,tv_pin_poi,tv_pin_count,tv_type,tv_pin_sex,tv_distance;
	/**
	 * img is the activity picture, which the owner taps to replace and others tap to enlarge;
	 * img_user_icon is the creator's avatar.
	 */
	private RoundedImageView img,img_user_icon;
	private ImageLoader imageLoader;
	/**
	 * Goes into every request URL and into the "pid" attribute of each chat message sent by
	 * sendMsg.
	 */
	private String pid;
	private Button btn_back,btn_jubao,btn_join,btn_share;
	private GridView gridView;
	/**
	 * Appended to by userListRequest and read directly by GridAdapter, so a grid position is also
	 * an index into this list.
	 */
	private List<User> users = new ArrayList<User>();
	/**
	 * Used only to size grid cells at screenWidth/8 - 10 pixels per side; for example, 720 gives
	 * 80.
	 */
	private int screenWidth = 0;
	private MyApplication app;
	/**
	 * Null until the owner taps img; onClick creates it, startPhotoZoom writes the crop into it,
	 * and onActivityResult reads it for request codes 10 and 50.
	 */
	private File tempFile;
	/**
	 * Null until the detail response arrives, and onClick tests app.getUid().equals(ownuid), so a
	 * tap before then takes the viewer branch.
	 */
	private String ownuid = null;
	private String pin_picurl = null;
	private ImageView img_type;
	/**
	 * Starts as the "hxid" intent extra, which is null if absent, and is replaced by the detail
	 * response; sendMsg addresses its message to it.
	 */
	private String hx_id;//环信群组id
	
	/**
	 * Attached to btn_join only when the detail response reports isjoin as 0.
	 */
	View.OnClickListener joinListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			joinPin();
		}
	};
	
	/**
	 * The exit notice is sent with exeSuccess false, so its success callback does nothing; exit()
	 * is called right away without waiting for the send, so the notice and the leave request run
	 * side by side.
	 */
	View.OnClickListener exitListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sendMsg(app.getCurrentUser().getName()+" 退出了快拼群组", "1",false);//发包含退出消息的消息
			exit();
		}
	};
	
	/**
	 * Created on the main thread, so JoinThread's messages are handled there. what 1 means the
	 * join was accepted, 2 means it was refused with the server's err code in arg1, and 3 means
	 * the request or parsing threw.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The loading dialog stays up here; sendMsg's callbacks dismiss it.
				sendMsg(app.getCurrentUser().getName()+" 加入了快拼群组", "1",true);//发送加入消息
				break;
			case 2:
				LoadingDialogUtil.dismiss();
				// Any code outside 1 to 6 just closes the dialog with no toast.
				int errorCode = msg.arg1;
				switch (errorCode){
					case 1:
						Toast.makeText(getApplicationContext(), "参数错误", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(getApplicationContext(), "对不起,快拼群组已经满员了", Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(getApplicationContext(), "对不起,性别不符", Toast.LENGTH_SHORT).show();
						break;
					case 4:
						Toast.makeText(getApplicationContext(), "对不起,时间限制", Toast.LENGTH_SHORT).show();
						break;
					case 5:
						Toast.makeText(getApplicationContext(), "您已经加入过了", Toast.LENGTH_SHORT).show();
						break;
					case 6:
						Toast.makeText(getApplicationContext(), "服务器错误", Toast.LENGTH_SHORT).show();
						break;
				}
				break;
			case 3:
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.pindetail_layout);
		// init must run first because the requests below read app, pid and the views it assigns.
		init();
		setEvent();
		detailRequest();
		userListRequest();
	}

	private void init() {
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		app = (MyApplication) getApplication();
		// Backed by a new BitmapCache; GridAdapter builds a separate loader with its own cache.
		imageLoader = new ImageLoader(app.getRequestQueue(), new BitmapCache());
		if(getIntent().hasExtra("pid")){
			pid = getIntent().getStringExtra("pid");
			hx_id = getIntent().getStringExtra("hxid");
		}else{
			//数据异常
			Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show();
			finish();
		}
		img_user_icon = (RoundedImageView) findViewById(R.id.img_usericon);
		tv_user_name = (TextView) findViewById(R.id.tv_username);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_title = (TextView) findViewById(R.id.tv_pin_name);
		tv_pin_time = (TextView) findViewById(R.id.tv_pin_time);
		tv_pin_address = (TextView) findViewById(R.id.tv_pin_address);
		tv_pin_poi = (TextView) findViewById(R.id.tv_pin_poi);
		tv_pin_count = (TextView) findViewById(R.id.tv_pin_count);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_pin_sex = (TextView) findViewById(R.id.tv_pin_sex);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		gridView = (GridView) findViewById(R.id.gridview);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_jubao = (Button) findViewById(R.id.btn_option);
		// The layout's generic option button is relabelled here and sent to jubao() by onClick.
		btn_jubao.setText("举报");
		btn_join = (Button) findViewById(R.id.btn_join);
		btn_share = (Button) findViewById(R.id.btn_share);
		img = (RoundedImageView) findViewById(R.id.img);
		img_type = (ImageView) findViewById(R.id.img_type);
	}
	
	private void setEvent() {
		btn_back.setOnClickListener(this);
		btn_jubao.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		// One listener serves img for both the owner's edit path and the viewer path; onClick
		// decides which.
		img.setOnClickListener(this);
		
		gridView.setOnItemClickListener(this);
	}

	//详细信息
	void detailRequest(){
		LoadingDialogUtil.show(this);//显示请求框
		// The current uid and location are sent so the server can return isjoin for this user and
		// the distance "disc".
		final String url = "http://www.app-server.example/wss/?m=kuaipin_v2&a=detail&uid="+app.getUid()+"&id="+pid+"&lon="+app.getLon()+"&lat="+app.getLat();
		JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LoadingDialogUtil.dismiss();//关闭加载对话框
				LogUtil.log(url);
				LogUtil.log(response.toString());
				JSONObject kuaipin = response.optJSONObject("kuaipin");								//快拼基本信息
				JSONObject creator = kuaipin.optJSONObject("owner");								//获取发起人信息
				tv_user_name.setText(creator.optString("username"));								//发起人昵称
				tv_sex.setText(creator.optString("constellation"));									//发起人星座
				tv_title.setText(kuaipin.optString("title"));										//快拼标题
				tv_pin_time.setText(StringUtil.getDate(kuaipin.optString("endtime_value")));		//快拼时间
				tv_pin_address.setText(kuaipin.optString("address"));								//快拼地址
				tv_pin_poi.setText(kuaipin.optString("poi"));
				tv_pin_count.setText(kuaipin.optString("usernum"));									//快拼人数
				tv_distance.setText("距离"+kuaipin.optString("disc"));								//目标与自己位置距离
				String type = kuaipin.optString("tagname");											//快拼分类名称
				String typeid = kuaipin.optString("tag");											//快拼分类ID
				// The server's group id replaces the intent value, so later join or exit notices
				// go to this group.
				hx_id = kuaipin.optString("hx_id");
				tv_type.setText(type);
				String pin_sex = kuaipin.optString("sextag");										//快拼性别要求
				// optInt gives 0 when the key is missing, which shows the join button.
				int isJoin = kuaipin.optInt("isjoin");												//用户是否参与了该快拼
				if(isJoin==0){
					//没有参与，显示加入按钮
					btn_join.setText("加入该群");
					btn_join.setOnClickListener(joinListener);
				}else{
					//已经参与，显示退出按钮
					btn_join.setText("退出该群");
					btn_join.setOnClickListener(exitListener);
				}
				String sex = creator.optString("sex");												//发起人性别
				// Only the string "1" counts as male; any other value, including an empty one,
				// gets the female background.
				if("1".equals(sex)){
					//男性背景
					tv_sex.setBackgroundResource(R.drawable.ic_sex_man);
				}else{
					//女性背景
					tv_sex.setBackgroundResource(R.drawable.ic_sex_feman);
				}
				
				// sextag "0" restricts to women, "1" to men, and any other value is shown as no
				// restriction.
				if("0".equals(pin_sex)){
					//显示仅限女生
					tv_pin_sex.setText("仅限女生");
					tv_pin_sex.setBackgroundResource(R.drawable.pin_sex_felman_bg);
				}else if("1".equals(pin_sex)){
					//仅限男生
					tv_pin_sex.setText("仅限男生");
					tv_pin_sex.setBackgroundResource(R.drawable.pin_sex_man_bg);
				}else{
					//不限
					tv_pin_sex.setText("男女不限");
					tv_pin_sex.setBackgroundResource(R.drawable.pin_sex_all_bg);
				}
				
				//设置类别图标
				if("1".equals(typeid)){
					img_type.setImageResource(R.drawable.ic_type_food);
					tv_type.setBackgroundResource(R.drawable.pin_type_food_bg);
				}else if("4".equals(typeid)){
					img_type.setImageResource(R.drawable.ic_type_play);
					tv_type.setBackgroundResource(R.drawable.pin_type_play_bg);
				}else if("3".equals(typeid)){
					img_type.setImageResource(R.drawable.ic_type_shopping);
					tv_type.setBackgroundResource(R.drawable.pin_type_shop_bg);
				}else if("2".equals(typeid)){
					img_type.setImageResource(R.drawable.ic_type_sport);
					tv_type.setBackgroundResource(R.drawable.pin_type_sport_bg);
				}else{
					img_type.setImageResource(R.drawable.ic_type_other);
					tv_type.setBackgroundResource(R.drawable.pin_type_other_bg);
				}
				
				
				String picurl = creator.optString("picurl");
				// The default avatar is shown both while loading and if loading fails.
				ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(img_user_icon, R.drawable.ic_user_default, R.drawable.ic_user_default);
				imageLoader.get(picurl, imageListener);
				
				//拼主可以编辑快拼图片
				pin_picurl = kuaipin.optString("picurl");
				ownuid = creator.optString("uid");
				// The owner always sees img, showing the upload placeholder when there is no
				// picture, so there is something to tap; others see it only when a picture exists.
				// INVISIBLE keeps its space in the layout.
				if(ownuid.equals(app.getUid())){
					img.setVisibility(View.VISIBLE);
				}else{
					if(TextUtils.isEmpty(pin_picurl )){
						img.setVisibility(View.INVISIBLE);
					}else{
						img.setVisibility(View.VISIBLE);
					}
				}
				ImageLoader.ImageListener imageListener1 = ImageLoader.getImageListener(img, R.drawable.upload, R.drawable.upload);
				imageLoader.get(pin_picurl, imageListener1);
				
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "获取数据出错", Toast.LENGTH_SHORT).show();
			}
		});
		app.getRequestQueue().add(jor);
	}
	
	
	/*
	 * 获取用户头像列表
	 * */
	void userListRequest(){
		// Only the pin id is sent; the member list does not depend on the current user.
		String url = "http://www.app-server.example/wss/?m=kuaipin_v2&a=getUserList&pinid="+pid;
		JsonObjectRequest jar = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LogUtil.log(response.toString());
				JSONArray arr = response.optJSONArray("user");
				// Appends without clearing, so users ends up with exactly the server list only
				// because this runs once per activity, from onCreate.
				for (int i=0; i<arr.length(); i++) {
					users.add(new User(arr.optJSONObject(i)));
				}
				// The adapter is set only after the list is complete, so the grid never sees a
				// partial list.
				gridView.setAdapter(new GridAdapter());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
		});
		app.getRequestQueue().add(jar);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img:
			if(app.getUid().equals(ownuid)){//详情未到时ownuid为空
				//是拼主，可以编辑图片
				FileUtils fileUtil = new FileUtils(this);
				PopWindowUtil popuUtil = new PopWindowUtil(this);
				String path = fileUtil.getStorageDirectory();
				// Creates the storage directory when it is missing, so createFile below has a
				// place to write.
				if(!FileUtils.checkSaveLocationExists()){
					FileUtils.createDirectory(path);
				}
				// Each tap makes a new file named UI_ plus the current milliseconds, so earlier
				// captures are not overwritten.
				tempFile = FileUtils.createFile(path, "UI_"+System.currentTimeMillis()+".jpg");
				// The popup is given tempFile, and onActivityResult handles its outcomes with
				// request codes 10 and 11.
				popuUtil.show(btn_join,tempFile,true);
			}else{
				if(!TextUtils.isEmpty(pin_picurl)){
					//不是拼主，可以查看
					Bundle bundle = new Bundle();
					Image image = new Image();
					image.setPic(pin_picurl);
					List<Image> list = new ArrayList<Image>();
					list.add(image);
					bundle.putSerializable("imgs", (Serializable)list);
					Intent it = new Intent(this,ScanBigPicActivity.class);
					it.putExtras(bundle);
					startActivity(it);
				}
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_share:
			showPop();
			break;
		case R.id.btn_option:
			jubao();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Position indexes users directly because GridAdapter reads the same list in the same
		// order.
		Intent it = new Intent(this,EditMyInfoActivity.class);
		it.putExtra("uid", users.get(position).getId());
		startActivity(it);
	}
	
	/*举报该快拼*/
	void jubao(){
		LoadingDialogUtil.show(this);
		// The report content is the fixed word "report"; the user types no reason.
		String url = "http://www.app-server.example/wss/?m=kuaipin_v2&a=report&uid="+app.getUid()+"&pinid="+pid+"&content=report";
		JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LoadingDialogUtil.dismiss();
				// optBoolean gives false when "RESULT" is missing, which shows the failure toast.
				boolean result = response.optBoolean("RESULT");
				if(result){
					Toast.makeText(getApplicationContext(), "举报成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "举报失败,请重试", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			}
		});
		app.getRequestQueue().add(jor);
	}
	
	private void showPop(){
		View leave_msg_layout = getLayoutInflater().inflate(R.layout.share_pop_layout, null);
		RelativeLayout share_wx = (RelativeLayout) leave_msg_layout.findViewById(R.id.rela_share_wxpy);
		RelativeLayout share_wxpyq = (RelativeLayout) leave_msg_layout.findViewById(R.id.rela_share_wxpyq);
		RelativeLayout share_sms = (RelativeLayout) leave_msg_layout.findViewById(R.id.rela_share_sms);
		// The SMS row is hidden, so only the two WeChat options appear.
		share_sms.setVisibility(View.GONE);
		// Focusable so it takes key and touch input; together with the outside-touchable flag and
		// the background drawable below, a tap outside closes it.
		final PopupWindow popupWindow = new PopupWindow(leave_msg_layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),(Bitmap)null));
		popupWindow.showAtLocation(btn_back, Gravity.BOTTOM, 0, 0);
		share_wx.setOnClickListener(new View.OnClickListener() {//微信
			@Override
			public void onClick(View v) {
				// No scene is set here, so the request uses the SDK's default scene; the second
				// option differs only by setting the timeline scene.
				WXWebpageObject urlObj = new WXWebpageObject();
	            urlObj.webpageUrl = "www.app-server.example/m/weichat/index.php?id="+pid;
	            WXMediaMessage mediaMessage = new WXMediaMessage();
	            mediaMessage.mediaObject = urlObj;
	            mediaMessage.description = "分享这个活动";
	            mediaMessage.title = "快拼";
	            SendMessageToWX.Req req = new SendMessageToWX.Req();
	            // The millisecond timestamp makes each transaction id distinct, so the SDK's reply
	            // can be matched to this request.
	            req.transaction = String.valueOf(System.currentTimeMillis());
	            req.message = mediaMessage;
	            app.getWeixinapi().sendReq(req);
	            popupWindow.dismiss();
			}
		});
		share_wxpyq.setOnClickListener(new View.OnClickListener() {//微信朋友圈
			@Override
			public void onClick(View v) {
				WXWebpageObject urlObj = new WXWebpageObject();
	            urlObj.webpageUrl = "www.app-server.example/m/weichat/index.php?id="+pid;
	            WXMediaMessage mediaMessage = new WXMediaMessage();
	            mediaMessage.mediaObject = urlObj;
	            mediaMessage.description = "分享这个活动";
	            mediaMessage.title = "快拼";
	            SendMessageToWX.Req req = new SendMessageToWX.Req();
	            req.scene = SendMessageToWX.Req.WXSceneTimeline;
	            req.transaction = String.valueOf(System.currentTimeMillis());
	            req.message = mediaMessage;
	            app.getWeixinapi().sendReq(req);
	            popupWindow.dismiss();
			}
		});
		share_sms.setOnClickListener(new View.OnClickListener() {//手机短信
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("smsto:");
				Intent it = new  Intent(Intent.ACTION_VIEW, uri);
				it.putExtra("sms_body", "小伙子,我看你印堂发亮,骨骼惊奇,必是练武奇才,来,我这有个软件你先下载一下:"+"http://www.app-server.example/m");
				startActivity(it);
				popupWindow.dismiss();
			}
		});
	}
	
	void joinPin(){
		LoadingDialogUtil.show(this);
		// Join uses a plain thread and NetUtil rather than Volley, so its result has to come back
		// through handler.
		final String url = "http://www.app-server.example/wss/?m=kuaipin_v2&a=join&uid="+app.getUid()+"&pinid="+pid;
		new JoinThread(url).start();
	}
	
	class JoinThread extends Thread{
		String url;
		public JoinThread(String url) {
			this.url = url;
		}
		@Override
		public void run() {
			// Any exception, whether from the network, JSON parsing or a null body, ends in
			// message 3.
			try {
				String resultStr = NetUtil.requestByGet(url);
				JSONObject json = new JSONObject(resultStr);
				boolean result = json.optBoolean("RESULT");
				if(result){
					handler.sendEmptyMessage(1);
				}else{
					// Message.obtain takes a message from the platform's pool instead of
					// allocating a new one.
					Message msg = Message.obtain();
					int errorCode = json.optInt("err");
					msg.what = 2;
					msg.arg1 = errorCode;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
		}
	}
	
	void exit(){
		LoadingDialogUtil.show(this);
		String url = "http://www.app-server.example/wss/?m=kuaipin_v2&a=outside&uid="+app.getUid()+"&pinid="+pid;
		LogUtil.log(url);
		JsonObjectRequest jor = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				LoadingDialogUtil.dismiss();
				boolean result = response.optBoolean("RESULT");
				if(result){
					// Tells an open chat screen through its static listener that this exit was the
					// user's own.
					if(PinChatActivity.groupListener != null)//没有打开的聊天界面时为空
						PinChatActivity.groupListener.setExitBySelf(true);
					// REFRESH_LIST asks receivers to reload their lists, and RESULT_OK tells the
					// caller the user left, before this screen closes.
					Intent bro = new Intent("REFRESH_LIST");
					sendBroadcast(bro);
					setResult(Activity.RESULT_OK);
					PinDetailActivity.this.finish();
				}else{
					Toast.makeText(getApplicationContext(), "退出失败，请重试", 1000).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.log(error.toString());
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "网络异常", 1000).show();
			}
		});
		app.getRequestQueue().add(jor);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, leaving the picture unchanged.
		if(resultCode==Activity.RESULT_OK){
			switch (requestCode) {
			// Code 10: the photo is already in tempFile, so it is cropped in place.
			case 10:
				startPhotoZoom(Uri.fromFile(tempFile));
				break;
			case 11:
				// Code 11: the picked content URI is resolved to a file path through the
				// MediaStore DATA column. A null cursor, a missing column or an empty cursor all
				// give a null path and the toast below.
				Uri selectedImage = data.getData();
		        String[] filePathColumns={MediaStore.Images.Media.DATA};
		        Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
		        int columnIndex = c == null ? -1 : c.getColumnIndex(filePathColumns[0]);
		        String picturePath = columnIndex >= 0 && c.moveToFirst() ? c.getString(columnIndex) : null;
		        if(c != null) c.close();
		        if(picturePath == null){//读不到图片的路径
		        	Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
		        	break;
		        }
		        startPhotoZoom(Uri.fromFile(new File(picturePath)));
				break;
			// Code 50: startPhotoZoom's crop has been written into tempFile; it is shown at once,
			// then uploaded.
			case 50:
				if(Uri.fromFile(tempFile)!=null) {
					Bitmap bmp = decodeUriAsBitmap(Uri.fromFile(tempFile));
					img.setImageBitmap(bmp);
					String imgpath = tempFile.getPath();
					// Final so the anonymous request's getParams, which Volley calls when it
					// builds the POST body, can read it.
					final String  imgdata = FileUtils.imageToBase64String(imgpath);
					LoadingDialogUtil.show(this);
					Response.Listener<String> lis = new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							LoadingDialogUtil.dismiss();
						}
					};
					Response.ErrorListener err = new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LoadingDialogUtil.dismiss();
							Toast.makeText(PinDetailActivity.this, "图片上传失败,请重试", Toast.LENGTH_SHORT).show();
						}
					};
					// Sends the picture as form fields m, a, pid and picdata to the base endpoint,
					// overriding getParams to supply them.
					StringRequest sr = new StringRequest(Request.Method.POST,"http://www.app-server.example/wss/",lis, err){
						@Override
						protected Map<String, String> getParams() throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();
							params.put("m", "kuaipin_v2");
							params.put("a", "uploadpic");
							params.put("pid", pid);
							params.put("picdata", imgdata);
							return params;
						}
					};
					app.getRequestQueue().add(sr);
				}
				break;
			}
		}
	}
	
	public void startPhotoZoom(Uri uri) {
		// Requests a square 1:1 crop of 600 by 600. With return-data false the image is written to
		// EXTRA_OUTPUT instead of coming back inside the result Intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 600);
		intent.putExtra("outputY", 600);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));//截图写进自己的文件, 不盖掉图库里的原图
		// The result returns to onActivityResult as code 50.
		startActivityForResult(intent, 50);
	}
	
	/**
	 * Returns null when the stream cannot be opened or read, and decodeStream also returns null
	 * for data it cannot decode; try-with-resources closes the stream either way.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	/**
	 * Renders each entry of users as a square rounded avatar cell.
	 */
	class GridAdapter extends BaseAdapter{
		private ImageLoader mImageLoader;
		
		public GridAdapter() {
			mImageLoader = new ImageLoader(app.getRequestQueue(), new BitmapCache());
		}
		
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; onItemClick relies on position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built on every call and convertView is never reused.
			RoundedImageView imageView = new RoundedImageView(PinDetailActivity.this);
			imageView.setCornerRadius(10);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Cells are screenWidth/8 - 10 pixels per side; for example, 1080 gives 125.
			imageView.setLayoutParams(new GridView.LayoutParams(screenWidth/8-10,screenWidth/8-10));
			// An empty picurl leaves the cell blank with no default avatar.
			if(!TextUtils.isEmpty(getItem(position).getPicurl())){
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, R.drawable.ic_user_default, R.drawable.ic_user_default);
				mImageLoader.get(getItem(position).getPicurl(), listener);
			}
			return imageView;
		}
	}
	
	
	/*发送消息到环信*/
	void sendMsg(String msg,String isExitMsg,final boolean exeSuccess){
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.GroupChat);
		TextMessageBody txtBody = new TextMessageBody(msg);
		message.addBody(txtBody);
		// Sender profile fields travel as message attributes, so receivers can show name, avatar,
		// sex and constellation from the message alone.
		message.setAttribute("head_url", app.getCurrentUser().getPicurl());
		message.setAttribute("nickname", app.getCurrentUser().getName());
		message.setAttribute("pid", pid);	//群组id
		message.setAttribute("uid", app.getUid());
		message.setAttribute("sex", app.getCurrentUser().getSex());
		message.setAttribute("constellation", app.getCurrentUser().getConstellation());
		message.setAttribute("isExitMsg", isExitMsg);	//用来标示是否是退出消息
		message.setReceipt(hx_id);
		// The SDK calls back off the main thread, so both callbacks hop to the UI thread before
		// touching views or starting activities.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(exeSuccess){
							LoadingDialogUtil.dismiss();
							Intent bro = new Intent("REFRESH_LIST");
							sendBroadcast(bro);
							// Reuses this screen's own intent, which still carries pid and hxid,
							// retargeted at the chat screen; finish() keeps Back from returning
							// here.
							Intent it = getIntent();
							it.setClass(PinDetailActivity.this, PinChatActivity.class);//跳转到聊天界面
							startActivity(it);
							finish();
						}
					}
				});
			}
			
			@Override
			public void onProgress(int progress, String status) {
				
			}
			
			@Override
			public void onError(int code, final String error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(exeSuccess){
							LoadingDialogUtil.dismiss();//加入时显示的加载框
						}
						// The SDK's error text is shown in both the join and exit paths.
						Toast.makeText(getApplicationContext(), "error:"+error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
