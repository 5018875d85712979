package com.telreto.bean;

/**
 * A server response: {"success":..,"msg":"..","data":{..}}.
 */
public class ResultBean {
	private boolean success;
	private String msg;
	/** the JSON text of data, "{}" when there is none */
	private String data;

	public ResultBean(boolean success, String msg, String data) {
		this.success = success;
		this.msg = msg;
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public String getData() {
		return data;
	}

}
