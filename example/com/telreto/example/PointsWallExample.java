package com.telreto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telreto.PointsActivity;
import com.telreto.bean.PointApp;
import com.telreto.util.PointsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The example: a host app opens the points wall, as an app that embeds the SDK would, against the
 * stand-in server and its sample data, and prints the offers that both tabs list.
 * Run: mvn -B -q test -Dtest=PointsWallExample
 */
@RunWith(RobolectricTestRunner.class)
public class PointsWallExample {

	/** The host app's own activity. */
	public static class HostActivity extends Activity {
	}

	@Test
	public void openThePointsWall() throws Exception {
		StubServer server = StubServer.start(new File("stubs/server/data/sample.json"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));

		// The host app's part: one call opens the wall.
		Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		PointsManager.getInsance(host, "example-space").showPointsWall();

		// Android's part, done here by Robolectric: start the activity that the call asked for.
		Intent wall = shadowOf(host).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(PointsActivity.class, wall).setup().get();
		List<ListView> tabs = new ArrayList<ListView>();
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			tabs.clear();
			findLists(activity.getWindow().getDecorView(), tabs);
			if (tabs.size() == 2 && rows(tabs.get(0)).size() > 0 && rows(tabs.get(1)).size() > 0) {
				break;
			}
			Thread.sleep(50);
		}
		String[] names = { "任务列表", "额外奖励" };
		for (int i = 0; i < tabs.size(); i++) {
			System.out.println(names[i] + ":");
			for (PointApp app : rows(tabs.get(i))) {
				System.out.println("  " + app.getName() + "  " + app.getPoints());
			}
		}
		server.stop();
	}

	private static List<PointApp> rows(ListView list) {
		List<PointApp> apps = new ArrayList<PointApp>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof PointApp) {
				apps.add((PointApp) list.getAdapter().getItem(i));
			}
		}
		return apps;
	}

	private static void findLists(View v, List<ListView> found) {
		if (v instanceof ListView) {
			found.add((ListView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				findLists(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}
}
