package com.telreto.util;

import com.telreto.bean.ResultBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's responses, {"success":true|false,"msg":"...","data":{...}}.
 */
public class ResultUtil {

	/**
	 * @param result
	 *            the response text
	 * @return the response; one that is not successful when the text is null,
	 *         empty or not such JSON
	 */
	public static ResultBean getResult(String result) {
		if (StringUtils.isEmpty(result)) {
			return new ResultBean(false, "", "{}");
		}
		try {
			JSONObject json = new JSONObject(result);
			JSONObject data = json.optJSONObject("data");
			return new ResultBean(json.optBoolean("success"), json.optString("msg"),
					data == null ? "{}" : data.toString());
		} catch (JSONException e) {
			MyLogger.jLog().d("unreadable response: " + result);
			return new ResultBean(false, "", "{}");
		}
	}

}
