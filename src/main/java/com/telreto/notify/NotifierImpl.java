package com.telreto.notify;

public interface NotifierImpl {
	/**
	 * 点击注册通知
	 */
	public void notifyServer(String url);
}
