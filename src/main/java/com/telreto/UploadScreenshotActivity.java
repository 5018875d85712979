/*
 * Builds an upload-screenshot page entirely in code: the user opens a task app, the page watches
 * storage for a new screenshot, compresses it into a JPEG in the app cache and uploads it with
 * device and network details to earn points. getContentView reads the intent extras and the saved
 * screenshot path from DbAppDao, then initView assembles the layouts. Tapping the prompt box
 * attaches ScreenshotSubject observers and opens the target app under a 60-second cooldown;
 * observer callbacks success and failed post messages to MyHandler. On return, onResume starts
 * CompressScreenshotThread, which writes screenshotFilePath and the DbApp record before
 * MSG_COMPRESS_DONE shows the image. The upload button confirms, posts the file, and onSuccess
 * remembers the screenshot directory in preferences before finishing with result code 10.
 */
package com.telreto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telreto.bean.DbApp;
import com.telreto.bean.DeviceInfo;
import com.telreto.bean.IntentData;
import com.telreto.bean.NetworkInfo;
import com.telreto.bean.ResultBean;
import com.telreto.bean.Rule;
import com.telreto.bean.UploadScreenshotParam;
import com.telreto.constant.Ids;
import com.telreto.constant.Resource;
import com.telreto.dao.DbAppDao;
import com.telreto.image.BitmapHelper;
import com.telreto.manager.AppManager;
import com.telreto.manager.DeviceManager;
import com.telreto.net.tsz.afinal.http.AjaxParams;
import com.telreto.service.ScreenshotImpl;
import com.telreto.service.ScreenshotObserver;
import com.telreto.service.ScreenshotSubject;
import com.telreto.util.HttpUtil;
import com.telreto.util.MyLogger;
import com.telreto.util.PointsManager;
import com.telreto.util.ResultUtil;
import com.telreto.util.StringUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 上传任务截图<br>
 * 1. 此页面提供用户上传任务截图和查看截图的功能。<br>
 * 2. 点击打开应用提示框时跳转到应用，同时开始监控指定目录下是否有截图文件产生，如果有截图文件产生就显示截图
 *    并将其保存到数据库
 */
public class UploadScreenshotActivity extends HttpActivity implements OnClickListener,ScreenshotImpl {

	public static final String BG_COLOR = "#EEEEEE";
	public static final int DEFAULT_MIN_LINE_NUM = 3;
	public static final int DEFAULT_MAX_LINE_NUM = Integer.MAX_VALUE;
	
	// ui views
	private RelativeLayout contentLayout;
	private RelativeLayout bottomLayout;
	private RelativeLayout scrollContent;
	private RelativeLayout pictureLayout;
	/**
	 * Assigned twice during initView: createTipsBox sets it first and createFingerTip overwrites
	 * it, so afterwards it refers to the prompt box with id ID_SCREENSHOT_VIEW, which
	 * MSG_COMPRESS_DONE fills with the screenshot.
	 */
	private static LinearLayout tipLayout;
	private static LinearLayout exampleLayout;
	private TextView titleView;
	TextView openTipView;
	ImageView fingerImage;
	ImageView exampleImage;
	ImageView screenshotImage;
	/**
	 * Subdirectory created under the external or internal cache by getDiskCacheDir to hold the
	 * compressed JPEGs.
	 */
	private String cacheDirName="screenshot";	//缓存目录名称
	
	IntentData intentData;
	Rule rule;
	String appName;
	ScreenshotSubject screenshotSubject;
	private String screenshotFilePath;		//保存到应用缓存目录中的截图路径
	String capturedPath;					//从手机中找到的截图路径
	String exampleUrl;
	private CountDownTimer countDownTimer;
	/**
	 * Set by success when a screenshot is accepted, and read by onResume to start compression;
	 * cleared there and again by MSG_COMPRESS_DONE, so one capture is compressed once.
	 */
	boolean screenshotPending = false;
	
	/**
	 * Screenshots reported by observers are rejected until this is true; it becomes true when the
	 * 60-second timer finishes, or at load when the database already holds a screenshot path.
	 */
	boolean cooldownFinished = false;
	
	/**
	 * what codes posted to MyHandler from observer callbacks and the compression thread, so that
	 * views and toasts are only touched through the handler.
	 */
	private final static int MSG_CAPTURE_SUCCESS=0;
	private final static int MSG_CAPTURE_FAILED=1;
	private final static int MSG_COMPRESS_DONE=2;
	private final static int MSG_NOT_READY=3;
	/**
	 * With a one-second sleep after each failure, three attempts span about two seconds of waiting
	 * before the capture is declared failed.
	 */
	private final static int MAX_COMPRESS_TRIES=3;
	Handler handler;
	
	public static final Drawable YELLOW_DRAWABLE_BG = Resource.CreateBackgroundRoundDrawable("#FFFAE6", "#FFFAE6");
	public static final Drawable GREEN_DRAWABLE_BG = Resource.CreateBackgroundRoundDrawable("#009900", "#296a48");
	ProgressDialog uploadProgressDialog;
	PopupWindow previewPopup = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-argument Handler binds to the Looper of the thread running onCreate, the main
		// thread, so every message posted by observers or CompressScreenshotThread is handled
		// there.
		if (handler == null) {
			handler = new MyHandler();
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyLogger.jLog().d("onresume");
		// A non-null timer means the user left through openTargetApp; cancelling it stops
		// onFinish, so returning before 60 seconds leaves cooldownFinished false and later
		// screenshots are still rejected.
		if (countDownTimer != null) {
			MyLogger.jLog().d("downTimer is cancel()");
			countDownTimer.cancel();
			showToast("请按照任务规定完成任务并截图");
		}
		if (capturedPath !=null && screenshotPending) {
			File file = new File(capturedPath);
			// success may store a directory rather than a file; in that case the newest entry by
			// lastModified is taken, and on a tie the earlier one in listing order is kept.
			if (!file.isFile()) {
				// the newest file of the reported folder
				File newest = null;
				File[] files = file.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (newest == null || files[i].lastModified() > newest.lastModified()) {
						newest = files[i];
					}
				}
				// Returning here leaves screenshotPending true, so the next resume looks in the
				// directory again.
				if (newest == null) {
					// nothing in it yet: it stays watched until the screenshot arrives
					return;
				}
				capturedPath = newest.getAbsolutePath();
			}
			// Compression and file writing run off the main thread; the flag is cleared at once so
			// a second resume does not start another thread for the same capture.
			CompressScreenshotThread compressScreenshotThread = new CompressScreenshotThread();
			compressScreenshotThread.start();
			screenshotPending = false;
			showToast("截图成功，上传截图获取积分");
		}
	}

	@Override
	protected void setTitle(TextView title) {
		super.setTitle(title);
		titleBarLayout.setVisibility(View.VISIBLE);
		title.setText("上传截图");
	}
	
	@Override
	protected ViewGroup getContentView() {
		if (getIntent()!=null) {
			intentData = (IntentData) getIntent().getSerializableExtra("data");
			rule = (Rule) getIntent().getSerializableExtra("Rule");
			appName = getIntent().getStringExtra("appname");
		}
		if (rule != null) {
			exampleUrl = rule.getPic_url();
		}
		// Assumes intentData and a matching DbApp record exist; the stored path is the compressed
		// screenshot written earlier by saveScreenshotPath.
		DbAppDao dao = new DbAppDao(this);
		DbApp app = dao.findAppsByURL(intentData.getFileURL());
		screenshotFilePath = app.getScreenhostPath();
		// A non-empty saved path means a screenshot was already processed, so the cooldown counts
		// as done and createFingerTip shows that image in place of the prompt.
		if (screenshotFilePath !=null && !StringUtils.isEmpty(screenshotFilePath)) {
			cooldownFinished = true;
		}
		initView();
		return contentLayout;
	}
	
	/**
	 * Order matters: the content and scroll layouts must exist first, titleView before the tips
	 * box, which is placed below its id, and the tips box before pictureLayout, which is placed
	 * below ID_SCREENSHOT_TIPS_VIEW and receives the prompt and example boxes.
	 */
	private void initView() {
		createContentLayout();
		createTitleView();
		createTipsBox();
		createPictureLayout();
		createFingerTip();
		createExampleBox();
		bottomLayout = createBottomLayout();
		createUploadButton(bottomLayout);
		// Measuring with 0, 0 (unspecified) gives the bottom bar's height before layout; the
		// scroll content is padded by that height plus 5dp so its last part is not hidden under
		// the bar, which sits over the ScrollView at the bottom.
		bottomLayout.measure(0, 0);
		scrollContent.setPadding(0, 0, 0,bottomLayout.getMeasuredHeight() + dipToPx(5));
	}
	
	/**
	 * 创建图框
	 */
	private void createPictureLayout() {
		pictureLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams pictureLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pictureLayoutParams.setMargins(dipToPx(16), dipToPx(8), dipToPx(16), dipToPx(8));
		pictureLayoutParams.addRule(RelativeLayout.BELOW,Ids.ID_SCREENSHOT_TIPS_VIEW);
		pictureLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		scrollContent.addView(pictureLayout, pictureLayoutParams);
	}
	
	private void createExampleBox() {
		Drawable GRAY_DRAWABLE_BG = Resource.CreateBGDrawableWithDash(Color.parseColor("#f7f7f7"), dipToPx(2), Color.parseColor("#a29495"), dipToPx(5), dipToPx(9));
		/* 创建上传截图示例窗口 */
		exampleLayout = new LinearLayout(this);
		exampleLayout.setBackgroundDrawable(GRAY_DRAWABLE_BG);
		exampleLayout.setPadding(dipToPx(4), dipToPx(4), dipToPx(4), dipToPx(4));
		exampleLayout.setGravity(Gravity.CENTER);
		exampleLayout.setOrientation(LinearLayout.VERTICAL);
		// Each box takes half the screen minus 32dp wide and half minus 64dp high; at 3x density
		// on a 1080px-wide screen the width is 540 - 96 = 444px.
		RelativeLayout.LayoutParams screenshotTipParams = new RelativeLayout.LayoutParams(screenWidth/2-dipToPx(16)*2, screenHeight/2-dipToPx(32)*2);
		screenshotTipParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		screenshotTipParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		/* 示例图片 */
		if (!StringUtils.isEmpty(exampleUrl)) {
			exampleImage = new ImageView(this);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			exampleLayout.addView(exampleImage, imageParams);
			exampleImage.setId(Ids.ID_EXAMPLE_IMAGEVIEW);
			mImageFetcher.loadImage(exampleUrl, exampleImage, null, "示\n例");
			exampleImage.setOnClickListener(this);
		}
		
		pictureLayout.addView(exampleLayout, screenshotTipParams);
	}
	
	private void createFingerTip() {
		Drawable GRAY_DRAWABLE_BG = Resource.CreateBGDrawableWithDash(Color.parseColor("#f7f7f7"), dipToPx(2), Color.parseColor("#a29495"), dipToPx(5), dipToPx(9));
		/* 创建打开应用提示window */

		tipLayout = new LinearLayout(this);
		tipLayout.setBackgroundDrawable(GRAY_DRAWABLE_BG);
		tipLayout.setPadding(dipToPx(4), dipToPx(4), dipToPx(4), dipToPx(4));
		tipLayout.setId(Ids.ID_SCREENSHOT_VIEW);
		tipLayout.setGravity(Gravity.CENTER);
		tipLayout.setOrientation(LinearLayout.VERTICAL);
		
		RelativeLayout.LayoutParams screenshotTipParams = new RelativeLayout.LayoutParams(screenWidth/2-dipToPx(16)*2, screenHeight/2-dipToPx(32)*2);
		
		screenshotTipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		screenshotTipParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		/* 打开应用提示*/
		openTipView = new TextView(this);
		String tipText = String.format("打开\"%s\"\n开始截图", appName);
		openTipView.setText(tipText);
		openTipView.setTextColor(Color.parseColor("#a29495"));
		openTipView.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams tipsTvParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		/* 手指提示*/
		fingerImage = new ImageView(this);
		fingerImage.setImageDrawable(Resource.CreateFingerDrawable());
		// The cast relies on CreateFingerDrawable returning an AnimationDrawable; start is needed
		// or only the first frame shows.
		AnimationDrawable animationDrawable = (AnimationDrawable) fingerImage.getDrawable();
		animationDrawable.start();
		
		RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(dipToPx(50), dipToPx(50));
		
		tipLayout.addView(openTipView,tipsTvParams);
		tipLayout.addView(fingerImage, imageViewParams);
		
		tipLayout.setOnClickListener(this);
		
		// When a saved screenshot exists, the text and finger are hidden and the image fills the
		// box; tapping it still restarts the watch and reopens the app.
		if (screenshotFilePath !=null && !StringUtils.isEmpty(screenshotFilePath)) {
			fingerImage.setVisibility(View.GONE);
			openTipView.setVisibility(View.GONE);
			if (screenshotImage == null) {
				screenshotImage = new ImageView(this);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				
				tipLayout.addView(screenshotImage, params);
			}
			screenshotImage.setImageBitmap(BitmapFactory.decodeFile(screenshotFilePath));
		}
		pictureLayout.addView(tipLayout, screenshotTipParams);
	}
	
	private void createTipsBox() {
		tipLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams screenshotTipParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		screenshotTipParams.setMargins(dipToPx(16), dipToPx(8), dipToPx(16), dipToPx(8));
		tipLayout.setBackgroundColor(Color.parseColor("#FFFAE6"));
		tipLayout.setPadding(dipToPx(8), dipToPx(8), dipToPx(8), dipToPx(8));
		tipLayout.setId(Ids.ID_SCREENSHOT_TIPS_VIEW);
		tipLayout.setOrientation(LinearLayout.VERTICAL);
		
		screenshotTipParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		screenshotTipParams.addRule(RelativeLayout.BELOW,titleView.getId());
		
		TextView title = new TextView(this);
		title.setText("截图提示");
		title.setTypeface(null, Typeface.BOLD);
		// setCompoundDrawablesRelative uses the drawable's own bounds, so setBounds must size the
		// icon to 30dp or it is not drawn at a usable size.
		Drawable drawable = new BitmapDrawable(null, Resource.getBitmapFromRes("/assets/com.telreto.tips.png"));
		drawable.setBounds(0, 0, dipToPx(30), dipToPx(30));
		title.setTextSize(16);
		title.setCompoundDrawablesRelative(drawable, null, null, null);
		title.setTextColor(Color.parseColor("#F7A82F"));
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(0, 0, 0, dipToPx(10));
		
		tipLayout.addView(title);
		
		TextView tips = new TextView(this);
		String tip = String.format("1.按照截图示例上传截图，上传截图后请耐心等待。\n2.积分会在48小时之内返回，详情关注任务页面。\n3.积分返回失败，劳烦您再次上传正确的图片。", appName , rule.getName());
		
		tips.setTextColor(Color.parseColor("#F7A82F"));
		tips.setText(tip);
		tips.setTypeface(null, Typeface.BOLD);
		tips.setTextSize(14);
		tips.setLineSpacing(0.0f, 1.5f);
		
		tipLayout.addView(tips);
		scrollContent.addView(tipLayout, screenshotTipParams);
	}
	
	private void createTitleView() {
		titleView = new TextView(this);
		titleView.setId(Ids.ID_UPLOAD_TIPS_VIEW);
		RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleViewParams.setMargins(dipToPx(16), dipToPx(8), dipToPx(16), dipToPx(8));
		titleView.setTextColor(Color.RED);
		titleView.setTextSize(16);
		titleView.setTypeface(null, Typeface.BOLD);
		// The red heading combines the app name and the rule name, and is left blank when no app
		// name was passed.
		if (appName !=null) {
			String tips = String.format("进入%s，%s", appName , rule.getName());
			titleView.setText(tips);
		}
		scrollContent.addView(titleView, titleViewParams);
	}

	/**
	 * 创建上传截图按钮
	 */
	private void createUploadButton(RelativeLayout bottomLayout) {
		TextView uploadTips = new TextView(UploadScreenshotActivity.this);
		uploadTips.setTextColor(Color.WHITE);
		// The button label includes the points from the rule; its id routes taps to the upload
		// branch of onClick.
		String uploadText = String.format("上传截图 %s", rule.getPoints());
		uploadTips.setText(uploadText);
		uploadTips.setTextSize(18);
		uploadTips.setGravity(Gravity.CENTER);
		uploadTips.setBackground(GREEN_DRAWABLE_BG);

		RelativeLayout.LayoutParams tipsParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tipsParams.setMargins(dipToPx(10), dipToPx(5), dipToPx(10), dipToPx(5));
		tipsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		uploadTips.setPadding(dipToPx(10), dipToPx(10), dipToPx(10), dipToPx(10));
		uploadTips.setId(Ids.ID_UPLOAD_VIEW);
		uploadTips.setOnClickListener(this);
		bottomLayout.addView(uploadTips, tipsParams);
	}
	
	/**
	 * 创建底部布局，用来分割上部内容布局和底部上传截图布局
	 */
	private RelativeLayout createBottomLayout() {
		RelativeLayout bottomLayout = new RelativeLayout(this);
		bottomLayout.setBackgroundColor(Color.parseColor(BG_COLOR));
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomLayout.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));
		
		contentLayout.addView(bottomLayout, bottomParams);
		
		return bottomLayout;
	}
	
	/**
	 * 创建页面最外层布局
	 */
	private void createContentLayout() {
		// contentLayout holds the ScrollView and later the bottom bar; scrollContent, inside the
		// ScrollView, receives every other part of the page.
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		contentLayout = new RelativeLayout(this);
		contentLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		contentLayout.setLayoutParams(contentParams);
		contentLayout.setVisibility(View.VISIBLE);
		
		ScrollView scrollView = new ScrollView(this);
		contentLayout.addView(scrollView, contentParams);
		
		scrollContent = new RelativeLayout(this);
		scrollView.addView(scrollContent, contentParams);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case Ids.ID_UPLOAD_VIEW:
			
			if (isConnect) {
				// screenshotFilePath is filled either from the database at load or by
				// CompressScreenshotThread, so uploading is refused until one of them has run.
				if (screenshotFilePath !=null) {
					showUploadConfirm();
				}else {
					showToast("请先完成截图任务后再上传截图");
				}
			}else {
				showToast("网络未连接，无法上传截图");
			}
			break;
		case Ids.ID_SCREENSHOT_VIEW:
			// The watch is started before the app opens, so a screenshot taken inside that app is
			// noticed.
			startScreenshotWatch();
			openTargetApp();
			break;
		case Ids.ID_EXAMPLE_IMAGEVIEW:
			Drawable exampleDrawable = exampleImage.getDrawable();
			if (exampleDrawable !=null) {
				showFullScreenPreview(exampleDrawable);
			}
			break;
		default:
			break;
		}
	}
	
	private void showUploadConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("上传截图");
		builder.setMessage("一经上传将无法修改，请保持与示例一致");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				uploadScreenshot();
			}
		});
		builder.setNegativeButton("取消", null);
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	private void uploadScreenshot() {
        DeviceInfo device = DeviceManager.getInstance().getDeviceInfo(this);
        NetworkInfo netInfo = new NetworkInfo();
        netInfo.setOperatorName(HttpUtil.getOperatorName(this));
        netInfo.setState(HttpUtil.getNetWorkState(this));
        String spaceid = PointsManager.getSpaceID();
        // The token is the text after the first "token8=" in the click URL; for "a?token8=XYZ"
        // indexOf gives 2, plus 7 is 9, giving "XYZ".
        String token = extractToken(intentData.getClickUrl());
        UploadScreenshotParam param = new UploadScreenshotParam();
        MyLogger.jLog().d(appName);
        param.setAppname(appName);
        param.setDevice(device);
        param.setNetinfo(netInfo);
        param.setSpaceid(spaceid);
        param.setToken(token);
        param.setExt_id(intentData.getExt().getId());
        param.setTaskid(rule.getStep());
        
        // The parameter bean is serialized with Gson and reparsed as a JSONObject; if parsing
        // fails, requestParams is left out and only the file is sent.
        Gson gson = new Gson();
        String json = gson.toJson(param);
        File file = new File(screenshotFilePath);
        JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		if (jsonObject !=null) {
			params.put("requestParams", jsonObject.toString());
		}
		
		// If the compressed file can't be opened, the upload stops with the prompt to finish the
		// screenshot first and no request is sent.
		try {
			params.put("file", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showToast("请先完成截图任务后再上传截图");
			return;
		}
		// Request code 0; the reply arrives in onSuccess or onFailure, which dismiss the progress
		// dialog shown below.
		post("http://www.adwall.example/api/integral/wall/upload/action/index", params, 0, true);
		
		// Built once and reused; being non-cancelable, it closes only through onSuccess or
		// onFailure.
		if (uploadProgressDialog == null) {
			uploadProgressDialog = new ProgressDialog(this);
			uploadProgressDialog.setCancelable(false);
			uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			uploadProgressDialog.setMessage("上传截图中");
		}
		uploadProgressDialog.show();
	}
	
	private void showFullScreenPreview(Drawable exampleDrawable) {
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.parseColor("#80000000"));
		ImageView imageView = new ImageView(this);
		imageView.setImageDrawable(exampleDrawable);
		layout.setGravity(Gravity.CENTER);
		// The preview image is the screen size minus 80dp in width and 160dp in height; a tap
		// anywhere on the dimmed layer dismisses the popup.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth - dipToPx(16)*5, screenHeight-dipToPx(32)*5);
		imageView.setLayoutParams(params);
		layout.addView(imageView);
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				previewPopup.dismiss();
			}
		});
		
		previewPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A background drawable is set so that, together with outside-touchable and focusable,
		// touches outside and the back key can dismiss the popup.
		previewPopup.setBackgroundDrawable(new BitmapDrawable());
		previewPopup.setOutsideTouchable(true);
		previewPopup.setFocusable(true);
		previewPopup.showAtLocation(contentLayout, Gravity.CENTER, 0, 0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends state 1 to the observers so watching stops when the page is destroyed; it pairs
		// with state 0 in startScreenshotWatch.
		stopScreenshotWatch();
	}
	
	/**
	 * 查找截图目录并开始监控
	 */
	private void startScreenshotWatch() {
		screenshotSubject = ScreenshotSubject.getScreenshotSubject();
		// a second tap replaces the observers of the first
		screenshotSubject.RemoveAll();
		SharedPreferences preferences = getSharedPreferences("ads8", MODE_PRIVATE);
		// The preference holds the directory saved after a successful upload; without it, one
		// observer is attached for each path from findScreenshotDirs, otherwise a single observer
		// watches that directory.
		String screenshotPath = preferences.getString("ScreenshotPath", "");
		if (StringUtils.isEmpty(screenshotPath)) {
			List<String> filelist = findScreenshotDirs();
			for (int i = 0; i < filelist.size(); i++) {
				screenshotPath = filelist.get(i);
				ScreenshotObserver screenshotObserver = new ScreenshotObserver(screenshotPath);
				screenshotObserver.setScreenshotImpl(this);
				screenshotObserver.setScreenshotSubject(screenshotSubject);
				screenshotSubject.Attach(screenshotObserver);
			}
		}else {
			ScreenshotObserver screenshotObserver = new ScreenshotObserver(screenshotPath);
			screenshotObserver.setScreenshotImpl(this);
			screenshotObserver.setScreenshotSubject(screenshotSubject);
			screenshotSubject.Attach(screenshotObserver);
		}
		// Observers act on the subject state only when Notify runs, so the state must be set
		// first; 0 starts watching.
		screenshotSubject.setSubjectState(0);
		screenshotSubject.Notify();
	}
	
	/**
	 * 开始倒计时
	 */
	private void startCooldown(int seconds) {
		if (!cooldownFinished) {
			// The duration is seconds times 1000 ms with one-second ticks; only onFinish matters,
			// so openTargetApp's 60 gives 60000 ms before screenshots are accepted.
			countDownTimer = new CountDownTimer(seconds*1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}
				
				@Override
				public void onFinish() {
					cooldownFinished = true;
				}
			};
			countDownTimer.start();
		}
		
	}
	
	/**
	 * Returns an empty list when external storage is not mounted.
	 */
	private List<String> findScreenshotDirs() {
		List<String> fileList = new ArrayList<String>();
		
		String sdCardState = Environment.getExternalStorageState();
		if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
			
			File file = Environment.getExternalStorageDirectory();
			// Walks each top-level directory of external storage, adding it and every entry inside
			// it; a child named exactly "Screenshots" clears the list to that one path and ends
			// the scan, so /sdcard/DCIM holding Camera and Screenshots yields only
			// /sdcard/DCIM/Screenshots.
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].isDirectory()) {
						MyLogger.jLog().d(files[i].getAbsoluteFile());
						fileList.add(files[i].getAbsolutePath());
						File[] f = files[i].listFiles();
						for (int j = 0; f != null && j < f.length; j++) {
							if (f[j].getName().equals("Screenshots")) {
								fileList.clear();
								fileList.add(f[j].getAbsolutePath());
								break;
							}
							fileList.add(f[j].getAbsolutePath());
						}
						// Because the check uses endsWith, a last added entry whose name merely
						// ends in "Screenshots" also stops the scan, and the list is kept as
						// collected.
						if (fileList.get(fileList.size()-1).endsWith("Screenshots")) {
							MyLogger.jLog().d(fileList.get(fileList.size()-1));
							break;
						}
					}
				}
			}
		}
		return fileList;
	}
	
	private void stopScreenshotWatch() {
		// The subject exists only after a tap on the prompt box or an accepted capture, hence the
		// null check.
		if (screenshotSubject !=null) {
			screenshotSubject.setSubjectState(1);
			screenshotSubject.Notify();
		}
	}
	
	/**
	 * 获取应用图片缓存目录
	 */
	private String getDiskCacheDir() {
		String cachePath;
		// Uses the external app cache when storage is mounted, otherwise internal cache; the
		// returned path ends with a separator so compressToJpeg can append the file name directly.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cachePath = getExternalCacheDir().getPath();
		}else {
			cachePath = getCacheDir().getPath();
		}
		String imageCachePath = cachePath + File.separator +cacheDirName;
		File imageCacheFile = new File(imageCachePath);
		if (!imageCacheFile.exists()) {
			imageCacheFile.mkdirs();
		}
		MyLogger.jLog().d(imageCacheFile);
		return imageCacheFile + File.separator;
	}
	
	@Override
	protected void onRequest() {
		
	}
	
	private String extractToken(String clickUrl) {
		return clickUrl.substring(clickUrl.indexOf("token8=")+"token8=".length());
	}
	
	@Override
	protected void onSuccess(String result, int requestCode) {
		// On success, the dialog closes, and if a screenshot was captured in this session, its
		// parent directory is remembered the first time only;
		// /storage/emulated/0/DCIM/Screenshots/a.png stores /storage/emulated/0/DCIM/Screenshots
		// for later watches.
		ResultBean resultBean = ResultUtil.getResult(result);
		if (resultBean.isSuccess()) {
			if (uploadProgressDialog !=null && uploadProgressDialog.isShowing()) {
				uploadProgressDialog.dismiss();
			}
			if (!StringUtils.isEmpty(capturedPath)) {
				SharedPreferences preferences = getSharedPreferences("ads8", MODE_PRIVATE);
				Editor editor = preferences.edit();
				String screenshotPaths = preferences.getString("ScreenshotPath", "");
				if (StringUtils.isEmpty(screenshotPaths)) {
					editor.putString("ScreenshotPath", capturedPath.substring(0, capturedPath.lastIndexOf(File.separator)));
					editor.commit();
				}
			}
			
			showToast("上传截图成功，请耐心等待审核");
			Intent data = new Intent();
			data.putExtra("rule", rule);
			// The caller receives result code 10 with the rule in the "rule" extra, then the page
			// closes.
			setResult(10, data);
			finish();
		}else {
			if (uploadProgressDialog !=null && uploadProgressDialog.isShowing()) {
				uploadProgressDialog.dismiss();
			}
			showToast("上传失败，" + resultBean.getMsg());
		}
	}
	
	@Override
	protected void onFailure() {
		// A transport failure only closes the dialog; no message is shown.
		if (uploadProgressDialog !=null && uploadProgressDialog.isShowing()) {
			uploadProgressDialog.dismiss();
		}
	}

	@Override
	public boolean isTaskApplication() {
		// Returns true only when a database record exists for the task URL and AppManager reports
		// its package running.
		boolean isTaskApplication = false;
		DbAppDao appDao = new DbAppDao(this);
		DbApp app = appDao.findAppsByURL(intentData.getFileURL());
		if (app!=null) {
			isTaskApplication = AppManager.isAppRunning(this, app.getPackageName());
		}
		return isTaskApplication;
	}
	
	@Override
	public void success(String path) {
		MyLogger.jLog().d("path"+ path);
		// Before the cooldown ends, any reported screenshot is rejected with MSG_NOT_READY and
		// nothing is recorded.
		if (cooldownFinished) {
			handler.sendMessage(handler.obtainMessage(MSG_CAPTURE_SUCCESS));
			screenshotPending = true;
			File file = new File(path);
			// A reported directory replaces all observers with one watching just that directory;
			// capturedPath still holds the directory, which onResume resolves to its newest file.
			if (file.isDirectory()) {
				if (screenshotSubject == null) {
					screenshotSubject = ScreenshotSubject.getScreenshotSubject();
				}
				screenshotSubject.RemoveAll();
				
				ScreenshotObserver screenshotObserver = new ScreenshotObserver(path);
				screenshotObserver.setScreenshotImpl(this);
				screenshotObserver.setScreenshotSubject(screenshotSubject);
				screenshotSubject.Attach(screenshotObserver);
				screenshotSubject.setSubjectState(0);
				screenshotSubject.Notify();
			}
			capturedPath = path;
		}else {
			handler.sendMessage(handler.obtainMessage(MSG_NOT_READY));
		}
		
	}
	
	@Override
	public void failed(int type) {
		// The type argument is not used; every failure shows the same prompt.
		handler.sendMessage(handler.obtainMessage(MSG_CAPTURE_FAILED));
	}
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_CAPTURE_SUCCESS:
				showToast("截图成功，请返回截图上传界面上传截图");
				break;
			case MSG_CAPTURE_FAILED:
				showToast("请按照任务要求在应用上截图");
				break;
			case MSG_COMPRESS_DONE:
				fingerImage.setVisibility(View.GONE);
				openTipView.setVisibility(View.GONE);
				if (screenshotImage == null) {
					screenshotImage = new ImageView(UploadScreenshotActivity.this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
					
					tipLayout.addView(screenshotImage, params);
				}
				// Decodes the file written by CompressScreenshotThread; the image view is created
				// once and added to tipLayout, the prompt box after initView.
				screenshotImage.setImageBitmap(BitmapFactory.decodeFile(screenshotFilePath));
				screenshotPending = false;
				break;
			case MSG_NOT_READY:
				showToast("请按照任务设置浏览完成任务后再上传截图");
			default:
				break;
			}
		}
	}
	
	private File compressToJpeg(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		MyLogger.jLog().d(path);
		// Quality is chosen by BitmapHelper for the decoded bitmap with a 100*1024 = 102,400 byte
		// figure; if decoding returned null, bitmap.compress at the latest throws, and that
		// escapes to the retry loop in CompressScreenshotThread.
		int options = BitmapHelper.getOptions(bitmap, 100*1024);
		UUID uuid = UUID.randomUUID();
		// A random UUID name means each compression writes a new file instead of overwriting an
		// earlier one.
		File file = new File(getDiskCacheDir()+uuid+".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, fos);
			fos.flush();
			bitmap.recycle();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	private void openTargetApp() {
		// The cooldown starts before the app opens, so screenshots count only after 60 seconds
		// spent away.
		startCooldown(60);
		AppManager.getInstance(this).openApp(findTargetPackage(intentData.getFileURL()));
	}
	
	private class CompressScreenshotThread extends Thread {

		@Override
		public void run() {
			super.run();
			if(capturedPath != null && !"".equals(capturedPath)) {
				for (int tries = 1; ; tries++) {
					try {
						// Observers are removed on each attempt so no further captures are
						// reported while this one is processed.
						screenshotSubject.RemoveAll();
						screenshotFilePath = compressToJpeg(capturedPath).getAbsolutePath();
						saveScreenshotPath(intentData.getFileURL());
						break;
					} catch (Exception e) {
						// A failed third attempt posts MSG_CAPTURE_FAILED and returns without
						// MSG_COMPRESS_DONE; earlier failures sleep a second and try again.
						if (tries >= MAX_COMPRESS_TRIES) {
							// the screenshot can't be read: it is to be taken again
							handler.sendMessage(handler.obtainMessage(MSG_CAPTURE_FAILED));
							return;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				// Reached only after the break, when the JPEG path is set and saved to the
				// database.
				handler.sendMessage(handler.obtainMessage(MSG_COMPRESS_DONE));
			}
		}
		
	}
	
	private void saveScreenshotPath(String fileURL) {
		DbAppDao dao = new DbAppDao(this);
		DbApp app = dao.findAppsByURL(fileURL);
		if (app != null) {
			// Stores the compressed path on the record found by task URL; getContentView reads it
			// back when the page is next opened.
			app.setScreenhostPath(screenshotFilePath);
		}
		dao.update(app);
	}
	
	private String findTargetPackage(String fileURL) {
		DbAppDao dao = new DbAppDao(this);
		DbApp dbApp = dao.findAppsByURL(fileURL);
		// Package name of the database record for the task URL, which openTargetApp passes to
		// AppManager to launch.
		return dbApp.getPackageName();
	}
	
}
