/*
 * Holds the process-wide list of directory observers and starts or stops them as a group. Callers
 * Attach observers, set the state to 0 or 1, then call Notify to apply it to every attached
 * observer. RemoveAll stops each observer before dropping it. Every method locks the same
 * instance, so attaching, removing and notifying never interleave.
 */
package com.telreto.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理所有截图目录监控，进程内唯一
 */
public class ScreenshotSubject {

	private static ScreenshotSubject screenshotSubject;
	private List<ScreenshotObserver> observers = new ArrayList<ScreenshotObserver>();
	/**
	 * Defaults to 0, so Notify before any setSubjectState starts watching; any value other than 0
	 * or 1 makes Notify do nothing.
	 */
	private int subjectState;

	private ScreenshotSubject() {
	}

	public static synchronized ScreenshotSubject getScreenshotSubject() {
		if (screenshotSubject == null) {
			screenshotSubject = new ScreenshotSubject();
		}
		return screenshotSubject;
	}

	public synchronized void Attach(ScreenshotObserver observer) {
		observers.add(observer);
	}

	/**
	 * 停止并移除所有监控
	 */
	public synchronized void RemoveAll() {
		for (ScreenshotObserver observer : observers) {
			observer.stopWatching();
		}
		observers.clear();
	}

	/**
	 * @param subjectState 0 开始监控，1 停止监控
	 */
	public synchronized void setSubjectState(int subjectState) {
		this.subjectState = subjectState;
	}

	/**
	 * Affects only observers attached so far; one attached later stays idle until the next Notify.
	 */
	public synchronized void Notify() {
		for (ScreenshotObserver observer : observers) {
			if (subjectState == 0) {
				observer.startWatching();
			} else if (subjectState == 1) {
				observer.stopWatching();
			}
		}
	}
}
