/*
 * Profile of a user parsed from a server JSON object. Every text field is read with optString, so
 * missing keys become empty strings, and the photo list is built from the "images" array. Only
 * name, sign and interest have setters; the other fields are fixed once constructed.
 */
package com.pelnovex.kuaipin.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息model
 */
public class User {
	private String id;
	private String phone;
	private String name;
	private String sex;
	private String constellation;
	private String picurl;
	private String sign;
	private String interest;
	private String job;
	private String point;
	private String hometown;
	private String lat;
	private String lon;
	private List<Image> images = new ArrayList<Image>();

	/**
	 * 缺少的键取默认值；json为null时抛NullPointerException
	 */
	public User(JSONObject json) {
		// Some key names differ from the field names: id comes from "uid" and name comes from
		// "username".
		this.id = json.optString("uid");
		this.phone = json.optString("phone");
		this.name = json.optString("username");
		this.sex = json.optString("sex");
		this.constellation = json.optString("constellation");
		this.picurl = json.optString("picurl");
		this.sign = json.optString("sign");
		this.interest = json.optString("interest");
		this.job = json.optString("job");
		this.point = json.optString("point");
		this.hometown = json.optString("hometown");
		this.lat = json.optString("lat");
		this.lon = json.optString("lon");
		// 用户照片
		JSONArray arr = json.optJSONArray("images");
		// With no "images" array the list stays empty. Each element is expected to be a JSON
		// object, which is handed to Image's constructor.
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				images.add(new Image(arr.optJSONObject(i)));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public String getConstellation() {
		return constellation;
	}

	public String getPicurl() {
		return picurl;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public String getJob() {
		return job;
	}

	public String getPoint() {
		return point;
	}

	public String getHometown() {
		return hometown;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<Image> getImages() {
		return images;
	}
}
