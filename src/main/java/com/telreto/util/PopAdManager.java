/*
 * Shows pop-up ads in a dialog: showAd hands a pop-type AdConfig to ShowAsyncTask, and
 * showServerAd builds a new AdDialog from the server result, the config and the shared handler,
 * then shows it.
 */
package com.telreto.util;

import android.app.Activity;

import com.telreto.AdDialog;
import com.telreto.bean.AdServer;
import com.telreto.view.AdView;

/**
 * 弹窗广告管理者，所有弹窗广告的请求均有这里发起
 *
 */
public class PopAdManager extends AdManager {
	private AdDialog adDialog;

	public PopAdManager(Activity ac, String spaceId) {
		super(ac, spaceId);
	}

	@Override
	public void showAd() {
		ShowAsyncTask showAsyncTask = new ShowAsyncTask(new AdConfig(
				AdView.AdType.TYPE_POP, false));
		showAsyncTask.execute("");
	}

	@Override
	void showServerAd(final AdServer result, final AdConfig config) {
		adDialog = new AdDialog(ac);
		adDialog.setAdServer(result);
		adDialog.setConfig(config);
		adDialog.setmHandler(mHandler);
		adDialog.show();
	}

	@Override
	public void closeAd() {
		// Only the latest dialog is closed, and only while it is showing.
		if (adDialog != null && adDialog.isShowing()) {
			adDialog.close();
		}
	}
}
