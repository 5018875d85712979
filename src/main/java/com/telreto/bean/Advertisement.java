/*
 * Serializable record of one ad as delivered: title, body text, image and icon addresses, the
 * target package and download file, and a set of monitor URLs. There is one monitor URL for each
 * event: click, finished download, exposure, install, uninstall and activation. It has only
 * getters and setters with no checks, so every String starts null and switch_pop starts false.
 */
package com.telreto.bean;

import java.io.Serializable;

public class Advertisement implements Serializable{

	private String id;
	private String monitorClickURL;//开发者点击监控URL
	private String fileURL;//电商下载URL
	/**
	 * Spelled pakageName in the field and in both accessors; any code that reads the property by
	 * name must use this spelling.
	 */
	private String pakageName;//包名
	private String adType;//广告形式
	private String iconURL;//图标URL
	private String content;	//广告正文
	private String contentURL; //广告页地址URL
	private String title;//广告标题
	private String imgURL;//广告图片URL
	private String token;//检测token
	
	/**
	 * Kept as a plain String with no format check.
	 */
	private String mime;
	private String appName;
	private String monitorDownloadedURL;
	private String monitorExposeURL;
	private String monitorInstalledAppURL;
	private String monitorUninstalledAppURL;
	private String monitorActivatedAppURL;
	/**
	 * A path on the device, null until a setter stores one.
	 */
	private String cacheFilePath;
	/**
	 * A primitive boolean, so it reads false unless set.
	 */
	private boolean switch_pop;
	
	

	public boolean isSwitch_pop() {
		return switch_pop;
	}

	public void setSwitch_pop(boolean switch_pop) {
		this.switch_pop = switch_pop;
	}

	public String getMonitorClickURL() {
		return monitorClickURL;
	}

	public void setMonitorClickURL(String monitorClickURL) {
		this.monitorClickURL = monitorClickURL;
	}

	public String getFileURL() {
		return fileURL;
	}

	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}

	public String getPakageName() {
		return pakageName;
	}

	public void setPakageName(String pakageName) {
		this.pakageName = pakageName;
	}

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentURL() {
		return contentURL;
	}

	public void setContentURL(String contentURL) {
		this.contentURL = contentURL;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgURL() {
		return imgURL;
	}

	public void setImgURL(String imgURL) {
		this.imgURL = imgURL;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMime() {
		return mime;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getMonitorDownloadedURL() {
		return monitorDownloadedURL;
	}

	public void setMonitorDownloadedURL(String monitorDownloadedURL) {
		this.monitorDownloadedURL = monitorDownloadedURL;
	}

	public String getMonitorExposeURL() {
		return monitorExposeURL;
	}

	public void setMonitorExposeURL(String monitorExposeURL) {
		this.monitorExposeURL = monitorExposeURL;
	}

	public String getMonitorInstalledAppURL() {
		return monitorInstalledAppURL;
	}

	public void setMonitorInstalledAppURL(String monitorInstalledAppURL) {
		this.monitorInstalledAppURL = monitorInstalledAppURL;
	}

	public String getMonitorUninstalledAppURL() {
		return monitorUninstalledAppURL;
	}

	public void setMonitorUninstalledAppURL(String monitorUninstalledAppURL) {
		this.monitorUninstalledAppURL = monitorUninstalledAppURL;
	}

	public String getCacheFilePath() {
		return cacheFilePath;
	}

	public void setCacheFilePath(String cacheFilePath) {
		this.cacheFilePath = cacheFilePath;
	}

	public String getMonitorActivatedAppURL(){
		return monitorActivatedAppURL;
	}
	
	public void setMonitorActivatedAppURL(String monitorActivatedAppURL){
		this.monitorActivatedAppURL = monitorActivatedAppURL;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	
}
