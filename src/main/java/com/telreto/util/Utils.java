/*
 * Compares the running platform's SDK level with a fixed release.
 */
package com.telreto.util;

import android.os.Build;

public class Utils {

	/**
	 * SDK 11 (Honeycomb) 及以上
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
