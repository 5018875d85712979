/*
 * Tests the tracking of installs, uninstalls and activation, and the opening of offers stored
 * through DbAppDao. record writes a DbApp row with a small apk file and report URLs whose path
 * names the event. Package and boot broadcasts reach the manifest's receivers by creating them
 * directly. The monitor's check runs by calling AppMonitorService's inner timer task through
 * reflection. The tests read back the DAO state and the report paths the StubServer received;
 * setUp starts the server and sets the proxy so that the URLs' hosts reach it.
 */
package com.telreto;

import static com.telreto.DownloadTest.button;
import static com.telreto.DownloadTest.text;
import static com.telreto.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.telreto.bean.DbApp;
import com.telreto.dao.DbAppDao;
import com.telreto.service.AppMonitorService;
import com.telreto.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private static final String ONE = "com.telreto.demo.one";
	private static final String TWO = "com.telreto.demo.two";

	private StubServer server;
	/**
	 * The Robolectric application serves as the DAO's context and the receivers' context.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	private DbAppDao dao;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(TestSupport.SAMPLE);
		dao = new DbAppDao(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Records a downloaded offer ("one" or "two") as AdService does after a download. */
	private DbApp record(String pkg, String offer, int state) throws Exception {
		File apk = new File(context.getCacheDir(), offer + ".apk");
		// A real file at installPath lets the uninstall test see it deleted.
		Files.write(apk.toPath(), new byte[] {1, 2, 3});
		// %s is filled with the event name, so each event gets its own path with the same offer
		// query, which waitForReport and reportCount match.
		String report = "http://wall.telreto.example/report/%s?offer=app-" + offer;
		DbApp app = new DbApp();
		app.setId("db-" + offer);
		app.setTradeId("trade-" + offer);
		app.setRequestId("request-" + offer);
		app.setPackageName(pkg);
		app.setFileURL("http://cdn.telreto.example/files/demo-" + offer + ".apk");
		app.setInstalledURL(String.format(report, "installed"));
		app.setUninstalledURL(String.format(report, "uninstalled"));
		app.setActivatedAppURL(String.format(report, "activated"));
		app.setInstallPath(apk.getPath());
		app.setDownloadDate(new Date());
		// The tests use 1 for downloaded and not yet installed, and 2 once installed, as the
		// assertion after ACTION_PACKAGE_ADDED shows.
		app.setState(state);
		dao.save(app);
		return app;
	}

	/**
	 * Hands the broadcast to the receivers that the manifest declares for it, as Android does:
	 * Robolectric's sendBroadcast reaches only receivers registered in code here.
	 */
	private void deliver(Intent intent) throws Exception {
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Fails at once if the manifest declares no receiver, instead of passing with nothing
		// delivered.
		assertFalse("a manifest receiver for " + intent, receivers.isEmpty());
		for (ResolveInfo receiver : receivers) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context, intent);
		}
		// Runs any work the receivers posted to the main looper before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void packageBroadcast(String action, String pkg) throws Exception {
		// The package: URI carries the package name, as in the platform's package broadcasts.
		deliver(new Intent(action, Uri.parse("package:" + pkg)));
	}

	private int reportCount(String text) {
		int n = 0;
		for (String r : server.reports()) {
			// Every matching report counts, so a repeated send is visible.
			n += r.contains(text) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void installAndUninstallOfTheRecordedPackageAreTracked() throws Exception {
		File apk = new File(record(ONE, "one", 1).getInstallPath());
		AppDetailActivity detail = DownloadTest.openDetail(1);
		assertEquals("安装", text(detail));

		// A package the DAO has no record of must leave both the label and the stored state
		// unchanged.
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, TWO);
		assertEquals("安装", text(detail));
		assertEquals(1, dao.findAppByPackageName(ONE).getState());

		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, ONE);
		TestSupport.waitForReport(server, "/report/installed?offer=app-one");
		assertEquals("打开", text(detail));
		DbApp app = dao.findAppByPackageName(ONE);
		assertEquals(2, app.getState());
		assertNotNull(app.getInstalledDate());

		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, ONE);
		TestSupport.waitForReport(server, "/report/uninstalled?offer=app-one");
		assertEquals("下载", text(detail));
		assertFalse(apk.exists());
		// Exactly one installed report, so the broadcast for TWO triggered none.
		assertEquals(1, reportCount("/report/installed"));
	}

	private static void runCheck(AppMonitorService service) throws Exception {
		// Looks up the inner class MyTimerTask by its binary name, taking the outer service as its
		// constructor argument, so one check runs synchronously without a timer.
		Constructor<?> task = Class.forName(AppMonitorService.class.getName() + "$MyTimerTask").getDeclaredConstructor(AppMonitorService.class);
		task.setAccessible(true);
		((TimerTask) task.newInstance(service)).run();
	}

	private void running(String... packages) {
		List<RunningAppProcessInfo> processes = new ArrayList<>();
		for (String pkg : packages) {
			// Each process gets a distinct pid, 1000 plus its position; the null package list
			// leaves only the process name for matching.
			processes.add(new RunningAppProcessInfo(pkg, 1000 + processes.size(), null));
		}
		shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(processes);
	}

	@Test
	public void aRunningRecordedAppIsReportedActivatedOncePerDay() throws Exception {
		record(ONE, "one", 2);
		record(TWO, "two", 2);
		ServiceController<AppMonitorService> controller = Robolectric.buildService(AppMonitorService.class).create();
		running(ONE);
		runCheck(controller.get());
		TestSupport.waitForReport(server, "/report/activated?offer=app-one");
		// The once-activated flag is saved after the report, so the test waits for it separately.
		waitUntil("activated", () -> dao.findAppByPackageName(ONE).isOnceActivate());
		assertNotNull(dao.findAppByPackageName(ONE).getFirstOpenTime());
		// TWO is recorded but not running, so no report is sent for it.
		assertEquals("not running: skipped", 0, reportCount("activated?offer=app-two"));

		running(ONE, TWO);
		runCheck(controller.get());
		TestSupport.waitForReport(server, "/report/activated?offer=app-two");
		waitUntil("two activated", () -> dao.findAppByPackageName(TWO).isOnceActivate());
		// ONE is still running on the second check, yet only one activated report exists for the
		// day.
		assertEquals("same day: sent once", 1, reportCount("activated?offer=app-one"));
		controller.destroy();
	}

	@Test
	public void bootStartsTheMonitor() throws Exception {
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = DownloadTest.nextService(AppMonitorService.class);
		// The boot receiver is expected to start the monitor with TYPE_MONITOR_START.
		assertEquals(AppMonitorService.TYPE_MONITOR_START, start.getIntExtra(AppMonitorService.TYPE, 0));
	}

	@Test
	public void openingAnInstalledOfferNeedsUsageAccess() throws Exception {
		record(ONE, "one", 2);
		TestSupport.installWithLauncher(ONE);
		AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
		int uid = context.getApplicationInfo().uid;
		// MODE_IGNORED denies usage-stats access to this app's uid.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName(), AppOpsManager.MODE_IGNORED);

		AppDetailActivity detail = DownloadTest.openDetail(1);
		assertEquals("打开", text(detail));
		// Drains the queue so that get(0) below is the activity started by the click.
		startedActivities();
		button(detail).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(6).performClick();
		assertEquals("android.settings.USAGE_ACCESS_SETTINGS", startedActivities().get(0).getAction());

		// Once access is allowed, the click must launch the launcher activity that
		// installWithLauncher registered.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);
		button(detail).performClick();
		assertEquals(new ComponentName(ONE, ONE + ".Main"), startedActivities().get(0).getComponent());
	}

	@Test
	public void anOfferRecordedUnderAnotherUrlOpensToo() throws Exception {
		// found by the offer's id when its download URL has changed since
		DbApp app = record(ONE, "one", 2);
		// The trade id and file URL are changed, so the offer can be found only by its id, not by
		// the download URL.
		app.setTradeId("app-one");
		app.setFileURL("http://cdn.telreto.example/files/demo-one-old.apk");
		dao.update(app);
		TestSupport.installWithLauncher(ONE);
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
				context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ALLOWED);

		AppDetailActivity detail = DownloadTest.openDetail(1);
		assertEquals("打开", text(detail));
		startedActivities();
		button(detail).performClick();
		assertEquals(new ComponentName(ONE, ONE + ".Main"), startedActivities().get(0).getComponent());
	}

	private static List<Intent> startedActivities() {
		List<Intent> started = new ArrayList<>();
		Intent intent;
		// getNextStartedActivity removes each intent it returns, so the loop empties the queue.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(intent);
		}
		return started;
	}

	@Test
	public void isNextDayMeansAnEarlierCalendarDay() {
		// The start of today in the default time zone.
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// One millisecond before midnight falls on the previous day, so it is true; midnight
		// itself and now are both today.
		assertTrue(DateUtil.isNextDay(new Date(midnight.getTimeInMillis() - 1)));
		assertFalse(DateUtil.isNextDay(midnight.getTime()));
		assertFalse(DateUtil.isNextDay(new Date()));
	}
}
