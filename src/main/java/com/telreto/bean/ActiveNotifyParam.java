/*
 * Adds a settable first-open timestamp to a NotifyParam built from a context and auction id.
 */
package com.telreto.bean;

import android.content.Context;

/**
 * 激活通知参数，比 NotifyParam 多一个首次打开时间
 */
public class ActiveNotifyParam extends NotifyParam {
	private long firstOpenTime;//首次打开时间(秒)

	public ActiveNotifyParam(Context context, String auctionId) {
		super(context, auctionId);
	}

	public void setFirstOpenTime(long firstOpenTime) {
		this.firstOpenTime = firstOpenTime;
	}
}
