// Stand-in for the Baidu map SDK's SupportMapFragment: a support Fragment owning one BaiduMap from the
// start; its view is the map's plain FrameLayout.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private BaiduMap baiduMap = new BaiduMap(new MapStatus.Builder().build());

	public static SupportMapFragment newInstance(BaiduMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.baiduMap = new BaiduMap(options.mapStatus);
		return fragment;
	}

	public BaiduMap getBaiduMap() {
		return baiduMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return baiduMap.createView(getActivity());
	}
}
