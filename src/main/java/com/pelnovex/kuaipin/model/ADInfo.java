/*
 * Holds one advertisement parsed from JSON: picture address, tag and link, with any missing key
 * read as an empty string.
 */
package com.pelnovex.kuaipin.model;

import org.json.JSONObject;

/**
 * 广告model
 */
public class ADInfo {
	private String picurl;
	// "1"时link为快拼id，否则为网址
	private String tag;
	private String link;

	public ADInfo(JSONObject json) {
		this.picurl = json.optString("picurl");
		this.tag = json.optString("tag");
		this.link = json.optString("link");
	}

	public String getPicurl() {
		return picurl;
	}

	public String getTag() {
		return tag;
	}

	public String getLink() {
		return link;
	}
}
