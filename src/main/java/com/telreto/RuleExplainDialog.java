/*
 * Builds a full-screen dialog that explains how points are earned, entirely in code. onCreate
 * removes the title, then calls initParams before initView, because dipToPx needs density and the
 * coloured views need themeColor. initView lays out a RelativeLayout column: a title bar, a header
 * tip below it, then three rule cards. Each card is anchored BELOW the id of the view before it,
 * so the ids and the insertion order form a chain. The theme colour comes from the stored "config"
 * preference and defaults to red.
 */
package com.telreto;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telreto.constant.Ids;
import com.telreto.constant.Resource;
import com.telreto.util.PreferenceUtil;
import com.telreto.util.StringUtils;

public class RuleExplainDialog extends Dialog{

	protected RelativeLayout titleBarLayout;
	private RelativeLayout rootLayout;
	/**
	 * Given in dp and converted through dipToPx.
	 */
	public static final int TITLE_BAR_HEIGHT = 48;
	private int themeColor;
	/**
	 * Stays 0 until initParams runs, so dipToPx returns 0 for any call made before then.
	 */
	private float density;
	
	public RuleExplainDialog(Context context) {
		// With Theme_Black_NoTitleBar the dialog fills the screen like a page.
		super(context, android.R.style.Theme_Black_NoTitleBar);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Must run before initView, which reads density and themeColor.
		initParams();
		initView();
		setContentView(rootLayout);
	}
	
	/**
	 * 初始化固定的UI元素
	 */
	private void initTitleBar(){
		titleBarLayout = new RelativeLayout(getContext());
		titleBarLayout.setBackgroundColor(themeColor);
		// The header tip uses this id as its BELOW anchor.
		titleBarLayout.setId(Ids.ID_TITLE_BAR_LAYOUT);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dipToPx(TITLE_BAR_HEIGHT));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		ImageView backImgView = new ImageView(getContext());
		backImgView.setBackgroundDrawable(Resource.CreateBackgroundDrawable("#00000000", "#33000000"));
		backImgView.setPadding(dipToPx(10), dipToPx(0), dipToPx(10), dipToPx(0));
		backImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only this dialog, not the activity underneath.
				RuleExplainDialog.this.dismiss();
			}
		});
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backImgView.setScaleType(ImageView.ScaleType.CENTER);
		setbackImg(backImgView);
		titleBarLayout.addView(backImgView, layoutParams);

		TextView title = new TextView(getContext());
		title.setTextSize(18);
		title.setText("赚取积分说明");
		title.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBarLayout.addView(title, params2);

		rootLayout.addView(titleBarLayout, params);
	}

	/**
	 * 设置返回键
	 * @param backImg
	 */
	protected void setbackImg(ImageView backImg) {
		backImg.setImageBitmap(Resource.getBitmapFromRes("/assets/com.telreto.back.png"));
	}

	private void initParams() {
		// The display density sets the dp scale; at density 2.0, the 48dp title bar becomes 96px.
		DisplayMetrics dm = new DisplayMetrics();  
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);  
        wm.getDefaultDisplay().getMetrics(dm);  
        density = dm.density;
        //主题色
		String colorStr = PreferenceUtil.getData(getContext(), "config");
		if(StringUtils.isEmpty(colorStr)){
			// A null or empty stored value falls back to red. A malformed one makes parseColor
			// throw, and that would abort onCreate.
			themeColor = Color.parseColor("#FF0000");
		}else{
			themeColor = Color.parseColor(colorStr);
		}
	}
	
	private void initView(){
		initRootView();
		initTitleBar();
		// The first rule card anchors below ID_ABOUT_TITLE, and each later card passes the
		// previous card's id as relativeId. Changing an id or the call order breaks the stacking.
		initHeaderTip();
		//第一条
		addRuleItem(141972513,"Q：如何免费获取奖励？", "A:按照任务应用提示说明完成每一个任务（如下载、安装、激活等）即可获取对应的奖励，请按照提示步骤进行相应操作，确保顺利获取奖励。", Ids.ID_ABOUT_TITLE);
		//第二条
		addRuleItem(141972514,"Q：下载任务应用如何节省流量？","A：每个任务应用都显示应用的大小，建议使用WIFI下载安装应用，使用移动流量套餐请把握剩余流量。",141972513);
		//第三条
		addRuleItem(141972515,"Q：每日下载应用个数规定", "A：示例积分墙限定24小时内最多可下载10个任务应用，请24小时候继续使用。", 141972514);
	}
	
	/**
	 * 添加规则项
	 * @param id
	 * @param title
	 * @param content
	 * @param relativeId
	 */
	private void addRuleItem(int id,String title,String content, int relativeId){
		LinearLayout layout = new LinearLayout(getContext());
		// This id is what the next card's BELOW rule refers to.
		layout.setId(id);
		layout.setBackgroundColor(Color.parseColor("#F6F5F5"));
		layout.setPadding(dipToPx(10), dipToPx(10), dipToPx(10), dipToPx(10));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		TextView titleTV = new TextView(getContext());
		titleTV.setTextColor(themeColor);
		titleTV.setText(title);
		layout.addView(titleTV);
		
		TextView contentTV = new TextView(getContext());
		contentTV.setPadding(0, dipToPx(10), 0, 0);
		contentTV.setTextColor(Color.BLACK);
		contentTV.setText(content);
		layout.addView(contentTV);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(dipToPx(15), dipToPx(10), dipToPx(10), dipToPx(15));
		// relativeId should name a view already added to rootLayout; if no sibling has that id,
		// RelativeLayout ignores the rule and the card drifts to the top.
		params.addRule(RelativeLayout.BELOW, relativeId);
		
		rootLayout.addView(layout,params);
	}

	private void initRootView() {
		rootLayout = new RelativeLayout(getContext());
		rootLayout.setBackgroundColor(Color.WHITE);
	}

	private void initHeaderTip() {
		TextView titleTV = new TextView(getContext());
		// This id anchors the first rule card.
		titleTV.setId(Ids.ID_ABOUT_TITLE);
		titleTV.setBackgroundColor(themeColor);
		titleTV.setText("示例积分墙");
		titleTV.setTextSize(16);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setPadding(dipToPx(10), dipToPx(5), dipToPx(10), dipToPx(5));
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dipToPx(15), dipToPx(20), dipToPx(15), dipToPx(15));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.BELOW, Ids.ID_TITLE_BAR_LAYOUT);
		rootLayout.addView(titleTV,params);
	}

	/** dp转px */
	public int dipToPx(int dip) {
		// Rounds to the nearest pixel; at density 1.5, 15dp gives 22.5, which becomes 23.
		return Math.round(dip * density);
	}
}
