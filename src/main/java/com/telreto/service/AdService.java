package com.telreto.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.telreto.AdActivity;
import com.telreto.bean.AdClient;
import com.telreto.bean.AdServer;
import com.telreto.bean.AppInfo;
import com.telreto.bean.DbApp;
import com.telreto.bean.NotifyParam;
import com.telreto.dao.DbAppDao;
import com.telreto.exception.FileIncompleteException;
import com.telreto.exception.NetworkDataException;
import com.telreto.manager.AppManager;
import com.telreto.net.tsz.afinal.http.AjaxCallBack;
import com.telreto.net.tsz.afinal.http.HttpHandler;
import com.telreto.notify.PointNotifier;
import com.telreto.util.HttpUtil;
import com.telreto.util.MD5;
import com.telreto.util.MyLogger;
import com.telreto.util.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdService extends Service {
	private boolean downloading = false;
	private HttpHandler<File> downloadHandler;
	public static final String DOWNLOAD_DIR = "com.telreto.download";
	private String downloadDir;
	private NotificationManager notificationManager;
	private int notificationId;
	private HttpUtil httpUtil;
	private AppManager appManager;

	/**
	 * type
	 */
	public static final int START_DOWNLOAD = 1;
	public static final int STOP_DOWNLOAD = 2;
	public static final int SHOW_ADVERT = 3;

	/************************** app状态 *********************************/
	public static enum AppState {// app状态类型

		STATE_DOWNLOAD(1), STATE_INSTALLED(2), STATE_DOWNLOADING(3);

		private int value;

		private AppState(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		initParams();
	}

	private void initParams() {
		httpUtil = HttpUtil.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		appManager = AppManager.getInstance(this);

		File f = getCacheFile(DOWNLOAD_DIR);// 下载目录文件夹
		if (!f.exists()) {
			f.mkdirs();
		}

		downloadDir = f.getAbsolutePath();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLogger.jLog().d("adservice onStartCommand");

		if (intent != null) {
			intent.getSerializableExtra("uMJpK6hDkTmz");
			int type = intent.getIntExtra("type", -1);

			AdServer adServer = (AdServer) intent.getSerializableExtra("adServer");
			switch (type) {
			case START_DOWNLOAD:
				downloadAPK(adServer);
				break;
			case STOP_DOWNLOAD:
				stopDownload(adServer);
				break;
			case SHOW_ADVERT:
				startAdActivity(adServer);
				break;
			default:
				break;
			}

		}

		flags = START_STICKY;
		return super.onStartCommand(intent, flags, startId);
	}

	private void stopDownload(AdServer adServer) {
		if (downloadHandler != null) {
			downloadHandler.stop();
		}

	}

	public void startAdActivity(AdServer adServer) {
		Intent intent = new Intent(this, AdActivity.class);
		intent.putExtra("adServer", adServer);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLogger.jLog().d("AdService onDestroy");
		restartSelf();
	}

	private void restartSelf() {// 杀死之后自己重启
		Intent intent = new Intent(this, AdService.class);
		startService(intent);
	}

	/**
	 * 下载apk
	 * 
	 * @param adServer
	 */
	public void downloadAPK(AdServer adServer) {
		if (adServer == null)
			return;
		if (downloading) {// 正在下载
			sendActionBroadcast(adServer.getAdvert().getFileURL(), "com.telreto.ongoingtask");
			return;
		}

		String fileUrl = adServer.getAdvert().getFileURL();
		if (StringUtils.isEmpty(fileUrl)) {
			throw new RuntimeException("fileUrl为空！");
		}

		if (!isApkUrl(adServer)) {// 不是APK下载链接
			sendActionBroadcast(fileUrl, "com.telreto.error");
			return;
		}

		final String apkName = getApkName(adServer);
		String saveDir = downloadDir + File.separator + apkName;

		// 创建通知
		int id;
		if (notificationId >= Integer.MAX_VALUE) {
			id = 0;
		} else {
			id = ++notificationId;
		}

		MyAjaxCallBack ajaxCallBack = new MyAjaxCallBack(adServer, id);

		MyLogger.jLog().d("adservice" + notificationId);
		downloadHandler = httpUtil.download(fileUrl, saveDir, ajaxCallBack);

	}

	/**
	 * 获取下载的apk名
	 * 
	 * @return
	 */
	private String getApkName(AdServer adServer) {
		String appName = adServer.getAdvert().getAppName();
		String fileUrl = adServer.getAdvert().getFileURL();
		String id = adServer.getAdvert().getId();
		if (StringUtils.isEmpty(appName)) {
			appName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
		}

		if (!StringUtils.isEmpty(id)) {
			String md5 = MD5.getMD5(id + appName);
			appName = md5 + ".apk";// 网络生成的唯一app名字
		}
		MyLogger.jLog().d("apk下载名字：" + appName);
		return appName;
	}

	/**
	 * 判断是否为apk
	 * 
	 * @param adServer
	 * @return
	 */
	private boolean isApkUrl(AdServer adServer) {
		String fileUrl = adServer.getAdvert().getFileURL();
		fileUrl = fileUrl.trim().toLowerCase(Locale.CHINA);
		if (fileUrl.endsWith(".apk")) {
			return true;
		}
		return false;
	}

	/**
	 * 获得缓存目录
	 * 
	 * @param uniqueName
	 * @return
	 */
	private File getCacheFile(String uniqueName) {
		final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getExternalCacheDir()
				.getPath() : getCacheDir().getPath();
		return new File(cachePath + File.separator + uniqueName);

	}

	/**
	 * 开启应用监听服务
	 */
	public void startMonitorService(int type) {
		Intent intent = new Intent(this, AppMonitorService.class);
		intent.putExtra("type", type);
		startService(intent);
	}

	/**
	 * 
	 * @param downUrl
	 * @param action
	 */
	private void sendActionBroadcast(String downUrl, String action) {
		Intent intent = new Intent(action);
		intent.putExtra("url", downUrl);
		sendBroadcast(intent);
	}

	class MyAjaxCallBack extends AjaxCallBack {
		private NotificationCompat.Builder notificationBuilder;
		private int notificationId;
		private AdServer adServer;

		public MyAjaxCallBack(AdServer adServer, int notificationId) {
			this.notificationId = notificationId;
			this.adServer = adServer;
		}

		@Override
		public void onLoading(long count, long current) {
			float percent = updateProgressNotification(count, current);
			showProgress(percent);
		}

		/**
		 * 发送进度广播
		 * 
		 * @param percent
		 */
		private void showProgress(float percent) {
			Intent intent = new Intent("com.telreto.downloading");
			intent.putExtra("percent", percent);
			String url = adServer.getAdvert().getFileURL();
			intent.putExtra("url", url);
			sendBroadcast(intent);
		}

		/**
		 * 更新通知 ——更新进度
		 * 
		 * @param count
		 * @param current
		 * @return
		 */
		private float updateProgressNotification(long count, long current) {
			float percent = (float) current / count * 100;
			PendingIntent pendingintent = PendingIntent.getActivity(AdService.this, 0, new Intent(),
					PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setProgress((int) count, (int) current, false);
			notificationBuilder.setContentText(String.format("%.2f", percent) + "%");
			notificationBuilder.setContentIntent(pendingintent);
			Notification notification = notificationBuilder.build();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notificationManager.notify(notificationId, notification);
			return percent;
		}

		@Override
		public void onStart() {
			sendActionBroadcast(adServer.getAdvert().getFileURL(), "com.telreto.start");
			downloading = true;
			String notificationTitle;
			if (StringUtils.isEmpty(adServer.getAdvert().getAppName())) {// app名字为空
				notificationTitle = getApkName(adServer);
			} else {
				notificationTitle = adServer.getAdvert().getAppName();
			}
			showStartNotification(notificationTitle);

		}

		/**
		 * 等待通知
		 * 
		 * @param title
		 */
		private void showStartNotification(String title) {
			PendingIntent pendingintent = PendingIntent.getActivity(AdService.this, 0, new Intent(),
					PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder = new NotificationCompat.Builder(AdService.this).setContentTitle(title)
					.setSmallIcon(android.R.drawable.stat_sys_download).setContentText("loading...")
					.setContentIntent(pendingintent);
			Notification notification = notificationBuilder.build();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notificationManager.notify(notificationId, notification);
		}

		@Override
		public void onSuccess(Object t) {
			handleDownloadedFile((File) t);
		}

		/**
		 * 处理下载的文件
		 * 
		 * @param f
		 */
		public void handleDownloadedFile(File f) {
			if (f == null) {// 如果成功则为文件
				cancelNotification();
				sendActionBroadcast(adServer.getAdvert().getFileURL(), "com.telreto.error");
				return;
			}

			MyLogger.jLog().d("onSuccess" + f.toString());
			try {
				appManager.installAPK(f);// 安装apk
			} catch (Exception e) {
				e.printStackTrace();
				cancelNotification();
				sendActionBroadcast(adServer.getAdvert().getFileURL(), "com.telreto.error");
				return;
			}

			sendActionBroadcast(adServer.getAdvert().getFileURL(), "com.telreto.downloaded");// 下载完毕--未安装

			notifyDownloaded();

			AppInfo appInfo = appManager.getAppInfoByAPKFile(f);
			DbApp dbApp = buildDbApp(f, appInfo);
			DbAppDao dao = new DbAppDao(AdService.this);
			dao.deleteAllByPackageName(dbApp.getPackageName());// 先删除数据库之前的数据
			dao.save(dbApp);
			cancelNotification();
			startMonitorService(AppMonitorService.TYPE_MONITOR_START);
		}

		/**
		 * 构建数据库实例
		 * 
		 * @return
		 */
		private DbApp buildDbApp(File f, AppInfo appInfo) {
			DbApp dbApp = new DbApp();
			dbApp.setId(AdClient.autoGenerateId());
			dbApp.setTradeId(adServer.getId());
			dbApp.setRequestId(adServer.getRequestId());
			dbApp.setFileURL(adServer.getAdvert().getFileURL());
			dbApp.setInstalledURL(adServer.getAdvert().getMonitorInstalledAppURL());
			dbApp.setUninstalledURL(adServer.getAdvert().getMonitorUninstalledAppURL());
			dbApp.setActivatedAppURL(adServer.getAdvert().getMonitorActivatedAppURL());
			dbApp.setAppName(appInfo.getName());
			dbApp.setInstallPath(f.getAbsolutePath());
			dbApp.setPackageName(appInfo.getPakageName());
			dbApp.setOnceActivate(false);
			dbApp.setDownloadDate(new Date());// 下载或者安装时间
			dbApp.setState(AppState.STATE_DOWNLOAD.value);
			return dbApp;
		}

		@Override
		public void onFailure(Throwable t, int errorNo, String strMsg) {
			cancelNotification();

			if (t instanceof FileIncompleteException) {// 文件不完整重新下载
				downloadAPK(adServer);
			} else if (t instanceof NetworkDataException) {// 数据大小不正确重新下载
				downloadAPK(adServer);
			} else {
				sendActionBroadcast(adServer.getAdvert().getFileURL(), "com.telreto.error");
			}

			t.printStackTrace();

		}

		/**
		 * 取消通知
		 */
		private void cancelNotification() {
			notificationManager.cancel(notificationId);
			downloading = false;
		}

		/**
		 * 通知服务器app完成下载
		 */
		private void notifyDownloaded() {
			String downloadedURL = adServer.getAdvert().getMonitorDownloadedURL();
			MyLogger.jLog().d("downloadedURL = " + downloadedURL);
			if (StringUtils.isEmpty(downloadedURL)) {
				return;
			}
			NotifyParam params = new NotifyParam(AdService.this, adServer.getId());
			params.setRequestId(adServer.getRequestId());
			PointNotifier notifier = new PointNotifier(AdService.this, params);
			notifier.notifyServer(downloadedURL);
		}

	}

	/**
	 * 该服务是否正在运行
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRunning(Context context) {
		ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().equals(AdService.class.getName())) {
				return true;
			}
		}
		return false;
	}

}
