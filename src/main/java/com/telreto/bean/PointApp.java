/*
 * One app entry on a points wall: name, title, size, points, icon, rule text, the detail and file
 * URLs, monitor URLs, a state, a percent value and several flags. Size, points and percent are
 * Strings, so any numeric use needs parsing by the caller. Every boolean starts false and state
 * starts 0, because nothing here sets them.
 */
package com.telreto.bean;

public class PointApp {
	private String tradeId;//交易ID
	private String name;//开发者应用名称
	private String title;//开发者应用商品标题
	private String size;//开发者应用大小
	private String points;//开发者应用积分
	private String iconURL;//开发者应用Icon
	/**
	 * Kept as a single String, separate from the Rule type.
	 */
	private String rule;
	private String downloadedURL;
	private String installedAppURL;
	private String uninstalledAppURL;
	private String activatedAppURL;
	private String fileURL;//广告商品文件下载URL
	private String detailAppURL;//广告商品的展示URL。
	/**
	 * An int with no range check; it reads 0 until set.
	 */
	private int state;// 应用状态
	private String id;
	/**
	 * A String, not a number, so formats such as "45" or "45%" both pass unchanged.
	 */
	private String percent;
	/**
	 * Its accessors are isShowPoint and setShowPoint.
	 */
	private boolean isShowPoint;
	private boolean isDoTask; //任务开关
	private boolean isCharging;
	/**
	 * Stored apart from detailAppURL and fileURL.
	 */
	private String clickUrl;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	public String getIconURL() {
		return iconURL;
	}
	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}
	public String getRule() {
		return rule;
	}
	public void setRule(String rule) {
		this.rule = rule;
	}
	public String getDownloadedURL() {
		return downloadedURL;
	}
	public void setDownloadedURL(String downloadedURL) {
		this.downloadedURL = downloadedURL;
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
	public String getFileURL() {
		return fileURL;
	}
	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}
	public String getDetailAppURL() {
		return detailAppURL;
	}
	public void setDetailAppURL(String detailAppURL) {
		this.detailAppURL = detailAppURL;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getPercent() {
		return percent;
	}
	public void setPercent(String percent) {
		this.percent = percent;
	}
	public boolean isShowPoint() {
		return isShowPoint;
	}
	public void setShowPoint(boolean isShowPoint) {
		this.isShowPoint = isShowPoint;
	}
	public String getActivatedAppURL() {
		return activatedAppURL;
	}
	
	public void setActivatedAppURL(String activatedAppURL) {
		this.activatedAppURL = activatedAppURL;
	}
	
	public boolean isDoTask() {
		return isDoTask;
	}
	
	public void setDoTask(boolean isDoTask) {
		this.isDoTask = isDoTask;
	}
	public boolean isCharging() {
		return isCharging;
	}
	
	public void setCharging(boolean isCharging) {
		this.isCharging = isCharging;
	}

	public String getTradeId() {
		return tradeId;
	}

	public void setTradeId(String tradeId) {
		this.tradeId = tradeId;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
	
	public String getClickUrl() {
		return clickUrl;
	}
	
	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}
	
}
