/*
 * Builds a DeviceInfo from Build fields, the current display size in pixels and a per-install
 * random UUID. The UUID is kept in private SharedPreferences so it survives restarts.
 */
package com.telreto.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.telreto.bean.DeviceInfo;

import java.util.UUID;

/**
 * 设备信息管理
 */
public class DeviceManager {

	private static final String PREFS_FILE_NAME = "telreto_device";
	private static final String KEY_UUID = "uuid";

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static DeviceManager instance = new DeviceManager();

	private DeviceManager() {
	}

	public static DeviceManager getInstance() {
		return instance;
	}

	public DeviceInfo getDeviceInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		DeviceInfo device = new DeviceInfo();
		device.setUuid(getDeviceUUID(context));
		device.setModel(Build.MODEL);
		device.setBrand(Build.BRAND);
		device.setOsVersion(Build.VERSION.RELEASE);
		// Pixel sizes come from the current display metrics, not a fixed physical size.
		device.setScreenWidth(dm.widthPixels);
		device.setScreenHeight(dm.heightPixels);
		return device;
	}

	/**
	 * 设备唯一标识：第一次调用时生成随机 UUID 并保存在 SharedPreferences 中，之后（包括重启后）都返回同一个值
	 */
	public synchronized String getDeviceUUID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFS_FILE_NAME, Context.MODE_PRIVATE);
		String uuid = preferences.getString(KEY_UUID, null);
		// synchronized stops two threads from both seeing null and saving different UUIDs; commit
		// writes synchronously, so the value is on disk before it is returned.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_UUID, uuid).commit();
		}
		return uuid;
	}
}
