/*
 * Serializable holder for the context of one ad request: request id, space id, device, app and
 * network details, an extension object and a page number. createInstance fills only the device,
 * the app info and the operator name. The id, spaceId, ext and currentPage are left for the caller
 * to set. autoGenerateId gives the caller an id taken from the MD5 of the current time.
 */
package com.telreto.bean;

import android.app.Activity;

import com.telreto.manager.AppManager;
import com.telreto.manager.DeviceManager;
import com.telreto.util.HttpUtil;
import com.telreto.util.MD5;

import java.io.Serializable;
import java.util.Date;

public class AdClient implements Serializable {

		private static final long serialVersionUID = 1L;
		private String id;//广告请求ID
		private String spaceId;
		/** 用户设备信息 */
		private DeviceInfo device; //当前设备信息
		/** 应用信息 */
		private AppInfo app;//当前应用信息
		/** 网络制式 */
		private NetworkInfo netInfo;
		
		private Ext ext;
		
		/**
		 * An int, so it is 0 until setCurrentPage is called.
		 */
		private int currentPage;
		
		/**
		 * The network info carries only the operator name here; no network state is set.
		 */
		public static AdClient createInstance(Activity ac){
			
			AdClient client = new AdClient();
			DeviceInfo device = DeviceManager.getInstance().getDeviceInfo(ac);
			AppInfo appInfo = AppManager.getInstance(ac).getAppInfo();
			NetworkInfo netInfo = new NetworkInfo();
			netInfo.setOperatorName(HttpUtil.getOperatorName(ac));
			
			client.setDevice(device);
			client.setApp(appInfo);
			client.setNetInfo(netInfo);
			
			return client;
		}
		
		
		public AdClient(){
			
		}
		
		/**
		 * netInfo, ext and currentPage keep their defaults (null, null and 0).
		 */
		public AdClient(String id, String spaceId, DeviceInfo device, AppInfo app){
			this.id = id;
			this.spaceId = spaceId;
			this.device = device;
			this.app = app;
		}
		
		/**
		 * 广告请求id
		 * @return adRequestId
		 */
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public DeviceInfo getDevice() {
			return device;
		}
		public void setDevice(DeviceInfo device) {
			this.device = device;
		}
		public AppInfo getApp() {
			return app;
		}
		public void setApp(AppInfo app) {
			this.app = app;
		}
		
		/**
		 * Hashes the current time in milliseconds as a decimal string, so two calls in the same
		 * millisecond return the same id.
		 */
		public static String autoGenerateId(){
			return MD5.getMD5(new Date().getTime() + "");
		}


		public String getSpaceId() {
			return spaceId;
		}


		public void setSpaceId(String spaceId) {
			this.spaceId = spaceId;
		}


		public NetworkInfo getNetInfo() {
			return netInfo;
		}


		public void setNetInfo(NetworkInfo netInfo) {
			this.netInfo = netInfo;
		}


		public Ext getExt() {
			return ext;
		}


		public void setExt(Ext ext) {
			this.ext = ext;
		}
		
		public int getCurrentPage(){
			return currentPage;
		}

		public void setCurrentPage(int currentPage){
			this.currentPage = currentPage;
		}
		
}
