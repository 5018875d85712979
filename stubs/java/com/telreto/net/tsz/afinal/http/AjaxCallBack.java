// Stand-in for afinal's AjaxCallBack (the afinal library is not served by any registry):
// the callback of FinalHttp's requests; every method is empty until overridden.
package com.telreto.net.tsz.afinal.http;

public abstract class AjaxCallBack {

	public void onStart() {
	}

	/**
	 * @param count
	 *            announced length in bytes, -1 when the server gave none
	 * @param current
	 *            bytes received so far
	 */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(Object t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}

}
