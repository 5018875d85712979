package com.telreto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telreto.service.AppMonitorService;

/**
 * Starts the app monitor. Registered for BOOT_COMPLETED, so monitoring resumes after a reboot.
 */
public class AppMonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startMonitorService(context, AppMonitorService.TYPE_MONITOR_START);
	}

	/**
	 * @param type AppMonitorService.TYPE_MONITOR_START 或 TYPE_MONITOR_STOP
	 */
	public static void startMonitorService(Context context, int type) {
		Intent intent = new Intent(context, AppMonitorService.class);
		intent.putExtra(AppMonitorService.TYPE, type);
		context.startService(intent);
	}
}
