/*
 * Carries one wall task between screens: ids, title bar color, download and detail URLs, state,
 * four app-status URLs and an Ext. Serializable so it fits in an Intent extra; every field has a
 * plain getter and setter, and nothing here validates or links values.
 */
package com.telreto.bean;

import java.io.Serializable;

/**
 * 积分墙列表传给应用详情页、截图上传页的数据
 */
public class IntentData implements Serializable {

	/**
	 * Fixed so a serialized copy stays readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;//任务id
	private String tradeId;//交易ID
	private String requestId;
	private String background;//标题栏背景色
	private String fileURL;//下载URL
	/**
	 * No range is checked here; an unset state reads as 0.
	 */
	private int state;//应用状态
	private String detailUrl;//详情URL
	/**
	 * These four URLs are stored as given; unset ones read back as null.
	 */
	private String installedAppURL;
	private String uninstalledAppURL;
	private String downloadAppURL;
	private String activatedAppURL;
	private String appId;
	private String clickUrl;//点击URL
	/**
	 * Travels with this object when it is serialized, which works because Ext is Serializable too.
	 */
	private Ext ext;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public String getFileURL() {
		return fileURL;
	}

	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public String getInstalledAppURL() {
		return installedAppURL;
	}

	public void setInstalledAppURL(String installedAppURL) {
		this.installedAppURL = installedAppURL;
	}

	public String getUninstalledAppURL() {
		return uninstalledAppURL;
	}

	public void setUninstalledAppURL(String uninstalledAppURL) {
		this.uninstalledAppURL = uninstalledAppURL;
	}

	public String getDownloadAppURL() {
		return downloadAppURL;
	}

	public void setDownloadAppURL(String downloadAppURL) {
		this.downloadAppURL = downloadAppURL;
	}

	public String getActivatedAppURL() {
		return activatedAppURL;
	}

	public void setActivatedAppURL(String activatedAppURL) {
		this.activatedAppURL = activatedAppURL;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public Ext getExt() {
		return ext;
	}

	public void setExt(Ext ext) {
		this.ext = ext;
	}
}
