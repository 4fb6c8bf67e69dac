/*
 * Photo record built from JSON with an id, a picture path and a head flag. It is Serializable so a
 * list of them can travel in an Intent.
 */
package com.pelnovex.kuaipin.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 照片model，可放入Bundle传递
 */
public class Image implements Serializable {
	private String id;
	private String pic;
	// "1"为头像
	private String userhead;

	/**
	 * Leaves all fields null; the path can then be set through setPic.
	 */
	public Image() {

	}

	public Image(JSONObject json) {
		this.id = json.optString("id");
		this.pic = json.optString("pic");
		this.userhead = json.optString("userhead");
	}

	public String getId() {
		return id;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getUserhead() {
		return userhead;
	}
}
