/*
 * Describes an app by name, package name and version name and is Serializable. The version name
 * can only be set; the other two can also be read back.
 */
package com.telreto.bean;

import java.io.Serializable;

/**
 * 应用信息。包名字段与 Advertisement 一样拼作 pakageName
 */
public class AppInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;//应用名称
	private String pakageName;//包名
	private String versionName;//版本名

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPakageName() {
		return pakageName;
	}

	public void setPakageName(String pakageName) {
		this.pakageName = pakageName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
