/*
 * Base screen that builds its whole layout in code. A root RelativeLayout holds a title bar pinned
 * to the top, the subclass's content view below it, a centred progress spinner and a full-screen
 * error hint. onCreate fixes the order: screen metrics and the image fetcher first, then root,
 * title bar, content and hint, because each later step adds to rootLayout and the content is
 * placed using the title bar's id. The class also holds shared constants for download broadcast
 * actions, network type names and download states, plus a static Toast shown through the last
 * initialised activity's context.
 */
package com.telreto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telreto.constant.Ids;
import com.telreto.constant.Resource;
import com.telreto.image.ImageCache;
import com.telreto.image.ImageFetcher;

/**
 * 基本Activity 布局是由标题等布局组合而成
 */
public abstract class BaseActivity extends FragmentActivity {
	/**
	 * Filled by initScreenMetrics before any layout step, since dipToPx multiplies by it.
	 */
	protected float density;
	protected int screenWidth;
	protected int screenHeight;
	public final static String IMAGE_CACHE_DIR = "com.telreto";

	protected ImageFetcher mImageFetcher;
	protected RelativeLayout rootLayout;
	protected LayoutInflater inflater;
	protected RelativeLayout hintLayout;
	protected RelativeLayout titleBarLayout;
	protected ImageView backImgView;
	protected TextView title;
	protected TextView hintTV;

	protected ProgressBar mProgressBar;
	private OnActivityFinishListener finishListener;
	private ViewGroup contentView;
	/**
	 * Shared by all instances so a new message cancels the previous toast instead of queueing
	 * behind it.
	 */
	private static Toast toast = null;

	/**
	 * Height in dp, turned into pixels with dipToPx.
	 */
	public final static int TITLE_BAR_HEIGHT = 48;

	/**
	 * These actions are broadcast with a url extra and handled by HttpActivity's
	 * AdServiceReceiver.
	 */
	public static final String ACTION_DOWNLOAD_ERROR = "com.telreto.error";// 下载出错Action

	public static final String ACTION_DOWNLOADED = "com.telreto.downloaded";// 下载完成Action

	public static final String ACTION_INSTALLED = "com.telreto.installed";// 安装完成Action

	public static final String ACTION_DOWNLOADING = "com.telreto.downloading";// 下载中Action

	public static final String ACTION_UNINSTALLED = "com.telreto.uninstalled";// 卸载完成Action

	public static final String ACTION_ONGOINGTASK = "com.telreto.ongoingtask";// 正在执行任务Action

	public static final String ACTION_START = "com.telreto.start";// 开始下载

	protected static final String NET_INVALID = "invalid";
	protected static final String NET_WIFI = "wifi";
	protected static final String NET_2G = "2g";
	protected static final String NET_3G = "3g";
	protected static final String NET_4G = "4g";

	public static final int STATE_ERROR = -1;// 错误
	public static final int STATE_DEFAULT = 0;// 默认状态
	public static final int STATE_DOWNLOADED = 1;// 下载完成
	public static final int STATE_INSTALLED = 2;// 安装完成
	public static final int STATE_DOWNLOADING = 3;// 正在下载
	public static final int STATE_COMPLETED = 4;// 完成
	public static final int STATE_START_DOWNLOAD = 5;// 开始下载
	public static final int STATE_UNINSTALLED = 6;// 卸载完成

	/**
	 * Set in initParameter and used by the static showToast, so it holds whichever activity ran
	 * initParameter most recently.
	 */
	static Context appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is set, so it comes before
		// super.onCreate and the layout steps.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initParameter();
		initRootView();
		initTitleBar();
		initContentLayout();
		initHintLayout();
	}

	/**
	 * @category 显示错误的提示
	 * @param hint
	 */
	public void showErrorHint(String hint) {
		hintLayout.setVisibility(View.VISIBLE);
		hintTV.setText(hint);
	}

	public void hideErrorHint() {
		hintLayout.setVisibility(View.GONE);
	}

	/**
	 * @category 初始化错误提示信息
	 */
	private void initHintLayout() {
		hintLayout = new RelativeLayout(this);
		// Hidden until showErrorHint. It is added to the root last, so it is drawn above the title
		// bar and content and covers the whole root.
		hintLayout.setVisibility(View.GONE);
		hintLayout.setBackgroundColor(Color.WHITE);
		hintTV = new TextView(this);
		hintTV.setTextSize(16);
		hintTV.setTextColor(Color.parseColor("#666666"));
		RelativeLayout.LayoutParams hintTVparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		hintTVparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		hintLayout.addView(hintTV, hintTVparams);
		rootLayout.addView(hintLayout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

	}

	private void initTitleBar() {
		titleBarLayout = new RelativeLayout(this);
		// INVISIBLE rather than GONE keeps the bar's 48dp of height in place, so content laid out
		// BELOW it still starts under the bar.
		titleBarLayout.setVisibility(View.INVISIBLE);
		titleBarLayout.setBackgroundColor(Color.parseColor("#009900"));
		// The id lets initContentLayout place the content below this bar.
		titleBarLayout.setId(Ids.ID_TITLE_BAR_LAYOUT);
		RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, dipToPx(TITLE_BAR_HEIGHT));
		titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		backImgView = new ImageView(this);
		backImgView.setBackgroundDrawable(Resource.CreateBackgroundDrawable(
				"#00000000", "#33000000"));
		backImgView.setPadding(dipToPx(10), dipToPx(0), dipToPx(10), dipToPx(0));
		backImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A registered OnActivityFinishListener replaces the default finish, so the owner
				// decides how closing happens.
				if (finishListener == null) {
					finish();
				} else {
					finishListener.onFinish();
				}
			}
		});
		RelativeLayout.LayoutParams backImgParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		backImgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backImgParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backImgView.setScaleType(ImageView.ScaleType.CENTER);
		setbackImg(backImgView);
		titleBarLayout.addView(backImgView, backImgParams);
		title = new TextView(this);
		title.setTextSize(18);
		title.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		setTitle(title);
		titleBarLayout.addView(title, titleParams);
		rootLayout.addView(titleBarLayout, titleBarParams);
	}

	/**
	 * Subclasses may override this to use another back icon; the default loads a bitmap through
	 * Resource from the assets path.
	 */
	protected void setbackImg(ImageView backImg) {
		backImg.setImageBitmap(Resource
				.getBitmapFromRes("/assets/com.telreto.back.png"));
	}

	/**
	 * Empty by default, so the title stays blank unless a subclass sets text.
	 */
	protected void setTitle(TextView title) {

	}

	protected void initRootView() {
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	private void initContentLayout() {
		initProgressBar();
		// getContentView is called during onCreate after initParameter, so subclasses can already
		// use inflater and mImageFetcher.
		contentView = getContentView();
		// The spinner is attached only when the content is a RelativeLayout; bringToFront below
		// then raises it above the content added after it.
		if (contentView instanceof RelativeLayout) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			rootLayout.addView(mProgressBar, params);
		}
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		contentParams.addRule(RelativeLayout.BELOW, Ids.ID_TITLE_BAR_LAYOUT);
		rootLayout.addView(contentView, contentParams);
		setContentView(rootLayout);
		mProgressBar.bringToFront();
	}

	private void initProgressBar() {
		mProgressBar = new ProgressBar(this);
		mProgressBar.setVisibility(View.GONE);
	}

	protected abstract ViewGroup getContentView();

	/**
	 * 初始化参数
	 */
	protected void initParameter() {
		initScreenMetrics();
		inflater = LayoutInflater.from(this);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
				IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.2f);
		// Images are requested at half the screen size, for example 540 by 960 on a 1080 by 1920
		// screen.
		mImageFetcher = new ImageFetcher(this, screenWidth / 2,
				screenHeight / 2);
		mImageFetcher.setLoadingImage(getLoadingBitmap());
		mImageFetcher.addImageCache(cacheParams);
		appContext = this;
	}

	/**
	 * 初始化屏幕像素度量
	 */
	private void initScreenMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the image cache and cancels the shared toast so it does not outlive the screen.
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * 图片加载前显示的bitmap
	 * 
	 * @return
	 */
	protected Bitmap getLoadingBitmap() {
		// Placeholder shown while images load: a 55 by 55 bitmap filled with a mostly transparent
		// black.
		Bitmap loadingBitmap = Bitmap.createBitmap(55, 55, Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(loadingBitmap);
		mCanvas.drawColor(Color.parseColor("#10000000"));
		return loadingBitmap;
	}

	/**
	 * @param dip
	 * @return px值
	 */
	public int dipToPx(int dip) {
		// Rounds dp times density, for example 48dp at density 1.5 gives 72px and 10dp at 2.75
		// gives 27.5, rounded to 28.
		return Math.round(dip * density);
	}

	/**
	 * 显示toast信息
	 * 
	 * @param text
	 */
	public static void showToast(String text) {
		// Cancelling first means rapid calls replace the visible message instead of stacking
		// toasts.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(appContext, text, Toast.LENGTH_LONG);
		toast.show();
	}

	public void setOnActivityFinishListener(
			OnActivityFinishListener onActivityFinishListener) {
		this.finishListener = onActivityFinishListener;
	}

}
