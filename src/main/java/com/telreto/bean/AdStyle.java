/*
 * Holds a single style value, the auto-refresh interval, which stays 0 when never set.
 */
package com.telreto.bean;

import java.io.Serializable;

/**
 * 广告样式
 */
public class AdStyle implements Serializable {

	private static final long serialVersionUID = 1L;
	private int autoRefreshDuration;//自动刷新间隔(毫秒)

	public int getAutoRefreshDuration() {
		return autoRefreshDuration;
	}

	public void setAutoRefreshDuration(int autoRefreshDuration) {
		this.autoRefreshDuration = autoRefreshDuration;
	}
}
