package com.telreto.service;

/**
 * 截图监控回调
 */
public interface ScreenshotImpl {

	/**
	 * 任务应用是否正在运行
	 */
	boolean isTaskApplication();

	/**
	 * 任务应用运行时监控目录下产生了新文件或目录
	 * @param path 新文件或目录的完整路径
	 */
	void success(String path);

	/**
	 * 监控目录下产生了新文件或目录，但任务应用不在运行
	 * @param type 事件类型
	 */
	void failed(int type);
}
