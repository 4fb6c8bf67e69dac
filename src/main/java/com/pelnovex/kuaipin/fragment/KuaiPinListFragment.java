/*
 * Shows a pull-to-refresh list of all pins near a location, with an ad carousel and a radio-button
 * page indicator above it. onCreateView reads lat and lon from the arguments, wires the list, the
 * pager and a REFRESH_LIST receiver, then sends the first list request and the ad request.
 * request() turns the shared page counter into a Volley JSON array request whose answer is
 * appended to pins, which PinAdapter shows. Every reload path resets to page 0 and clears pins,
 * pull-up moves one page on, and a tap opens either the detail or the chat screen depending on
 * whether the user has joined.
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
import com.pelnovex.kuaipin.activity.PinDetailActivity;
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

public class KuaiPinListFragment extends Fragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	private PullToRefreshListView listview;
	/**
	 * Holds one parsed answer only; cleared on each success before its rows are copied into pins.
	 */
	private List<KuaiPin> pinsTemp = new ArrayList<KuaiPin>();
	/**
	 * PinAdapter's data and the tag of every list request, so one cancelAll(pins) drops all
	 * pending list requests.
	 */
	private List<KuaiPin> pins = new ArrayList<KuaiPin>();
	private PinAdapter adapter;
	private MyApplication app;
	/**
	 * Zero-based page index. Every reload path resets it to 0 and clears pins before requesting, and
	 * a failed request steps it back.
	 */
	private int page = 0;
	private final int pagesize = 20;
	private String lat, lon;
	/**
	 * Ad entries from the last ad answer; index i matches pager page i and radio button i.
	 */
	private List<ADInfo> ads = new ArrayList<ADInfo>();
	private ViewPager pager;
	private List<View> views = new ArrayList<View>();
	private RadioGroup radio_group;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		lat = this.getArguments().getString("lat");
		lon = this.getArguments().getString("lon");
		app = (MyApplication) this.getActivity().getApplication();
		View view = inflater.inflate(R.layout.fragment_kuaipin_list, null);
		pager = (ViewPager) view.findViewById(R.id.viewpager);
		listview = (PullToRefreshListView) view.findViewById(R.id.listview);
		// BOTH lets the list raise both onPullDownToRefresh and onPullUpToRefresh.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		radio_group = (RadioGroup) view.findViewById(R.id.radio_group);
		adapter = new PinAdapter(getActivity().getApplicationContext(), pins,
				false);
		listview.setAdapter(adapter);
		listview.setOnRefreshListener(this);
		listview.setOnItemClickListener(this);
		IntentFilter intentf = new IntentFilter();
		intentf.addAction("REFRESH_LIST");
		getActivity().registerReceiver(refreshCase, intentf);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Mirrors the pager on the indicator: page n checks radio button n, of which requestAd
			// adds one per ad.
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

	/**
	 * Restarts the list at page 0 on a REFRESH_LIST broadcast; live only between onCreateView and
	 * onDestroyView.
	 */
	BroadcastReceiver refreshCase = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("REFRESH_LIST")) {
				page = 0;
				pins.clear();
				request();
				LogUtil.log("-----REFRESH_LIST BroadcastReceiver------");
			}
		}
	};

	/**
	 * The URL takes page at build time, so callers set page first; for example page 2 sends
	 * "page=2&pagesize=20" with the stored lat and lon.
	 */
	synchronized void request() {
		JsonArrayRequest jar = new JsonArrayRequest(
				"http://www.service.example/wss/?m=kuaipin_v2&a=list&uid="
						+ app.getUid() + "&page=" + page
						+ "&pagesize=" + pagesize + "&lat=" + lat + "&lon=" + lon,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// New rows go after existing ones: 20 rows from page 0 plus a page 1
						// answer puts the new rows at positions 20 onward.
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
		// Cancelling before add drops only older pending requests, never jar; for page above 0
		// earlier ones are left to finish.
		if (page == 0)
			app.getRequestQueue().cancelAll(pins);
		app.getRequestQueue().add(jar);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// positions are shifted by one for the list's header view
		Intent it = new Intent();
		// An isJoin of 0 opens the detail screen and any other value opens the chat screen; both
		// carry the same extras.
		if (pins.get(position - 1).getIsJoin() == 0) {
			it.setClass(getActivity(), PinDetailActivity.class);
		} else {
			it.setClass(getActivity(), PinChatActivity.class);
		}
		it.putExtra("pid", pins.get(position - 1).getId());
		it.putExtra("isjoin", pins.get(position - 1).getIsJoin());
		it.putExtra("hxid", pins.get(position - 1).getHxid());
		// Request code 10 is the one onActivityResult reloads on.
		startActivityForResult(it, 10);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK with code 10 reloads; other results keep the current rows.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 10:
				page = 0;
				pins.clear();
				request();
				LogUtil.log("-----onActivityResult------");
				break;
			}
		}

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
							RadioButton radioButton = new RadioButton(getActivity());
							radioButton.setBackgroundResource(R.drawable.ad_position_bg);
							radioButton.setButtonDrawable(android.R.color.transparent);
							// Dimensions are in pixels, so each indicator button is 25 by 25.
							radio_group.addView(radioButton,25,25);
						
						}

						
						// A fresh adapter per answer makes the pager show exactly the views and
						// ads just built.
						pager.setAdapter(new ADViewPagerAdapter(getActivity(),
								views, ads));
					}
				}, new Response.ErrorListener() {
					// Ad failures are ignored; the carousel keeps its previous content.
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
		// The indicator stays until onRefreshComplete runs in either listener in request().
		listview.setRefreshing();
		request();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Incremented before the call so the URL names the next page; the error listener
		// decrements it again on failure.
		page++;
		listview.setRefreshing();
		request();
	}

	int[] imgs = { R.drawable.img_demo_1, R.drawable.img_demo_2,
			R.drawable.img_demo_3 };
}
