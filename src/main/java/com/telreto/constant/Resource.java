/*
 * Supplies the SDK's visuals without Android resource files: classpath paths of bundled PNGs,
 * methods that build drawables in code from color strings or those PNGs, and nested tables of
 * fixed UI texts and hex colors. Methods taking color strings parse them with Color.parseColor,
 * which accepts forms like #RRGGBB or #AARRGGBB and throws IllegalArgumentException otherwise.
 * Image paths are read through getBitmapFromRes, not the AssetManager.
 */
package com.telreto.constant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import com.telreto.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
	/**
	 * The leading slash makes getResourceAsStream resolve each path from the classpath root rather
	 * than from this class's package.
	 */
	public final static String IMG_CLOSE_NORMAL_PATH = "/assets/com.telreto.close_normal.png";
	public final static String IMG_CLOSE_PRESSED_PATH = "/assets/com.telreto.close_pressed.png";
	public final static String IMG_LOADING_PATH = "/assets/com.telreto.default_loading.png";
	public final static String IMG_BACK_PATH = "/assets/com.telreto.back.png";
	public final static String IMG_REFRESH_PATH = "/assets/com.telreto.refresh.png";
	public final static String IMG_LOG_PATH = "/assets/com.telreto.logo.png";
	public final static String IMG_SAFE_LOGO_PATH = "/assets/com.telreto.safe_logo.png";
	public final static String IMG_ABOUT_PATH = "/assets/com.telreto.problem_desc.png";
	public final static String IMG_FEEDBACK_PATH = "/assets/com.telreto.feedback.png";
	public final static String IMG_BOTTOM_LOGO = "/assets/com.telreto.bottom_logo.png";
	public final static String IMG_SELECT_LOGO = "/assets/com.telreto.select.png";

	public static Drawable createRoundedCorners(int bgColor,float fillet) {
		// Eight radii are x/y pairs for the four corners, top-left first going clockwise; with no
		// inset the shape is filled solid.
		RoundRectShape roundRectShape = new RoundRectShape(new float[] {
				fillet, fillet, fillet, fillet, fillet, fillet, fillet, fillet },
				null, null);
		ShapeDrawable roundedCornersDrawable = new ShapeDrawable(roundRectShape);
		roundedCornersDrawable.getPaint().setColor(bgColor);
		return roundedCornersDrawable;
	}
	
	/**
	 * Rounded background that shows pressedColor while the view is both pressed and enabled,
	 * normalColor otherwise, with 12-pixel corners.
	 */
	public static Drawable CreateBackgroundRoundDrawable(String normalColor,String pressedColor){
		StateListDrawable drawable = new StateListDrawable();
		float[] outerRadii = new float[] { 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f };
		RectF inset = new RectF();
		float[] innerRadii = new float[] { 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f };
		ShapeDrawable normal = new ShapeDrawable(
				new RoundRectShape(outerRadii, inset, innerRadii));
		normal.getPaint().setColor(Color.parseColor(normalColor));
		
		ShapeDrawable pressed = new ShapeDrawable(
				new RoundRectShape(outerRadii, inset, innerRadii));
		pressed.getPaint().setColor(Color.parseColor(pressedColor));
		// States are matched in insertion order and the first fit wins, so pressed must come
		// before the empty catch-all; reversed, the empty set would match every state and the
		// pressed color would never show.
		drawable.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled}, pressed);
		drawable.addState(new int[]{}, normal);
		return drawable;
	}
	
	/**
	 * Solid bgcolor fill with a border; the two equal gradient colors make the fill flat in any
	 * orientation.
	 */
	public static Drawable CreateBGDrawableWithDash(int bgcolor,int width,int color,float dashWidth,float dashGap){
		// Draw border  
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { bgcolor, bgcolor});  
		// Width and dash sizes are in pixels; a dashWidth of 0 turns dashes off and draws a solid
		// border.
		gd.setStroke(width, color, dashWidth, dashGap); 
		return gd;
	}
	
	public static Drawable CreateBackgroundDrawable(String normalColor,String pressedColor){
		StateListDrawable drawable = new StateListDrawable();
		ColorDrawable normal = new ColorDrawable(Color.parseColor(normalColor));
		ColorDrawable pressed = new ColorDrawable(Color.parseColor(pressedColor));
		// Same ordering rule as the rounded version: pressed before the empty catch-all.
		drawable.addState(new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled}, pressed);
		drawable.addState(new int[]{}, normal);
		return drawable;
	}
	
	/**
	 * Loops three finger frames at 300 ms each, one cycle every 900 ms; it animates only after
	 * start() is called.
	 */
	public static Drawable CreateFingerDrawable(){
		AnimationDrawable animationDrawable = new AnimationDrawable();
		BitmapDrawable d0 = new BitmapDrawable(null, getBitmapFromRes("/assets/com.telreto.finger.png"));
		BitmapDrawable d1 = new BitmapDrawable(null, getBitmapFromRes("/assets/com.telreto.finger1.png"));
		BitmapDrawable d2= new BitmapDrawable(null, getBitmapFromRes("/assets/com.telreto.finger2.png"));
		animationDrawable.addFrame(d0, 300);
		animationDrawable.addFrame(d1, 300);
		animationDrawable.addFrame(d2, 300);
		animationDrawable.setOneShot(false);
		return animationDrawable;
	}
	
	/**
	 * Decodes a PNG from the classpath; a path that StringUtils.isEmpty rejects throws
	 * IllegalArgumentException before any lookup.
	 */
	public static Bitmap getBitmapFromRes(String classPath) {
		if (StringUtils.isEmpty(classPath)) {
			throw new IllegalArgumentException("classPath is empty");
		}
		// A missing resource gives a null stream, and decodeStream then returns null instead of
		// throwing; unreadable image data also yields null.
		InputStream in = Resource.class.getResourceAsStream(classPath);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fixed UI texts, used in place of string resources.
	 */
	public static class Strngs {
		public final static String open = "打开";
		public final static String download = "下载";
		public final static String install = "安装";
		public final static String completed = "已完成";
		public final static String paused = "继续";
		public final static String start = "链接中";
		public final static String uninstall = "已卸载";
		public final static String ongoingtask = "已有任务正在进行";
		public final static String problem_description = "赚取积分说明";
		public final static String problem_feedback = "问题反馈";
		public final static String sdk_version = "2.5.3";
		public final static String please_connect_network = "暂无网络，请链接网络";
		public final static String more = "更多>>";
		public final static String shrink = "收起";
		public final static String task_list = "任务列表";
		public final static String extra_list = "额外奖励";
		public final static String default_title_name = "精品应用";
		public final static String safe_explain = "已通过360手机卫士和百度手机卫士的检测";
	}
	
	/**
	 * Eight-digit values such as COLOR_LOADING_BG put the alpha byte first, as parseColor expects.
	 */
	public static class Colors {
		public final static String COLOR_BG = "#EEEEEE";
		public final static String COLOR_LOADING_BG = "#10000000";
		public final static String COLOR_TAB_BG = "#F6F5F5";
		public final static String COLOR_RED = "#F06C32";
		public final static String COLOR_GRAY_NORMAL = "#cfcfcf";
		public final static String COLOR_GRAY_PRESSED = "#b7b7b7";
		public final static String COLOR_GREEN_NORMAL = "#009900";
		public final static String COLOR_GREEN_PRESSED = "#296a48";
		public final static String COLOR_GRAY = "#666666";
		public final static String COLOR_ORANGE = "#FF9900";
		public final static String COLOR_GOLD = "#F59604";
		public final static String COLOR_RULE_TXT = "#E80000";
		public final static String COLOR_UPLOAD_TEXT = "#FFFFFF";
		public final static String COLOR_UPLOAD_SUCCESSS = "#888888";
		public final static String COLOR_LIGHT_YELLOW = "#FFFAE6";
		public final static String COLOR_YELLOW = "#F7A82F";
		public final static String COLOR_DEEP_GRAY = "#a29495";
		public final static String COLOR_LIGHT_GRAY = "#f7f7f7";
	}
}
