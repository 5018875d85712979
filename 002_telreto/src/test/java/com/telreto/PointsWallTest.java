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
			ListView list = TestSupport.findView(activity, ListView.class);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= 5;
		});
		ListView list = TestSupport.findView(activity, ListView.class);
		assertEquals("Demo One", ((TextView) list.getAdapter().getView(1, null, list).findViewById(141972501)).getText().toString());
		TestSupport.waitForReport(server, "/report/wall-expose");
	}
}
