package com.telreto.constant;

public class Urls {
	static {
		// Static initialisers run in text order, so the library loads before HOST2 calls into it.
		// If loading fails, this class cannot be initialised and none of these URLs can be read.
		System.loadLibrary("com_telreto_jni_Urls");
	}

	/**
	 * HOST and AD_REQ_URL are compile-time constants inlined into callers. The POINTS_* values are
	 * built at class load from HOST2 plus a native path.
	 */
	public static final String HOST = "http://ads.example";

	// 积分服务地址由 native 库提供
	public static final String HOST2 = com.telreto.jni.Urls.getHost();
	
	public static final String AD_REQ_URL = "/17un/?token=BTYFMFV2UTkAOQckAXA=";

	/**
	 * 请求积分列表
	 */
	public static final String POINTS_LIST_URL =HOST2+ com.telreto.jni.Urls.getPointsListUrl();

	/**
	 * 查询当前积分
	 */
	public static final String POINTS_QUERY_URL = HOST2+com.telreto.jni.Urls.getPointsQueryUrl();

	/**
	 * 消费积分
	 */
	public static final String POINTS_SPEND_URL = HOST2+com.telreto.jni.Urls.getPointsSpendUrl();

	/**
	 * 奖励积分
	 */
	public static final String POINTS_AWARD_URL = HOST2+com.telreto.jni.Urls.getPointsAwardUrl();

	/**
	 * 清空积分
	 */
	public static final String POINTS_RESET_URL = HOST2+com.telreto.jni.Urls.getPointsResetUrl();

	/**
	 * 请求额外奖励
	 */
	public static final String POINTS_EXTRA_URL = HOST2+com.telreto.jni.Urls.getPointsExtraUrl();
	
	/**用户反馈
	 **/
	public static final String FEEDBACK_URL="http://feedback.example/api/mobile/feedback/action?token=V2RXYld0UzsKIVhvVT8=";

}
