/*
 * Gathers a detail request's ids with the device, app, network and extension records it carries.
 * Each field has only a setter, and the class is not Serializable, unlike the nested records.
 */
package com.telreto.bean;

/**
 * 应用详情的请求参数
 */
public class DetailParams {
	private String id;//请求id
	private String spaceId;
	private String auctionId;//竞标ID
	private DeviceInfo device;
	private AppInfo app;
	private NetworkInfo netInfo;
	private Ext ext;

	public void setId(String id) {
		this.id = id;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public void setAuctionId(String auctionId) {
		this.auctionId = auctionId;
	}

	public void setDevice(DeviceInfo device) {
		this.device = device;
	}

	public void setApp(AppInfo app) {
		this.app = app;
	}

	public void setNetInfo(NetworkInfo netInfo) {
		this.netInfo = netInfo;
	}

	public void setExt(Ext ext) {
		this.ext = ext;
	}
}
