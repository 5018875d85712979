package com.telreto;

import static com.telreto.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telreto.service.AppMonitorService;
import com.telreto.util.PointsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PointsWallTest {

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
	public void showPointsWallListsTheTaskOffers() throws Exception {
		Activity host = Robolectric.buildActivity(TestSupport.HostActivity.class).setup().get();
		PointsManager.getInsance(host, "space-1").showPointsWall();

		Application app = RuntimeEnvironment.getApplication();
		assertEquals(AppMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent wall = shadowOf(host).getNextStartedActivity();
		assertEquals(PointsActivity.class.getName(), wall.getComponent().getClassName());

		final PointsActivity activity = Robolectric.buildActivity(PointsActivity.class, wall).setup().get();
		waitUntil("rows", () -> {
			ListView list = findList(activity);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 5;
		});
		ListView list = findList(activity);
		assertEquals("Demo One", ((TextView) list.getAdapter().getView(1, null, list).findViewById(141972501)).getText().toString());
		TestSupport.waitForReport(server, "/report/wall-expose");
	}

	static ListView findList(Activity a) {
		return find(a.getWindow().getDecorView(), ListView.class);
	}

	@SuppressWarnings("unchecked")
	static <T> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) {
			return (T) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
