/*
 * Describes the current device for requests: identifier, model, brand, OS version and screen size.
 * Fields are set one by one and have no getters, so nothing here reads them back; unset screen
 * sizes stay 0.
 */
package com.telreto.bean;

import java.io.Serializable;

/**
 * 请求中描述当前设备的信息，由 DeviceManager 填写
 */
public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String uuid;//设备唯一标识
	private String model;//机型
	private String brand;//品牌
	private String osVersion;//系统版本
	private int screenWidth;//屏幕宽(像素)
	private int screenHeight;//屏幕高(像素)

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
}
