package com.telreto.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telreto.constant.Ids;

/**
 * 下拉刷新的header
 */
public class HeaderItem {

	/**
	 * @return LinearLayout whose first child is the state text
	 */
	public static View getInstance(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.setId(Ids.ID_HEADER_LAYOUT);
		headerLayout.setGravity(Gravity.CENTER);
		TextView headerText = new TextView(context);
		headerText.setText("下拉刷新");
		headerText.setTextSize(14);
		headerText.setTextColor(Color.parseColor("#666666"));
		// The padding sits on the text because LoadmoreListview replaces the layout's own padding.
		int padding = Math.round(12 * density);
		headerText.setPadding(0, padding, 0, padding);
		headerLayout.addView(headerText);
		return headerLayout;
	}
}
