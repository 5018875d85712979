/*
 * Wraps one FinalHttp client for JSON POSTs and file downloads, and reads the device's connection
 * state. Every POST sends the JSON object's text as a single form field. download wraps the
 * caller's callback so a finished transfer is checked against the server's reported length before
 * success is passed on. The static helpers map the active network to numeric codes and then to
 * names.
 */
package com.telreto.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.telreto.exception.FileIncompleteException;
import com.telreto.exception.NetworkDataException;
import com.telreto.net.tsz.afinal.FinalHttp;
import com.telreto.net.tsz.afinal.http.AjaxCallBack;
import com.telreto.net.tsz.afinal.http.AjaxParams;
import com.telreto.net.tsz.afinal.http.HttpHandler;

import org.json.JSONObject;

import java.io.File;

/**
 * Http请求与网络状态工具
 */
public class HttpUtil {
	/** every POST sends its JSON as this one form field */
	private static final String KEY_PARAM = "requestParams";

	/**
	 * getCurrentNetType codes. The network receivers know only these, so every connected network
	 * gets one of the connected codes.
	 */
	public static final int NET_NONE = -1;
	/**
	 * The codes are not contiguous, and no code is 3.
	 */
	public static final int NET_WIFI = 2;
	public static final int NET_2G = 4;
	public static final int NET_3G = 5;
	public static final int NET_4G = 6;

	private static HttpUtil instance;

	private FinalHttp finalHttp;

	private HttpUtil(Context context) {
		finalHttp = new FinalHttp(context, true);
	}

	public static synchronized HttpUtil getInstance(Context context) {
		if (instance == null) {
			// Only the first caller's context is used; the application context keeps the shared
			// client from holding an Activity.
			instance = new HttpUtil(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 发送post请求，不关心结果
	 */
	public void post(Context context, String url, JSONObject jsonObject) {
		// An empty anonymous callback discards both the response and any error.
		finalHttp.post(url, toParams(jsonObject), new AjaxCallBack() {
		});
	}

	/**
	 * 异步post请求，回调在主线程
	 */
	public void post(Context context, String url, JSONObject jsonObject,
			AjaxCallBack callBack) {
		finalHttp.post(url, toParams(jsonObject), callBack);
	}

	/**
	 * 同步post请求
	 * 
	 * @return 返回的数据，失败时为null
	 */
	public String postSync(Context context, String url, JSONObject jsonObject) {
		try {
			// Any exception ends as null plus a log line, so callers treat null as failure.
			return finalHttp.postSync(url, toParams(jsonObject));
		} catch (Exception e) {
			MyLogger.jLog().d("postSync " + url + " failed: " + e);
			return null;
		}
	}

	private AjaxParams toParams(JSONObject jsonObject) {
		// A JSON object {"a":1} is sent as the form field requestParams with the value {"a":1}.
		return new AjaxParams(KEY_PARAM, jsonObject.toString());
	}

	/**
	 * 下载文件。A saved file shorter than the announced length fails with
	 * FileIncompleteException; a missing or 0 announced length fails with
	 * NetworkDataException.
	 */
	public HttpHandler<File> download(String url, String savePath,
			final AjaxCallBack callBack) {
		return finalHttp.download(url, savePath, new AjaxCallBack() {
			// The length from the latest onLoading; it stays -1 if no progress was ever reported.
			private long total = -1;

			@Override
			public void onStart() {
				callBack.onStart();
			}

			@Override
			public void onLoading(long count, long current) {
				total = count;
				callBack.onLoading(count, current);
			}

			@Override
			public void onSuccess(Object t) {
				File file = (File) t;
				// Checked first, so a download with no reported length fails instead of being
				// compared against -1.
				if (total <= 0) {
					String msg = "no file length from the server";
					callBack.onFailure(new NetworkDataException(msg), 0, msg);
				} else if (file.length() < total) {
					String msg = "file incomplete: " + file.length() + " of " + total
							+ " bytes";
					callBack.onFailure(new FileIncompleteException(msg), 0, msg);
				} else {
					callBack.onSuccess(file);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				callBack.onFailure(t, errorNo, strMsg);
			}
		});
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active.
		return manager.getActiveNetworkInfo();
	}

	/**
	 * 网络是否连通
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络类型
	 * 
	 * @return -1 无网络, 2 wifi (and other non-mobile networks, e.g. ethernet), 4 2g, 5 3g, 6 4g
	 *         (and newer or unknown mobile networks, e.g. 5G)
	 */
	public static int getCurrentNetType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A network that is known but not connected counts as none.
		if (info == null || !info.isConnected()) {
			return NET_NONE;
		}
		// Every non-mobile type, Wi-Fi or not, is reported as NET_WIFI.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NET_WIFI;
		}
		// Mobile subtypes are grouped by generation; any subtype not listed, LTE and unknown
		// included, falls through to NET_4G.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GSM:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NET_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
			return NET_3G;
		default:
			return NET_4G;
		}
	}

	/**
	 * 当前网络状态："wifi"、"2g"、"3g"、"4g"，其余为"invalid"
	 */
	public static String getNetWorkState(Context context) {
		// NET_NONE reaches the default branch and becomes "invalid".
		switch (getCurrentNetType(context)) {
		case NET_WIFI:
			return "wifi";
		case NET_2G:
			return "2g";
		case NET_3G:
			return "3g";
		case NET_4G:
			return "4g";
		default:
			return "invalid";
		}
	}

	/**
	 * 运营商名称
	 */
	public static String getOperatorName(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Name of the operator whose network the phone is currently registered on.
		return manager.getNetworkOperatorName();
	}

}
