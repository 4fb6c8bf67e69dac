/*
 * Shows a pull-to-refresh list of pins for one tag and location, with an ad carousel and a
 * radio-button page indicator above it. onCreateView reads lat, lon and tagid from the arguments,
 * wires the list, the pager and a REFRESH_LIST receiver, then sends the first list request and the
 * ad request. request() builds a Volley JSON array request from the shared page counter and
 * appends each answer to pins, which PinAdapter displays. Pull-down, the broadcast, an OK result
 * from the chat screen and setParams all restart at page 0, while pull-up moves one page on.
 * onDestroyView unregisters the receiver and cancels both request tags.
 */
package com.pelnovex.kuaipin.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnovex.kuaipin.R;
import com.pelnovex.kuaipin.activity.PinChatActivity;
import com.pelnovex.kuaipin.adapter.ADViewPagerAdapter;
import com.pelnovex.kuaipin.adapter.PinAdapter;
import com.pelnovex.kuaipin.app.MyApplication;
import com.pelnovex.kuaipin.model.ADInfo;
import com.pelnovex.kuaipin.model.KuaiPin;
import com.pelnovex.kuaipin.myview.RoundedImageView;
import com.pelnovex.kuaipin.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class KuaiPinListByTagFragment extends Fragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	private PullToRefreshListView listview;
	/**
	 * Scratch list for parsing one answer; it is cleared at the start of every success, so only
	 * that answer's rows are appended to pins.
	 */
	private List<KuaiPin> pinsTemp = new ArrayList<KuaiPin>();
	/**
	 * Handed to PinAdapter as its data and also used as the tag of every list request, so
	 * cancelAll(pins) reaches every pending list request at once.
	 */
	private List<KuaiPin> pins = new ArrayList<KuaiPin>();
	private PinAdapter adapter;
	private MyApplication app;
	/**
	 * Zero-based page index. Every reload path sets it to 0 and clears pins before requesting, and
	 * request() then drops the answers still pending, so a response never lands after stale rows. A
	 * failed request steps it back.
	 */
	private int page = 0;
	private final int pagesize = 20;
	private String lat, lon;
	private String tagid;
	/**
	 * Filled by requestAd; entry i pairs with pager page i and radio button i.
	 */
	private List<ADInfo> ads = new ArrayList<ADInfo>();
	private ViewPager pager;
	private List<View> views = new ArrayList<View>();
	private RadioGroup radio_group;

	/**
	 * Reloads from page 0 on a REFRESH_LIST broadcast; onCreateView registers it and onDestroyView
	 * unregisters it.
	 */
	BroadcastReceiver refreshCase = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("REFRESH_LIST")) {
				page = 0;
				pins.clear();
				request();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		lat = this.getArguments().getString("lat");
		lon = this.getArguments().getString("lon");
		tagid = this.getArguments().getString("tagid");
		app = (MyApplication) this.getActivity().getApplication();
		View view = inflater.inflate(R.layout.fragment_kuaipin_list, null);
		pager = (ViewPager) view.findViewById(R.id.viewpager);
		radio_group = (RadioGroup) view.findViewById(R.id.radio_group);
		listview = (PullToRefreshListView) view.findViewById(R.id.listview);
		// BOTH turns on both callbacks below: pull-down reloads and pull-up fetches the next page.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		adapter = new PinAdapter(getActivity().getApplicationContext(), pins,
				false);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		listview.setOnRefreshListener(this);
		IntentFilter intentf = new IntentFilter();
		intentf.addAction("REFRESH_LIST");
		getActivity().registerReceiver(refreshCase, intentf);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Keeps the indicator in step with the pager: showing page 2 checks the third radio
			// button, and requestAd adds one button per ad.
			@Override
			public void onPageSelected(int position) {
				((RadioButton) radio_group.getChildAt(position)).setChecked(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// A recreated view reloads from page 0 too.
		page = 0;
		pins.clear();
		request();
		requestAd();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver and the pending answers belong to this view; onCreateView starts them again.
		getActivity().unregisterReceiver(refreshCase);
		app.getRequestQueue().cancelAll(pins);
		app.getRequestQueue().cancelAll(ads);
	}

	void request() {
		// page is read while the URL is built, so callers set it first; for example tagid "3" on
		// the second page sends "tag=3...&page=1&pagesize=20".
		String url = "http://www.service.example/wss/?m=kuaipin_v2&a=list&tag="
				+ tagid + "&uid=" + app.getUid() + "&page=" + page
				+ "&pagesize=" + pagesize + "&lat=" + lat + "&lon=" + lon;
		LogUtil.log("" + url);
		JsonArrayRequest jar = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// Rows are appended after those already shown: with 20 rows from page 0, a
						// page 1 answer lands at positions 20 onward.
						pinsTemp.clear();
						for (int i = 0; i < response.length(); i++)
							pinsTemp.add(new KuaiPin(response.optJSONObject(i)));
						pins.addAll(pinsTemp);
						adapter.notifyDataSetChanged();
						listview.onRefreshComplete();

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The failed page was not loaded, so the next pull-up asks for it again.
						page--;
						listview.onRefreshComplete();
					}
				});
		// Tagged so that a reload or the view's end drops it while pending.
		jar.setTag(pins);
		// cancelAll runs before add, so it drops only older pending requests and never jar itself;
		// for page above 0 earlier requests are kept.
		if (page == 0)
			app.getRequestQueue().cancelAll(pins);
		app.getRequestQueue().add(jar);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// positions are shifted by one for the list's header view
		Intent it = new Intent(getActivity(), PinChatActivity.class);
		it.putExtra("pid", pins.get(position - 1).getId());
		it.putExtra("isjoin", pins.get(position - 1).getIsJoin());
		it.putExtra("hxid", pins.get(position - 1).getHxid());
		// Request code 10 is the one onActivityResult checks for.
		startActivityForResult(it, 10);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 10 reloads; any other result leaves the list as it
		// is.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 10:
				page = 0;
				pins.clear();
				request();
				break;
			}
		}

	}

	/**
	 * Replaces the filter and reloads from page 0; request() and its callbacks use app, adapter
	 * and listview, which onCreateView assigns, so it must have run first.
	 */
	public void setParams(String lat, String lon, String tagid) {
		this.lat = lat;
		this.lon = lon;
		this.tagid = tagid;
		page = 0;
		pins.clear();
		request();
	}

	void requestAd() {
		String url = "http://www.service.example/wss/?m=kuaipin_v2&a=getAdver&uid="
				+ app.getUid();
		JsonArrayRequest jar = new JsonArrayRequest(url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						LogUtil.log(response.toString());
						// A recreated view has a new radio_group, so the pages start anew too.
						ads.clear();
						views.clear();
						for (int i = 0; i < response.length(); i++) {
							ads.add(new ADInfo(response.optJSONObject(i)));
							RoundedImageView iv = new RoundedImageView(
									getActivity());
							iv.setCornerRadius(20);
							iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							views.add(iv);
							RadioButton radioButton = new RadioButton(
									getActivity());
							radioButton
									.setBackgroundResource(R.drawable.ad_position_bg);
							radioButton
									.setButtonDrawable(android.R.color.transparent);
							// width and height are passed in pixels, so each indicator dot is 25
							// by 25.
							radio_group.addView(radioButton, 25, 25);

						}

						// A new adapter is set on every answer, so the pager shows exactly the
						// views and ads just built.
						pager.setAdapter(new ADViewPagerAdapter(getActivity(),
								views, ads));
					}
				}, new Response.ErrorListener() {
					// A failed ad request is ignored and the carousel keeps whatever it showed
					// before.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		jar.setTag(ads);
		app.getRequestQueue().add(jar);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		page = 0;
		pins.clear();
		// The refresh indicator stays until either listener in request() calls onRefreshComplete.
		listview.setRefreshing();
		request();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Advancing before the call makes the URL ask for the next page; if it fails, the error
		// listener steps page back.
		page++;
		listview.setRefreshing();
		request();
	}

}
