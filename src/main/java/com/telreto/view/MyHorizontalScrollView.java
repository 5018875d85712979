/*
 * Turns a HorizontalScrollView into a pager whose pages are the children of its single child
 * layout. Each measure pass records the pages' left edges in pageOffsets; paging moves currentPage
 * within bounds and smooth-scrolls to the stored offset. onTouchEvent lets a GestureDetector catch
 * fast flings first. A slower drag changes page only if it covers more than half the first page's
 * width; otherwise the view snaps back to the current page.
 */
package com.telreto.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.telreto.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

public class MyHorizontalScrollView extends HorizontalScrollView {
	private int currentPage = 0;
	private ViewGroup content = null;
	private int pageCount = 0;
	/**
	 * Left edges of the children with a nonzero width, looked up by page index.
	 */
	private List<Integer> pageOffsets = new ArrayList<Integer>();
	private GestureDetector gestureDetector;
	private int downX;
	private static final int FLING_VELOCITY_THRESHOLD = 180;
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			MyLogger.jLog().d(
					"velocityX = " + velocityX + " velocityY = " + velocityY);
			if (Math.abs(velocityX) > FLING_VELOCITY_THRESHOLD) {
				// Negative velocity means the finger moved left, which brings in the next page.
				if (velocityX < 0) {
					showNextPage();
				} else {
					showPreviousPage();
				}
				return true;
			}
			return false;
		}
	};

	private void init() {
		setHorizontalScrollBarEnabled(false);
		gestureDetector = new GestureDetector(getContext(), gestureListener);
	}

	public MyHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		receiveChildInfo();
	}

	public void receiveChildInfo() {
		content = (ViewGroup) this.getChildAt(0);
		if (content != null) {
			pageCount = content.getChildCount();
			// offsets are recorded anew on every measure, e.g. after a rotation
			pageOffsets.clear();
			for (int i = 0; i < pageCount; i++) {
				if (content.getChildAt(i).getWidth() > 0) {
					pageOffsets.add(content.getChildAt(i).getLeft());
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean flag = gestureDetector.onTouchEvent(ev);
		MyLogger.jLog().d("flag = " + flag);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Example with 720px pages: condition is 360, so a 400px drag to the left goes to the
			// next page and a 200px drag snaps back.
			int dx = (int) Math.abs(ev.getX() - downX);
			int condition = content.getChildAt(0).getWidth() / 2;
			MyLogger.jLog().d("dx = " + dx + " condition = " + condition);
			// A fling has already changed page inside the detector, so the drag check runs only
			// when none did.
			if (!flag) {
				if (dx > condition) {
					if (ev.getX() < downX) {
						showNextPage();
					} else {
						showPreviousPage();
					}
				} else {
					gotoPage(currentPage);
				}
			}
			// Returning here keeps UP and CANCEL from the scroll view's own fling, so only the
			// page snap moves the view.
			return true;
		}
		super.onTouchEvent(ev);
		return true;
	}

	private void showPreviousPage() {
		moveToPreviousPage();
	}

	private void showNextPage() {
		moveToNextPage();
	}

	/**
	 * 移动到下一页
	 */
	private void moveToNextPage() {
		// At the last page this does nothing, which keeps currentPage within 0 to pageCount - 1.
		if (currentPage < (pageCount - 1)) {
			currentPage++;
			int scrollX = pageOffsets.get(currentPage);
			MyLogger.jLog().d("scrollX = " + scrollX);
			smoothScrollTo(scrollX, 0);
		}

	}

	/**
	 * 移动到前一页
	 */
	private void moveToPreviousPage() {
		if (currentPage > 0) {
			currentPage--;
			int scrollX = pageOffsets.get(currentPage);
			smoothScrollTo(scrollX, 0);
		}

	}

	/**
	 * 直接显示到某页
	 */
	public boolean gotoPage(int pageNum) {
		// An out-of-range page returns false without scrolling or changing currentPage.
		if (pageNum < 0 || pageNum >= pageCount) {
			return false;
		} else {
			int scrollX = pageOffsets.get(pageNum);
			smoothScrollTo(scrollX, 0);
			currentPage = pageNum;
			return true;
		}
	}
}
