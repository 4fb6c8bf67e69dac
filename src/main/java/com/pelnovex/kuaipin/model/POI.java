/*
 * Immutable place value holding an address, a name and coordinates. The address search produces
 * it, and it is passed between screens as a Serializable extra.
 */
package com.pelnovex.kuaipin.model;

import java.io.Serializable;

/**
 * 地点model，可放入Intent传递
 */
public class POI implements Serializable {
	private String address;
	private String poiName;
	/**
	 * Coordinates are kept as doubles here, while KuaiPin and User store theirs as strings.
	 */
	private double lat;
	private double lng;

	public POI(String address, String poiName, double lat, double lng) {
		this.address = address;
		this.poiName = poiName;
		this.lat = lat;
		this.lng = lng;
	}

	public String getAddress() {
		return address;
	}

	public String getPoiName() {
		return poiName;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
