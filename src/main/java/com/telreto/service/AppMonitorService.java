package com.telreto.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telreto.bean.ActiveNotifyParam;
import com.telreto.bean.DbApp;
import com.telreto.dao.DbAppDao;
import com.telreto.manager.AppManager;
import com.telreto.notify.PointNotifier;
import com.telreto.util.DateUtil;
import com.telreto.util.MyLogger;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppMonitorService extends Service {
	private boolean monitoring = true;
	private Object lock = new Object();
	private Timer timer;
	private final static String timerName = "monitorService_timer";
	private static final int timerPeriod = 1 * 60 * 1000 * 2;// 监测周期
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private DbAppDao dbAppDao;

	/**
	 * type
	 */
	public static final String TYPE = "type";
	public static final int TYPE_MONITOR_START = 1;
	public static final int TYPE_MONITOR_STOP = 2;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		MyLogger.jLog().d("oncreate");
		initParams();
	}

	private void initParams() {
		dbAppDao = new DbAppDao(this);
		timer = new Timer(timerName);
		timer.schedule(new MyTimerTask(), timerPeriod, timerPeriod);
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			if (monitoring) {
				List<DbApp> dbAppList = dbAppDao.findAllApps();
				for (DbApp dbApp : dbAppList) {
					if (!AppManager.isAppRunning(AppMonitorService.this, dbApp.getPackageName())) {// 没有运行
						MyLogger.jLog().d("该应用没有在运行 = " + dbApp.getPackageName());
						continue;
					}
					if (!dbApp.isOnceActivate()) {// 之前没有激活过的（通知服务器激活）
						Runnable r = new OpenNotifyRunnable(dbApp, true);
						executor.execute(r);
						MyLogger.jLog().d("激活");
					} else {// 之前已经激活
						Date lastOpenDate = dbApp.getLastOpenTime();
						if (DateUtil.isNextDay(lastOpenDate)) {
							Runnable r = new OpenNotifyRunnable(dbApp, false);
							executor.execute(r);
						}
					}
				}

			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MyLogger.jLog().d("onStartCommand");
		if (intent == null)
			return START_STICKY_COMPATIBILITY;
		synchronized (lock) {
			int type = intent.getIntExtra(TYPE, 0);
			switch (type) {
			case TYPE_MONITOR_START:
				monitoring = true;
				break;
			case TYPE_MONITOR_STOP:
				monitoring = false;
				break;
			default:
				break;
			}

		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		close();
		releaseResources();
	}

	/**
	 * 关闭服务
	 */
	private void close() {
		timer.cancel();
		timer = null;
	}

	/**
	 * 释放资源
	 */
	private void releaseResources() {
	}

	class OpenNotifyRunnable implements Runnable {
		DbApp dbApp;
		boolean firstOpen;

		public OpenNotifyRunnable(DbApp dbApp, boolean firstOpen) {
			this.dbApp = dbApp;
			this.firstOpen = firstOpen;
		}

		@Override
		public void run() {
			if (dbApp == null)
				return;
			notifyActivation();
		}

		private void notifyActivation() {
			ActiveNotifyParam notifyParam = new ActiveNotifyParam(AppMonitorService.this, dbApp.getTradeId());
			notifyParam.setRequestId(dbApp.getRequestId());
			notifyParam.setFirstOpenTime(dbApp.getFirstOpenTime() == null ? new Date().getTime() / 1000 : dbApp.getFirstOpenTime().getTime() / 1000);
			PointNotifier notifier = new PointNotifier(AppMonitorService.this, notifyParam);
			notifier.setOnNotifyListener(new PointNotifier.OnNotifyListener() {

				@Override
				public void OnNotify(boolean isSuccess, String msg) {
					if (isSuccess) {// 服务器端验证成功，才更新last和first
						Date currentDate = new Date();
						if (firstOpen) {
							dbApp.setFirstOpenTime(currentDate);// 更新首次打开日期
							dbApp.setOnceActivate(true);// 该应用激活
						}
						dbApp.setLastOpenTime(currentDate);// 设置上一次打开日期
						dbAppDao.update(dbApp);
					}
				}
			});
			notifier.notifyServer(dbApp.getActivatedAppURL());
		}

	}

}
