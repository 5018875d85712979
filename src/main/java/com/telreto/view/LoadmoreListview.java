/*
 * Extends ListView with pull-to-refresh through a header row and with page-by-page loading that
 * fires at the list's end. The list is its own scroll listener: onScroll records the last visible
 * position and whether the header is in view, and onScrollStateChanged uses that position to call
 * the load-more listener once scrolling stops at the bottom. onTouchEvent runs a state machine
 * over the vertical drag distance, moving the header's top padding and text through
 * updateHeaderState and calling the refresh listener on release. Until onRefreshComplete is
 * called, the list stays in the refreshing state and ignores further pulls.
 */
package com.telreto.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telreto.util.MyLogger;

public class LoadmoreListview extends ListView implements AbsListView.OnScrollListener {

	private OnRefreshListener refreshListener;
	private OnLoadmoreListener loadmoreListener;
	private OnScrollStateListener scrollStateListener;
	private int lastVisibleItem;// ListView最后一个条目的位置
	private int pageSize = 12;
	private static final int DEFAULT_PAGE_SIZE = 12;
	private boolean loadmore = true; // 标识列表是否还可以加载
	/**
	 * Holds one of the STATE_ constants; it decides both the header's look and which transitions
	 * onTouchEvent allows.
	 */
	private int state;
	private boolean refreshEnabled;
	private LinearLayout headerView;
	private TextView headerText;
	private static final int STATE_RELEASE_TO_REFRESH = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_REFRESHING = 2;
	private static final int DONE = 3;
	private static final int STATE_BLOCKED = 4;// 制动状态
	/**
	 * Idle and done share one value, so onRefreshComplete returns the header straight to its
	 * hidden idle state.
	 */
	private static final int STATE_IDLE = DONE;
	private int headerHeight;
	private View footerView;
	private boolean touchStarted;
	private int startY;

	public LoadmoreListview(Context context) {
		super(context);
		setOnScrollListener(this);
		footerView = FooterItem.getInstance(getContext());
		headerView = (LinearLayout) HeaderItem.getInstance(getContext());
		// neither is an item: a tap on them reaches no OnItemClickListener
		addHeaderView(headerView, null, false);
		addFooterView(footerView, null, false);
		// measure(0, 0) passes UNSPECIFIED specs, so the header reports its natural height before
		// any layout pass.
		headerView.measure(0, 0);// 手动测量，以获取header高度
		headerText = (TextView) headerView.getChildAt(0);
		headerHeight = headerView.getMeasuredHeight();
		// A negative top padding equal to the header's own height pushes it fully above the list's
		// top edge.
		headerView.setPadding(0, -1 * headerHeight, 0, 0);

		hideMoreFooter();
		state = STATE_IDLE;
		refreshEnabled = false;
	}

	/**
	 * 当列表滚动状态改变了时触发
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollStateListener != null) {
			scrollStateListener.onState(scrollState);
		}
		// getCount includes the header and footer rows, so lastItem is the footer's position.
		int lastItem = view.getCount() > 0 ? view.getCount() - 1 : 0;
		// Example with pageSize 12: twelve data rows plus header and footer give a count of 14 and
		// a lastItem of 13. When scrolling stops with 13 visible, 13 >= 12, so onLoadmore(13)
		// fires; a list shorter than a page never asks for more.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleItem == lastItem && lastVisibleItem>=pageSize) {
			if (loadmore && loadmoreListener != null) {
				loadmoreListener.onLoadmore(lastItem);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshEnabled) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!touchStarted) {
					touchStarted = true;
					startY = (int) ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:

				// A release while refreshing or blocked changes nothing; otherwise a short pull
				// collapses the header and a full pull starts the refresh.
				if (state != STATE_REFRESHING && state != STATE_BLOCKED) {// 制动状态
					if (state == STATE_PULL_TO_REFRESH) {
						state = STATE_IDLE;
						updateHeaderState();
					}

					if (state == STATE_RELEASE_TO_REFRESH) {
						state = STATE_REFRESHING;
						updateHeaderState();
						notifyRefresh();
					}
				}
				touchStarted = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) ev.getY();
				// A drag that began while refreshEnabled was false recorded no DOWN, so the first
				// move becomes the origin.
				if (!touchStarted) {
					touchStarted = true;
					startY = tempY;
				}
				if (state != STATE_REFRESHING && touchStarted
						&& state != STATE_BLOCKED) {// 不在刷新或制动状态下，且已按下时

					// The drag is divided by 3 as resistance: with a 60px header, a 150px drag
					// gives 50, which is under 60 (pull state), and 210px gives 70 (release
					// state).
					if (state == STATE_RELEASE_TO_REFRESH) {
						// Keeping row 0 selected pins the list to the top, so the drag grows the
						// header instead of scrolling.
						setSelection(0);

						if (((tempY - startY) / 3 < headerHeight)
								&& (tempY - startY) > 0) {
							state = STATE_PULL_TO_REFRESH;
							updateHeaderState();
						} else if (tempY - startY <= 0) {
							state = STATE_IDLE;
							updateHeaderState();
						}
					}
					if (state == STATE_PULL_TO_REFRESH) {
						setSelection(0);

						if ((tempY - startY) / 3 >= headerHeight) {
							state = STATE_RELEASE_TO_REFRESH;
							updateHeaderState();
						} else if (tempY - startY <= 0) {
							state = STATE_IDLE;
							updateHeaderState();
						}
					}
					if (state == STATE_IDLE) {
						if (tempY - startY > 0) {
							state = STATE_PULL_TO_REFRESH;
							updateHeaderState();
						}
					}
					// 更新headerView 的paddingTop
					if (state == STATE_PULL_TO_REFRESH) {
						// In both pull states the top padding is the scaled drag minus
						// headerHeight: with a 60px header, a 150px drag gives -10 and a 210px
						// drag gives 10.
						headerView.setPadding(0, -1 * headerHeight
								+ (tempY - startY) / 3, 0, 0);
					}
					if (state == STATE_RELEASE_TO_REFRESH) {
						headerView.setPadding(0, (tempY - startY) / 3
								- headerHeight, 0, 0);
					}
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
		refreshEnabled = true;
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Only refreshing and idle set padding here; during a pull onTouchEvent sets it from the drag.
	 */
	private void updateHeaderState() {
		switch (state) {
		case STATE_REFRESHING:
			headerText.setText("正在加载中");
			headerView.setPadding(0, 0, 0, 0);
			break;
		case STATE_PULL_TO_REFRESH:
			headerText.setText("下拉刷新");
			break;
		case STATE_RELEASE_TO_REFRESH:
			headerText.setText("释放刷新");
			break;
		case STATE_IDLE:
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
			break;
		}
	}

	/**
	 * Because DONE equals STATE_IDLE, this hides the header and lets pulls work again.
	 */
	public void onRefreshComplete() {
		state = DONE;
		updateHeaderState();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		lastVisibleItem = firstVisibleItem + visibleItemCount - 1;

		// Pull-to-refresh works only while the first row, the header, is visible, and only when a
		// listener will complete the refresh.
		if (firstVisibleItem == 0 && refreshListener != null) {
			refreshEnabled = true;
		} else {
			refreshEnabled = false;
		}
		MyLogger.jLog().d("firstVisibleItem = " + firstVisibleItem + "  "
				+ "visibleItemCount = " + visibleItemCount
				+ " totalItemCount = " + totalItemCount + " lastItem = "
				+ lastVisibleItem);
	}

	public interface OnLoadmoreListener {
		void onLoadmore(int currentPosition);
	}
	public interface OnScrollStateListener{
		void onState(int scrollState);
	}
	
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * 设置加载监听器
	 */
	public void setLoadmoreListener(OnLoadmoreListener l) {
		this.loadmoreListener = l;
	}
	
	public void setScrollStateListener(OnScrollStateListener listener) {
		this.scrollStateListener = listener;
	}
	
	

	public boolean isLoadmore() {
		return loadmore;
	}

	/**
	 * 设置列表是否可以加载跟多
	 */
	public void setLoadmore(boolean isLoadmore) {
		this.loadmore = isLoadmore;
	}

	/**
	 * 设置列表分页加载大小
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 隐藏LoadmoreView
	 */
	public void hideMoreFooter() {
		if (footerView != null) {
			footerView.setVisibility(GONE);
		}
	}

	/**
	 * 显示LoadmoreView
	 */
	public void showMoreFooter() {
		if (footerView != null) {
			footerView.setVisibility(VISIBLE);
		}
	}
}
