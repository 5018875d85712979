/*
 * One shared logger that turns any object into text and writes it at debug level.
 */
package com.telreto.util;

import android.util.Log;

/**
 * 日志工具：所有日志以 "telreto" 为标签写到 android.util.Log.d
 */
public class MyLogger {

	private static final String TAG = "telreto";

	private static MyLogger logger = new MyLogger();

	private MyLogger() {
	}

	public static MyLogger jLog() {
		return logger;
	}

	public void d(Object o) {
		// String.valueOf logs a null argument as "null" and an exception through its toString.
		Log.d(TAG, String.valueOf(o));
	}
}
