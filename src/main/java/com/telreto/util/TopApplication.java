/*
 * Checks whether the usage-stats app op is allowed for this app's own uid and package.
 */
package com.telreto.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public class TopApplication {

	/**
	 * 是否已获得"查看应用使用情况"权限（OPSTR_GET_USAGE_STATS 为 MODE_ALLOWED）。SDK 21 以下恒为 true
	 */
	public static boolean isGetPermissions(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return true;
		}
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				context.getApplicationInfo().uid, context.getPackageName());
		// checkOpNoThrow reports problems as a mode instead of throwing; MODE_DEFAULT, where the
		// user made no choice, counts as not granted here.
		return mode == AppOpsManager.MODE_ALLOWED;
	}
}
