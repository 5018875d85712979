/*
 * Robolectric tests of the offer detail screen and its screenshot pager. openDetail uses
 * PointsWallTest helpers to show the points wall, tap a task row, and build AppDetailActivity from
 * the intent that the tap started. It then waits until the stub server's detail fills in the name.
 * The tests check the detail labels, the screenshot loading, the description's more/less toggle
 * and the button of a finished offer. They also check that MyHorizontalScrollView.gotoPage scrolls
 * to the right offsets after the page width changes.
 */
package com.telreto;

import static com.telreto.PointsWallTest.text;
import static com.telreto.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telreto.bean.IntentData;
import com.telreto.constant.Ids;
import com.telreto.view.MyHorizontalScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(TestSupport.SAMPLE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void tappingARowOpensTheOfferDetail() throws Exception {
		AppDetailActivity detail = openDetail(1, "Demo One");
		TestSupport.waitForReport(server, "/report/click?offer=app-one");
		View root = detail.getWindow().getDecorView();
		// Each label must actually be shown, not only present in the tree; the label itself is the
		// failure message.
		for (String shown : new String[] {"1.2M", "1.0", "12000次下载", "任务描述：", "+100", "1 下载并安装", "2 打开后截图上传"}) {
			assertTrue(shown, text(root, shown).isShown());
		}
		TextView intro = detail.findViewById(Ids.ID_DETAIL_DESCRIBE);
		assertTrue(intro.getText().toString().startsWith("Demo One 是积分墙示例里的第一个应用。"));
		// The row of the second rule keeps its points text in its first child.
		assertEquals("+50", ((TextView) ((ViewGroup) text(root, "2 打开后截图上传").getParent()).getChildAt(0)).getText().toString());
		assertEquals("下载", ((TextView) detail.findViewById(Ids.ID_DETAIL_DOWNLOAD)).getText().toString());

		// The scroll view's only child is the row of screenshot images; the sample offer has two
		// of them.
		ViewGroup shots = (ViewGroup) TestSupport.findView(detail, MyHorizontalScrollView.class).getChildAt(0);
		assertEquals(2, shots.getChildCount());
		waitUntil("screenshots", () -> loaded(shots.getChildAt(0)) && loaded(shots.getChildAt(1)));

		TextView more = detail.findViewById(Ids.ID_DETAIL_MORE);
		// Robolectric lays each paragraph out on one line, so "更多>>" is hidden here; its toggle still works
		assertEquals("更多>>", more.getText().toString());
		// Collapsed, the description shows at most 3 lines. Expanded, the limit becomes
		// Integer.MAX_VALUE, and a second tap restores 3.
		assertEquals(3, intro.getMaxLines());
		more.performClick();
		assertEquals("收起", more.getText().toString());
		assertEquals(Integer.MAX_VALUE, intro.getMaxLines());
		more.performClick();
		assertEquals("更多>>", more.getText().toString());
		assertEquals(3, intro.getMaxLines());
	}

	@Test
	public void anOfferWhoseRulesAreAllFinishedIsDone() throws Exception {
		AppDetailActivity detail = openDetail(3, "Demo Three");
		TextView button = detail.findViewById(Ids.ID_DETAIL_DOWNLOAD);
		assertEquals("已完成", button.getText().toString());
		// The button of a fully finished offer starts nothing and only shows a toast.
		button.performClick();
		assertEquals("该任务已完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenshotsPageToEveryOffsetAfterARotation() {
		// Three 100px children in a 100px viewport make three pages, so gotoPage(2) ends at 2 ×
		// 100 = 200.
		MyHorizontalScrollView pager = new MyHorizontalScrollView(RuntimeEnvironment.getApplication());
		LinearLayout content = new LinearLayout(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			content.addView(new View(RuntimeEnvironment.getApplication()), new LinearLayout.LayoutParams(100, 50));
		}
		pager.addView(content);
		layOut(pager, 100);
		assertTrue("the last page", pager.gotoPage(2));
		assertEquals(200, scrolled(pager));

		// turned: each page twice as wide
		for (int i = 0; i < 3; i++) {
			// At 200px per page, page 1 sits at 1 × 200 = 200. Reaching 200 again shows that the
			// offsets were re-read, not kept from the first layout.
			content.getChildAt(i).getLayoutParams().width = 200;
		}
		layOut(pager, 200);
		pager.gotoPage(1);
		assertEquals(200, scrolled(pager));
	}

	/**
	 * Measures at an exact width and 50px height, then lays out. It measures once more after
	 * forceLayout so the pager records its pages' offsets.
	 */
	private static void layOut(View view, int width) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, 50);
		// the pages' offsets are read when measured after a layout
		view.forceLayout();
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
	}

	/** Where a smooth scroll ends. */
	private static int scrolled(View view) {
		// One simulated second lets the smooth-scroll animation run out. computeScroll then
		// applies the scroller's final position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.computeScroll();
		return view.getScrollX();
	}

	/** Shows the wall, taps the task list's row at this position and builds the detail it starts. */
	private AppDetailActivity openDetail(int position, String name) throws Exception {
		// showWall and waitForRows bring the wall up and wait for its task rows to arrive from the
		// stub server.
		PointsActivity wall = PointsWallTest.showWall();
		PointsWallTest.waitForRows(wall);
		ListView list = PointsWallTest.list(wall, 1);
		// The row's own view is passed to the click, and its position is reused as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(wall).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
		IntentData data = (IntentData) intent.getSerializableExtra("data");
		// The row list holds only offers, while list positions count a header row first, hence
		// position - 1.
		assertEquals(PointsWallTest.rows(wall, 1).get(position - 1).getDetailAppURL(), data.getDetailUrl());

		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		// The detail loads asynchronously, so the test waits until the name view shows the
		// expected name.
		waitUntil("detail", () -> name.equals(((TextView) detail.findViewById(Ids.ID_DETAIL_NAME)).getText().toString()));
		return detail;
	}

	private static boolean loaded(View image) {
		android.graphics.drawable.Drawable d = ((ImageView) image).getDrawable();
		// A 16-pixel-wide BitmapDrawable means the stub screenshot has been decoded into the image
		// view.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 16;
	}
}
