/*
 * Gathers named int constants with no state or logic; every field is a static final int set to a
 * literal, so the compiler copies each value into the code that uses it.
 */
package com.telreto.constant;

public class Ids {
	/**
	 * Because uses are inlined, changing a value here reaches other classes only after they are
	 * recompiled; running against a rebuilt Ids alone keeps the old numbers.
	 */
	public final static int ID_ICON = 141972500;
	public final static int ID_NAME = 141972501;
	public final static int id_title = 141972502;
	public final static int ID_RULE = 141972503;
	public final static int ID_DOWNLOAD = 141972504;
	public final static int ID_POINT_TV = 141972510;
	public final static int ID_TITLE_BAR_LAYOUT = 141972505;
	public final static int ID_DETAIL_ICON = 141972506;
	public final static int ID_DETAIL_NAME = 141972507;
	public final static int ID_DETAIL_COUNT = 141972508;
	public final static int ID_DETAIL_DOWNLOAD = 141972509;
	public final static int ID_DETAIL_RULE = 141972516;
	public final static int ID_DETAIL_DESCRIBE = 141972519;
	public final static int ID_DETAIL_MORE = 141972520;
	public final static int ID_ABOUT = 141972510;
	public final static int ID_FEEDBACK = 141972511;
	public final static int ID_ABOUT_TITLE = 141972512;
	public final static int ID_TABVIEW1 = 141972513;
	public final static int ID_TABVIEW2 = 141972514;
	public final static int ID_TABVIEW3 = 141972515;
	
	/**
	 * Values are assigned one by one and do not follow declaration order, so a new constant needs
	 * its number checked against every field here rather than taking the next in sequence.
	 */
	public final static int ID_FOOTER_LAYOUT = 141972517;
	public final static int ID_ARRAW = 141972518;
	public final static int ID_HEADER_LAYOUT = 141972520;
	public final static int ID_RG_NAV_CONTENT = 141972521;
	public final static int ID_TAB_LAYOUT = 141972528;
	public final static int ID_TAB_LINE = 141972529;
	public final static int ID_DRIVER_LINE = 141972530;
	public final static int ID_VIEWPAGER = 141972531;
	public final static int ID_POINT = 141972532;
	public final static int ID_RULE_TV = 141972533;
	public final static int ID_UPLOAD_SCREENSHOT = 141972534;
	public final static int ID_UPLOAD_VIEW = 141972535;
	public final static int ID_UPLOAD_TIPS_VIEW = 141972536;
	public final static int ID_SCREENSHOT_TIPS_VIEW = 141972537;
	public final static int ID_SCREENSHOT_VIEW = 141972544;
	/**
	 * This last group uses negative literals, unlike the positive values above, so code must not
	 * assume these constants rise in order of declaration.
	 */
	public final static int ID_APPDETAIL_BOTTOM_VIEW = -2023406527;
	public final static int ID_UPLOAD_SCREENSHOT_TIPS = -2023406526;	
	public final static int ID_EXAMPLE_IMAGEVIEW = -2023406525;
	public final static int ID_LISTVIEW_HEADER = -2023406524;
}
