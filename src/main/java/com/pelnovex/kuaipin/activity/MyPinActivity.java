/*
 * Lists the pins the current user has joined. Each time the screen resumes, it reloads the list
 * with a Volley request on the shared MyApplication queue. The reply replaces the contents of the
 * backing list in place, and the PinAdapter bound to that list is refreshed. Tapping a row opens
 * PinChatActivity for that pin.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.adapter.PinAdapter;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.KuaiPin;
import com.pelnovex.kuaipin.util.LoadingDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 我的快拼：用户加入的拼吧，带未读消息数
 */
public class MyPinActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Button btn_back, btn_opr;
	private ListView listview;
	/**
	 * The adapter holds this same list object, so the list is cleared and refilled rather than
	 * reassigned.
	 */
	private List<KuaiPin> pins = new ArrayList<KuaiPin>();
	private PinAdapter adapter;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.my_pin_layout);
		init();
		setEvent();
	}

	private void init() {
		app = (MyApplication) getApplication();
		((TextView) findViewById(R.id.title)).setText("我的快拼");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_opr = (Button) findViewById(R.id.btn_option);
		// The title bar's option button has no use on this screen.
		btn_opr.setVisibility(View.GONE);
		listview = (ListView) findViewById(R.id.listview);
		adapter = new PinAdapter(this, pins, true);
		listview.setAdapter(adapter);
	}

	private void setEvent() {
		btn_back.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	// 每次回到本页都重新加载，未读数保持最新
	@Override
	protected void onResume() {
		super.onResume();
		requestMyPing();
	}

	private void requestMyPing() {
		LoadingDialogUtil.show(this);
		// Both uidjoin and uid are the current user. Only page 0 with 100 rows is fetched, so a
		// 101st joined pin would not appear.
		String url = "http://www.sharehub.example/wss/?m=kuaipin_v2&a=list&uidjoin=" + app.getUid() + "&uid="
				+ app.getUid() + "&page=0&pagesize=100";
		JsonArrayRequest jar = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {

			@Override
			public void onResponse(JSONArray response) {
				LoadingDialogUtil.dismiss();
				// Because the list is cleared first, a reply with an empty array empties the list.
				pins.clear();
				for (int i = 0; i < response.length(); i++) {
					pins.add(new KuaiPin(response.optJSONObject(i)));
				}
				adapter.notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				LoadingDialogUtil.dismiss();
				Toast.makeText(getApplicationContext(), "网络异常,请重试", 1000).show();
			}
		});
		app.getRequestQueue().add(jar);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so any click closes the screen.
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pin id, join flag and chat id travel as the extras pid, isjoin and hxid.
		Intent it = new Intent(this, PinChatActivity.class);
		it.putExtra("pid", pins.get(position).getId());
		it.putExtra("isjoin", pins.get(position).getIsJoin());
		it.putExtra("hxid", pins.get(position).getHxid());
		startActivity(it);
	}
}
