/*
 * Builds service addresses: four are literal constants, while HOST2 and the six points URLs are
 * set once when the class initializes, each points URL being HOST2 followed by a path from a
 * native method.
 */
package com.telreto.constant;

public class Urls {
	/**
	 * HOST, AD_REQ_URL, FEEDBACK_URL and UPLOAD_SCREENSHOT_URL are compile-time constants, inlined
	 * where used, so reading them never runs the static block.
	 */
	public final static String HOST = "http://u.adhost.example";
	public final static String HOST2;
	public final static String AD_REQ_URL = "/17un/?token=YOUR_TOKEN";
	public final static String POINTS_LIST_URL;
	public final static String POINTS_QUERY_URL;
	public final static String POINTS_SPEND_URL;
	public final static String POINTS_AWARD_URL;
	public final static String POINTS_RESET_URL;
	public final static String POINTS_EXTRA_URL;
	public final static String FEEDBACK_URL = "http://www.sdkportal.example/api/mobile/feedback/action?token=YOUR_TOKEN";
	public final static String UPLOAD_SCREENSHOT_URL  = "http://www.wallservice.example/api/integral/wall/upload/action/index";

	// The native library must be loaded before the URLs are read from it
	static {
		// If loading fails, the error leaves the initializer and later uses of HOST2 or any points
		// URL fail with NoClassDefFoundError.
		System.loadLibrary("com_telreto_jni_Urls");
		HOST2 = com.telreto.jni.Urls.getHost();
		POINTS_LIST_URL = HOST2+com.telreto.jni.Urls.getPointsListUrl();
		POINTS_QUERY_URL = HOST2+com.telreto.jni.Urls.getPointsQueryUrl();
		POINTS_SPEND_URL = HOST2+com.telreto.jni.Urls.getPointsSpendUrl();
		POINTS_AWARD_URL = HOST2+com.telreto.jni.Urls.getPointsAwardUrl();
		POINTS_RESET_URL = HOST2+com.telreto.jni.Urls.getPointsResetUrl();
		POINTS_EXTRA_URL = HOST2+com.telreto.jni.Urls.getPointsExtraUrl();
	}
}
