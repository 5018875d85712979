/*
 * Drives the points wall UI end to end under Robolectric. showWall builds a host activity and
 * calls showPointsWall, then builds PointsActivity from the intent the host queued. The openWall
 * variants first write an edited copy of sample.json to a temporary file and start a StubServer on
 * it. Helpers find a tab's fragment by its TAB_INDEX_KEY argument and walk its views for lists and
 * texts. They read offers from the adapter wrapped inside the list's header and footer. waitUntil
 * keeps the main looper running until background loads land.
 */
package com.telreto;

import static com.telreto.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telreto.bean.PointApp;
import com.telreto.constant.Ids;
import com.telreto.fragment.HttpFragment;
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

	/**
	 * Each test gets a fresh folder; newFile fails if the file already exists, so
	 * openWall(JSONObject) can run only once per test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reassigned by openWall and by the restart in the pull-down test; tearDown stops whichever
	 * server is current.
	 */
	private StubServer server;

	@After
	public void tearDown() {
		// Stays null if starting the server threw before assignment.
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
		// showPointsWall is expected to start AppMonitorService as well as the wall; the service
		// is read from the application's queue of started services.
		assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The activity comes from the host's queue of started activities; passing that intent to
		// buildActivity gives PointsActivity the same extras.
		Intent wall = shadowOf(host).getNextStartedActivity();
		assertEquals(PointsActivity.class.getName(), wall.getComponent().getClassName());

		final PointsActivity activity = Robolectric.buildActivity(PointsActivity.class, wall).setup().get();
		// The raw adapter also counts the header and footer rows, so sample.json's 3 offers give 3
		// + 2 = 5.
		waitUntil("rows", () -> {
			ListView list = TestSupport.findView(activity, ListView.class);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 5;
		});
		ListView list = TestSupport.findView(activity, ListView.class);
		// Position 0 is the pull-to-refresh header, so position 1 is the first offer.
		assertEquals("Demo One", ((TextView) list.getAdapter().getView(1, null, list).findViewById(Ids.ID_NAME)).getText().toString());
		assertEquals("积分墙示例", activity.title.getText().toString());
		// Showing the list is expected to send the wall exposure report to the server.
		TestSupport.waitForReport(server, "/report/wall-expose");

		RadioGroup tabs = activity.findViewById(Ids.ID_TAB_LAYOUT);
		assertEquals("额外奖励", ((TextView) tabs.getChildAt(1)).getText().toString());
		tabs.getChildAt(1).performClick();
		// The second radio child selects ViewPager item 1, which holds the tab whose TAB_INDEX_KEY
		// is 2; page numbers and tab indexes differ by one.
		assertEquals(1, ((ViewPager) activity.findViewById(Ids.ID_VIEWPAGER)).getCurrentItem());
		waitUntil("extra rows", () -> rows(activity, 2).size() == 1);
		assertEquals("Demo Extra", rows(activity, 2).get(0).getName());
	}

	@Test
	public void reachingTheEndOfAFullPageLoadsTheNext() throws Exception {
		// Fourteen offers are served; the first load is expected to show 12, and reaching the end
		// should append the remaining 2.
		final PointsActivity activity = openWall(fourteenOffers());
		waitUntil("first page", () -> rows(activity, 1).size() == 12);
		scrollToEnd(list(activity, 1));
		waitUntil("second page", () -> rows(activity, 1).size() == 14);
		// Index 13 is the fourteenth offer, so the second page was appended after the first rather
		// than replacing it.
		assertEquals("Offer 14", rows(activity, 1).get(13).getName());
	}

	@Test
	public void anEmptyListSaysSo() throws Exception {
		final PointsActivity activity = openWall(new JSONArray());
		// An empty tasks array must show the no-data hint in the first tab.
		waitUntil("empty hint", () -> text(page(activity, 1), "暂无数据！") != null);
		assertTrue(text(page(activity, 1), "暂无数据！").isShown());
	}

	@Test
	public void withoutNetworkTheWallWaitsForIt() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports disconnected WiFi before the wall opens, so its first load finds no
		// network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		final PointsActivity activity = openWall(sample().getJSONArray("tasks"));
		TextView hint = text(page(activity, 1), "暂无网络，请链接网络");
		assertTrue(hint.isShown());
		// Running the looper lets any posted request start; if one started, the spinner would be
		// visible.
		shadowOf(Looper.getMainLooper()).idle();
		// a started request would show the tab's spinner
		assertNull(find(page(activity, 1), ProgressBar.class, null, true));

		// back on a 5G network
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true, NetworkInfo.State.CONNECTED));
		// The wall is expected to listen for this broadcast and load as soon as a connected
		// network is reported.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForRows(activity);
		assertFalse(hint.isShown());
		// The title comes from the served data, so it proves the load after reconnecting ran.
		assertEquals("积分墙示例", activity.title.getText().toString());
	}

	@Test
	public void ruleExplanationOpensAndItsBackClosesIt() throws Exception {
		PointsActivity activity = openWall(TestSupport.SAMPLE);
		waitForRows(activity);
		activity.findViewById(Ids.ID_ABOUT).performClick();
		Dialog rules = ShadowDialog.getLatestDialog();
		assertTrue(rules instanceof RuleExplainDialog && rules.isShowing());
		View root = rules.getWindow().getDecorView();
		for (String q : new String[] {"Q：如何免费获取奖励？", "Q：下载任务应用如何节省流量？", "Q：每日下载应用个数规定"}) {
			assertTrue(q, text(root, q).isShown());
		}
		((ViewGroup) rules.findViewById(Ids.ID_TITLE_BAR_LAYOUT)).getChildAt(0).performClick();
		assertFalse(rules.isShowing());

		activity.findViewById(Ids.ID_ABOUT).performClick();
		// The system back press is a second way out and must close the dialog too.
		ShadowDialog.getLatestDialog().onBackPressed();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void leavingAsksFirst() throws Exception {
		PointsActivity activity = openWall(TestSupport.SAMPLE);
		waitForRows(activity);
		// A full press, both down and up, is sent to reach the back handling.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("好的，我再看看", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button dismisses the question and keeps the wall open.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the dismissal and any finish posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(activity.isFinishing());

		// the title bar's back
		((ViewGroup) activity.findViewById(Ids.ID_TITLE_BAR_LAYOUT)).getChildAt(0).performClick();
		exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals("不了，谢谢", exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The positive button on the same question finishes the wall.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRecycledRowShowsThePointsOfItsNewOffer() throws Exception {
		JSONArray tasks = sample().getJSONArray("tasks");
		// The first offer gets isDoTask false, and its row is expected to hide the download
		// control.
		tasks.getJSONObject(0).put("isDoTask", false);
		PointsActivity activity = openWall(tasks);
		waitForRows(activity);
		ListView list = list(activity, 1);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.INVISIBLE, row.findViewById(Ids.ID_DOWNLOAD).getVisibility());
		// the ListView hands the first offer's row on to the second offer
		assertSame(row, list.getAdapter().getView(2, row, list));
		assertEquals(View.VISIBLE, row.findViewById(Ids.ID_DOWNLOAD).getVisibility());
	}

	@Test
	public void pullingDownRefreshesTheListAlsoAfterAFailedRequest() throws Exception {
		PointsActivity activity = openWall(TestSupport.SAMPLE);
		// a list that nobody refreshes keeps its header hidden
		LoadmoreListview bare = new LoadmoreListview(activity);
		bare.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1));
		pullDown(bare);
		assertTrue("header hidden", header(bare).getPaddingTop() < 0);
		// a tap on the header or on the footer (shown after a load-more) opens no offer
		assertFalse(bare.getAdapter().isEnabled(0));
		assertFalse(bare.getAdapter().isEnabled(1));

		waitForRows(activity);
		LoadmoreListview list = (LoadmoreListview) list(activity, 1);
		pullDown(list);
		// the emptied list is laid out at a new size before the page comes again (a measure would recount it)
		list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
		waitUntil("rows again", () -> rows(activity, 1).size() == 3);

		// The port is kept so that the restarted server listens where the proxy settings already
		// point.
		int port = server.port();
		server.stop();
		pullDown(list);
		// A hidden header again marks the refused refresh as finished; the list is then expected
		// to be empty.
		waitUntil("refused refresh completed", () -> header(list).getPaddingTop() < 0);
		assertEquals(0, rows(activity, 1).size());
		server = StubServer.start(TestSupport.SAMPLE, port);
		// A pull after the failure must still load, so a failed request must not block later
		// refreshes.
		pullDown(list);
		waitUntil("rows after the failure", () -> rows(activity, 1).size() == 3);
	}

	@Test
	public void aTabWhoseViewIsMadeAgainKeepsOneSetOfReceivers() throws Exception {
		PointsActivity activity = openWall(TestSupport.SAMPLE);
		waitForRows(activity);
		long before = httpFragmentReceivers();
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment tab = tab(activity, 1);
		// Detaching and re-attaching destroys and rebuilds the tab's view; the receiver count must
		// stay the same, so each rebuild must not register receivers again.
		fm.beginTransaction().detach(tab).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(tab).commit();
		fm.executePendingTransactions();
		assertNotNull(tab.getView());
		assertEquals(before, httpFragmentReceivers());
	}

	@Test
	public void aPageWithoutStyleOpensTheDetailWithTheGreenTitleBar() throws Exception {
		JSONObject data = sample();
		// Without a style, the detail title bar is expected to use #009900.
		data.remove("style");
		PointsActivity activity = openWall(data);
		waitForRows(activity);
		ListView list = list(activity, 1);
		// Position and id 1 are the first offer, after the header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		waitUntil("detail", () -> "Demo One".equals(((TextView) detail.findViewById(Ids.ID_DETAIL_NAME)).getText().toString()));
		View bar = detail.findViewById(Ids.ID_TITLE_BAR_LAYOUT);
		assertTrue(bar.isShown());
		assertEquals(Color.parseColor("#009900"), ((ColorDrawable) bar.getBackground()).getColor());
	}

	private static JSONArray fourteenOffers() throws Exception {
		JSONArray tasks = new JSONArray();
		// getString(0) yields the first offer's JSON text; parsing it again in each iteration
		// gives every offer its own object, so the names don't overwrite one another.
		String offer = sample().getJSONArray("tasks").getString(0);
		for (int i = 1; i <= 14; i++) {
			tasks.put(new JSONObject(offer).put("name", "Offer " + i));
		}
		return tasks;
	}

	/** Scrolls as the list reports it: the last row comes into view, then the scroll stops. */
	private static void scrollToEnd(ListView list) {
		LoadmoreListview more = (LoadmoreListview) list;
		// firstVisible 0 and visibleCount equal to totalCount put the last row in view; the idle
		// state then triggers the load of the next page.
		more.onScroll(list, 0, list.getCount(), list.getCount());
		more.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Pulls the list down far past its header (1000 px) and lets go, as the first row shows. */
	private static void pullDown(LoadmoreListview list) {
		// Reporting row 0 as first visible makes the list treat itself as scrolled to the top, so
		// the drag becomes a pull.
		list.onScroll(list, 0, 1, list.getCount());
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// The finger moves from y=100 to 1100, a 1000 px pull; the short step to 120 starts the
		// drag before the long move.
		int[] ys = {100, 120, 1100, 1100};
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			// Each event shares downTime t with an eventTime 1 ms later than the one before, at
			// x=50 and with no meta state.
			list.onTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 50, ys[i], 0));
		}
	}

	/** The pull-to-refresh header; its negative top padding hides it. */
	private static View header(ListView list) {
		// Position 0 of the raw adapter is the header view.
		return list.getAdapter().getView(0, null, list);
	}

	private static long httpFragmentReceivers() {
		// The "$" prefix matches only HttpFragment's nested and anonymous classes, so the count
		// covers receivers those classes registered.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.getBroadcastReceiver().getClass().getName().startsWith(HttpFragment.class.getName() + "$"))
				.count();
	}

	private static JSONObject sample() throws Exception {
		// The file is read again on each call, so every caller may change its copy freely.
		return new JSONObject(new String(Files.readAllBytes(TestSupport.SAMPLE.toPath()), StandardCharsets.UTF_8));
	}

	/** Opens the wall against a copy of sample.json whose task offers are these. */
	private PointsActivity openWall(JSONArray tasks) throws Exception {
		// put replaces the copy's tasks; the other fields of sample.json stay.
		return openWall(sample().put("tasks", tasks));
	}

	/** Opens the wall against a file with this data. */
	private PointsActivity openWall(JSONObject data) throws Exception {
		File file = folder.newFile("data.json");
		Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		return openWall(file);
	}

	private PointsActivity openWall(File data) throws Exception {
		// Each call starts a new server and points the proxy at its port.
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
		// Expects sample.json's 3 task offers and 1 extra offer.
		waitUntil("rows", () -> rows(activity, 1).size() == 3 && rows(activity, 2).size() == 1);
	}

	/** The view of the tab with this PointsActivity tab index (1 task list, 2 extra offers), or null. */
	static View page(PointsActivity activity, int tabIndex) {
		Fragment f = tab(activity, tabIndex);
		return f == null ? null : f.getView();
	}

	/** The fragment of the tab with this PointsActivity tab index, or null. */
	static Fragment tab(PointsActivity activity, int tabIndex) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Every fragment must carry arguments, or getInt on null arguments throws.
			if (f != null && f.getArguments().getInt(PointsActivity.TAB_INDEX_KEY) == tabIndex) {
				return f;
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
		// The list's adapter is a HeaderViewListAdapter because of the header and footer; its
		// wrapped adapter holds only the offers.
		ListAdapter adapter = list == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A null adapter ends the loop at once, so rows is empty until the list exists.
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
