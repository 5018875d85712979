package com.telreto.bean;

/**
 * 积分墙样式，颜色为 "#RRGGBB" 形式的字符串。由 Gson 从服务器响应填写
 */
public class PointWallStyle {
	private String background;//标题栏背景色
	private String wallListTitle;//标题
	private String tabTextColor;//标题文字颜色
	private String tabInditBackground;//tab 指示线颜色
	private String tabBackground;//tab 背景色

	public String getBackground() {
		return background;
	}

	public String getWallListTitle() {
		return wallListTitle;
	}

	public String getTabTextColor() {
		return tabTextColor;
	}

	public String getTabInditBackground() {
		return tabInditBackground;
	}

	public String getTabBackground() {
		return tabBackground;
	}
}
