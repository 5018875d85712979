/*
 * Builds the payload for an event notice: device, app, network operator and state, plus an
 * extension carrying an SDK version string. The Context constructors fill these from the managers
 * and HttpUtil and stamp a fresh request id. toJson turns the object into a JSONObject through
 * Gson, so the field names become the JSON keys. The no-argument constructor leaves every field
 * null.
 */
package com.telreto.bean;

import android.content.Context;

import com.telreto.manager.AppManager;
import com.telreto.manager.DeviceManager;
import com.telreto.util.HttpUtil;
import com.telreto.util.MD5;
import com.google.gson.Gson;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyParam{
	private String id;
	private String requestId;
	private String adId; //广告ID
	private String auctionId; //竞标ID
	/** 用户设备信息 */
	private DeviceInfo device; //当前设备信息
	/** 应用信息 */
	private AppInfo app;//当前应用信息
	/** 网络制式 */
	private NetworkInfo netInfo;
			
	private Ext ext;
	
	public NotifyParam(){
		
	}
	
	/**
	 * Passes a null auctionId, so both id and auctionId stay null.
	 */
	public NotifyParam(Context context ){
		this(context, null);
	}
	
	
	public NotifyParam(Context context, String auctionId){
		DeviceInfo device = DeviceManager.getInstance().getDeviceInfo(context);
		AppInfo appInfo = AppManager.getInstance(context).getAppInfo();
		NetworkInfo netInfo = new NetworkInfo();
		Ext ext = new Ext();
		// The version sent is the literal "2.5.3"; it does not come from any build setting.
		ext.setSdkVersion("2.5.3");
		netInfo.setOperatorName(HttpUtil.getOperatorName(context));
		// Unlike AdClient.createInstance, this also records the network state as well as the
		// operator name.
		netInfo.setState(HttpUtil.getNetWorkState(context));
		
		setDevice(device);
		setApp(appInfo);
		setNetInfo(netInfo);
		setExt(ext);
		
		setAuctionId(auctionId);
		// The same auctionId value is stored as both id and auctionId.
		setId(auctionId);
		// Same scheme as AdClient.autoGenerateId: the MD5 of the current time in milliseconds.
		setRequestId(MD5.getMD5(new Date().getTime() + ""));
		
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getAuctionId() {
		return auctionId;
	}

	public void setAuctionId(String auctionId) {
		this.auctionId = auctionId;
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
	
	/**
	 * Gson skips null fields by default, so unset fields such as adId are left out of the JSON. If
	 * the JSON string fails to parse, the stack trace is printed and null is returned.
	 */
	public JSONObject toJson(){
		JSONObject jsonObject = null;
		try {
			Gson gson = new Gson();
			String json = gson.toJson(this);
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
