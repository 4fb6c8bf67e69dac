package com.pelnovex.kuaipin.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.easemob.EMCallBack;
import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.fragment.KuaiPinListByTagFragment;
import com.pelnovex.kuaipin.fragment.KuaiPinListFragment;
import com.pelnovex.kuaipin.fragment.TypeListFragment;
import com.pelnovex.kuaipin.model.KuaiPin;
import com.pelnovex.kuaipin.model.User;
import com.pelnovex.kuaipin.model.Version;
import com.pelnovex.kuaipin.myview.CircleImageView;
import com.pelnovex.kuaipin.services.UpdateService;
import com.pelnovex.kuaipin.util.BitmapCache;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.LogUtil;
import com.pelnovex.kuaipin.util.StringUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, TypeListFragment.ItemClickCallBack {
	private ImageView btn_add_pin;
	private ImageView img_left, img_right;
	public static final String SHOW_TYPE = "show_type";
	SlidingMenu menu;
	boolean showMap = false;
	private RadioGroup rg_menu_type;
	PopupWindow pop;
	private CircleImageView img_user_icon;
	private TextView tv_nickname, tv_settings, tv_mypin, tv_share;
	private ImageLoader mImageLoader;
	private MyApplication app;
	private ImageView btn_ping;
	private int page = 0;
	private final int pagesize = 20;
	private ImageView btn_mylocation;
	private FragmentManager fm;
	KuaiPinListFragment kuipin_list_fragment;
	SupportMapFragment map;
	private BitmapDescriptor bd_user, bd_play, bd_sport, bd_shop, bd_food,
			bd_other;
	public LocationClient mLocationClient = null;
	public MyLocationListener myListener = new MyLocationListener();
	private LatLng myLocation = null;
	private boolean isByTag = false;// 是否是根据分类查找，是为true
	KuaiPinListByTagFragment kuaiPin_listByTag_fragment;
	private String tag_id;
	public static final String TYPE_FOOD = "1";// 吃
	public static final String TYPE_SPORT = "2";// 运动
	public static final String TYPE_SHOP = "3";// 购物
	public static final String TYPE_PLAY = "4";// 玩乐
	public static final String TYPE_OTHER = "5";// 其他
	private boolean isConflict = false;// 是否已被挤下线
	public static MainActivity instance;
	private boolean isConflictDialogShow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getActionBar().hide();
		instance = this;
		app = (MyApplication) getApplication();
		if (TextUtils.isEmpty(app.getUid()) || app.getUid() == null) {
			startActivity(new Intent(MainActivity.this, StartActivity.class));
			this.finish();
		} else {
			// 判断是否第一次进入程序
			SharedPreferences sp = getSharedPreferences("SHOW_GUIDE", MODE_PRIVATE);
			boolean isShowed = sp.getBoolean("isShowed", false);
			if (!isShowed) {
				startActivity(new Intent(this, GuideActivity.class));
			}
			
			if (getIntent().hasExtra("pid")) {
				Intent it = new Intent(this, PinChatActivity.class);
				it.putExtra("pid", getIntent().getStringExtra("pid"));
				startActivity(it);
			}
			// 注册一个接收消息的BroadcastReceiver
			msgReceiver = new NewMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
			intentFilter.setPriority(3);
			registerReceiver(msgReceiver, intentFilter);
			// 注册一个监听连接状态的listener
			EMChatManager.getInstance().addConnectionListener(connectionListener);

			mLocationClient = new LocationClient(getApplicationContext());
			mLocationClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置高精度模式
			option.setCoorType("bd09ll");// 设置为百度经纬度坐标系
			option.setScanSpan(5000);// 设置5秒钟发起请求
			option.setIsNeedAddress(false);// 不需要返回地址
			option.setNeedDeviceDirect(false);// 不需要定位方向
			mLocationClient.setLocOption(option);
			mLocationClient.start();
			// 获取地图上标点
			bd_food = BitmapDescriptorFactory.fromResource(R.drawable.ic_type_map_food);
			bd_other = BitmapDescriptorFactory.fromResource(R.drawable.ic_type_map_other);
			bd_play = BitmapDescriptorFactory.fromResource(R.drawable.ic_type_map_play);
			bd_shop = BitmapDescriptorFactory.fromResource(R.drawable.ic_type_map_shopping);
			bd_sport = BitmapDescriptorFactory.fromResource(R.drawable.ic_type_map_sport);
			bd_user = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_black);
			mImageLoader = new ImageLoader(app.getRequestQueue(), new BitmapCache());

			// 初始化地图
			MapStatus ms = new MapStatus.Builder().overlook(0).zoom(6).build();
			BaiduMapOptions bo = new BaiduMapOptions().mapStatus(ms)
					.compassEnabled(false).zoomControlsEnabled(false)
					.rotateGesturesEnabled(false)
					.overlookingGesturesEnabled(false);
			map = SupportMapFragment.newInstance(bo);
			kuipin_list_fragment = new KuaiPinListFragment();
			kuaiPin_listByTag_fragment = new KuaiPinListByTagFragment();
			fm = getSupportFragmentManager();
			fm.beginTransaction().add(R.id.content_frame, map, "map_fragment")
					.hide(map).commit();

			init();
			setEvent();
			TypeListFragment list_style = new TypeListFragment();
			Bundle bundle = new Bundle();
			bundle.putString("typeid", SHOW_TYPE);
			list_style.setArguments(bundle);
			fm.beginTransaction().replace(R.id.type_content, list_style)
					.commit();
			if (mLocationClient != null && mLocationClient.isStarted()) {
				LoadingDialogUtil.show(MainActivity.this);
				mLocationClient.requestLocation();
			}
			// 检测版本
			checkVersion();
			// 初始化环信
			EMChat.getInstance().setAppInited();
			requestUserDetail(app.getUid());
			getGroupFromHXServer();
		}
	}

	private void init() {
		btn_add_pin = (ImageView) findViewById(R.id.btn_add_kuaipin);
		img_left = (ImageView) findViewById(R.id.img_user);
		img_right = (ImageView) findViewById(R.id.img_menu);
		btn_ping = (ImageView) findViewById(R.id.btn_pining);
		badgeView = (TextView)findViewById(R.id.badge);
		requestMyPing();
		btn_mylocation = (ImageView) findViewById(R.id.img_mylocation);
		btn_mylocation.setVisibility(View.INVISIBLE);
		menu = new SlidingMenu(this);
		menu.setId(R.id.slidingmenu);
		menu.setMode(SlidingMenu.LEFT_RIGHT);// 设置SlidingMenu弹出方向
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setBehindWidth(getWindowManager().getDefaultDisplay().getWidth() - 200);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.slidingmenu_left);
		menu.setSecondaryMenu(R.layout.slidingmenu_right);
		img_user_icon = (CircleImageView) findViewById(R.id.img_usericon);
		tv_nickname = (TextView) findViewById(R.id.tv_name);
		rg_menu_type = (RadioGroup) findViewById(R.id.menu_group);
		tv_settings = (TextView) findViewById(R.id.tv_settings);
		tv_mypin = (TextView) findViewById(R.id.tv_mypin);
		tv_share = (TextView) findViewById(R.id.tv_share);
	}

	private void setEvent() {
		btn_add_pin.setOnClickListener(this);
		img_left.setOnClickListener(this);
		img_right.setOnClickListener(this);
		img_user_icon.setOnClickListener(this);
		tv_nickname.setOnClickListener(this);
		rg_menu_type.setOnCheckedChangeListener(this);
		tv_settings.setOnClickListener(this);
		tv_mypin.setOnClickListener(this);
		tv_share.setOnClickListener(this);
		btn_ping.setOnClickListener(this);
		btn_mylocation.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_user:
			menu.showMenu(true);
			break;
		case R.id.img_menu:
			menu.showSecondaryMenu(true);
			break;
		case R.id.btn_add_kuaipin:
			showPinTypePop();
			break;
		case R.id.btn_pining:
			startActivity(new Intent(MainActivity.this, PingActivity.class));
			break;
		case R.id.img_mylocation:
			map.getBaiduMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(myLocation, 15));
			break;
		case R.id.tv_name:
		case R.id.img_usericon:
			Intent it = new Intent(MainActivity.this, EditMyInfoActivity.class);
			it.putExtra("uid", app.getUid());
			startActivityForResult(it, 1);
			break;
		case R.id.img_food:
			pop.dismiss();
			Intent it_food = new Intent(MainActivity.this, AddPinFoodActivity.class);
			it_food.putExtra("type_id", TYPE_FOOD);
			this.startActivityForResult(it_food, 15);
			break;
		case R.id.img_sport:
			pop.dismiss();
			Intent it_sport = new Intent(MainActivity.this, AddPinFoodActivity.class);
			it_sport.putExtra("type_id", TYPE_SPORT);
			this.startActivityForResult(it_sport, 15);
			break;
		case R.id.img_shopping:
			pop.dismiss();
			Intent it_shopping = new Intent(MainActivity.this, AddPinFoodActivity.class);
			it_shopping.putExtra("type_id", TYPE_SHOP);
			this.startActivityForResult(it_shopping, 15);
			break;
		case R.id.img_play:
			pop.dismiss();
			Intent it_play = new Intent(MainActivity.this, AddPinFoodActivity.class);
			it_play.putExtra("type_id", TYPE_PLAY);
			this.startActivityForResult(it_play, 15);
			break;
		case R.id.img_other:
			pop.dismiss();
			Intent it_other = new Intent(MainActivity.this, AddPinFoodActivity.class);
			it_other.putExtra("type_id", TYPE_OTHER);
			this.startActivityForResult(it_other, 15);
			break;
		case R.id.tv_mypin:// 我的拼吧
			startActivity(new Intent(MainActivity.this, MyPinActivity.class));
			break;
		case R.id.tv_share:
			showPop();
			break;
		case R.id.tv_settings:
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:// 从个人信息界面返回 更新头像
				tv_nickname.setText(app.getCurrentUser().getName());
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(img_user_icon,
						R.drawable.ic_user_default, R.drawable.ic_user_default);
				mImageLoader.get(app.getCurrentUser().getPicurl(), listener);
				break;
			case 10:
			case 15:
				Intent intent = new Intent();
				intent.setAction("REFRESH_LIST");
				sendBroadcast(intent);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String typeid = null;
		switch (checkedId) {
		case R.id.rb_list_style:
			typeid = SHOW_TYPE;
			break;
		case R.id.rb_type_food:
			typeid = TYPE_FOOD;
			break;
		case R.id.rb_type_sport:
			typeid = TYPE_SPORT;
			break;
		case R.id.rb_type_shopping:
			typeid = TYPE_SHOP;
			break;
		case R.id.rb_type_play:
			typeid = TYPE_PLAY;
			break;
		case R.id.rb_type_other:
			typeid = TYPE_OTHER;
			break;
		default:
			break;
		}
		TypeListFragment list_style = new TypeListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("typeid", typeid);
		list_style.setArguments(bundle);
		fm.beginTransaction().replace(R.id.type_content, list_style)
				.commit();
	}

	/**
	 * fragment与activity通信的callBack()
	 */
	@Override
	public void onItemClick(String id) {
		tag_id = id;
		if ("list".equals(id)) {
			if (showMap || kuaiPin_listByTag_fragment.isVisible()) {
				if (kuipin_list_fragment != null && kuipin_list_fragment.isAdded()) {
					fm.beginTransaction().hide(map).hide(kuaiPin_listByTag_fragment)
							.show(kuipin_list_fragment)
							.commit();
				} else if (myLocation == null) {// 还没定位: 定位后加上的列表要显示出来
					fm.beginTransaction().hide(map).show(kuipin_list_fragment).commit();
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("lat", "" + myLocation.latitude);
					bundle.putString("lon", "" + myLocation.longitude);
					kuipin_list_fragment.setArguments(bundle);
					fm.beginTransaction().add(R.id.content_frame, kuipin_list_fragment).commit();
				}
				btn_mylocation.setVisibility(View.INVISIBLE);
				showMap = false;
			}
		} else if ("map".equals(id)) {
			isByTag = false;
			if (!showMap) {
				if (map.isAdded()) {
					fm.beginTransaction().hide(kuipin_list_fragment).hide(kuaiPin_listByTag_fragment).show(map).commit();
				} else {
					fm.beginTransaction().add(R.id.content_frame, map, "map_fragment").commit();
				}
				showMap = true;// 如果显示地图
				btn_mylocation.setVisibility(View.VISIBLE);
				if (map.getBaiduMap() != null) {
					if (mLocationClient != null) {
						mLocationClient.registerLocationListener(myListener);
						mLocationClient.start();
						LoadingDialogUtil.show(MainActivity.this);
						mLocationClient.requestLocation();
					}
				} else {
					Toast.makeText(getApplicationContext(), "map为null",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if (!showMap && myLocation == null) {// 还没定位
				Toast.makeText(getApplicationContext(), "正在定位,请稍候", Toast.LENGTH_SHORT).show();
			} else if (!showMap) {// 不显示地图
				if (kuaiPin_listByTag_fragment!= null && kuaiPin_listByTag_fragment.isAdded()) {
					fm.beginTransaction().hide(kuipin_list_fragment).hide(map).show(kuaiPin_listByTag_fragment).commit();
					kuaiPin_listByTag_fragment.setParams(""+myLocation.latitude, ""+myLocation.longitude, id);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("lat", "" + myLocation.latitude);
					bundle.putString("lon", "" + myLocation.longitude);
					bundle.putString("tagid", id);
					kuaiPin_listByTag_fragment.setArguments(bundle);
					fm.beginTransaction().add(R.id.content_frame, kuaiPin_listByTag_fragment).show(kuaiPin_listByTag_fragment).commit();
				}
			} else {
				isByTag = true;// 如果根据分类查找
				// 根据 Tag获取对应的拼吧
				requestByTag(id, map.getBaiduMap().getMapStatus().target.latitude, map.getBaiduMap().getMapStatus().target.longitude);
			}
			
		}
		menu.toggle();
	}
	
	/**获取对应地点左右拼吧*/
	void request(double lat, double lon) {
		String url = "http://www.sharehub.example/wss/?m=kuaipin_v2&a=listMap&lat="
				+ lat + "&lon=" + lon;
		LogUtil.log(url);
		JsonObjectRequest jar = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// 拼吧列表
						map.getBaiduMap().clear();
						JSONArray kuaipins = response.optJSONArray("kuaipin");
						JSONArray users = response.optJSONArray("user");
						for (int i = 0; i < kuaipins.length(); i++) {
							final KuaiPin kuaipin = new KuaiPin(kuaipins.optJSONObject(i));
							final Bundle bundle = new Bundle();
							bundle.putString("pid", kuaipin.getId());
							bundle.putInt("isjoin", kuaipin.getIsJoin());			
							bundle.putString("hxid", kuaipin.getHxid());
							bundle.putBoolean("canClick", true);
							LatLng point = new LatLng(Double.parseDouble(kuaipin.getLat()),
											Double.parseDouble(kuaipin.getLon()));
							OverlayOptions options;
							if ("1".equals(kuaipin.getTag())) {
								options = new MarkerOptions().position(point)
										.icon(bd_food).title(kuaipin.getTitle()).extraInfo(bundle);
							} else if ("4".equals(kuaipin.getTag())) {
								options = new MarkerOptions().position(point)
										.icon(bd_play).title(kuaipin.getTitle()).extraInfo(bundle);
							} else if ("3".equals(kuaipin.getTag())) {
								options = new MarkerOptions().position(point)
										.icon(bd_shop).title(kuaipin.getTitle()).extraInfo(bundle);
							} else if ("2".equals(kuaipin.getTag())) {
								options = new MarkerOptions().position(point)
										.icon(bd_sport).title(kuaipin.getTitle()).extraInfo(bundle);
							} else {
								options = new MarkerOptions().position(point)
										.icon(bd_other).title(kuaipin.getTitle()).extraInfo(bundle);
							}
							map.getBaiduMap().addOverlay(options);
						}

						// 用户列表
						for (int i = 0; i < users.length(); i++) {
							User user = new User(users.optJSONObject(i));
							Bundle bundle = new Bundle();
							bundle.putBoolean("canClick", false);
							try {
								double lat = Double.parseDouble(user.getLat());
								double lon = Double.parseDouble(user.getLon());
								LatLng point = new LatLng(lat, lon);
								OverlayOptions options = new MarkerOptions()
										.position(point).icon(bd_user).extraInfo(bundle);
								map.getBaiduMap().addOverlay(options);
							} catch (Exception e) {
							}
						}
						
						map.getBaiduMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
									@Override
									public boolean onMarkerClick(final Marker marker) {
										final Bundle bundle = marker.getExtraInfo();
										boolean canClick = bundle.getBoolean("canClick");
										if (canClick) {
											Button btn = new Button(getApplicationContext());
											btn.setText(marker.getTitle());
											InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(btn), marker.getPosition(), -47,
													new InfoWindow.OnInfoWindowClickListener() {
												@Override
												public void onInfoWindowClick() {
													Intent it = new Intent(MainActivity.this, PinChatActivity.class);
													it.putExtra("pid", bundle.getString("pid"));
													it.putExtra("isjoin", bundle.getInt("isjoin"));
													it.putExtra("hxid", bundle.getString("hxid"));
													startActivity(it);
												}
											});
											map.getBaiduMap().showInfoWindow(infoWindow);
										}
										return false;
									}
								});
						map.getBaiduMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {

							@Override
							public boolean onMapPoiClick(MapPoi poi) {
								return false;
							}

							@Override
							public void onMapClick(LatLng latLng) {
								map.getBaiduMap().hideInfoWindow();// 隐藏infowindow
							}
						});

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		app.getRequestQueue().add(jar);
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				myLocation = new LatLng(location.getLatitude(), location.getLongitude());
				map.getBaiduMap().setMyLocationEnabled(true);
				// 构造定位数据setMyLocationData
				MyLocationData locData = new MyLocationData.Builder().accuracy(0)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				// 设置定位数据
				map.getBaiduMap().setMyLocationData(locData);
				MyLocationConfiguration config = new MyLocationConfiguration(
						MyLocationConfiguration.LocationMode.NORMAL, true, null);
				map.getBaiduMap().setMyLocationConfigeration(config);// 定位图标样式
				map.getBaiduMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(myLocation, 15));// 以我为中心
				app.setLat(myLocation.latitude);
				app.setLon(myLocation.longitude);
				request(myLocation.latitude, myLocation.longitude);
				// 注册地图滑动的监听
				map.getBaiduMap().setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
							@Override
							public void onMapStatusChangeStart(MapStatus status) {
							}
							@Override
							public void onMapStatusChangeFinish(MapStatus status) {
								if (isByTag) {
									requestByTag(tag_id, status.target.latitude, status.target.longitude);
								} else {
									request(status.target.latitude, status.target.longitude);
								}
								
							}
							@Override
							public void onMapStatusChange(MapStatus status) {
							}
						});
				mLocationClient.unRegisterLocationListener(myListener);
				mLocationClient.stop();
				
				
				if (!kuipin_list_fragment.isAdded()) {
					Bundle bundle = new Bundle();
					bundle.putString("lat", "" + myLocation.latitude);
					bundle.putString("lon", "" + myLocation.longitude);
					kuipin_list_fragment.setArguments(bundle);
					fm.beginTransaction().add(R.id.content_frame, kuipin_list_fragment).commitAllowingStateLoss();
				}
				LoadingDialogUtil.dismiss();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isConflict) {
			EMChatManager.getInstance().activityResumed();
			requestMyPing();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**单击add按钮后的弹出框*/
	void showPinTypePop() {
		View view = getLayoutInflater().inflate(R.layout.pin_type_pop_layout, null);
		ImageView img_food = (ImageView) view.findViewById(R.id.img_food);
		ImageView img_sport = (ImageView) view.findViewById(R.id.img_sport);
		ImageView img_shopping = (ImageView) view.findViewById(R.id.img_shopping);
		ImageView img_play = (ImageView) view.findViewById(R.id.img_play);
		ImageView img_other = (ImageView) view.findViewById(R.id.img_other);
		// 获取动画该从0，0，0，0到什么位置结束
		int h = findViewById(R.id.content_frame).getHeight();
		float f = findViewById(R.id.content_frame).getBottom();
		float f1 = findViewById(R.id.content_frame).getRight();
		float f2 = getWindowManager().getDefaultDisplay().getHeight() / 2;
		// 动画
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,
				h / 2, 0);
		translateAnimation.setDuration(800);
		translateAnimation.setInterpolator(new OvershootInterpolator());
		img_food.startAnimation(translateAnimation);
		img_sport.startAnimation(translateAnimation);
		img_shopping.startAnimation(translateAnimation);
		img_play.startAnimation(translateAnimation);
		img_other.startAnimation(translateAnimation);

		 //把点击屏幕的事件分发给popwindow
		 pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, h, true);
		 pop.setTouchable(true);
		 pop.setOutsideTouchable(true);
		Drawable d = new BitmapDrawable(getResources(), (Bitmap) null);
		pop.setBackgroundDrawable(d);
		pop.showAsDropDown(findViewById(R.id.title));
		img_food.setOnClickListener(this);
		img_sport.setOnClickListener(this);
		img_shopping.setOnClickListener(this);
		img_play.setOnClickListener(this);
		img_other.setOnClickListener(this);
	}
	
	/** 登录环信IM，失败时重试 */
	void loginHx(final String username, final String pwd) {
		EMChatManager.getInstance().login(username, pwd, new EMCallBack() {

			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Log.d("main", "登陆聊天服务器成功！");
						app.isHXLogin = true;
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
						loginHx(username, pwd);
					}
				});
			}
		});
	}

	void checkVersion() {
		String url = "http://www.sharehub.example/wss/?m=system&a=checkVision&machine=1";
		JsonObjectRequest jor = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtil.log(response.toString());
						boolean result = response.optBoolean("RESULT");
						if (result) {
							final Version version = new Version(
									response.optJSONObject("vision"));
							int currentVer = StringUtil.getPackageInfo(
									MainActivity.this).versionCode;
							int serviceVer = Integer.parseInt(version.getId());
							if (serviceVer > currentVer) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										MainActivity.this);
								builder.setTitle("新版本");
								builder.setMessage("发现新版本,是否立即升级?");
								builder.setPositiveButton("立即升级",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent itIntent = new Intent(
														MainActivity.this,
														UpdateService.class);
												itIntent.putExtra(
														"serverVersion",
														version.getId());
												itIntent.putExtra(
														"downLoadUrl",
														version.getFile());
												startService(itIntent);
											}
										});
								builder.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		app.getRequestQueue().add(jor);
	}

	private static boolean isExit = false;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			// 利用handler延迟发送更改状态信息
			mHandler.sendEmptyMessageDelayed(0, 3000);
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * 按两次退出程序 设置在主界面
	 */
	@Override
	public void onBackPressed() {
		if (menu.isMenuShowing()) {
			menu.toggle();
		} else {
			exit();
		}
	}

	/**
	 * 获取未读的对话数
	 */
	private int getUnreadMsgCount() {
		int count = 0;
		Hashtable<String, EMConversation> ht = EMChatManager.getInstance()
				.getAllConversations();
		Iterator<String> it = ht.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			EMConversation conversation = ht.get(key);
			for (int i = 0; i < m_pins.size(); i++) {
				if (key.equals(m_pins.get(i).getHxid())) {
					count += conversation.getUnreadMsgCount();
				}
			}
		}
		return count;
	}

	/** 红点数 */
	TextView badgeView;
	private List<KuaiPin> m_pins = new ArrayList<KuaiPin>();// 我的拼吧列表

	/**获取我参与的拼吧列表*/
	private void requestMyPing() {
		String url = "http://www.sharehub.example/wss/?m=kuaipin_v2&a=list&uidjoin=" + app.getUid() + "&uid="
				+ app.getUid() + "&page=0&pagesize=100";
		LogUtil.log(url);
		JsonArrayRequest jar = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						m_pins.clear();
						LogUtil.log(response.toString());
						for (int i = 0; i < response.length(); i++) {
							KuaiPin pin = new KuaiPin(response.optJSONObject(i));
							m_pins.add(pin);
						}
						// 显示未读消息
						int count = getUnreadMsgCount();
						if (count > 0) {
							badgeView.setText(""+count);
							badgeView.setVisibility(View.VISIBLE);
						}else {
							badgeView.setVisibility(View.INVISIBLE);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
		app.getRequestQueue().add(jar);
	}

	@Override
	protected void onDestroy() {
		if(msgReceiver != null){
			unregisterReceiver(msgReceiver);
		}
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		instance = null;
		super.onDestroy();
	}
	
	/**获取对应地点根据标签拼吧*/
	void requestByTag(String tagid, double lat, double lon) {
		String url = "http://www.sharehub.example/wss/?m=kuaipin_v2&a=list&tag=" + tagid + "&uid=" + app.getUid() + "&page=" + page + "&pagesize=" + pagesize +
				"&lat=" + lat + "&lon=" + lon;
		JsonArrayRequest jar = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

					@Override
					public void onResponse(JSONArray response) {
						map.getBaiduMap().clear();
						for (int i = 0; i < response.length(); i++) {
							KuaiPin pin = new KuaiPin(response.optJSONObject(i));
							final Bundle bundle = new Bundle();
							bundle.putString("pid", pin.getId());
							bundle.putInt("isjoin", pin.getIsJoin());			
							bundle.putString("hxid", pin.getHxid());
							bundle.putBoolean("canClick", true);
							LatLng point = new LatLng(Double.parseDouble(pin.getLat()),
											Double.parseDouble(pin.getLon()));
							OverlayOptions options;
							if ("1".equals(pin.getTag())) {
								options = new MarkerOptions().position(point)
										.icon(bd_food).title(pin.getTitle()).extraInfo(bundle);
							} else if ("4".equals(pin.getTag())) {
								options = new MarkerOptions().position(point)
										.icon(bd_play).title(pin.getTitle()).extraInfo(bundle);
							} else if ("3".equals(pin.getTag())) {
								options = new MarkerOptions().position(point)
										.icon(bd_shop).title(pin.getTitle()).extraInfo(bundle);
							} else if ("2".equals(pin.getTag())) {
								options = new MarkerOptions().position(point)
										.icon(bd_sport).title(pin.getTitle()).extraInfo(bundle);
							} else  {
								options = new MarkerOptions().position(point)
										.icon(bd_other).title(pin.getTitle()).extraInfo(bundle);
							}
							map.getBaiduMap().addOverlay(options);
						}

						
						map.getBaiduMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

							@Override
							public boolean onMarkerClick(final Marker marker) {
								final Bundle bundle = marker.getExtraInfo();
								boolean canClick = bundle.getBoolean("canClick");
								if (canClick) {
									Button btn = new Button(getApplicationContext());
									btn.setText(marker.getTitle());
									InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(btn), marker.getPosition(), -47,
											new InfoWindow.OnInfoWindowClickListener() {

												@Override
												public void onInfoWindowClick() {
													Intent it = new Intent(MainActivity.this, PinChatActivity.class);
													it.putExtra("pid", bundle.getString("pid"));
													it.putExtra("isjoin", bundle.getInt("isjoin"));
													it.putExtra("hxid", bundle.getString("hxid"));
													startActivity(it);
												}
											});
									map.getBaiduMap().showInfoWindow(infoWindow);
								}
								
								return false;
							}
						});
						map.getBaiduMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {

							@Override
							public boolean onMapPoiClick(MapPoi poi) {
								return false;
							}

							@Override
							public void onMapClick(LatLng latLng) {
								//隐藏infowindow
								map.getBaiduMap().hideInfoWindow();
							}
						});

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		app.getRequestQueue().add(jar);
	}

	
	private void showPop() {
		View leave_msg_layout = getLayoutInflater().inflate(R.layout.share_pop_layout, null);
		RelativeLayout share_wx = (RelativeLayout) leave_msg_layout.findViewById(R.id.rela_share_wxpy);
		RelativeLayout share_wxpyq = (RelativeLayout) leave_msg_layout.findViewById(R.id.rela_share_wxpyq);
		RelativeLayout share_sms = (RelativeLayout) leave_msg_layout.findViewById(R.id.rela_share_sms);
		final PopupWindow popupWindow = new PopupWindow(leave_msg_layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		popupWindow.showAtLocation(btn_add_pin, Gravity.BOTTOM, 0, 0);
		share_wx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WXWebpageObject urlObj = new WXWebpageObject();
				urlObj.webpageUrl = "http://www.sharehub.example/m";
				WXMediaMessage mediaMessage = new WXMediaMessage();
				mediaMessage.mediaObject = urlObj;
				mediaMessage.description = "我分享了一个软件，大家快来看~";
				mediaMessage.title = "快拼";

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = mediaMessage;

				app.getWeixinapi().sendReq(req);
				popupWindow.dismiss();
			}
		});

		share_wxpyq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WXWebpageObject urlObj = new WXWebpageObject();
				urlObj.webpageUrl = "http://www.sharehub.example/m";
				WXMediaMessage mediaMessage = new WXMediaMessage();
				mediaMessage.mediaObject = urlObj;
				mediaMessage.description = "我分享了一个软件，大家快来看~";
				mediaMessage.title = "快拼";

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				//设置分享到朋友圈
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = mediaMessage;

				app.getWeixinapi().sendReq(req);
				popupWindow.dismiss();
			}
		});

		share_sms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("smsto:");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				it.putExtra("sms_body", "小伙子,我看你印堂发亮,骨骼惊奇,必是练武奇才,来,我这有个软件你先下载一下:http://www.sharehub.example/m");
				startActivity(it);
				popupWindow.dismiss();
			}
		});
	}
	
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			requestMyPing();
			
			// 拦截广播，不再往下传递
			abortBroadcast();
		}
	}

	/**监听连接状态的监听*/
	private class MyConnectionListener implements ConnectionListener {
		@Override
		public void onConnecting(String progress) {

		}

		@Override
		public void onConnected() {

		}

		@Override
		public void onDisConnected(String errorString) {
			if (errorString != null) {
				if (errorString.contains("conflict")) {
					showConflictDialog();
				}
			}
		}

		@Override
		public void onReConnected() {

		}

		@Override
		public void onReConnecting() {

		}
	}
	
	private MyConnectionListener connectionListener = new MyConnectionListener();
	private AlertDialog.Builder conflictBuilder;
	private NewMessageBroadcastReceiver msgReceiver;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {
			showConflictDialog();
		}
	}
	
	/**
	 * 环信IM冲突
	 * 下线通知
	 */
	private void showConflictDialog() {
		isConflictDialogShow = true;
		app.logout();

		if (!instance.isFinishing()) {
			try {
				if (conflictBuilder == null)
					conflictBuilder = new AlertDialog.Builder(this);
				conflictBuilder.setTitle("下线通知");
				conflictBuilder.setMessage("您的账号已在别处登陆,您已被迫下线");
				conflictBuilder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								conflictBuilder = null;
								instance.finish();
								startActivity(new Intent(MainActivity.this, LoginActivity.class));
							}
						});
				conflictBuilder.setCancelable(false);
				conflictBuilder.create().show();
				isConflict = true;
			} catch (Exception e) {
				Log.e("###", "---------color conflictBuilder error" + e.getMessage());
			}
		}
	}

	private void requestUserDetail(String uid) {
		LoadingDialogUtil.show(MainActivity.this);
		String url = "http://www.sharehub.example/wss/?m=user&a=getuser&uid=" + uid;
		LogUtil.log(url);
		JsonObjectRequest jor = new JsonObjectRequest(url,null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LoadingDialogUtil.dismiss();
						User user;
						try {
							JSONObject json = response.optJSONObject("userinfo");
							user = new User(json);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "数据异常", Toast.LENGTH_SHORT).show();
							return;
						}
						app.setUser(user);
						tv_nickname.setText(app.getCurrentUser().getName());
						ImageLoader.ImageListener listener = ImageLoader.getImageListener(img_user_icon,
								R.drawable.ic_user_default, R.drawable.ic_user_default);
						mImageLoader.get(app.getCurrentUser().getPicurl(), listener);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						LoadingDialogUtil.dismiss();
					}
				});
		app.getRequestQueue().add(jor);
	}
	
	public void getGroupFromHXServer() {
		// 获取环信服务器上的所有的群组
		new Thread() {
		@Override
		public void run() {
				try {
					List<EMGroup> groups = EMGroupManager.getInstance().getGroupsFromServer();
					LogUtil.log("----groupsize----"+groups.size());
					for (EMGroup emGroup : groups) {
						LogUtil.log("----id---"+emGroup.getGroupId()+"----name---"+emGroup.getGroupName());
					}
					
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}
		}.start();
	
	}
}
