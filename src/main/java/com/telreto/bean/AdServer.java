/*
 * Bundles one served ad's ids with its content and style; it is Serializable because AdActivity
 * receives it as the adServer Intent extra and reads the advert's content URL from it.
 */
package com.telreto.bean;

import java.io.Serializable;

/**
 * 服务器返回的一条广告：交易id、请求id、广告内容和样式
 */
public class AdServer implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;//交易ID
	private String requestId;
	private Advertisement advert;
	private AdStyle style;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public Advertisement getAdvert() {
		return advert;
	}

	public void setAdvert(Advertisement advert) {
		this.advert = advert;
	}

	public AdStyle getStyle() {
		return style;
	}

	public void setStyle(AdStyle style) {
		this.style = style;
	}
}
