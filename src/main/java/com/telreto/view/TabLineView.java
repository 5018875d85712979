package com.telreto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The line under the tab bar. It draws an indicator one tab wide under the current tab, moved by
 * the page offset while swiping.
 */
public class TabLineView extends View {
	private Paint paint = new Paint();
	private int tabCount = 1;
	private int position;
	private float offset;

	public TabLineView(Context context) {
		super(context);
		paint.setColor(Color.parseColor("#009900"));
	}

	/**
	 * 设置锚点颜色
	 */
	public void setTabLineColor(String color) {
		paint.setColor(Color.parseColor(color));
		invalidate();
	}

	public void setTabCount(int tabCount) {
		this.tabCount = tabCount;
		invalidate();
	}

	/**
	 * @param position 当前tab
	 * @param offset 滑向下一个tab的比例, 0到1
	 */
	public void setPosition(int position, float offset) {
		this.position = position;
		this.offset = offset;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float tabWidth = getWidth() / (float) tabCount;
		float left = (position + offset) * tabWidth;
		canvas.drawRect(left, 0, left + tabWidth, getHeight(), paint);
	}
}
