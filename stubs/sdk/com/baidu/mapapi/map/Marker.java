// Stand-in for the Baidu map SDK's Marker: a marker on the map, shown as an ImageView of its icon.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class Marker {
	final MarkerOptions options;
	View view;// 地图视图里的图标，地图视图创建后才有

	Marker(MarkerOptions options) {
		this.options = options;
	}

	public Bundle getExtraInfo() {
		return options.extraInfo;
	}

	public String getTitle() {
		return options.title;
	}

	public LatLng getPosition() {
		return options.position;
	}
}
