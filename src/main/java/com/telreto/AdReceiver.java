/*
 * Reacts to system package add, remove and replace broadcasts by looking up the package name among
 * stored DbApp records. For an added package it rebroadcasts the app's file URL under
 * ACTION_INSTALLED, reports the install to the record's installed URL, and saves the record as
 * installed with the current date. For a removed package it rebroadcasts under ACTION_UNINSTALLED,
 * reports to the uninstalled URL and deletes the stored install file. Packages with no record, and
 * replacements, are only logged.
 */
package com.telreto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telreto.bean.DbApp;
import com.telreto.bean.NotifyParam;
import com.telreto.dao.DbAppDao;
import com.telreto.notify.PointNotifier;
import com.telreto.service.AdService;
import com.telreto.util.MyLogger;
import com.telreto.util.StringUtils;

import java.io.File;
import java.util.Date;

/**
 * 安装程序广播接受者
 */
public class AdReceiver extends BroadcastReceiver {

	/**
	 * @category 接收广播消息
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// An intent without an action returns before the database helper is created.
		if (StringUtils.isEmpty(action))
			return;
		DbAppDao dao = new DbAppDao(context);
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			MyLogger.jLog().d("<<-接收到安装广播->>");
			// Package broadcasts carry a URI of the form package:name, so the scheme-specific part
			// is the bare package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			MyLogger.jLog().d("安装了:" + packageName + "包名的程序");
			DbApp app = dao.findAppByPackageName(packageName);
			if (app != null) {
				broadcastUrl(context, app.getFileURL(), BaseActivity.ACTION_INSTALLED);// 广播通知
				notifyInstallServer(context, app);// 通知服务器
				app.setState(AdService.AppState.STATE_INSTALLED.value());
				app.setInstalledDate(new Date());
				// Only the install branch writes the record back to the database.
				dao.update(app);
			}
		}
		if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			MyLogger.jLog().d("<<-接收到卸载广播->>");
			String packageName = intent.getData().getSchemeSpecificPart();
			MyLogger.jLog().d("卸载了:" + packageName + "包名的程序");
			DbApp app = dao.findAppByPackageName(packageName);
			if (app != null) {
				broadcastUrl(context, app.getFileURL(), BaseActivity.ACTION_UNINSTALLED);// 广播通知
				notifyUninstallServer(context, app);// 通知服务器
				deleteInstallFile(app.getInstallPath());// 删除安装包
			}
		}
		if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			MyLogger.jLog().d("<<-接受到覆盖安装->>");
			String packageName = intent.getData().getSchemeSpecificPart();
			MyLogger.jLog().d("覆盖安装了:" + packageName + "包名的程序");
		}
	}

	/**
	 * @category 发送广播url通知
	 * @param context
	 * @param uri
	 * @param action
	 */
	private void broadcastUrl(Context context, final String uri, String action) {
		Intent receiverIntent = new Intent(action);
		// Receivers such as HttpActivity's AdServiceReceiver read this url extra to tell which
		// download the event belongs to.
		receiverIntent.putExtra("url", uri);
		context.sendBroadcast(receiverIntent);
	}

	/**
	 * @category 安装完成通知服务器
	 * @param context
	 * @param app
	 */
	private void notifyInstallServer(Context context, DbApp app) {
		// Both server notifications send the trade id and request id stored with the app record;
		// only the target URL differs.
		NotifyParam params = new NotifyParam(context, app.getTradeId());
		params.setRequestId(app.getRequestId());
		PointNotifier notifier = new PointNotifier(context, params);
		notifier.notifyServer(app.getInstalledURL());
	}

	/**
	 * @category 删除安装程序
	 */
	private void deleteInstallFile(String installPath) {
		if (StringUtils.isEmpty(installPath))
			return;
		File file = new File(installPath);
		// Missing paths and directories are skipped, and the result of delete is not checked.
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	/**
	 * @category 卸载时通知后台记录
	 * @param context
	 * @param app
	 */
	private void notifyUninstallServer(Context context, DbApp app) {
		NotifyParam params = new NotifyParam(context, app.getTradeId());
		params.setRequestId(app.getRequestId());
		PointNotifier notifier = new PointNotifier(context, params);
		notifier.notifyServer(app.getUninstalledURL());
	}

}
