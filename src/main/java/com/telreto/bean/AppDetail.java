/*
 * Read-only record of one app's detail page: display texts, task rules and screenshot URLs. It has
 * getters only, so values arrive through reflection such as Gson's.
 */
package com.telreto.bean;

import java.util.List;

/**
 * 应用详情，由 Gson 从服务器响应填写。大小、版本、下载次数、积分都是直接显示的文字
 */
public class AppDetail {
	private String name;//应用名称
	private String size;//大小
	private String version;//版本
	private String downloadCount;//下载次数
	private String intro;//应用描述
	private String iconURL;//图标URL
	private String points;//积分
	private String fileURL;//下载URL
	private List<Rule> ruleList;//任务规则
	private List<String> screenshot;//截图URL

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getVersion() {
		return version;
	}

	public String getDownloadCount() {
		return downloadCount;
	}

	public String getIntro() {
		return intro;
	}

	public String getIconURL() {
		return iconURL;
	}

	public String getPoints() {
		return points;
	}

	public String getFileURL() {
		return fileURL;
	}

	/**
	 * Null rather than empty when the response omits the list, since Gson leaves absent fields
	 * unset.
	 */
	public List<Rule> getRuleList() {
		return ruleList;
	}

	public List<String> getScreenshot() {
		return screenshot;
	}
}
