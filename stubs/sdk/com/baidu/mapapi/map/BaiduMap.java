// Stand-in for the Baidu map SDK's BaiduMap (a renderer): keeps the map's status, markers, info window,
// my-location data and listeners, and shows markers and the info window as views in the map view, placed
// by Mercator projection around the centre. Taps on them, or on the empty map, call the listeners.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private LatLng target;
	private float zoom;
	private final List<Marker> markers = new ArrayList<Marker>();
	private InfoWindow infoWindow;
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private MyLocationConfiguration locationConfig;
	private OnMarkerClickListener markerListener;
	private OnMapClickListener mapListener;
	private OnMapStatusChangeListener statusListener;
	private FrameLayout view;// 地图视图，fragment 创建视图后才有

	BaiduMap(MapStatus status) {
		target = status.target;
		zoom = status.zoom;
	}

	// fragment 创建视图时调用，之前加的覆盖物一并显示
	View createView(Context context) {
		view = new FrameLayout(context);
		view.setOnClickListener(v -> {
			if (mapListener != null)
				mapListener.onMapClick(target);
		});
		for (Marker m : markers)
			showMarker(m);
		if (infoWindow != null)
			showInfoWindow(infoWindow);
		return view;
	}

	public MapStatus getMapStatus() {
		Point screen = view == null ? new Point() : new Point(view.getWidth() / 2, view.getHeight() / 2);
		return new MapStatus(target, screen, zoom);
	}

	// 同步移动地图，依次回调开始、变化、结束
	public void animateMapStatus(MapStatusUpdate update) {
		if (statusListener != null)
			statusListener.onMapStatusChangeStart(getMapStatus());
		// 还没定位时中心点为空，只改缩放
		if (update.target != null)
			target = update.target;
		zoom = update.zoom;
		for (Marker m : markers)
			place(m.view, m.getPosition(), 0);
		if (infoWindow != null)
			place(infoWindow.bd.view, infoWindow.position, infoWindow.yOffset);
		if (statusListener != null) {
			MapStatus status = getMapStatus();
			statusListener.onMapStatusChange(status);
			statusListener.onMapStatusChangeFinish(status);
		}
	}

	/**
	 * Only MarkerOptions are accepted here; any other OverlayOptions fails the cast, while the
	 * Baidu SDK also draws polylines, polygons, circles and text.
	 */
	public Marker addOverlay(OverlayOptions options) {
		Marker marker = new Marker((MarkerOptions) options);
		markers.add(marker);
		if (view != null)
			showMarker(marker);
		return marker;
	}

	// 清除所有覆盖物和信息窗
	public void clear() {
		for (Marker m : markers)
			remove(m.view);
		markers.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(final InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		window.bd.view.setOnClickListener(v -> window.listener.onInfoWindowClick());
		if (view != null)
			add(window.bd.view, window.position, window.yOffset);
	}

	public void hideInfoWindow() {
		if (infoWindow != null)
			remove(infoWindow.bd.view);
		infoWindow = null;
	}

	/**
	 * Only stored here: nothing reads the enabled flag, the location data or the configuration, so
	 * no user location is drawn, whereas the Baidu map draws a location marker when it is enabled.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration config) {
		locationConfig = config;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	private void showMarker(final Marker marker) {
		ImageView icon = new ImageView(view.getContext());
		// A descriptor from fromView has resId 0, so its view never appears as a marker here; the
		// Baidu SDK draws the view as the marker's icon.
		icon.setImageResource(marker.options.icon.resId);
		icon.setOnClickListener(v -> {
			if (markerListener != null)
				markerListener.onMarkerClick(marker);
		});
		marker.view = icon;
		add(icon, marker.getPosition(), 0);
	}

	private void add(View v, LatLng position, int yOffset) {
		remove(v);
		view.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		place(v, position, yOffset);
	}

	// 按墨卡托投影算出相对地图中心的像素偏移（缩放级别 z 时全图宽 256*2^z 像素）
	private void place(View v, LatLng position, int yOffset) {
		if (v == null)
			return;
		double scale = 256 * Math.pow(2, zoom) / 360;
		v.setTranslationX((float) ((position.longitude - target.longitude) * scale));
		v.setTranslationY((float) ((mercator(target.latitude) - mercator(position.latitude)) * scale) + yOffset);
	}

	private static double mercator(double latitude) {
		return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
	}

	private static void remove(View v) {
		if (v != null && v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}
}
