package com.telreto;

/**
 * 网络状态监听
 */
public interface OnNetworkListener {

	/**
	 * @category 当网络状态变化时调用此接口
	 * @param network
	 */
	public void OnChange(String network);

}
