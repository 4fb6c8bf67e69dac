/*
 * Application object that starts the app's SDKs and holds session state. The WX API and map SDK
 * start first, in every process. Chat SDK setup, with notification texts, notification clicks and
 * a connection listener, runs only once the current process name has been found. Username, uid and
 * password persist in the "LOGIN" SharedPreferences: getters re-read them on each call, and
 * setters commit before updating the fields. The current user and the coordinates live only in
 * memory. A single lazily built Volley queue is shared by the adapters, and logout ends the chat
 * session and clears the stored login.
 */
package com.pelnovex.kuaipin.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.SDKInitializer;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.exceptions.EaseMobException;
import com.pelnovex.kuaipin.activity.MainActivity;
import com.pelnovex.kuaipin.activity.PinChatActivity;
import com.pelnovex.kuaipin.activity.StartActivity;
import com.pelnovex.kuaipin.model.User;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Iterator;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * The "" defaults last only until a getter runs, which replaces them with the stored value,
	 * possibly null.
	 */
	private String username = "";
	private String password = "";
	private String uid = "";
	private User user;
	private IWXAPI weixinapi;
	private RequestQueue requestQueue;

	//纬度
	private double lat;
	//经度
	private double lon;
	//环信是否登录成功
	public boolean isHXLogin = false;
	/**
	 * Set in onCreate only after the process-name check, so it stays null in a process that
	 * returns early. The notification and connection callbacks depend on it.
	 */
	public static Context context;
	
	private static MyApplication instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		//注册微信登录appID
		regToWX();
		
		//初始化百度地图
		SDKInitializer.initialize(getApplicationContext());
		/**
		 * 环信聊天的初始化
		 */
		//取不到当前进程名称时不初始化环信
		int pid=android.os.Process.myPid();
		// A null or empty name returns before context and instance are set or the chat SDK is
		// started.
		String processAppName = getAppName(pid);
		if(processAppName==null || processAppName.equals("")){
			return;
		}
		
		context = this;
		instance=this;
		//初始化环信sdk
		EMChat.getInstance().setDebugMode(true);
		EMChat.getInstance().init(context);
		Log.d("kuaipin", "initialize EMChat SDK");
		
		//获取环信设置选项
		EMChatOptions options=EMChatManager.getInstance().getChatOptions();
		//设置消息推送开关，true打开，false停止
		options.setNotificationEnable(true);
		//设置消息采用声音提醒
		options.setNoticeBySound(true);
		//不使用震动提醒
		options.setNoticedByVibrate(false);
		//连接监听
		EMChatManager.getInstance().addConnectionListener(new MyConnectionListener());
		//设置消息推送提醒
		options.setNotifyText(new OnMessageNotifyListener() {
			
			@Override
			public String onSetNotificationTitle(EMMessage msg) {
				//修改标题
				return null;
			}
			
			@Override
			public int onSetSmallIcon(EMMessage msg) {
				//设置小图标
				return 0;
			}
			
			@Override
			public String onNewMessageNotify(EMMessage msg) {
				//设定新消息来时的提醒文字
				String nick="";
				try {
					// If the message lacks the attribute, the exception is printed and nick stays
					// "", so the text shows no name.
					nick = msg.getStringAttribute("nickname");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				return "你的好友"+nick+"发来了一条消息哦";
			}
			
			@Override
			public String onLatestMessageNotify(EMMessage msg, int num1, int num2) {
				//多个好友、多条消息时的提醒文字
				return num1+"个好友，发来了"+num2+"条消息";
			}
		});
		//设置通知的点击事件
		options.setOnNotificationClickListener(new OnNotificationClickListener() {
			
			@Override
			public Intent onNotificationClick(EMMessage msg) {
				//当用户点击通知时，会跳转到那个界面
				String kuaipin_id=null;
				try {
					// kuaipin_id stays null when the attribute is missing and is still passed on
					// as the "pid" extra.
					kuaipin_id=msg.getStringAttribute("pid");
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				Intent intent=new Intent();
				Intent main=new Intent();
				main.setClassName("com.pelnovex.kuaipin", MainActivity.class.getName());
				// If MainActivity does not resolve inside the package, the click opens
				// StartActivity. Otherwise it opens the chat screen directly.
				if (getPackageManager().resolveActivity(main,0)==null) {
					intent.setClass(context,StartActivity.class);
				}else {
					intent.setClass(context,PinChatActivity.class);
				}
				intent.putExtra("pid", kuaipin_id);
				return intent;
			}
		});
	}

	/**
	 * The same app ID is passed to both createWXAPI and registerApp.
	 */
	private void regToWX() {
		//注册微信登录
		weixinapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		weixinapi.registerApp("YOUR_WX_APP_ID");
	}

	public String getUsername() {
		// Returns null when no name was ever stored or after logout.
		SharedPreferences sp = getSharedPreferences("LOGIN", MODE_PRIVATE);
		username = sp.getString("username", null);
		return username;
	}

	public void setUsername(String username) {
		SharedPreferences sp = getSharedPreferences("LOGIN", MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("username", username);
		edit.commit();
		this.username = username;
	}

	public String getUid() {
		SharedPreferences sp = getSharedPreferences("LOGIN", MODE_PRIVATE);
		uid = sp.getString("uid", null);
		return uid;
	}

	public void setUid(String uid) {
		SharedPreferences sp = getSharedPreferences("LOGIN", MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("uid", uid);
		edit.commit();
		this.uid = uid;
	}

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getPassword() {
		SharedPreferences sp = getSharedPreferences("LOGIN", MODE_PRIVATE);
		password = sp.getString("password", null);
		return password;
	}

	public void setPassword(String password) {
		SharedPreferences sp = getSharedPreferences("LOGIN", MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("password", password);
		edit.commit();
		this.password = password;
	}

	/**
	 * Scans the running processes for pID. The label lookup acts only as a check: a process name
	 * that isn't an installed package name throws, is skipped by the catch, and leads to a null
	 * result.
	 */
	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();

		PackageManager pm = getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
					.next());
			try {
				if (info.pid == pID) {
					pm.getApplicationLabel(pm
							.getApplicationInfo(info.processName,
									PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}
	
	/**
	 * The one Volley queue of the app, started on first use and kept for the process's life.
	 */
	public RequestQueue getRequestQueue() {
		// Built on the first call and reused afterwards, so every ImageLoader shares one queue.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	public IWXAPI getWeixinapi() {
		return weixinapi;
	}
	
	public double getLat() {
		return lat;
	}
	
	public void setLat(double lat) {
		this.lat = lat;
	}
	
	
	public double getLon() {
		return lon;
	}
	
	public void setLon(double lon) {
		this.lon = lon;
	}
	
	/**
	 * Ends the chat session first, then stores null for uid, password and username so their
	 * getters return null, and finally drops the in-memory user.
	 */
	public void logout(){
		//退出环信登出
		EMChatManager.getInstance().logout();
		//清除本地数据
		setUid(null);
		setPassword(null);
		setUsername(null);
		setUser(null);
	}
	
	/**
	 * 环信聊天服务连接监听
	 *
	 */
	class MyConnectionListener implements ConnectionListener{

		@Override
		public void onConnecting(String progress) {
			//当正在连接服务器时回调
		}

		@Override
		public void onConnected() {
			//当环信聊天服务连接成功时回调
		}

		@Override
		public void onDisConnected(String errorString) {
			//当环信聊天服务断开连接回调
			if(errorString!=null && errorString.contains("conflict")){
				Intent intent=new Intent(context, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("conflict", true);
				startActivity(intent);
			}
		}

		@Override
		public void onReConnecting() {
			//当正在重新连接服务器时回调
			
		}

		@Override
		public void onReConnected() {
			//当环信聊天服务重新连接上后触发
			
		}
		
	}
}
