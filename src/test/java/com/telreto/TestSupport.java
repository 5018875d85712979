package com.telreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import stub.StubServer;

/**
 * Test helpers: the stand-in server reached through the JVM's proxy settings, and a wait that keeps
 * the main looper running while background requests finish.
 */
public final class TestSupport {

	public static final File SAMPLE = new File("stubs/server/data/sample.json");

	/** The host app's activity that embeds the SDK. */
	public static class HostActivity extends Activity {
	}

	private TestSupport() {
	}

	public static StubServer startServer(File data) throws IOException {
		StubServer server = StubServer.start(data, 0);
		useProxyPort(server.port());
		return server;
	}

	/** Points every request at this port on this machine. */
	public static void useProxyPort(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the stand-in server has received a report whose path and query contain the text. */
	public static void waitForReport(final StubServer server, final String text) throws Exception {
		waitUntil("report " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (String r : server.reports()) {
					if (r.contains(text)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The first shown view of that type under the activity's window, or null. */
	public static <T> T findView(Activity a, Class<T> type) {
		return find(a.getWindow().getDecorView(), type);
	}

	@SuppressWarnings("unchecked")
	private static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) {
			return (T) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Installs a package with a launcher activity, so that its launch intent resolves. */
	public static void installWithLauncher(String pkg) throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
	}

	/** The shown TextView under root whose text is exactly that, or null. */
	public static TextView withText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = withText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
