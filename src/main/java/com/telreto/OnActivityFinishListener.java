package com.telreto;

/**
 * 当Activity关闭时，提供给外部的监听接口
 */
public interface OnActivityFinishListener {
	/**
	 * 当Activity关闭时
	 */
	public void onFinish();
}
