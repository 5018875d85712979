package com.telreto;

/**
 * 下载过程中的监听
 */
public interface AdServiceListener {

	/**
	 * @category 开始下载
	 * @param uri
	 */
	public void onBeginDownload(final String uri);

	/**
	 * @category 正在执行任务
	 * @param uri
	 */
	public void onGoingTask(final String uri);

	/**
	 * @category 下载出错
	 * @param uri
	 */
	public void onError(final String uri);

	/**
	 * @category 正在下载
	 * @param uri
	 * @param fraction
	 */
	public void onDownloading(final String uri, final float fraction);

	/**
	 * @category 下载完成
	 * @param uri
	 */
	public void onDownloadFinish(final String uri);

	/**
	 * @category 安装完成
	 * @param uri
	 */
	public void onInstalledFinish(final String uri);

	/**
	 * @category 卸载完成
	 * @param uri
	 */
	public void onUninstalledFinish(final String uri);

}
