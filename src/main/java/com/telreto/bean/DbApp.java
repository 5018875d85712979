/*
 * Record of one app tracked by package name. It ties the app to the trade and request it came
 * from, holds the monitor URLs for install, uninstall and activation, and keeps the dates of
 * download, install, first open and last open. It is a plain holder with no checks, and it does
 * not implement Serializable, unlike Advertisement and AdClient.
 */
package com.telreto.bean;

import java.util.Date;

public class DbApp {
	private String id = null;
	private String tradeId = null;
	private String requestId = null;
	private String packageName = null;
	private String appName = null;
	private String fileURL = null;
	private String uninstalledURL = null;
	private String installedURL = null;
	private String activatedAppURL = null;
	private Date installedDate = null;
	private Date downloadDate = null;
	private String installPath = null;
	/**
	 * Its accessors are isOnceActivate and setOnceActivate; it stays false until set.
	 */
	private boolean isOnceActivate = false;// 默认是false
	private Date firstOpenTime = null;
	private Date lastOpenTime = null;
	/**
	 * An int with no range check here, so it reads 0 until setState is called.
	 */
	private int state;// 应用状态
	/**
	 * Spelled screenhostPath in the field and in both accessors.
	 */
	private String screenhostPath;

	public String getScreenhostPath() {
		return screenhostPath;
	}

	public void setScreenhostPath(String screenhostPath) {
		this.screenhostPath = screenhostPath;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getFileURL() {
		return fileURL;
	}

	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}

	public Date getInstalledDate() {
		return installedDate;
	}

	public void setInstalledDate(Date installedDate) {
		this.installedDate = installedDate;
	}

	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getUninstalledURL() {
		return uninstalledURL;
	}

	public void setUninstalledURL(String uninstalledURL) {
		this.uninstalledURL = uninstalledURL;
	}

	public String getInstalledURL() {
		return installedURL;
	}

	public void setInstalledURL(String installedURL) {
		this.installedURL = installedURL;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public Date getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(Date downloadDate) {
		this.downloadDate = downloadDate;
	}

	public boolean isOnceActivate() {
		return isOnceActivate;
	}

	public void setOnceActivate(boolean isOnceActivate) {
		this.isOnceActivate = isOnceActivate;
	}

	public String getActivatedAppURL() {
		return activatedAppURL;
	}

	public void setActivatedAppURL(String activatedAppURL) {
		this.activatedAppURL = activatedAppURL;
	}

	public Date getLastOpenTime() {
		return lastOpenTime;
	}

	public void setLastOpenTime(Date lastOpenTime) {
		this.lastOpenTime = lastOpenTime;
	}

	public Date getFirstOpenTime() {
		return firstOpenTime;
	}

	public void setFirstOpenTime(Date firstOpenTime) {
		this.firstOpenTime = firstOpenTime;
	}

}
