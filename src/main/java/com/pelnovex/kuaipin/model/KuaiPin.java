/*
 * Read-only record for one pin parsed from a server JSON object. Missing string keys become empty
 * strings, and a missing isjoin or endtime becomes 0. The remaining seconds are kept raw and are
 * formatted on demand through StringUtil.secToTime.
 */
package com.pelnovex.kuaipin.model;

import com.pelnovex.kuaipin.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 快拼信息model
 */
public class KuaiPin {
	private String id;
	private String title;
	/**
	 * Read from the key "hx_id" and passed on as the chat id.
	 */
	private String hxid;
	private int isJoin;
	private String lat;
	private String lon;
	private String tag;
	private String tagName;
	private String sextag;
	private String usernum;
	private String poi;
	private String disc;
	private long endtime;
	private List<String> icons = new ArrayList<String>();

	public KuaiPin(JSONObject json) {
		this.id = json.optString("id");
		this.title = json.optString("title");
		this.hxid = json.optString("hx_id");
		// optInt also converts numeric strings, so "1" becomes 1, and an absent key gives 0.
		this.isJoin = json.optInt("isjoin");
		this.lat = json.optString("lat");
		this.lon = json.optString("lon");
		this.tag = json.optString("tag");
		this.tagName = json.optString("tagname");
		this.sextag = json.optString("sextag");
		this.usernum = json.optString("usernum");
		this.poi = json.optString("poi");
		this.disc = json.optString("disc");
		// 剩余秒数
		this.endtime = json.optLong("endtime");
		// 成员头像
		JSONArray arr = json.optJSONArray("icons");
		// Without an "icons" array the list stays empty rather than null.
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				icons.add(arr.optString(i));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getHxid() {
		return hxid;
	}

	public int getIsJoin() {
		return isJoin;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getTag() {
		return tag;
	}

	public String getTagName() {
		return tagName;
	}

	public String getSextag() {
		return sextag;
	}

	public String getUsernum() {
		return usernum;
	}

	public String getPoi() {
		return poi;
	}

	public String getDisc() {
		return disc;
	}

	/**
	 * 倒计时文字，如 01:02:03
	 */
	public String getEndTimeStr() {
		return StringUtil.secToTime(endtime);
	}

	/**
	 * Returns the internal list itself, so callers share any changes made to it.
	 */
	public List<String> getIcons() {
		return icons;
	}
}
