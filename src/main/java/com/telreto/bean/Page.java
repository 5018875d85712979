package com.telreto.bean;

/**
 * 分页信息，由 Gson 从服务器响应填写
 */
public class Page {
	private int pageSize;//每页条数

	public int getPageSize() {
		return pageSize;
	}
}
