package com.telreto.constant;

/**
 * View ids for views built in code. They start at 141972500 and mostly rise by one. ID_ABOUT and
 * ID_POINT_TV both equal 141972510, so those two views cannot be told apart by id within one
 * layout. A new id must differ from every value already here.
 */
public class Ids {
	public static final int ID_ICON = 141972500;// app icon
	public static final int ID_NAME = 141972501;// app name
	public static final int id_title = 141972502;// 中间的标题名称
	public static final int ID_RULE = 141972503;// app if include extra rule
	public static final int ID_DOWNLOAD = 141972504;// 右侧下载按钮
	public static final int ID_POINT_TV = 141972510;// 积分剩余TV，与ID_ABOUT共用同一个值
	public static final int ID_TITLE_BAR_LAYOUT = 141972505;
	public static final int ID_DETAIL_ICON = 141972506;
	public static final int ID_DETAIL_NAME = 141972507;
	public static final int ID_DETAIL_COUNT = 141972508;
	public static final int ID_DETAIL_DOWNLOAD = 141972509;// 任务详情右侧下载按钮
	public static final int ID_DETAIL_RULE = 141972516;// 额外奖励
	public static final int ID_DETAIL_DESCRIBE = 141972519;// 任务描述简介
	public static final int ID_DETAIL_MORE = 141972520;// 任务描述简介更多
	
	public static final int ID_ABOUT = 141972510;// 关于
	public static final int ID_FEEDBACK = 141972511;
	public static final int ID_ABOUT_TITLE = 141972512;
	
	public static final int ID_TABVIEW1 = 141972513;// 关于页
	public static final int ID_TABVIEW2 = 141972514;// 任务列表页
	public static final int ID_TABVIEW3 = 141972515;// 额外任务页
	
	public static final int ID_FOOTER_LAYOUT = 141972517;
	public static final int ID_ARRAW = 141972518;// 收起的箭头
	
	public static final int ID_RG_NAV_CONTENT = 141972521;// 底部：关于、任务、额外
	
	public static final int ID_TAB_LAYOUT = 141972528;// 中间Tab切换
	public static final int ID_TAB_LINE = 141972529;// Tab下方的线
	
	public static final int ID_DRIVER_LINE = 141972530;// 下面的线
	
	public static final int ID_VIEWPAGER = 141972531;  //viewPager
	
	public static final int ID_POINT=141972532;  //viewPager中的点
	
}
