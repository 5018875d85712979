/*
 * Base activity for screens that load data over HTTP and follow download progress broadcasts.
 * initParameter, run from BaseActivity.onCreate, records whether a network is available and
 * creates the FinalHttp client. onCreate then either calls the subclass's onRequest or shows a
 * no-network hint, and registers two receivers that onDestroy unregisters. The post overloads all
 * lead to one that sends the JSON body under the requestParams key and routes results to onSuccess
 * or onFailure. A network receiver retries the request when connectivity returns, and an ad
 * service receiver passes download, install and uninstall broadcasts to an AdServiceListener.
 */
package com.telreto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import com.telreto.net.tsz.afinal.FinalHttp;
import com.telreto.net.tsz.afinal.http.AjaxCallBack;
import com.telreto.net.tsz.afinal.http.AjaxParams;
import com.telreto.util.HttpUtil;
import com.telreto.util.MyLogger;

import org.json.JSONObject;

/**
 * Http请求类
 */
public abstract class HttpActivity extends BaseActivity {

	protected FinalHttp finalHttp;

	protected final static String KEY_PARAM = "requestParams";
	protected final static String KEY_FILE_PARAM = "file";

	/**
	 * Starts true but initParameter overwrites it with the real network state before onCreate
	 * reads it.
	 */
	protected boolean isConnect = true;// 网络连通判断
	/**
	 * Cleared after the first successful response, so later refresh calls do nothing.
	 */
	protected boolean isOpenRefresh = true;// 是否开放刷新接口

	private AdServiceReceiver adServiceReceiver;
	private NetworkReceiver networkReceiver;

	private AdServiceListener adServiceListener;
	private OnNetworkListener networkListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isConnect already holds the value from initParameter, which ran inside super.onCreate.
		if (isConnect) {
			onRequest();
		} else {
			showErrorHint("暂无网络，请链接网络");
		}
		registerReceivers();
	}

	/**
	 * @category 注册广播
	 */
	private void registerReceivers() {
		registerAdServiceReceiver();
		registerNetworkReceiver();
	}

	/**
	 * @category 添加广播接收广告进度
	 */
	private void registerAdServiceReceiver() {
		adServiceReceiver = new AdServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DOWNLOADED);
		filter.addAction(ACTION_INSTALLED);
		filter.addAction(ACTION_DOWNLOADING);
		filter.addAction(ACTION_UNINSTALLED);
		filter.addAction(ACTION_DOWNLOAD_ERROR);
		filter.addAction(ACTION_START);
		filter.addAction(ACTION_ONGOINGTASK);
		// Registered at runtime, so these events only arrive between onCreate and onDestroy.
		registerReceiver(adServiceReceiver, filter);
	}

	/**
	 * @category 注册网络情况接收器
	 */
	private void registerNetworkReceiver() {
		networkReceiver = new NetworkReceiver();
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	/**
	 * @category 重新请求接口
	 */
	public void refresh() {
		// Both flags must hold; for example, after a success isOpenRefresh is false and a
		// reconnect sends no new request.
		if (isOpenRefresh) {
			if (isConnect) {
				hideErrorHint();
				onRequest();
			}
		}
	}

	@Override
	protected void initParameter() {
		super.initParameter();
		isConnect = HttpUtil.isNetworkAvailable(this);
		finalHttp = new FinalHttp(this, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adServiceReceiver != null) {
			unregisterReceiver(adServiceReceiver);
		}
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
	}

	protected abstract void onRequest();

	protected void post(String url, JSONObject jsonObject) {
		// Uses request code 0 and no loading spinner.
		post(url, jsonObject, 0);
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 *            请求地址
	 * @param jsonObject
	 *            jsonObject数据
	 * @param requestCode
	 */
	protected void post(String url, JSONObject jsonObject, int requestCode) {
		post(url, jsonObject, requestCode, false);
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 *            请求地址
	 * @param jsonObject
	 *            jsonObject数据
	 * @param isShowLoading
	 */
	protected void post(String url, JSONObject jsonObject, boolean isShowLoading) {
		post(url, jsonObject, 0, isShowLoading);
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 *            请求地址
	 * @param jsonObject
	 *            jsonObject数据
	 * @param requestCode
	 * @param isShowLoading
	 *            是否显示加载圈
	 */
	protected void post(String url, JSONObject jsonObject, int requestCode,
			boolean isShowLoading) {
		AjaxParams params = new AjaxParams();
		if (jsonObject != null) {
			// A null JSON object sends an empty parameter set.
			params.put(KEY_PARAM, jsonObject.toString());
		}
		post(url, params, requestCode, isShowLoading);
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 *            请求地址
	 * @param params
	 *            声明AjaxParams对象
	 * @param requestCode
	 * @param isShowLoading
	 *            是否显示加载
	 */
	protected void post(String url, AjaxParams params, final int requestCode,
			final boolean isShowLoading) {
		// requestCode is handed back to onSuccess so a subclass issuing several requests can tell
		// their responses apart.
		finalHttp.post(url, params, new AjaxCallBack() {
			@Override
			public void onStart() {
				if (isShowLoading) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}

			public void handleSuccess(String t) {
				MyLogger.jLog().d("data = " + t);
				// The subclass's onSuccess runs before the spinner and hint are hidden.
				isOpenRefresh = false;// 不再开放刷新
				HttpActivity.this.onSuccess(t, requestCode);
				hideProgressBar();
				hideErrorHint();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failure leaves isOpenRefresh set, so a later reconnect can still retry.
				HttpActivity.this.onFailure();
				hideProgressBar();
			}

			private void hideProgressBar() {
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onSuccess(Object o) {
				handleSuccess((String) o);
			}

		});
	}

	protected abstract void onSuccess(String data, int requestCode);

	protected abstract void onFailure();

	/**
	 * @category 获取广告进度
	 * 
	 */
	class AdServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each branch needs a listener; with none set the broadcast is dropped. The url extra
			// names the download, and progress is read from percent, defaulting to 0.
			if (action.equals(ACTION_DOWNLOADED)
					&& adServiceListener != null) {
				String url = intent.getStringExtra("url");
				adServiceListener.onDownloadFinish(url);
			}
			if (action.equals(ACTION_INSTALLED)
					&& adServiceListener != null) {
				String url = intent.getStringExtra("url");
				adServiceListener.onInstalledFinish(url);
			}
			if (action.equals(ACTION_UNINSTALLED)
					&& adServiceListener != null) {
				String url = intent.getStringExtra("url");
				adServiceListener.onUninstalledFinish(url);
			}
			if (action.equals(ACTION_DOWNLOADING)
					&& adServiceListener != null) {
				String url = intent.getStringExtra("url");
				float percent = intent.getFloatExtra("percent", 0);
				adServiceListener.onDownloading(url, percent);
			}
			if (action.equals(ACTION_DOWNLOAD_ERROR)
					&& adServiceListener != null) {
				String url = intent.getStringExtra("url");
				adServiceListener.onError(url);
			}
			if (action.equals(ACTION_START) && adServiceListener != null) {
				String url = intent.getStringExtra("url");
				adServiceListener.onBeginDownload(url);
			}
			if (action.equals(ACTION_ONGOINGTASK)
					&& adServiceListener != null) {
				String url = intent.getStringExtra("url");
				adServiceListener.onGoingTask(url);
			}
		}
	}

	/**
	 * @category 网络监听
	 */
	class NetworkReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			int type = HttpUtil.getCurrentNetType(context);
			switch (type) {
			case HttpUtil.NET_WIFI:
				MyLogger.jLog().d("wifi网络");
				// Only a change from no network triggers refresh; switching between connected
				// types just reports the new type.
				if (!isConnect) {// 由断网改变网络状态需要刷新
					isConnect = true;
					refresh();
				}
				if (networkListener != null)
					networkListener.OnChange(NET_WIFI);
				break;
			case HttpUtil.NET_2G:
				MyLogger.jLog().d("2g网络");
				if (!isConnect) {
					isConnect = true;
					refresh();
				}
				if (networkListener != null)
					networkListener.OnChange(NET_2G);
				break;
			case HttpUtil.NET_3G:
				MyLogger.jLog().d("3g网络");
				if (!isConnect) {
					isConnect = true;
					refresh();
				}
				if (networkListener != null)
					networkListener.OnChange(NET_3G);
				break;
			case HttpUtil.NET_4G:
				MyLogger.jLog().d("4g网络");
				if (!isConnect) {
					isConnect = true;
					refresh();
				}
				if (networkListener != null)
					networkListener.OnChange(NET_4G);
				break;
			case HttpUtil.NET_NONE:
				MyLogger.jLog().d("无网络");
				// Marks the activity as offline so the next connected broadcast refreshes.
				isConnect = false;
				if (networkListener != null)
					networkListener.OnChange(NET_INVALID);
				break;
			}
		}
	}

	/**
	 * @category 设置广告服务监听
	 * @param adServiceListener
	 */
	public void setOnAdServiceListener(AdServiceListener adServiceListener) {
		// A null argument is ignored, so a listener once set cannot be cleared through this
		// method.
		if (adServiceListener != null) {
			this.adServiceListener = adServiceListener;
		}
	}

	/**
	 * @category 网络变化的监听
	 * @param networkListener
	 */
	public void setOnNetworkListener(OnNetworkListener networkListener) {
		this.networkListener = networkListener;
	}
}
