package com.telreto.constant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.telreto.util.StringUtils;

import java.io.InputStream;

public class Resource {

	/**
	 * Loads a PNG bundled on the classpath, such as the IMG_*_PATH values. The leading "/" makes
	 * the path absolute rather than relative to this package. A null or empty path throws; a path
	 * with no resource gives decodeStream a null stream.
	 */
	public static Bitmap getBitmapFromRes(String classPath) {
		if (StringUtils.isEmpty(classPath)) {
			throw new IllegalArgumentException("classPath is empty");
		}
		InputStream stream = Resource.class.getResourceAsStream(classPath);
		return BitmapFactory.decodeStream(stream);
	}

	/**
	 * Both colours go through Color.parseColor, so each must be "#RRGGBB", "#AARRGGBB" or a known
	 * colour name, otherwise IllegalArgumentException is thrown.
	 */
	public static Drawable CreateBackgroundRoundDrawable(String nomalColor, String pressedColor) {
		StateListDrawable drawable = new StateListDrawable();

		// Eight values are x/y radius pairs for the four corners, here 12 px on each.
		float[] outerRadii = new float[] { 12, 12, 12, 12, 12, 12, 12, 12 };
		RectF inset = new RectF();
		float[] innerRadii = new float[] { 12, 12, 12, 12, 12, 12, 12, 12 };
		ShapeDrawable nomal = new ShapeDrawable(new RoundRectShape(outerRadii, inset, innerRadii));
		nomal.getPaint().setColor(Color.parseColor(nomalColor));
		ShapeDrawable pressed = new ShapeDrawable(new RoundRectShape(outerRadii, inset, innerRadii));
		pressed.getPaint().setColor(Color.parseColor(pressedColor));

		// StateListDrawable uses the first entry that matches, and the empty set matches every
		// state, so the pressed entry must be added first. It shows only while the view is both
		// pressed and enabled.
		drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
		drawable.addState(new int[] {}, nomal);
		return drawable;
	}

	public static Drawable CreateBackgroundDrawable(String nomalColor, String pressedColor) {
		StateListDrawable drawable = new StateListDrawable();

		ColorDrawable nomal = new ColorDrawable(Color.parseColor(nomalColor));
		ColorDrawable pressed = new ColorDrawable(Color.parseColor(pressedColor));

		// Same order rule as the rounded version: the catch-all empty state goes last.
		drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressed);
		drawable.addState(new int[] {}, nomal);
		return drawable;
	}

	public static final String IMG_CLOSE_NORMAL_PATH = "/assets/com.telreto.close_normal.png";
	public static final String IMG_CLOSE_PRESSED_PATH = "/assets/com.telreto.close_pressed.png";
	public static final String IMG_LOADING_PATH = "/assets/com.telreto.default_loading.png";

	public static final String IMG_BACK_PATH = "/assets/com.telreto.back.png";
	public static final String IMG_REFRESH_PATH = "/assets/com.telreto.refresh.png";

	public static final String IMG_LOG_PATH = "/assets/com.telreto.logo.png";
	public static final String IMG_SAFE_LOGO_PATH = "/assets/com.telreto.safe_logo.png";
	public static final String IMG_ABOUT_PATH = "/assets/com.telreto.problem_desc.png";
	public static final String IMG_FEEDBACK_PATH = "/assets/com.telreto.feedback.png";
	public static final String IMG_BOTTOM_LOGO = "/assets/com.telreto.bottom_logo.png";
	public static final String IMG_SELECT_LOGO = "/assets/com.telreto.select.png";

	public static class Colors {
		public static final String COLOR_BG = "#EEEEEE";//背景
		/**
		 * ARGB with alpha 0x10, i.e. 16/255, about 6% black over the content.
		 */
		public static final String COLOR_LOADING_BG = "#10000000";//加載背景
		public static final String COLOR_TAB_BG = "#F6F5F5";// tab背景

		public static final String COLOR_RED = "#F06C32";
		public static final String COLOR_GRAY_NORMAL = "#cfcfcf";//节点灰
		public static final String COLOR_GRAY_PRESSED = "#b7b7b7";//节点选中灰
		public static final String COLOR_GREEN_NORMAL = "#009900";//节点绿
		public static final String COLOR_GREEN_PRESSED = "#296a48";//节点选中绿

		public static final String COLOR_GRAY = "#666666";//字体深灰
		public static final String COLOR_ORANGE = "#FF9900";//橙
		public static final String COLOR_GOLD = "#F59604";// 标题右边更多的颜色
		public static final String COLOR_RULE_TXT = "#E80000";//字体红
	}

	public static class Strngs {
		public static final String open = "打开";
		public static final String download = "下载";
		public static final String install = "安装";
		public static final String completed = "已完成";
		public static final String paused = "暂停";
		public static final String start = "开始";
		public static final String uninstall="已卸载";
		
		
		public static final String problem_description = "赚取积分说明";
		public static final String problem_feedback = "问题反馈";

		public static final String sdk_version = "2.5.1";
		public static final String please_connect_network = "暂无网络，请链接网络";
		public static final String more = "更多>>";
		public static final String shrink = "收起";

		public static final String task_list = "任务列表";
		public static final String extra_list = "额外奖励";
		public static final String default_title_name = "精品应用";
		public static final String safe_explain = "已通过360手机卫士和百度手机卫士的检测";
	}


}
