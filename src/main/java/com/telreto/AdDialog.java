/*
 * Shows an advertisement full-screen in a translucent, title-less dialog and reports what happens
 * to it. setAdServer and setConfig must be called before the dialog is shown, because onCreate
 * builds the AdView from the server's advert and the config's ad type and animation flag. The
 * AdView calls back into this dialog. Display sends an exposure notification, a click sends a
 * click notification, starts the ad service and dismisses, and close plays the optional exit
 * animation before dismissing. An optional Handler gets one message code on display and another on
 * close.
 */
package com.telreto;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.telreto.bean.AdServer;
import com.telreto.notify.Notifier;
import com.telreto.util.AdManager;
import com.telreto.util.AnimCreator;
import com.telreto.view.AdView;

/**
 * 广告对话框
 */
public class AdDialog extends Dialog implements com.telreto.view.AdView.AdListener {

	private static final String TAG = AdDialog.class.getName();

	private Context context;
	private AdView adView;
	private Notifier notifier;
	private Handler mHandler;
	private AdServer adServer;
	private AdManager.AdConfig config;

	public AdDialog(final Context context) {
		// The translucent no-title theme lets the ad view float over whatever is behind the
		// dialog.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (adServer != null) {
			notifier = new Notifier(context, adServer);
		}
		// The view is built only when none exists yet, so a repeated onCreate reuses the same
		// AdView with its listener and settings.
		if (adView == null) {
			adView = new AdView(getContext());
			adView.setOnAdListener(this);
			adView.setAdvertisement(adServer.getAdvert());
			adView.setAdConfig(config);
			adView.initView(config.getAdType());
			if (config.isAnim()) {
				adView.startAnimation(AnimCreator.getStartAnim());
			}
		}
		setContentView(adView);

	}

	@Override
	public void onClickAd() {
		Log.d(TAG, "onClickAd");
		// Uses the Notifier built in onCreate; dismiss comes last so both notifications are sent
		// while the dialog is still open.
		notifier.clickNotify();
		notifier.startAdService();
		dismiss();
	}

	@Override
	public void onDisplayAd() {
		Log.d(TAG, "onDisplayAd");
		notifier.exposeNotify();
		if (mHandler != null)
			mHandler.sendMessage(mHandler.obtainMessage(12));
	}

	@Override
	public void onClosedAd(View v) {
		Log.d(TAG, "onClosedAd");
		if (config.isAnim()) {
			// With animation on, close is deferred to onAnimationEnd so the exit animation plays
			// fully before the dialog is dismissed.
			v.startAnimation(AnimCreator.getCloseAnim(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					close();
				}
			}));
		} else {
			close();
		}
	}

	/**
	 * 关闭广告
	 */
	public void close() {
		dismiss();
		if (mHandler != null)
			mHandler.sendMessage(mHandler.obtainMessage(13));
	}

	public void setAdServer(AdServer adServer) {
		this.adServer = adServer;
	}

	public void setConfig(AdManager.AdConfig config) {
		this.config = config;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

}
