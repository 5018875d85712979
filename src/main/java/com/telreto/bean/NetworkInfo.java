/*
 * Records the operator name and network type as strings; both are write-only, with no getters or
 * checks on the type value.
 */
package com.telreto.bean;

import java.io.Serializable;

/**
 * 网络信息：运营商名称和网络制式（wifi、2g、3g、4g、invalid）
 */
public class NetworkInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String operatorName;//运营商
	private String state;//网络制式

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public void setState(String state) {
		this.state = state;
	}
}
