/*
 * Builds an ad layout in code from an Advertisement and reports user actions through AdListener.
 * The listener, advertisement and config must be set before initView, which builds a banner strip
 * or a centred popup box and then posts onDisplayAd. The banner stacks a text face and an image
 * face, and jumpRunnable swaps them on a main-thread handler until stopped. Images load through a
 * cached ImageFetcher created per view, which close releases.
 */
package com.telreto.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telreto.bean.Advertisement;
import com.telreto.constant.Resource;
import com.telreto.image.ImageCache;
import com.telreto.image.ImageFetcher;
import com.telreto.util.AdManager;

/**
 * 广告视图：横幅广告与弹窗广告的界面
 */
public class AdView extends RelativeLayout {

	/**
	 * initView builds the popup for any value other than TYPE_BANNER.
	 */
	public enum AdType {
		TYPE_BANNER, TYPE_POP
	}

	public interface AdListener {
		void onClickAd();

		void onDisplayAd();

		void onClosedAd(View v);
	}

	/**
	 * All sizes are in dp and converted to pixels by dipToPx.
	 */
	private static final int BANNER_HEIGHT = 50;
	private static final int POP_WIDTH = 280;
	private static final int POP_IMAGE_HEIGHT = 200;

	/**
	 * Must be set before initView; the click, close and display callbacks call it without a null
	 * check.
	 */
	private AdListener listener;
	private Advertisement advertisement;
	private AdManager.AdConfig config;
	private ImageFetcher imageFetcher;
	/**
	 * Main-looper handler, so jumpRunnable touches views on the UI thread and removeCallbacks
	 * works from any thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	// 横幅的文字面与图片面
	private View textFace;
	private View imageFace;
	/**
	 * Read again on every run, so a later addAutoJump changes the pace.
	 */
	private int jumpInterval;
	private Runnable jumpRunnable = new Runnable() {
		@Override
		public void run() {
			// The text face starts visible, so the first run shows the image, the next the text,
			// and so on.
			boolean showText = textFace.getVisibility() != View.VISIBLE;
			textFace.setVisibility(showText ? View.VISIBLE : View.GONE);
			imageFace.setVisibility(showText ? View.GONE : View.VISIBLE);
			// config is read on every swap, so it must be set before auto-jump starts.
			if (config.isAnim()) {
				AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setDuration(500);
				(showText ? textFace : imageFace).startAnimation(fadeIn);
			}
			// Reposts itself, so swapping continues until removeCallbacks; it relies on initBanner
			// having set both faces.
			handler.postDelayed(this, jumpInterval);
		}
	};

	public AdView(Context context) {
		super(context);
		imageFetcher = new ImageFetcher(context, getResources()
				.getDisplayMetrics().widthPixels);
		// loadImage and closeCache need a cache
		imageFetcher.addImageCache(new ImageCache.ImageCacheParams(context,
				"com.telreto"));
	}

	public void setOnAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void setAdvertisement(Advertisement advertisement) {
		this.advertisement = advertisement;
	}

	public void setAdConfig(AdManager.AdConfig config) {
		this.config = config;
	}

	/**
	 * 按广告类型创建视图，显示后回调onDisplayAd
	 */
	public void initView(AdType type) {
		if (type == AdType.TYPE_BANNER) {
			initBanner();
		} else {
			initPop();
		}
		// post delays onDisplayAd to the UI thread's queue, and until the view is attached it is
		// held back and runs after attachment.
		post(new Runnable() {
			@Override
			public void run() {
				listener.onDisplayAd();
			}
		});
	}

	private void initBanner() {
		RelativeLayout strip = new RelativeLayout(getContext());
		strip.setBackgroundColor(Color.parseColor(Resource.Colors.COLOR_LIGHT_GRAY));
		strip.setOnClickListener(adClickListener);

		RelativeLayout textLayout = new RelativeLayout(getContext());
		ImageView icon = new ImageView(getContext());
		// Ids 1 and 2 only anchor the RIGHT_OF and BELOW rules inside this layout.
		icon.setId(1);
		LayoutParams iconParams = new LayoutParams(dipToPx(40), dipToPx(40));
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.leftMargin = dipToPx(5);
		iconParams.rightMargin = dipToPx(5);
		textLayout.addView(icon, iconParams);
		imageFetcher.loadImage(advertisement.getIconURL(), icon);

		TextView title = createText(advertisement.getTitle(), 16, "#333333");
		title.setId(2);
		LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.RIGHT_OF, 1);
		titleParams.topMargin = dipToPx(5);
		// The 24 dp right margin keeps title and content clear of the 20 dp close button in the
		// top-right corner.
		titleParams.rightMargin = dipToPx(24);
		textLayout.addView(title, titleParams);

		TextView content = createText(advertisement.getContent(), 13, "#666666");
		LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		contentParams.addRule(RelativeLayout.RIGHT_OF, 1);
		contentParams.addRule(RelativeLayout.BELOW, 2);
		contentParams.rightMargin = dipToPx(24);
		textLayout.addView(content, contentParams);
		textFace = textLayout;
		strip.addView(textFace, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		ImageView image = new ImageView(getContext());
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// Hidden at first so the banner opens on its text face.
		image.setVisibility(View.GONE);
		imageFetcher.loadImage(advertisement.getImgURL(), image);
		imageFace = image;
		// Both faces fill the strip on top of each other, and their visibility decides which one
		// shows.
		strip.addView(imageFace, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// Added after the faces, so it draws above them and receives touches first.
		addCloseButton(strip);
		addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT,
				dipToPx(BANNER_HEIGHT)));
	}

	private void initPop() {
		RelativeLayout box = new RelativeLayout(getContext());
		box.setBackgroundDrawable(Resource.createRoundedCorners(Color.WHITE,
				dipToPx(8)));
		int padding = dipToPx(8);
		box.setPadding(padding, padding, padding, padding);
		box.setOnClickListener(adClickListener);

		ImageView image = new ImageView(getContext());
		image.setId(1);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		box.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT,
				dipToPx(POP_IMAGE_HEIGHT)));
		imageFetcher.loadImage(advertisement.getImgURL(), image);

		TextView title = createText(advertisement.getTitle(), 16, "#333333");
		title.setGravity(Gravity.CENTER);
		LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The title sits under the 200 dp image, so the box is as tall as image plus title plus 8
		// dp of padding top and bottom.
		titleParams.addRule(RelativeLayout.BELOW, 1);
		titleParams.topMargin = dipToPx(5);
		box.addView(title, titleParams);

		addCloseButton(box);
		LayoutParams boxParams = new LayoutParams(dipToPx(POP_WIDTH),
				LayoutParams.WRAP_CONTENT);
		boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(box, boxParams);
	}

	private TextView createText(String text, int sp, String color) {
		TextView textView = new TextView(getContext());
		textView.setText(text);
		textView.setTextSize(sp);
		textView.setTextColor(Color.parseColor(color));
		// A single line with an end ellipsis cuts long text to fit the width.
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		return textView;
	}

	/**
	 * 在右上角添加关闭按钮
	 */
	private void addCloseButton(RelativeLayout parent) {
		StateListDrawable drawable = new StateListDrawable();
		// StateListDrawable takes the first matching state and the empty set matches every state,
		// so the pressed state must be added first or it never shows.
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new BitmapDrawable(getResources(), Resource
						.getBitmapFromRes(Resource.IMG_CLOSE_PRESSED_PATH)));
		drawable.addState(new int[] {}, new BitmapDrawable(getResources(),
				Resource.getBitmapFromRes(Resource.IMG_CLOSE_NORMAL_PATH)));
		ImageView closeView = new ImageView(getContext());
		closeView.setBackgroundDrawable(drawable);
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the whole AdView so the listener can remove or animate it.
				listener.onClosedAd(AdView.this);
			}
		});
		LayoutParams params = new LayoutParams(dipToPx(20), dipToPx(20));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		parent.addView(closeView, params);
	}

	/**
	 * Shared by the banner strip and the popup box; the close button has its own listener, so its
	 * clicks do not reach this one.
	 */
	private View.OnClickListener adClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onClickAd();
		}
	};

	/**
	 * 每隔ms毫秒在横幅的文字面与图片面之间切换
	 */
	public void addAutoJump(int ms) {
		jumpInterval = ms;
		// 避免重复调用时切换加速
		handler.removeCallbacks(jumpRunnable);
		// The first swap comes after one full interval: 5000 shows the text for 5 s, then the
		// image.
		handler.postDelayed(jumpRunnable, ms);
	}

	/**
	 * 停止切换，可在任意线程调用
	 */
	public void stopAutoJump() {
		handler.removeCallbacks(jumpRunnable);
	}

	/**
	 * 隐藏并清空广告
	 */
	public void dismissAd() {
		stopAutoJump();
		setVisibility(View.GONE);
		// Removes both faces, so initView must build the layout again before the ad can show.
		removeAllViews();
	}

	/**
	 * 停止切换并关闭图片缓存
	 */
	public void close() {
		stopAutoJump();
		// The fetcher from the constructor is not rebuilt after this.
		imageFetcher.closeCache();
	}

	private int dipToPx(int dip) {
		// 50 dp at density 2.0 is 100 px; rounding turns 5 dp at density 1.5, which is 7.5, into 8
		// px.
		return Math.round(dip * getResources().getDisplayMetrics().density);
	}
}
