/*
 * Client side of a points wall: one shared instance talks to the server for query, spend, award
 * and reset, and opens the wall screen. getInsance overwrites the static activity, spaceId and
 * customId on every call, but builds the instance, and with it the AdClient, only once. Each
 * points request serializes a PointParams with Gson, adds any amount and posts it through
 * HttpUtil. On a success result, query, spend and award read currentPoints into the static
 * pointBalance and reset sets it to 0, before the caller's listener and the registered notifies
 * are told. Failed requests report POINT_ERROR or false.
 */
package com.telreto.util;

import android.app.Activity;
import android.content.Intent;

import com.telreto.AppMonitorReceiver;
import com.telreto.PointsActivity;
import com.telreto.bean.AdClient;
import com.telreto.bean.Ext;
import com.telreto.bean.PointParams;
import com.telreto.bean.ResultBean;
import com.telreto.constant.Urls;
import com.telreto.manager.DeviceManager;
import com.telreto.net.tsz.afinal.http.AjaxCallBack;
import com.telreto.service.AppMonitorService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PointsManager {

	/**
	 * Passed in place of a balance when the request fails or its reply cannot be parsed; spend and
	 * award pass 0 instead when the server answers with a non-success result.
	 */
	public static final int POINT_ERROR = -1;

	/**
	 * 积分变化通知
	 */
	public static interface PointsChangeNotify {
		void onPointBalanceChange(int pointBalance);
	}

	/**
	 * 查询积分回调
	 */
	public static interface OnPointsQueryListener {
		void onQuery(int pointBalance);
	}

	/**
	 * 积分奖励回调
	 */
	public static interface OnPointsAwardListener {
		void onAward(boolean isAward, int pointBalance);
	}

	/**
	 * 积分消费回调
	 */
	public static interface OnPointsSpendListener {
		void onSpend(boolean isSpend, int pointBalance);
	}

	/**
	 * 积分重置回调
	 */
	public static interface OnPointsResetListener {
		void onReset(boolean isReset);
	}

	/** 记录积分变化的，可以自己注册接收通知 */
	private List<PointsChangeNotify> notifyList = new ArrayList<PointsChangeNotify>();

	private static Activity activity;

	/**
	 * Last balance the server reported, shared by all requests; query notifies only on a change,
	 * spend and award always notify, and reset sets it to 0.
	 */
	private static int pointBalance;

	private static String spaceId;

	private static String customId;

	/**
	 * Returns the spaceId from the latest getInsance call, which can differ from the one the
	 * AdClient was built with.
	 */
	public static String getSpaceID() {
		return spaceId;
	}

	/** 积分提示开关，当前为空实现 **/
	public static void setEnableEarnPointsToastTips(boolean flag) {
	}

	private static PointsManager instance;
	private AdClient client;

	private PointsManager() {
		init();
	}

	public static PointsManager getInsance(Activity ac, String spaceID) {
		return getInsance(ac, spaceID, "");
	}

	public static PointsManager getInsance(Activity ac, String spaceID,
			String customId) {
		// These statics are replaced even when the instance already exists, so later requests use
		// the newest activity, spaceId and customId while the client keeps its first spaceId.
		activity = ac;
		spaceId = spaceID;
		PointsManager.customId = customId;
		if (instance == null) {// 双重验证
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new PointsManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Called only from the constructor, so it reads the activity and spaceId that getInsance set
	 * just before creating the instance.
	 */
	private void init() {
		client = AdClient.createInstance(activity);
		client.setSpaceId(spaceId);
	}

	/**
	 * 显示积分墙
	 */
	public void showPointsWall() {
		// 启动监听
		AppMonitorReceiver.startMonitorService(activity, AppMonitorService.TYPE_MONITOR_START);
		// The Ext is rebuilt on each opening so the wall request carries the current customId.
		Ext ext = new Ext();
		ext.setSdkVersion("2.5.3");
		ext.setId(customId);
		client.setExt(ext);
		MyLogger.jLog().d(
				"积分墙请求参数 = " + new Gson().toJson(client));
		Intent intent = new Intent(activity, PointsActivity.class);
		intent.putExtra("client", client);
		activity.startActivity(intent);
	}

	/** 注册积分变化通知 */
	public void registerNotify(PointsChangeNotify notify) {
		// Null is rejected at once; a notify already registered, by equals, is not added again.
		if (notify == null) {
			throw new NullPointerException("notify == null");
		}
		synchronized (this) {
			if (!notifyList.contains(notify)) {
				notifyList.add(notify);
			}
		}
	}

	/** 取消数据更新监听 */
	public void unRegisterNotify(PointsChangeNotify notify) {
		// Removing a notify that was never registered changes nothing.
		notifyList.remove(notify);
	}

	// ////////////积分管理////////////

	/**
	 * 将积分变化通知到外部
	 */
	private void notifyPointsChanged() {
		// a copy, so that a listener may unregister itself while it is told
		for (PointsChangeNotify notify : new ArrayList<PointsChangeNotify>(notifyList)) {
			notify.onPointBalanceChange(pointBalance);
		}
	}

	/**
	 * 查询积分
	 */
	public void queryPoints(final OnPointsQueryListener listener) {
		try {
			PointParams params = getPointParams();
			Gson gson = new Gson();
			String json = gson.toJson(params);
			// The Gson output is parsed into a JSONObject so the post can send it and other
			// requests can add fields to it.
			JSONObject jsonObject = new JSONObject(json);
			HttpUtil.getInstance(activity).post(activity,
					Urls.POINTS_QUERY_URL, jsonObject, new AjaxCallBack() {

						public void handleResponse(String t) {
							MyLogger.jLog().d(
									"onSuccess = " + t);
							try {
								ResultBean bean = ResultUtil.getResult(t);
								if (bean.isSuccess()) {
									JSONObject jsonObject = new JSONObject(
											bean.getData());
									String pointStr = jsonObject
											.getString("currentPoints");
									// currentPoints comes as a string inside data and is parsed to
									// int.
									int point = Integer.parseInt(pointStr);
									if (listener != null) {
										listener.onQuery(point);
									}
									// The caller hears first, then registered notifies only on a
									// change: with balance 50, a reply of 50 gives onQuery(50)
									// alone, and a reply of 60 gives onQuery(60) then
									// onPointBalanceChange(60).
									if (pointBalance != point) {
										pointBalance = point;
										notifyPointsChanged();
									}
								} else if (listener != null) {
									listener.onQuery(POINT_ERROR);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onQuery(POINT_ERROR);
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							MyLogger.jLog().d(
									"error = " + strMsg);
							if (listener != null) {
								listener.onQuery(POINT_ERROR);
							}
						}

						@Override
						public void onSuccess(Object o) {
							// The reply body is cast to String and passed to handleResponse, a
							// helper defined on this callback.
							handleResponse((String) o);
						}

					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PointParams getPointParams() {
		PointParams params = new PointParams();
		params.setDeviceId(DeviceManager.getInstance().getDeviceUUID(activity));
		params.setSpaceId(spaceId);
		// Each request gets a newly generated id.
		params.setId(AdClient.autoGenerateId());
		return params;
	}

	/**
	 * 消费积分
	 * 
	 * @param points
	 *            积分
	 * @param listener
	 *            回调
	 */
	public void spendPoints(int points, final OnPointsSpendListener listener) {
		try {
			PointParams params = getPointParams();
			Gson gson = new Gson();
			String json = gson.toJson(params);
			JSONObject jsonObject = new JSONObject(json);
			// The amount goes in beside the PointParams fields, for example spendPoints 10.
			jsonObject.put("spendPoints", points);
			MyLogger.jLog().d(
					"requestJson = " + jsonObject.toString());
			HttpUtil.getInstance(activity).post(activity,
					Urls.POINTS_SPEND_URL, jsonObject, new AjaxCallBack() {

						public void handleResponse(String t) {
							MyLogger.jLog().d(
									"onSuccess = " + t);
							try {
								ResultBean bean = ResultUtil.getResult(t);
								if (bean.isSuccess()) {
									JSONObject jsonObject = new JSONObject(
											bean.getData());
									String pointStr = jsonObject
											.getString("currentPoints");
									int point = Integer.parseInt(pointStr);
									// Unlike query, the balance is stored and notified on every
									// success, before the caller's listener runs.
									pointBalance = point;
									notifyPointsChanged();
									if (listener != null) {
										listener.onSpend(true, point);
									}
								} else {
									if (listener != null) {
										// A refused spend reports false with 0; a reply whose data
										// cannot be parsed reports false with POINT_ERROR.
										listener.onSpend(false, 0);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onSpend(false, POINT_ERROR);
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							MyLogger.jLog().d(
									"error = " + strMsg);
							if (listener != null) {
								listener.onSpend(false, POINT_ERROR);
							}
						}

						@Override
						public void onSuccess(Object o) {
							handleResponse((String) o);
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 给积分
	 * 
	 * @param points
	 *            积分
	 * @param listener
	 *            回调
	 */
	public void awardPoints(int points, final OnPointsAwardListener listener) {
		try {
			PointParams params = getPointParams();
			Gson gson = new Gson();
			String json = gson.toJson(params);
			JSONObject jsonObject = new JSONObject(json);
			// Same flow as spendPoints, with the amount under addPoints.
			jsonObject.put("addPoints", points);
			MyLogger.jLog().d("jsonRequest = "
					+ json);
			HttpUtil.getInstance(activity).post(activity,
					Urls.POINTS_AWARD_URL, jsonObject, new AjaxCallBack() {

						public void handleResponse(String t) {
							MyLogger.jLog().d(
									"onSuccess = " + t);
							try {
								ResultBean bean = ResultUtil.getResult(t);
								if (bean.isSuccess()) {
									JSONObject jsonObject = new JSONObject(
											bean.getData());
									String pointStr = jsonObject
											.getString("currentPoints");
									int point = Integer.parseInt(pointStr);
									pointBalance = point;
									notifyPointsChanged();
									if (listener != null) {
										listener.onAward(true, point);
									}
								} else {
									if (listener != null) {
										listener.onAward(false, 0);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								if (listener != null) {
									listener.onAward(false, POINT_ERROR);
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							MyLogger.jLog().d(
									"error = " + strMsg);
							if (listener != null) {
								listener.onAward(false, POINT_ERROR);
							}
						}

						@Override
						public void onSuccess(Object o) {
							handleResponse((String) o);
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 重置积分 */
	public void resetPoints(final OnPointsResetListener listener) {
		try {
			PointParams params = getPointParams();
			Gson gson = new Gson();
			String json = gson.toJson(params);
			JSONObject jsonObject = new JSONObject(json);
			HttpUtil.getInstance(activity).post(activity,
					Urls.POINTS_RESET_URL, jsonObject, new AjaxCallBack() {

						public void handleResponse(String t) {
							MyLogger.jLog().d(
									"onSuccess = " + t);
							ResultBean bean = ResultUtil.getResult(t);
							if (bean.isSuccess()) {
								if (listener != null) {
									// The caller learns of the reset before the balance is zeroed
									// and the registered notifies run.
									listener.onReset(true);
								}
								pointBalance = 0;
								notifyPointsChanged();
							} else {
								// A failed reset leaves pointBalance untouched.
								if (listener != null) {
									listener.onReset(false);
								}
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							MyLogger.jLog().d(
									"error = " + strMsg);
							if (listener != null) {
								listener.onReset(false);
							}
						}

						@Override
						public void onSuccess(Object o) {
							handleResponse((String) o);
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
