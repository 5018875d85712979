/*
 * Serializable holder of two strings and a download time, all null until set.
 */
package com.telreto.bean;

import java.io.Serializable;
import java.util.Date;

public class ChannelMark implements Serializable{

	/**
	 * The field names start with capitals, so each setter assigns them without this, since only
	 * the case differs from the parameter.
	 */
	private String AdWords = null;
	private String Adsense = null;      //连接Token值   
	private Date DownloadTime = null;

	public String getAdWords() {
		return AdWords;
	}

	public void setAdWords(String adWords) {
		AdWords = adWords;
	}

	public String getAdsense() {
		return Adsense;
	}

	public void setAdsense(String adsense) {
		Adsense = adsense;
	}

	public Date getDownloadTime() {
		return DownloadTime;
	}

	public void setDownloadTime(Date downloadTime) {
		DownloadTime = downloadTime;
	}

}
