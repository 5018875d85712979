package com.telreto;

import static com.telreto.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telreto.bean.PointApp;
import com.telreto.constant.Ids;
import com.telreto.service.AppMonitorService;
import com.telreto.util.PointsManager;
import com.telreto.view.LoadmoreListview;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PointsWallTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private StubServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void showPointsWallListsTheTaskOffers() throws Exception {
		server = TestSupport.startServer(TestSupport.SAMPLE);
		Activity host = Robolectric.buildActivity(TestSupport.HostActivity.class).setup().get();
		PointsManager.getInsance(host, "space-1").showPointsWall();

		Application app = RuntimeEnvironment.getApplication();
		assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent wall = shadowOf(host).getNextStartedActivity();
		assertEquals(PointsActivity.class.getName(), wall.getComponent().getClassName());

		final PointsActivity activity = Robolectric.buildActivity(PointsActivity.class, wall).setup().get();
		waitUntil("rows", () -> {
			ListView list = TestSupport.findView(activity, ListView.class);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 5;
		});
		ListView list = TestSupport.findView(activity, ListView.class);
		assertEquals("Demo One", ((TextView) list.getAdapter().getView(1, null, list).findViewById(141972501)).getText().toString());
		assertEquals("积分墙示例", activity.title.getText().toString());
		TestSupport.waitForReport(server, "/report/wall-expose");

		RadioGroup tabs = (RadioGroup) activity.findViewById(Ids.ID_TAB_LAYOUT);
		assertEquals("额外奖励", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) activity.findViewById(Ids.ID_VIEWPAGER)).getCurrentItem());
		waitUntil("extra rows", () -> rows(activity, 2).size() == 1);
		assertEquals("Demo Extra", rows(activity, 2).get(0).getName());
	}

	@Test
	public void reachingTheEndOfAFullPageLoadsTheNext() throws Exception {
		final PointsActivity activity = openWall(fourteenOffers());
		waitUntil("first page", () -> rows(activity, 1).size() == 12);
		scrollToEnd(list(activity, 1));
		waitUntil("second page", () -> rows(activity, 1).size() == 14);
		assertEquals("Offer 14", rows(activity, 1).get(13).getName());
	}

	@Test
	public void anEmptyListSaysSo() throws Exception {
		final PointsActivity activity = openWall(new JSONArray());
		waitUntil("empty hint", () -> text(page(activity, 1), "暂无数据！") != null);
		assertTrue(text(page(activity, 1), "暂无数据！").isShown());
	}

	@Test
	public void withoutNetworkTheWallWaitsForIt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		final PointsActivity activity = openWall(sample().getJSONArray("tasks"));
		TextView hint = text(page(activity, 1), "暂无网络，请链接网络");
		assertTrue(hint.isShown());
		shadowOf(Looper.getMainLooper()).idle();
		// a started request would show the tab's spinner
		assertNull(find(page(activity, 1), ProgressBar.class, null, true));

		// back on a 5G network
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForRows(activity);
		assertFalse(hint.isShown());
		assertEquals("积分墙示例", activity.title.getText().toString());
	}

	@Test
	public void ruleExplanationOpensAndItsBackClosesIt() throws Exception {
		PointsActivity activity = openWall(TestSupport.SAMPLE);
		waitForRows(activity);
		activity.findViewById(141972510).performClick();
		Dialog rules = ShadowDialog.getLatestDialog();
		assertTrue(rules instanceof RuleExplainDialog && rules.isShowing());
		View root = rules.getWindow().getDecorView();
		for (String q : new String[] {"Q：如何免费获取奖励？", "Q：下载任务应用如何节省流量？", "Q：每日下载应用个数规定"}) {
			assertTrue(q, text(root, q).isShown());
		}
		((ViewGroup) rules.findViewById(141972505)).getChildAt(0).performClick();
		assertFalse(rules.isShowing());

		activity.findViewById(141972510).performClick();
		ShadowDialog.getLatestDialog().onBackPressed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingAsksFirst() throws Exception {
		PointsActivity activity = openWall(TestSupport.SAMPLE);
		waitForRows(activity);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("好的，我再看看", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());

		// the title bar's back
		((ViewGroup) activity.findViewById(141972505)).getChildAt(0).performClick();
		exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("不了，谢谢", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	private static JSONArray fourteenOffers() throws Exception {
		JSONArray tasks = new JSONArray();
		String offer = sample().getJSONArray("tasks").getString(0);
		for (int i = 1; i <= 14; i++) {
			tasks.put(new JSONObject(offer).put("name", "Offer " + i));
		}
		return tasks;
	}

	/** Scrolls as the list reports it: the last row comes into view, then the scroll stops. */
	private static void scrollToEnd(ListView list) {
		LoadmoreListview more = (LoadmoreListview) list;
		more.onScroll(list, 0, list.getCount(), list.getCount());
		more.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static JSONObject sample() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(TestSupport.SAMPLE.toPath()), StandardCharsets.UTF_8));
	}

	/** Opens the wall against a copy of sample.json whose task offers are these. */
	private PointsActivity openWall(JSONArray tasks) throws Exception {
		File data = folder.newFile("data.json");
		Files.write(data.toPath(), sample().put("tasks", tasks).toString().getBytes(StandardCharsets.UTF_8));
		return openWall(data);
	}

	private PointsActivity openWall(File data) throws Exception {
		server = TestSupport.startServer(data);
		return showWall();
	}

	/** The host shows the wall; the wall activity as started. */
	static PointsActivity showWall() {
		Activity host = Robolectric.buildActivity(TestSupport.HostActivity.class).setup().get();
		PointsManager.getInsance(host, "space-1").showPointsWall();
		return Robolectric.buildActivity(PointsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** Waits until both tabs list sample.json's offers. */
	static void waitForRows(PointsActivity activity) throws Exception {
		waitUntil("rows", () -> rows(activity, 1).size() == 3 && rows(activity, 2).size() == 1);
	}

	/** The view of the tab with this PointsActivity tab index (1 task list, 2 extra offers), or null. */
	static View page(PointsActivity activity, int tabIndex) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getArguments().getInt(PointsActivity.TAB_INDEX_KEY) == tabIndex) {
				return f.getView();
			}
		}
		return null;
	}

	static ListView list(PointsActivity activity, int tabIndex) {
		return find(page(activity, tabIndex), ListView.class, null, false);
	}

	/** The offers a tab's list holds (without its header and footer rows); none before it is built. */
	static List<PointApp> rows(PointsActivity activity, int tabIndex) {
		List<PointApp> apps = new ArrayList<PointApp>();
		ListView list = list(activity, tabIndex);
		ListAdapter adapter = list == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			apps.add((PointApp) adapter.getItem(i));
		}
		return apps;
	}

	/** The TextView under root showing exactly this text, or null. */
	static TextView text(View root, String text) {
		return find(root, TextView.class, text, false);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type, String text, boolean shown) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))
				&& (!shown || v.isShown())) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type, text, shown);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
