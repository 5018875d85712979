/*
 * Holds the device, space and request ids for point requests; it has setters only.
 */
package com.telreto.bean;

/**
 * 积分查询、消费、奖励、重置的请求参数
 */
public class PointParams {
	private String deviceId;//设备唯一标识
	private String spaceId;
	private String id;//请求id

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public void setId(String id) {
		this.id = id;
	}
}
