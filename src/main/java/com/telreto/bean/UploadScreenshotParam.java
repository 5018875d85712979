/*
 * Holds the values for one screenshot upload as a mutable bean: string identifiers plus a
 * DeviceInfo and a NetworkInfo object, each stored and returned unchanged by its setter and getter
 * with no checks, so any field never set stays null.
 */
package com.telreto.bean;

public class UploadScreenshotParam {
	/**
	 * Fields have package access, so classes in com.telreto.bean can read or change them directly
	 * without going through the accessors.
	 */
	String token;
	String taskid;
	String spaceid;
	String ext_id;
	String appname;
	DeviceInfo device;
	NetworkInfo netinfo;
	public String getExt_id() {
		return ext_id;
	}
	public void setExt_id(String ext_id) {
		this.ext_id = ext_id;
	}
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
	public DeviceInfo getDevice() {
		return device;
	}
	public void setDevice(DeviceInfo device) {
		this.device = device;
	}
	public NetworkInfo getNetinfo() {
		return netinfo;
	}
	public void setNetinfo(NetworkInfo netinfo) {
		this.netinfo = netinfo;
	}
	public String getSpaceid() {
		return spaceid;
	}
	public void setSpaceid(String spaceid) {
		this.spaceid = spaceid;
	}
	public String getTaskid() {
		return taskid;
	}
	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	
}
