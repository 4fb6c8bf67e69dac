// Stand-in for the Baidu map SDK's MapStatus: the map's centre, its place on the screen and the zoom.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
	public final LatLng target;
	public final Point targetScreen;
	public final float zoom;

	MapStatus(LatLng target, Point targetScreen, float zoom) {
		this.target = target;
		this.targetScreen = targetScreen;
		this.zoom = zoom;
	}

	public static class Builder {
		private float zoom = 12;

		// 平面地图，没有俯视角
		public Builder overlook(float overlook) {
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		// 没给中心点时以北京为中心，和真地图一样
		public MapStatus build() {
			return new MapStatus(new LatLng(39.915, 116.404), new Point(), zoom);
		}
	}
}
