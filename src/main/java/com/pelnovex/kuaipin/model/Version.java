/*
 * Holds one version record, filled either through the setters or from a JSON object whose five
 * string keys are copied into the matching fields.
 */
package com.pelnovex.kuaipin.model;

import org.json.JSONObject;

/**
 * 版本信息model
 */
public class Version {
	private String id;
	private String createtime;
	private String vision;
	private String machine;
	private String file;
	
	public Version(){
		
	}
	/**
	 * optString turns a missing key into an empty string rather than null, so absent keys leave
	 * empty fields instead of failing.
	 */
	public Version(JSONObject json){
		this.id=json.optString("id");
		this.createtime=json.optString("createtime");
		this.vision=json.optString("vision");
		this.machine=json.optString("machine");
		this.file=json.optString("file");
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public String getVision() {
		return vision;
	}
	public void setVision(String vision) {
		this.vision = vision;
	}
	public String getMachine() {
		return machine;
	}
	public void setMachine(String machine) {
		this.machine = machine;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	
}
