/*
 * Builds the 300 ms enter and exit animations for popup ads, each a scale about the view's centre
 * combined with a fade.
 */
package com.telreto.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * 弹窗广告的进入与退出动画
 */
public class AnimCreator {
	private static final int DURATION = 300;

	/**
	 * 进入动画：从中心放大并淡入
	 */
	public static Animation getStartAnim() {
		// Grows from half size to full while alpha rises from 0 to 1.
		return create(0.5f, 1f, 0f, 1f);
	}

	/**
	 * 退出动画：缩小并淡出，结束时回调listener
	 */
	public static Animation getCloseAnim(Animation.AnimationListener listener) {
		Animation anim = create(1f, 0.5f, 1f, 0f);
		// 保持结束状态，避免关闭前闪回原样
		anim.setFillAfter(true);
		// Callers can remove the view in onAnimationEnd once it has faded out.
		anim.setAnimationListener(listener);
		return anim;
	}

	private static Animation create(float fromScale, float toScale,
			float fromAlpha, float toAlpha) {
		// true makes both children share one interpolator, so scale and fade move in step; the
		// duration set on the set applies to both.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(fromScale, toScale, fromScale,
				toScale, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
		set.setDuration(DURATION);
		return set;
	}
}
