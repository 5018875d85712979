/*
 * Wraps one points wall list row and binds a PointApp to it. The constructor reads the tint from
 * the "config" preference, defaulting to green. initHolder then either builds a fresh row with its
 * view lookups cached in a ViewHolder tag, or reuses the holder from a recycled row. dataBindView
 * fills the texts, the badge colour and visibility, and the icon, then returns the row.
 */
package com.telreto;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telreto.bean.PointApp;
import com.telreto.bean.PointWall;
import com.telreto.constant.Ids;
import com.telreto.image.ImageFetcher;
import com.telreto.util.PreferenceUtil;

/**
 * 积分墙列表之item
 */
public class WallItem{
	public static final int STATE_INSTALLED = 2;//已安装
	public static final int STATE_COMPLETED = 4;//任务完成

	/**
	 * Caches the row's child views so that binding does not repeat findViewById.
	 */
	private ViewHolder holder;
	private View itemView;


	private Context context;
	private int tintColor;

	/**
	 * <p>
	 * Item构造器
	 * @param context context
	 * @param itemView item
	 * @param pointWall 积分墙
	 */
	public WallItem(Context context,View itemView,PointWall pointWall){
		this.itemView = itemView;
		this.context = context;
		// Reads the same "config" key as the rules dialog; a malformed value makes parseColor
		// throw inside the constructor.
		String colorStr = PreferenceUtil.getData(context, "config");
		if(TextUtils.isEmpty(colorStr)){
			tintColor = Color.GREEN;
		}else{
			tintColor = Color.parseColor(colorStr);
		}
		initHolder();
	}
	
	/**
	 * <p>
	 * 初始化View_Holder
	 */
	public void initHolder() {
		// A null itemView means there is nothing to recycle. A passed-in view must carry a
		// ViewHolder tag from an earlier WallItem, otherwise holder ends up null or the cast
		// fails.
		if (itemView == null) {
			itemView = WallItemFactory.getWallItemWithPoints(context);
			holder = new ViewHolder();
			holder.icon = itemView.findViewById(Ids.ID_ICON);//icon
			holder.nameText = itemView.findViewById(Ids.ID_NAME);
			holder.descText = itemView.findViewById(Ids.ID_RULE);

			holder.pointsText = itemView.findViewById(Ids.ID_DOWNLOAD);
			holder.title = itemView.findViewById(Ids.id_title);//size
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();
		}
	}
	
	/**
	 * <p>
	 * 绑定数据到item
	 * @param mImageFetcher ImageFetcher
	 * @param mApp 源数据
	 * @return ItemView(显示数据后的)
	 */
	public View dataBindView(ImageFetcher mImageFetcher,PointApp mApp){
		holder.nameText.setText(mApp.getName());

		// The view the holder calls title shows the app's size.
		holder.title.setText(mApp.getSize());
		holder.descText.setText(mApp.getTitle());
		// The tint is applied on every bind, so a recycled row cannot keep an older colour.
		holder.pointsText.setBackgroundColor(tintColor);
		mApp.isShowPoint();
		if(!mApp.isDoTask())
		{
			// INVISIBLE rather than GONE keeps the badge's space, so the row layout does not
			// shift.
			holder.pointsText.setVisibility(View.INVISIBLE);
		}
		else
		{
			// a recycled row may come from an app whose badge was hidden
			holder.pointsText.setVisibility(View.VISIBLE);
		}
		// The points string is parsed as HTML, so any markup in it renders as styled text.
		holder.pointsText.setText(Html.fromHtml(mApp.getPoints()));
		// The icon for the app's URL is loaded into this row's ImageView through the shared
		// fetcher.
		mImageFetcher.loadImage(mApp.getIconURL(), holder.icon);
		return itemView;
	}

	/**
	 * ViewHolder,
	 */
	class ViewHolder {
		ImageView icon;
		TextView nameText;
		TextView title;
		TextView descText;
		TextView pointsText;
	}
	
	/****************************State***********************************/
	//已下载
	public static final int STATE_DOWNLOADED = 1;
	//正在下载
	public static final int STATE_DOWNLOADING = 3;
	//下载失败
	public static final int STATE_ERROR = -1;
	//开始下载
	public static final int STATE_START_DOWNLOAD = 5;

}
