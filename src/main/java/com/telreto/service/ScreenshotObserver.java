/*
 * Watches one directory for CREATE events and hands each named new entry to a ScreenshotImpl
 * callback. The callback picks success with the full path or failed with the event code.
 */
package com.telreto.service;

import android.os.FileObserver;

import com.telreto.util.MyLogger;

/**
 * 监控指定目录下新建的文件和目录
 */
public class ScreenshotObserver extends FileObserver {

	private String path;
	private ScreenshotImpl screenshotImpl;
	private ScreenshotSubject screenshotSubject;

	public ScreenshotObserver(String path) {
		super(path, FileObserver.CREATE);
		this.path = path;
	}

	public void setScreenshotImpl(ScreenshotImpl screenshotImpl) {
		this.screenshotImpl = screenshotImpl;
	}

	public void setScreenshotSubject(ScreenshotSubject screenshotSubject) {
		this.screenshotSubject = screenshotSubject;
	}

	@Override
	public void onEvent(int event, String name) {
		// Events without a file name carry no path to report.
		if (name == null) {
			return;
		}
		// Masks off flag bits outside ALL_EVENTS, such as IN_ISDIR for a new directory, so failed
		// gets the plain event code.
		event = event & FileObserver.ALL_EVENTS;
		MyLogger.jLog().d("screenshot event " + event + " " + path + "/" + name);
		// FileObserver calls onEvent on its own background thread, and setScreenshotImpl must have
		// run before watching starts.
		if (screenshotImpl.isTaskApplication()) {
			screenshotImpl.success(path + "/" + name);
		} else {
			screenshotImpl.failed(event);
		}
	}
}
