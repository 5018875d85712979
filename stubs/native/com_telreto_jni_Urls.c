/*
 * Stand-in for the native library com_telreto_jni_Urls, which hides the points service's real
 * addresses and can't be had. It answers the host and paths of the stand-in server
 * (stubs/server/stub/StubServer.java) through the same JNI functions that
 * com.telreto.jni.Urls declares.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_telreto_jni_Urls_getHost(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "http://wall.telreto.example");
}

JNIEXPORT jstring JNICALL Java_com_telreto_jni_Urls_getPointsListUrl(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "/wall/points/list");
}

JNIEXPORT jstring JNICALL Java_com_telreto_jni_Urls_getPointsQueryUrl(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "/wall/points/query");
}

JNIEXPORT jstring JNICALL Java_com_telreto_jni_Urls_getPointsSpendUrl(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "/wall/points/spend");
}

JNIEXPORT jstring JNICALL Java_com_telreto_jni_Urls_getPointsAwardUrl(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "/wall/points/award");
}

JNIEXPORT jstring JNICALL Java_com_telreto_jni_Urls_getPointsResetUrl(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "/wall/points/reset");
}

JNIEXPORT jstring JNICALL Java_com_telreto_jni_Urls_getPointsExtraUrl(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "/wall/points/extra");
}
