/*
 * Lets the user pick a place from a Baidu map. A location client gets one fix for the device and
 * centres the map on it. Each time the map stops moving, a worker thread reverse-geocodes the map
 * centre over HTTP and builds a list of address rows. The handler swaps that list into `pois` on
 * the main thread, and the adapter reads it from there. Tapping a row returns that POI under the
 * key "poi"; touching the search box opens `SearchAddressActivity` and passes its OK result
 * straight back.
 */
package com.pelnovex.kuaipin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.model.POI;
import com.pelnovex.kuaipin.util.LogUtil;
import com.pelnovex.kuaipin.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own map, click, item and touch listener, so each callback below switches on
 * where the event came from, or simply acts.
 */
public class ChooseAddressActivity extends FragmentActivity implements BaiduMap.OnMapStatusChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {
	private Button btn_back, btn_opr;// 返回，完成
	private ImageView img_myLocation;
	private ListView listview;
	private SupportMapFragment map;
	/**
	 * The rows the adapter shows. They are replaced only on the main thread, either cleared in
	 * `onMapStatusChangeFinish` or refilled by the handler; after a successful lookup, row 0 is
	 * the map centre itself.
	 */
	private List<POI> pois = new ArrayList<POI>();
	private PoiAdapter adapter = new PoiAdapter();
	public LocationClient mLocationClient = null;
	public MyLocationListener myListener = new MyLocationListener();
	/**
	 * Stays null until the first fix arrives, which is why `onTouch` and `onClick` check it before
	 * use.
	 */
	private LatLng myLocation = null;
	private EditText et_search;
	/**
	 * Volatile because the worker thread clears it while the main thread reads and sets it.
	 */
	private volatile boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.choose_address_layout);

		// 定位
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		// 声明LocationClientOption对象
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		// The interval has little effect in practice, because the listener stops the client after
		// the first non-null fix.
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(false);// 返回的定位结果不包含地址信息
		option.setNeedDeviceDirect(false);// 返回的定位结果不包含手机机头的方向
		mLocationClient.setLocOption(option);

		map = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map);
		// Logs the map's starting centre, as a screen point and as coordinates, for debugging.
		LogUtil.log("X: " + map.getBaiduMap().getMapStatus().targetScreen.x + "   Y: " + map.getBaiduMap().getMapStatus().targetScreen.y);
		LogUtil.log("lat:" + map.getBaiduMap().getMapStatus().target.latitude + "   lng:" + map.getBaiduMap().getMapStatus().target.longitude);
		// Without this registration, moving the map would never trigger an address lookup.
		map.getBaiduMap().setOnMapStatusChangeListener(this);
		map.getBaiduMap().setMyLocationEnabled(true);
		listview = (ListView) this.findViewById(R.id.list);
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_opr = (Button) this.findViewById(R.id.btn_option);
		// The done button is hidden; a choice is made only by tapping a row or through the search
		// screen.
		btn_opr.setVisibility(View.GONE);
		img_myLocation = (ImageView) this.findViewById(R.id.img_move_to_mylocation);
		et_search = (EditText) this.findViewById(R.id.et_search);
		listview.setAdapter(adapter);
		// 定位
		mLocationClient.start();
		// A single request is sent, only if `start()` left the client running.
		if (mLocationClient != null && mLocationClient.isStarted())
			mLocationClient.requestLocation();

		img_myLocation.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		listview.setOnItemClickListener(this);
		et_search.setOnTouchListener(this);
	}

	@Override
	protected void onDestroy() {
		// 还没收到定位时也停止定位
		mLocationClient.unRegisterLocationListener(myListener);
		mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	public void onMapStatusChange(MapStatus mapStatus) {
	}

	@Override
	public void onMapStatusChangeFinish(final MapStatus mapStatus) {
		// While a lookup is running, a finished map move is ignored entirely; it is not queued for
		// later.
		if (!isLoading) {
			// Cleared before the request and shown empty until the new results arrive.
			pois.clear();
			adapter.notifyDataSetChanged();
			// 根据地图中心点逆地理编码，获取地址和周边POI
			final String url = "http://api.map.baidu.com/geocoder/v2/?output=json&ak=YOUR_BAIDU_AK&location=" + mapStatus.target.latitude + ","
					+ mapStatus.target.longitude + "&pois=1";
			// Set on the main thread before the worker starts: while a lookup is running, later
			// map moves start no new request.
			isLoading = true;
			// The HTTP call runs here because Android does not allow network access on the main
			// thread.
			new Thread() {
				public void run() {
					try {
						String result = NetUtil.requestByGet(url);
						final JSONObject response = new JSONObject(result);
						// With org.json, a response that has no "status" field reads as 0 and is
						// handled as a success.
						int status = response.optInt("status");
						// On a non-zero status the list stays empty.
						if (status == 0) {
							List<POI> found = new ArrayList<POI>();
							JSONObject json = response.optJSONObject("result");
							// The first row uses the map centre the request was made for, not a
							// point taken from the response.
							found.add(new POI(json.optString("formatted_address"), "[位置]", mapStatus.target.latitude, mapStatus.target.longitude));
							JSONArray arr = json.optJSONArray("pois");
							for (int i = 0; i < arr.length(); i++) {
								JSONObject obj = arr.optJSONObject(i);
								// The response gives "y" as latitude and "x" as longitude, so y
								// goes into the latitude slot, matching the order used in the row
								// above.
								found.add(new POI(obj.optString("addr"), obj.optString("name"), obj.optJSONObject("point").optDouble("y"), obj.optJSONObject("point").optDouble("x")));
							}
							// The rows are collected on this worker thread and handed to the handler,
							// which puts them in the adapter's list on the main thread.
							handler.obtainMessage(0, found).sendToTarget();
						}
					} catch (Exception e) {
						// On any failure, whether network or parsing, no message is posted and the
						// list stays as it was cleared.
						e.printStackTrace();
					}
					// Reached after success and after failure alike, so the next map stop can
					// start a lookup.
					isLoading = false;
				}
			}.start();
		}
	}

	@Override
	public void onMapStatusChangeStart(MapStatus mapStatus) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Only the finger lifting opens search, so one tap opens one screen. Returning false lets
		// the EditText still handle the touch.
		case MotionEvent.ACTION_UP:
			Intent it = new Intent(this, SearchAddressActivity.class);
			if (myLocation != null) {
				it.putExtra("lat", myLocation.latitude);
				it.putExtra("lng", myLocation.longitude);
			}
			// Request code 1 is the code `onActivityResult` checks for.
			startActivityForResult(it, 1);
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_move_to_mylocation:
			// Uses the same zoom level 19 as the first fix.
			if (myLocation != null)
				map.getBaiduMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(myLocation, 19f));
			break;
		case R.id.btn_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		// `position` indexes `pois` directly, so tapping row 0 returns the map-centre address.
		bundle.putSerializable("poi", pois.get(position));
		it.putExtras(bundle);
		setResult(RESULT_OK, it);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other outcome, such as a cancelled search, keeps this screen open.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			// The search screen's result intent is returned unchanged, so callers get the same
			// extras from either screen.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * 定位监听，收到位置后在地图上显示并移动到当前位置，然后停止定位
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location
			if (location != null) {
				// Saved for the search extras and the recentre button.
				myLocation = new LatLng(location.getLatitude(), location.getLongitude());
				map.getBaiduMap().setMyLocationEnabled(true);
				MyLocationData locData = new MyLocationData.Builder().accuracy(0)
						.latitude(location.getLatitude()).longitude(location.getLongitude()).build();

				map.getBaiduMap().setMyLocationData(locData);

				// NORMAL mode, direction shown, and no custom marker icon.
				MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);

				map.getBaiduMap().setMyLocationConfigeration(config);

				map.getBaiduMap().animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(myLocation, 19f));
				// Stops after the first fix; `onDestroy` covers the case where no fix ever
				// arrived.
				mLocationClient.unRegisterLocationListener(myListener);
				mLocationClient.stop();
			}
		}
	}

	public class PoiAdapter extends BaseAdapter {
		/**
		 * A single holder field is reassigned on every `getView` call and only points at the row
		 * being bound.
		 */
		ViewHolder holder;

		@Override
		public int getCount() {
			return pois.size();
		}

		@Override
		public POI getItem(int position) {
			return pois.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so `onItemClick` relies on `position` rather than `id`.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows bring their holder in the view tag, so `findViewById` runs only once
			// per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.poi_item, null);
				holder.tv_addr = (TextView) convertView.findViewById(R.id.tv_addr);
				holder.tv_poiName = (TextView) convertView.findViewById(R.id.tv_poi);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_addr.setText(getItem(position).getAddress());
			holder.tv_poiName.setText(getItem(position).getPoiName());

			return convertView;
		}

		class ViewHolder {
			TextView tv_addr, tv_poiName;
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so `handleMessage` runs there
	 * and can safely change `pois` and notify the adapter.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The whole list is replaced with the lookup's rows rather than added to.
			pois.clear();
			pois.addAll((List<POI>) msg.obj);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Draws the pin bitmap with its top-left corner at (`left`, `top`) in the view's own
	 * coordinates.
	 */
	class CenterPoint extends View {
		private int left, top;
		private Bitmap bitmap;

		private CenterPoint(Context context, int left, int top) {
			super(context);
			this.left = left;
			this.top = top;
			// The bitmap is decoded once, here, rather than on every draw.
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pin_map_can_join);
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawBitmap(bitmap, left, top, null);
		}
	}
}
