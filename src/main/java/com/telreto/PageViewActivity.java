/*
 * Builds a tabbed screen in code: a row of radio-button tabs on top, a thin line below it, and a
 * ViewPager filling the rest, with one tab and one page per entry of the subclass's fragment map.
 * Tabs and pages stay in step both ways: checking a tab moves the pager, settling on a page checks
 * its tab, and scrolling drags the line. The views are built only when getContentView runs.
 */
package com.telreto;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.telreto.constant.Ids;
import com.telreto.view.TabLineView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Tab bar, tab line and ViewPager over the fragments of setFragment(), whose keys are the tab
 * labels.
 */
public abstract class PageViewActivity extends BaseActivity {
	protected RelativeLayout contentView;
	protected RadioGroup radioGroup;
	protected TabLineView tabLineLayout;
	protected ViewPager viewPager;

	/**
	 * @return tab名称及对应的Fragment, 按插入顺序显示
	 */
	protected abstract LinkedHashMap<String, Fragment> setFragment();

	@Override
	protected ViewGroup getContentView() {
		initView();
		return contentView;
	}

	protected void initView() {
		contentView = new RelativeLayout(this);
		// The map's insertion order fixes both tab and page order, so tab i always pairs with page
		// i.
		LinkedHashMap<String, Fragment> fragments = setFragment();
		final List<Fragment> pages = new ArrayList<Fragment>(fragments.values());

		//tab栏
		radioGroup = new RadioGroup(this);
		radioGroup.setId(Ids.ID_TAB_LAYOUT);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		int index = 0;
		for (String label : fragments.keySet()) {
			RadioButton tab = new RadioButton(this);
			tab.setId(Ids.ID_TABVIEW1 + index++);
			tab.setButtonDrawable(null);
			tab.setGravity(Gravity.CENTER);
			tab.setText(label);
			tab.setTextSize(16);
			tab.setTextColor(Color.parseColor("#333333"));
			tab.setPadding(0, dipToPx(10), 0, dipToPx(10));
			// Width 0 with weight 1 gives every tab an equal share of the row.
			radioGroup.addView(tab, new RadioGroup.LayoutParams(0,
					RadioGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// Done before the listener below is attached, so this first check does not reach the
		// not-yet-created pager.
		radioGroup.check(Ids.ID_TABVIEW1);
		RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tabParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		contentView.addView(radioGroup, tabParams);

		//锚点
		tabLineLayout = new TabLineView(this);
		tabLineLayout.setId(Ids.ID_TAB_LINE);
		tabLineLayout.setTabCount(pages.size());
		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, dipToPx(3));
		lineParams.addRule(RelativeLayout.BELOW, Ids.ID_TAB_LAYOUT);
		contentView.addView(tabLineLayout, lineParams);

		//页面
		viewPager = new ViewPager(this);
		viewPager.setId(Ids.ID_VIEWPAGER);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only for pages it has not yet added, so
				// returning the stored instance is enough.
				return pages.get(position);
			}

			@Override
			public int getCount() {
				return pages.size();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// positionOffset runs from 0 to 1 toward the next page, e.g. halfway from page 0
				// to page 1 arrives as (0, 0.5).
				tabLineLayout.setPosition(position, positionOffset);
			}

			@Override
			public void onPageSelected(int position) {
				// Child index equals page index because tabs were added in page order.
				radioGroup.check(radioGroup.getChildAt(position).getId());
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The last scroll step may stop short of the page, so the line snaps to it.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					tabLineLayout.setPosition(viewPager.getCurrentItem(), 0);
				}
			}
		});
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked id back to its child index. A check coming from onPageSelected
				// asks for the page already shown, which setCurrentItem ignores.
				viewPager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		pagerParams.addRule(RelativeLayout.BELOW, Ids.ID_TAB_LINE);
		contentView.addView(viewPager, pagerParams);
	}
}
