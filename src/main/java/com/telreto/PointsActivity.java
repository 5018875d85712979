/*
 * Shows a two-tab points page with a bottom bar. onCreate reads the client from the launching
 * Intent before super.onCreate, because setFragment copies adClient into both tabs' arguments. A
 * spinner stays visible until a tab reports a style through onLoadFinish. updateStyle then shows
 * the title bar and content and applies the style's colours and title, using a fixed default for
 * each empty field. The back key and onFinish both open the same exit confirmation, and only its
 * positive button finishes the activity.
 */
package com.telreto;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telreto.bean.AdClient;
import com.telreto.bean.PointWallStyle;
import com.telreto.constant.Ids;
import com.telreto.constant.Resource;
import com.telreto.fragment.TaskFragment;
import com.telreto.util.MyLogger;
import com.telreto.util.StringUtils;

import java.util.LinkedHashMap;

public class PointsActivity extends PageViewActivity implements View.OnClickListener,OnActivityFinishListener, TaskFragment.OnLoadFinishListener{

	/**
	 * Null if the launching Intent has no "client" extra; the same reference is put into both tab
	 * fragments' arguments.
	 */
	private AdClient adClient;
	//规则说明对话框
	private RuleExplainDialog ruleDialog;

	/**
	 * Stored under TAB_INDEX_KEY in each fragment's arguments, so one TaskFragment class can tell
	 * which tab it is serving.
	 */
	public static final int TAB_TASK_INDEX = 1;
	public static final int TAB_EXTRA_INDEX = 2;
	public static final String TAB_INDEX_KEY = "tabIndex";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//取出客户端用户信息
		adClient = (AdClient)getIntent().getSerializableExtra("client");

		super.onCreate(savedInstanceState);
		// Only updateStyle hides this spinner, so it stays visible until a non-null style arrives
		// through onLoadFinish.
		mProgressBar.setVisibility(View.VISIBLE);

		// Finish requests from the base class go to onFinish, which asks for confirmation instead
		// of closing straight away.
		setOnActivityFinishListener(this);
	}

	@Override
	protected LinkedHashMap<String, Fragment> setFragment() {
		//任务列表
		Bundle taskArgs = new Bundle();
		taskArgs.putSerializable("client", adClient);
		taskArgs.putInt(TAB_INDEX_KEY, TAB_TASK_INDEX);
		//额外奖励
		Bundle extraArgs = new Bundle();
		extraArgs.putSerializable("client", adClient);
		extraArgs.putInt(TAB_INDEX_KEY, TAB_EXTRA_INDEX);

		// LinkedHashMap keeps insertion order, so the task list tab comes before the extra reward
		// tab. The keys double as tab labels, so a repeated label would replace the earlier
		// fragment.
		LinkedHashMap<String,Fragment> hashMap=new LinkedHashMap<String,Fragment>();
		TaskFragment firstFragment = new TaskFragment();
		TaskFragment secondFragment = new TaskFragment();

		// Both tabs use the same fragment class and differ only in the tabIndex argument.
		firstFragment.setArguments(taskArgs);
		secondFragment.setArguments(extraArgs);

		hashMap.put("任务列表",firstFragment);
		hashMap.put("额外奖励",secondFragment);
		return hashMap;
	}

	@Override
	protected void initView()
	{
		//初始化ui元素
		super.initView();
		//底部导航栏
		initBottomBar();
	}

	/**
	 * 分析并修改样式
	 */
	public void updateStyle(PointWallStyle style){
		// The title bar and content become visible here, once a style has loaded.
		titleBarLayout.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		//title背景
		if(StringUtils.isEmpty(style.getBackground())){
			titleBarLayout.setBackgroundColor(Color.RED);
		}
		else
		{
			// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB", for example "#3366CC". A
			// malformed string throws IllegalArgumentException, and updateStyle does not catch it.
			titleBarLayout.setBackgroundColor(Color.parseColor(style.getBackground()));
		}
		//title文字
		if(StringUtils.isEmpty(style.getWallListTitle()))
		{
			title.setText("精品应用");
		}
		else
		{
			title.setText(style.getWallListTitle());
		}
		//title文字颜色
		if(StringUtils.isEmpty(style.getTabTextColor()))
		{
			title.setTextColor(Color.WHITE);
		}
		else
		{
			title.setTextColor(Color.parseColor(style.getTabTextColor()));
		}
		//锚点颜色
		if(StringUtils.isEmpty(style.getTabInditBackground()))
		{
			// Unlike the other setters, this one takes a colour string, so the default is given as
			// hex and the style value is passed through unparsed.
			tabLineLayout.setTabLineColor("#009900");
		}
		else
		{
			tabLineLayout.setTabLineColor(style.getTabInditBackground());
		}
		//tab背景
		if(StringUtils.isEmpty(style.getTabBackground())){
			radioGroup.setBackgroundColor(Color.WHITE);
		}
		else
		{
			radioGroup.setBackgroundColor(Color.parseColor(style.getTabBackground()));
		}
	}

	@Override
	public void onLoadFinish(PointWallStyle style) {
		// A null style leaves the spinner showing and the title bar and content as they were.
		if(style==null)
		{
			return;
		}
		updateStyle(style);
	}

	/**
	 * 初始化底部的条
	 */
	private void initBottomBar(){
		// The bar is attached to contentView with ALIGN_PARENT_BOTTOM and fills the width; its
		// padding is 5dp on every side.
		RelativeLayout bottomItemLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomItemLayout.setBackgroundColor(Color.BLACK);
		bottomItemLayout.setPadding(dipToPx(5), dipToPx(5), dipToPx(5), dipToPx(5));

		ImageView companyLogo = new ImageView(this);
		companyLogo.setImageBitmap(Resource.getBitmapFromRes("/assets/com.telreto.bottom_logo.png"));
		companyLogo.setScaleType(ImageView.ScaleType.CENTER);
		RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		innerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		innerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bottomItemLayout.addView(companyLogo, innerParams);

		// about
		TextView aboutTV = new TextView(this);
		// The ID_ABOUT id sends taps on this label to the dialog branch of onClick.
		aboutTV.setId(Ids.ID_ABOUT);
		aboutTV.setOnClickListener(this);
		Drawable aboutDrawable = new BitmapDrawable(Resource.getBitmapFromRes("/assets/com.telreto.problem_desc.png"));
		// setCompoundDrawables does not size the drawable itself, so bounds must be set first;
		// here the icon is a 16dp square.
		aboutDrawable.setBounds(0, 0, dipToPx(16), dipToPx(16));
		aboutTV.setCompoundDrawablePadding(dipToPx(5));
		aboutTV.setCompoundDrawables(aboutDrawable,null,null,null);
		aboutTV.setText("赚取积分说明");
		aboutTV.setTextSize(12);
		aboutTV.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params3.addRule(RelativeLayout.CENTER_VERTICAL);
		params3.rightMargin = dipToPx(15);
		bottomItemLayout.addView(aboutTV,params3);

		contentView.addView(bottomItemLayout, params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case Ids.ID_FEEDBACK:
				MyLogger.jLog().d("feedback->");
				break;
			case Ids.ID_ABOUT:
				MyLogger.jLog().d("about->");
				// Each tap builds and shows a new dialog, and the field keeps only the latest one.
				ruleDialog = new RuleExplainDialog(this);
				ruleDialog.show();
				break;
			default:
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showExitDialog();
			// Consumed, so the key's release does not finish the activity behind the dialog.
			return true;
		}
		// All other keys keep the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出提示框
	 */
	private void showExitDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(PointsActivity.this);
		// The negative button has a null listener, so it only dismisses the dialog and the
		// activity stays open.
		builder.setMessage("免费下载应用就可以获得金币，您不再看看吗？？")
				.setTitle("提示")
				.setNegativeButton("好的，我再看看",null)
				.setPositiveButton("不了，谢谢", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						// Only the positive choice actually finishes the activity.
						PointsActivity.this.finish();
					}
				});
		AlertDialog dialog=builder.create();
		dialog.show();
	}

	@Override
	public void onFinish() {
		// Finish requests routed here show the same confirmation as the back key.
		showExitDialog();
	}

}
