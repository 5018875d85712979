/*
 * Pairs the SDK version with a custom id; only the id can be read back, the version is write-only.
 */
package com.telreto.bean;

import java.io.Serializable;

/**
 * 扩展字段：sdk 版本和开发者自定义 id
 */
public class Ext implements Serializable {

	private static final long serialVersionUID = 1L;
	private String sdkVersion;
	private String id;//自定义id

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
