/*
 * Shows a banner ad inside a caller-supplied AdView and keeps it refreshed. showAd hands a banner
 * AdConfig and the view to ShowAsyncTask. showServerAd installs display, close and click
 * callbacks, rebuilds the view, starts auto-jump and, if none is running, starts a fixed-rate
 * refresh Timer. The Timer task fetches and shows a new ad only while paused is false, and stop
 * and reStart toggle that flag.
 */
package com.telreto.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.telreto.bean.AdServer;
import com.telreto.notify.Notifier;
import com.telreto.view.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class BannerAdManager extends AdManager {
	public final static String TAG = BannerAdManager.class.getName();
	// 广告是否已经展示
	boolean adShown;

	// 定时器，用来定时刷新广告
	protected Timer refreshTimer;
	protected AdView adView;
	/**
	 * Starts true, so refresh ticks do nothing until reStart is first called.
	 */
	private boolean paused = true;
	// 自动跳转间隔
	private int autoJumpInterval = 3000;

	public BannerAdManager(AdView adView, Activity ac, String spaceId) {
		super(ac, spaceId);
		this.adView = adView;
		adShown = false;
	}

	/**
	 * 显示横幅广告
	 */
	@Override
	public void showAd() {
		ShowAsyncTask showAsyncTask = new ShowAsyncTask(new AdConfig(
				AdView.AdType.TYPE_BANNER), adView);
		showAsyncTask.execute("");
	}

	@Override
	void showServerAd(final AdServer result, final AdConfig config) {
		final Notifier notifier = new Notifier(ac, result);
		adView.setOnAdListener(new AdView.AdListener() {

			@Override
			public void onDisplayAd() {
				notifier.exposeNotify();
				mHandler.sendMessage(mHandler
						.obtainMessage(12));
			}

			@Override
			public void onClosedAd(View v) {
				// Fades from opaque to transparent over 500 ms; dismissAd and message 13 wait for
				// onAnimationEnd so the view stays until the fade is done.
				AlphaAnimation closeAnim = new AlphaAnimation(1, 0);
				closeAnim.setDuration(500);
				closeAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						adView.dismissAd();
						mHandler.sendMessage(mHandler
								.obtainMessage(13));
					}
				});
				adView.startAnimation(closeAnim);
				// Nulling the Timer lets the next showServerAd start a fresh refresh cycle.
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
				adShown = false;
				adView.stopAutoJump();
			}

			@Override
			public void onClickAd() {
				Log.d(TAG, "onClickAd");
				adShown = false;
				adView.stopAutoJump();
				notifier.clickNotify();
				notifier.startAdService();
			}
		});
		adShown = true;
		adView.setAdvertisement(result.getAdvert());
		adView.setAdConfig(config);
		adView.setVisibility(View.VISIBLE);
		// Old children are removed before initView so each refresh rebuilds the layout instead of
		// stacking onto it.
		adView.removeAllViews();
		adView.initView(config.getAdType());
		// 尚未启动定时器时启动自动刷新
		if (refreshTimer == null) {
			startAutoRefresh(result);
		}
		adView.addAutoJump(autoJumpInterval);
	}
	
	/**
	 * The period is both the first delay and the interval: 30000 gives ticks at 30 s, 60 s and so
	 * on.
	 */
	private void startAutoRefresh(AdServer adServer){
		refreshTimer = new Timer();
		if (adServer.getStyle() == null) {
			adStyle = this.createDefaultStyle();
		} else {
			adStyle = adServer.getStyle();
		}
		refreshTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				if (!paused) {
					adShown = true;
					adView.stopAutoJump();
					// 直接获取广告并显示
					obtainAd();
					showAd();
				}
			}
		}, adStyle.getAutoRefreshDuration(), adStyle.getAutoRefreshDuration());
	}

	@Override
	public void stop() {
		paused = true;
		adView.stopAutoJump();
	}

	@Override
	public void reStart() {
		paused = false;
		// Auto-jump resumes only while an ad is marked shown; a click or a close clears that mark.
		if (adShown) {
			adView.addAutoJump(autoJumpInterval);
		}
	}

	@Override
	public void closeAd() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (adView != null) {
			adView.dismissAd();
		}
	}

	@Override
	public void closeResource() {
		if (adView != null) {
			adView.close();
		}
	}
}
