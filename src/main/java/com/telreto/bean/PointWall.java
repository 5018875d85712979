/*
 * One points-wall response: its id, the request id, the list of PointApp entries, the style,
 * paging data and an exposure URL. apps is null until set. setApps stores the given list
 * reference, so later changes to that list show through getApps.
 */
package com.telreto.bean;

import java.util.List;

public class PointWall {
	private String id;
	private String requestId;
	private List<PointApp>  apps;
	private PointWallStyle style;
	private Page page;
	private String exposeURL;
	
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
	
	public List<PointApp> getApps() {
		return apps;
	}
	
	public void setApps(List<PointApp> apps) {
		this.apps = apps;
	}
	
	public PointWallStyle getStyle() {
		return style;
	}
	
	public void setStyle(PointWallStyle style) {
		this.style = style;
	}
	
	public Page getPage() {
		return page;
	}
	
	public void setPage(Page page) {
		this.page = page;
	}
	
	public String getExposeURL(){
		return exposeURL;
	}

	public void setExposeURL(String exposeURL) {
		this.exposeURL = exposeURL;
	}
	
}
