package com.telreto.jni;

/**
 * The points service's addresses, read from the native library com_telreto_jni_Urls, which
 * com.telreto.constant.Urls loads before calling these.
 */
public class Urls {
	public static native String getHost();

	public static native String getPointsListUrl();

	public static native String getPointsQueryUrl();

	public static native String getPointsSpendUrl();

	public static native String getPointsAwardUrl();

	public static native String getPointsResetUrl();

	public static native String getPointsExtraUrl();
}
