/*
 * Base for ad controllers bound to one Activity and ad space. obtainAd posts an AdClient
 * describing the space to the ad server and turns a successful reply into an AdServer.
 * ShowAsyncTask runs that request off the main thread and hands any ad to the subclass's
 * showServerAd on the main thread. A failed request, an unsuccessful reply or a reply with no
 * advert all end as null, so nothing is shown.
 */
package com.telreto.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telreto.bean.AdClient;
import com.telreto.bean.AdServer;
import com.telreto.bean.AdStyle;
import com.telreto.bean.ResultBean;
import com.telreto.constant.Urls;
import com.telreto.view.AdView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告管理者基类：向广告服务器请求广告，由子类负责展示
 */
public abstract class AdManager {
	// 默认自动刷新间隔（毫秒）
	private static final int DEFAULT_REFRESH_DURATION = 30000;

	protected Activity ac;
	protected String spaceId;
	// 子类在广告展示时发送12，关闭时发送13
	protected Handler mHandler = new Handler(Looper.getMainLooper());
	protected AdStyle adStyle;

	public AdManager(Activity ac, String spaceId) {
		this.ac = ac;
		this.spaceId = spaceId;
	}

	/**
	 * 请求并显示广告
	 */
	public abstract void showAd();

	/**
	 * 显示服务器返回的广告，在主线程调用
	 */
	abstract void showServerAd(AdServer result, AdConfig config);

	/**
	 * 同步向服务器请求一条广告
	 * 
	 * @return 广告，请求失败或没有广告时为null
	 */
	AdServer obtainAd() {
		// Blocks on the network, so it must stay off the main thread; ShowAsyncTask calls it from
		// doInBackground.
		AdClient client = AdClient.createInstance(ac);
		client.setSpaceId(spaceId);
		client.setId(AdClient.autoGenerateId());
		try {
			// postSync returns null on any failure, and ResultUtil turns null into an unsuccessful
			// bean, so the check below also covers network errors.
			String result = HttpUtil.getInstance(ac).postSync(ac,
					Urls.HOST + Urls.AD_REQ_URL,
					new JSONObject(new Gson().toJson(client)));
			ResultBean bean = ResultUtil.getResult(result);
			if (!bean.isSuccess()) {
				return null;
			}
			AdServer adServer = new Gson().fromJson(bean.getData(), AdServer.class);
			// The advert check also rejects replies that parsed but carry no ad.
			if (adServer == null || adServer.getAdvert() == null) {
				return null;
			}
			return adServer;
		} catch (JSONException e) {
			MyLogger.jLog().d(e);
			return null;
		} catch (JsonParseException e) {
			MyLogger.jLog().d(e);
			return null;
		}
	}

	/**
	 * 服务器没有返回样式时使用的默认样式
	 */
	protected AdStyle createDefaultStyle() {
		AdStyle style = new AdStyle();
		// 30000 ms, so an ad without a server style refreshes every 30 seconds wherever the
		// subclass applies this value.
		style.setAutoRefreshDuration(DEFAULT_REFRESH_DURATION);
		return style;
	}

	/**
	 * The lifecycle hooks are empty defaults; subclasses override only the ones they need.
	 */
	public void closeAd() {
	}

	public void stop() {
	}

	public void reStart() {
	}

	public void closeResource() {
	}

	/**
	 * 广告展示配置
	 */
	public static class AdConfig {
		private AdView.AdType adType;
		private boolean anim;

		public AdConfig(AdView.AdType adType) {
			// Animation is on unless the caller passes false.
			this(adType, true);
		}

		public AdConfig(AdView.AdType adType, boolean anim) {
			this.adType = adType;
			this.anim = anim;
		}

		public AdView.AdType getAdType() {
			return adType;
		}

		public boolean isAnim() {
			return anim;
		}
	}

	/**
	 * 后台请求广告，成功后在主线程显示
	 */
	class ShowAsyncTask extends AsyncTask<String, Void, AdServer> {
		private AdConfig config;

		public ShowAsyncTask(AdConfig config) {
			this.config = config;
		}

		/**
		 * 广告视图由子类自己持有，这里只取配置
		 */
		public ShowAsyncTask(AdConfig config, AdView adView) {
			this(config);
		}

		@Override
		protected AdServer doInBackground(String... params) {
			return obtainAd();
		}

		@Override
		protected void onPostExecute(AdServer result) {
			// onPostExecute runs on the main thread, and showServerAd is only reached with a
			// non-null ad.
			if (result != null) {
				showServerAd(result, config);
			}
		}
	}
}
