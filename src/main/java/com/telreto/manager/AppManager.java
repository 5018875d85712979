/*
 * Wraps PackageManager and ActivityManager queries for the host app. The instance methods read the
 * host app's or an APK file's name, package and version into an AppInfo, and start the installer
 * or a package's launch activity. They use the context stored by getInstance, so getInstance must
 * run first. The two static checks take their own context and report whether a package is
 * installed or has a running process. Unknown packages lead to unset fields, a no-op or false, not
 * an exception.
 */
package com.telreto.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.telreto.bean.AppInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 应用管理：当前应用信息、APK 信息、安装、打开，以及应用是否已安装、是否在运行
 */
public class AppManager {

	/**
	 * Shared by all callers; its context field is overwritten on every getInstance call.
	 */
	private static AppManager instance;

	private Context context;

	private AppManager() {
	}

	/**
	 * 单例，每次调用都换成传入 context 的 ApplicationContext
	 */
	public static synchronized AppManager getInstance(Context context) {
		if (instance == null) {
			instance = new AppManager();
		}
		// The application context lives as long as the process, so the singleton never keeps a
		// caller's Activity alive; the latest caller's context is the one used.
		instance.context = context.getApplicationContext();
		return instance;
	}

	/**
	 * 当前(宿主)应用的名称、包名和版本名
	 */
	public AppInfo getAppInfo() {
		PackageManager pm = context.getPackageManager();
		AppInfo appInfo = new AppInfo();
		// loadLabel falls back to the package name when the app declares no label.
		appInfo.setName(context.getApplicationInfo().loadLabel(pm).toString());
		appInfo.setPakageName(context.getPackageName());
		try {
			// The host package is always installed, so this lookup should not fail; if it does,
			// the version name stays unset.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			appInfo.setVersionName(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo;
	}

	/**
	 * APK 文件的应用名称和包名。文件无法解析时返回的 AppInfo 各字段为 null
	 */
	public AppInfo getAppInfoByAPKFile(File file) {
		PackageManager pm = context.getPackageManager();
		String path = file.getAbsolutePath();
		AppInfo appInfo = new AppInfo();
		// Parses the archive without installing it; null means the file could not be parsed, and
		// the caller gets an AppInfo with every field unset.
		PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
		if (pi == null) {
			return appInfo;
		}
		ApplicationInfo ai = pi.applicationInfo;
		// 未安装的 APK 要指定资源路径才能读到应用名称
		ai.sourceDir = path;
		ai.publicSourceDir = path;
		appInfo.setName(ai.loadLabel(pm).toString());
		appInfo.setPakageName(pi.packageName);
		appInfo.setVersionName(pi.versionName);
		return appInfo;
	}

	/**
	 * 启动系统安装界面
	 */
	public void installAPK(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Needed because the application context is not an Activity and has no task to start the
		// installer in.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 打开应用；该包没有启动界面时什么也不做
	 */
	public void openApp(String packageName) {
		// Null when the package is not installed or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for unknown packages, so reaching the
			// next line means the package is installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 是否有该包的进程在运行
	 */
	public static boolean isAppRunning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// getRunningAppProcesses returns null when it has no processes to report.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Matches a process named exactly after the package, or any process whose pkgList
			// contains it; pkgList can be null, hence the guard.
			if (packageName.equals(info.processName)
					|| (info.pkgList != null && Arrays.asList(info.pkgList).contains(packageName))) {
				return true;
			}
		}
		return false;
	}
}
