package com.telreto.notify;

import android.content.Context;
import android.content.Intent;

import com.telreto.bean.AdServer;
import com.telreto.bean.NotifyParam;
import com.telreto.service.AdService;
import com.telreto.util.HttpUtil;
import com.telreto.util.MyLogger;
import com.telreto.util.StringUtils;

public class Notifier {
	public final static String TAG = "Notifier";
	private AdServer adServer;
	private Context context;

	public Notifier(Context context, AdServer adServer) {
		this.adServer = adServer;
		this.context = context;
	}

	/**
	 * httpUtils通知
	 * 
	 * @param url
	 */
	public void notifyServer(String url, NotifyParam params) {
		HttpUtil.getInstance(context).post(context, url,
				params.toJson());
	}

	/**
	 * 点击通知
	 */
	public void clickNotify() {
		MyLogger.jLog().d("------点击通知------");
		NotifyParam params = new NotifyParam(context, adServer.getId());
		params.setRequestId(adServer.getRequestId());
		notifyServer(adServer.getAdvert().getMonitorClickURL(), params);
	}

	/**
	 * 曝光通知
	 */
	public void exposeNotify() {
		MyLogger.jLog().d("------曝光通知------");
		NotifyParam params = new NotifyParam(context, adServer.getId());
		params.setRequestId(adServer.getRequestId());
		notifyServer(adServer.getAdvert().getMonitorExposeURL(), params);
	}

	/**
	 * 开启服务
	 */
	public void startAdService() {
		if (adServer == null) {
			throw new NullPointerException("adServer is null");
		} else {
			Intent intent = new Intent(context, AdService.class);
			if (StringUtils.isEmpty(adServer.getAdvert().getFileURL())) {// 级联--广告
				intent.putExtra("type", AdService.SHOW_ADVERT);
			} else {// 级联--下载对应的app
				intent.putExtra("type", AdService.START_DOWNLOAD);
			}
			intent.putExtra("adServer", adServer);
			context.startService(intent);
		}

	}

}
