/*
 * Builds the load-more footer view in code: a centred horizontal LinearLayout holding a small
 * spinner and a grey label. Every size is given in dp and scaled by the screen density.
 */
package com.telreto.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telreto.constant.Ids;

/**
 * 加载更多的footer
 */
public class FooterItem {

	public static View getInstance(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout footerLayout = new LinearLayout(context);
		// The id from Ids lets the footer be looked up with findViewById once it has been added to
		// a list.
		footerLayout.setId(Ids.ID_FOOTER_LAYOUT);
		footerLayout.setOrientation(LinearLayout.HORIZONTAL);
		footerLayout.setGravity(Gravity.CENTER);
		// A dp value is multiplied by density and rounded to pixels. At density 2.0, the 10dp
		// padding becomes 20px and the 20dp spinner becomes 40px.
		int padding = Math.round(10 * density);
		footerLayout.setPadding(padding, padding, padding, padding);
		ProgressBar progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		int size = Math.round(20 * density);
		footerLayout.addView(progressBar, new LinearLayout.LayoutParams(size, size));
		TextView footerText = new TextView(context);
		footerText.setText("正在加载中");
		// The single-argument setTextSize uses scaled-pixel units, so the label also follows the
		// user's font-size setting.
		footerText.setTextSize(14);
		footerText.setTextColor(Color.parseColor("#666666"));
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 8dp left margin keeps the label clear of the spinner beside it.
		textParams.leftMargin = Math.round(8 * density);
		footerLayout.addView(footerText, textParams);
		return footerLayout;
	}
}
