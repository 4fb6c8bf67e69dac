/*
 * Searches by keyword for places near a coordinate and returns the chosen place to the caller. A
 * search click builds a Baidu place search URL and runs the request on a new thread. The thread
 * hands either the parsed POI list or a failure code to a main-thread Handler, which refreshes the
 * list shown by the inner adapter. Tapping a row sets RESULT_OK with the POI and finishes, while
 * the back button sets RESULT_CANCELED.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.POI;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;
import com.pelnovex.kuaipin.util.NetUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按关键字搜索附近地点，选中的地点作为 "poi" 返回
 */
public class SearchAddressActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Button btn_back, btn_search;
	private EditText et_search;
	private ListView listview;
	/**
	 * Shared by the Handler and the adapter, and only changed on the main thread inside
	 * handleMessage.
	 */
	private List<POI> pois = new ArrayList<POI>();
	private PoiAdapter adapter = new PoiAdapter();
	private double lat, lng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.search_address_layout);
		init();
		setEvent();
	}

	private void init() {
		// 还没定位到时没有坐标，用应用里保存的位置
		MyApplication app = (MyApplication) getApplication();
		// Intent extras take priority; without them, the app's stored latitude and longitude are
		// used.
		lat = getIntent().getDoubleExtra("lat", app.getLat());
		lng = getIntent().getDoubleExtra("lng", app.getLon());
		((TextView) findViewById(R.id.title)).setText("搜索地点");
		findViewById(R.id.btn_option).setVisibility(View.GONE);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_search = (Button) findViewById(R.id.btn_search);
		et_search = (EditText) findViewById(R.id.et_search);
		listview = (ListView) findViewById(R.id.list);
		listview.setAdapter(adapter);
	}

	private void setEvent() {
		btn_back.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_search:
			String word = et_search.getText().toString().trim();
			if (word.length() <= 0) {
				Toast.makeText(getApplicationContext(), "请输入关键字", 1000).show();
				// An empty keyword shows a toast and skips the search without showing the dialog.
				break;
			}
			LoadingDialogUtil.show(this);
			// The query is centered on lat,lng with radius=5000. For example, lat 39.9 and lng
			// 116.4 give location=39.9,116.4.
			final String url = "http://api.map.baidu.com/place/v2/search?query=" + URLEncoder.encode(word)
					+ "&location=" + lat + "," + lng + "&radius=5000&output=json&ak=YOUR_BAIDU_AK";
			new Thread() {
				public void run() {
					// The message starts as failure code 1 and is replaced only after every result
					// parses. A network error, bad JSON or an entry without a "location" object
					// all end in the failure toast.
					Message msg = handler.obtainMessage(1);
					try {
						JSONArray arr = new JSONObject(NetUtil.requestByGet(url)).optJSONArray("results");
						List<POI> list = new ArrayList<POI>();
						// A reply without "results" leaves arr null and yields an empty list,
						// which shows the nothing-found toast rather than the network error.
						for (int i = 0; arr != null && i < arr.length(); i++) {
							JSONObject obj = arr.optJSONObject(i);
							JSONObject loc = obj.optJSONObject("location");
							list.add(new POI(obj.optString("address"), obj.optString("name"), loc.optDouble("lat"), loc.optDouble("lng")));
						}
						msg = handler.obtainMessage(0, list);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// One message is sent per search, so handleMessage runs once and dismisses the
					// dialog.
					handler.sendMessage(msg);
				}
			}.start();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent it = new Intent();
		Bundle bundle = new Bundle();
		// The POI goes back in a Bundle under "poi", which relies on POI being Serializable.
		bundle.putSerializable("poi", pois.get(position));
		it.putExtras(bundle);
		setResult(RESULT_OK, it);
		finish();
	}

	// 0: 搜索结果（obj 为 POI 列表），1: 网络异常
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			LoadingDialogUtil.dismiss();
			if (msg.what == 1) {
				Toast.makeText(getApplicationContext(), "网络异常,请重试", 1000).show();
				return;
			}
			pois.clear();
			pois.addAll((List<POI>) msg.obj);
			adapter.notifyDataSetChanged();
			if (pois.isEmpty()) {
				Toast.makeText(getApplicationContext(), "没有找到相关地点", 1000).show();
			}
		}
	};

	class PoiAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused when the list supplies a convertView and are inflated only when none
			// is given.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.poi_item, null);
			}
			((TextView) convertView.findViewById(R.id.tv_addr)).setText(getItem(position).getAddress());
			((TextView) convertView.findViewById(R.id.tv_poi)).setText(getItem(position).getPoiName());
			return convertView;
		}
	}
}
