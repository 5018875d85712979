/*
 * Stores and reads strings in the private SharedPreferences file named style; a missing key reads
 * back as an empty string.
 */
package com.telreto.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	private static final String PREFS_FILE_NAME = "style";
	public static final String DEFAULT_KEY = "config";

	/**
	 * 获取数据
	 */
	public static String getData(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_FILE_NAME, Context.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	/**
	 * 写入数据
	 */
	public static void putData(Context context, String key, String data) {

		// Returns early when the context is null or StringUtils reports the key or data empty, so
		// nothing is written then.
		if (context == null || StringUtils.isEmpty(key)
				|| StringUtils.isEmpty(data)) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, data);
		editor.commit();
	}
}
