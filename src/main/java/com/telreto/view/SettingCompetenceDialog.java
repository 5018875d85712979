/*
 * Builds a dialog in code that asks the user to grant the app usage access, then opens the system
 * settings page for it. onCreate assembles a RelativeLayout inside a ScrollView: title,
 * explanation, divider, guide text, a row with the app's own icon and label beside a switch image,
 * and a green button. Each part is placed below the previous one through numeric view ids. The
 * button's listener runs a two-step flow: on Android 5.0 or later, the first tap opens
 * usage-access settings and marks the dialog complete. The next tap, or any tap on older systems,
 * dismisses it.
 */
package com.telreto.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telreto.constant.Resource;

public class SettingCompetenceDialog extends Dialog {
	Context context;
	ScrollView scrollView;
	RelativeLayout contentLayout;
	TextView titleView;
	TextView explanationView;
	TextView guideView;
	TextView appNameView;
	View dividerView;
	TextView settingButton;
	RelativeLayout appLayout;
	ImageView appIconView;
	ImageView switchIconView;
	/**
	 * Set after the first button tap, so the next tap dismisses the dialog instead of reopening
	 * settings.
	 */
	private boolean completed = false;

	public SettingCompetenceDialog(Context context) {
		this(context, 0);
	}

	/**
	 * A theme of 0 makes Dialog fall back to the context's default dialog theme.
	 */
	public SettingCompetenceDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window rejects a feature request made after content is added, so this must stay
		// ahead of setContentView at the end of the method.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(true);
		// The window background is built by Resource.createRoundedCorners from white and a 2dp
		// value.
		this.getWindow().setBackgroundDrawable(
				Resource.createRoundedCorners(Color.parseColor("#ffffff"),
						toPx(2)));

		scrollView = new ScrollView(context);
		LayoutParams contextViewParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(contextViewParams);

		contentLayout = new RelativeLayout(context);
		LayoutParams contextLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(contextLayoutParams);
		int padding = toPx(8);// 8dp
		contentLayout.setPadding(padding, padding, padding, padding);

		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText("温馨提示");
		titleView.setTextColor(Color.parseColor("#333333"));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		titleView.setPadding(0, toPx(4), 0, toPx(12));
		// Ids 1 to 7 are the anchors that the RelativeLayout rules name: each BELOW rule gives the
		// id of the view it sits under. Changing an id means changing every rule that points at
		// it.
		titleView.setId(1);
		LayoutParams tipsTitleLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tipsTitleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		tipsTitleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		contentLayout.addView(titleView, tipsTitleLayoutParams);

		explanationView = new TextView(context);
		explanationView
				.setText("检测到您的设备可能存在奖励获取不到的情况，请允许本应用查看应用的使用情况以解决问题");
		explanationView.setTextColor(Color.parseColor("#666666"));
		explanationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		explanationView.setPadding(0, toPx(4), 0, toPx(12));
		explanationView.setId(2);
		LayoutParams explanationParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		explanationParams.addRule(RelativeLayout.BELOW, 1);
		contentLayout.addView(explanationView, explanationParams);

		dividerView = new View(context);
		// Eight hex digits are read as alpha, red, green, blue.
		dividerView.setBackgroundColor(Color.parseColor("#e5e5e5e5"));
		dividerView.setId(3);
		LayoutParams horizontalLineParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, toPx(.5f));
		horizontalLineParams.addRule(RelativeLayout.BELOW, 2);
		horizontalLineParams.setMargins(0, toPx(4), 0, toPx(4));
		contentLayout.addView(dividerView, horizontalLineParams);

		guideView = new TextView(context);
		guideView.setText("点击下面\"设置\"按钮，在设置页面中找到本应用，并打开开关即可");
		guideView.setTextColor(Color.parseColor("#999999"));
		guideView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		guideView.setPadding(0, toPx(4), 0, toPx(4));
		guideView.setId(4);
		LayoutParams guideParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		guideParams.addRule(RelativeLayout.BELOW, 3);
		contentLayout.addView(guideView, guideParams);

		appLayout = new RelativeLayout(context);
		appLayout.setBackgroundColor(Color.parseColor("#efffffff"));
		LayoutParams appRLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		appLayout.setLayoutParams(appRLayoutParams);
		// The rule is added after setLayoutParams, but to the same params object that addView
		// receives below, so it still takes effect.
		appRLayoutParams.addRule(RelativeLayout.BELOW, 4);
		appLayout.setPadding(toPx(5), toPx(2), toPx(5), toPx(2));
		appLayout.setId(5);

		appIconView = new ImageView(context);
		appIconView.setId(7);
		// Icon and label come from this app's own ApplicationInfo, so the row shows the entry the
		// user must find in the settings list.
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		Drawable icon = applicationInfo.loadIcon(packageManager);
		String appName = applicationInfo.loadLabel(packageManager).toString();

		if (icon != null) {
			appIconView.setImageDrawable(icon);
		}
		LayoutParams appIconParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		appIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		appIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		appLayout.addView(appIconView, appIconParams);

		appNameView = new TextView(context);
		if (appName != null) {
			appNameView.setText(appName);
		}
		appNameView.setTextColor(Color.parseColor("#666666"));
		LayoutParams applicationNameParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		applicationNameParams.setMargins(toPx(5), 0, 0, 0);
		applicationNameParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Id 7 is the icon, so the name sits just to its right with a 5dp gap.
		applicationNameParams.addRule(RelativeLayout.RIGHT_OF, 7);
		appLayout.addView(appNameView, applicationNameParams);

		switchIconView = new ImageView(context);
		Bitmap bitmap = Resource
				.getBitmapFromRes("/assets/com.telreto.switch.png");
		switchIconView.setImageBitmap(bitmap);
		LayoutParams settingButtonParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		settingButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		settingButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		appLayout.addView(switchIconView, settingButtonParams);
		// The row is added once its three children are in place; the button is placed below it
		// through id 5.
		contentLayout.addView(appLayout, appRLayoutParams);

		settingButton = new TextView(context);
		settingButton.setText("好，去设置");
		settingButton.setTextColor(Color.WHITE);
		LayoutParams gotoSettingParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		gotoSettingParams.setMargins(0, toPx(8), 0, 0);
		settingButton
				.setPadding(toPx(20), toPx(10), toPx(20), toPx(10));
		gotoSettingParams.addRule(RelativeLayout.BELOW, 5);
		gotoSettingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		gotoSettingParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		settingButton.setId(6);
		// The listener is handed this dialog so it can read and set the completed flag.
		settingButton.setOnClickListener(new OpenSettingCompetence(this));
		settingButton.setBackgroundDrawable(Resource.createRoundedCorners(
				Color.parseColor("#009900"), toPx(2)));
		contentLayout.addView(settingButton, gotoSettingParams);
		scrollView.addView(contentLayout);
		setContentView(scrollView);
	}

	/**
	 * Converts dp to whole pixels, rounding half up: at density 1.5, toPx(5) gives 7.5 + 0.5 = 8.
	 */
	private int toPx(float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (density * dp + 0.5f);
	}

	private class OpenSettingCompetence implements View.OnClickListener {
		private SettingCompetenceDialog dialog;

		public OpenSettingCompetence(SettingCompetenceDialog settingCompetenceDialog) {
			this.dialog = settingCompetenceDialog;
		}

		@Override
		public void onClick(View v) {
			// The usage-access settings action is used only from Android 5.0 (LOLLIPOP) on. Below
			// that, or once completed, a tap only closes the dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !dialog.isComplete()) {
				try {
					Intent intent = new Intent(
							"android.settings.USAGE_ACCESS_SETTINGS");
					// If no activity answers the intent, startActivity throws; the catch below
					// turns that into a message on the button instead of a crash.
					context.startActivity(intent);
					settingButton.setText("完成设置");
				} catch (Exception e) {
					settingButton.setText("设置失败， 正在努力解决中");
				}
				// The dialog is marked complete whether or not the settings page opened, so the
				// following tap always dismisses it.
				dialog.setComplete(true);
			} else {
				dialog.dismiss();
			}
		}

	}

	public boolean isComplete() {
		return completed;
	}

	public void setComplete(boolean complete) {
		this.completed = complete;
	}
}
