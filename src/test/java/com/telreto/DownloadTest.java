/*
 * Robolectric tests of the APK download path. The detail button starts AdService, which downloads
 * the file through HttpUtil, records the offer with DbAppDao, reports to the stub server and opens
 * the package installer. Tests reach the detail through openDetail and record the button's text
 * changes with a TextWatcher. Each intent the button starts is passed to AdService by hand with
 * onStartCommand. Local HttpServer instances serve the files, with their port given to
 * TestSupport.useProxyPort, so a test can hold a file half sent or answer with a short or
 * lengthless body.
 */
package com.telreto;

import static com.telreto.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.telreto.bean.AdServer;
import com.telreto.bean.Advertisement;
import com.telreto.bean.DbApp;
import com.telreto.constant.Ids;
import com.telreto.dao.DbAppDao;
import com.telreto.exception.FileIncompleteException;
import com.telreto.exception.NetworkDataException;
import com.telreto.net.tsz.afinal.http.AjaxCallBack;
import com.telreto.service.AdService;
import com.telreto.util.HttpUtil;
import com.telreto.util.PointsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The file URL expected in the database record after the first offer downloads.
	 */
	static final String APK_ONE = "http://cdn.telreto.example/files/demo-one.apk";

	private StubServer server;
	private HttpServer files;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(TestSupport.SAMPLE);
	}

	@After
	public void tearDown() {
		server.stop();
		// Only some tests create a file server, so files may still be null here.
		if (files != null) {
			files.stop(0);
		}
	}

	/** Opens the wall and taps the offer in that list row, as a user would; waits for its detail. */
	static AppDetailActivity openDetail(int row) throws Exception {
		Activity host = Robolectric.buildActivity(TestSupport.HostActivity.class).setup().get();
		PointsManager.getInsance(host, "space-1").showPointsWall();
		// showPointsWall only queues the wall's intent, so the activity is built from that intent.
		PointsActivity wall = Robolectric.buildActivity(PointsActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		waitUntil("rows", () -> {
			ListView list = TestSupport.findView(wall, ListView.class);
			// the list has a header and a footer row besides the offers
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > row + 1;
		});
		ListView list = TestSupport.findView(wall, ListView.class);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		// Only create() runs here, so the text watcher is attached before the resume lifecycle
		// steps that ask for the detail.
		ActivityController<AppDetailActivity> controller = Robolectric.buildActivity(AppDetailActivity.class, shadowOf(wall).getNextStartedActivity()).create();
		// the detail is asked for on create and again on resume; each answer sets the button once
		List<String> texts = texts(button(controller.get()));
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		// Waiting for two texts makes sure neither detail answer can still change the button after
		// openDetail returns.
		waitUntil("both detail answers", () -> texts.size() == 2);
		return controller.get();
	}

	/** The texts that the button shows from now on, in order. */
	static List<String> texts(Button button) {
		final List<String> texts = new ArrayList<>();
		button.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Each change appends the full new text, so the list keeps the button's states in
			// order.
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	static Button button(Activity detail) {
		return (Button) detail.findViewById(Ids.ID_DETAIL_DOWNLOAD);
	}

	static String text(Activity detail) {
		return button(detail).getText().toString();
	}

	/** The next started service of that class; services started before it are passed over. */
	static Intent nextService(Class<?> type) {
		Intent intent;
		do {
			// Each call consumes one started-service intent, so intents for other services are
			// dropped on the way.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
		assertNotNull(type.getSimpleName() + " started", intent);
		return intent;
	}

	/** Whether the package installer was started since the last look. */
	static boolean installerStarted() {
		boolean found = false;
		Intent intent;
		// The loop drains every started activity, so the next call sees only activities started
		// after this one.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// The |= keeps found true once any VIEW intent with the APK MIME type has been seen.
			found |= Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.android.package-archive".equals(intent.getType());
		}
		return found;
	}

	@Test
	public void downloadRecordsTheOfferAndStartsTheInstaller() throws Exception {
		AppDetailActivity detail = openDetail(1);
		assertEquals("下载", text(detail));
		List<String> texts = texts(button(detail));
		button(detail).performClick();
		Intent start = nextService(AdService.class);
		// The start intent carries type 1 and the offer, as adServer.
		assertEquals(1, start.getIntExtra("type", -1));
		assertNotNull(start.getSerializableExtra("adServer"));
		Robolectric.buildService(AdService.class, start).create().startCommand(0, 1);

		waitUntil("安装", () -> "安装".equals(text(detail)));
		// "链接中" comes first, then a percentage with two decimals, such as "12.34%", before "安装".
		assertEquals("链接中", texts.get(0));
		assertTrue("progress shown", texts.get(1).matches("\\d+\\.\\d\\d%"));
		TestSupport.waitForReport(server, "/report/downloaded?offer=app-one");
		DbApp app = new DbAppDao(detail).findAppByPackageName("com.telreto.demo.one");
		assertNotNull(app);
		assertEquals(APK_ONE, app.getFileURL());
		assertTrue(new File(app.getInstallPath()).isFile());
		assertTrue(installerStarted());

		// Once the file is installed-ready, tapping 安装 opens the installer again instead of
		// downloading again.
		button(detail).performClick();
		assertTrue("安装 starts the installer again", installerStarted());
	}

	@Test
	public void aLinkThatIsNoApkOrAFailedInstallEndsInTheError() throws Exception {
		// a link that does not end in .apk is refused with the error broadcast, not a crash
		String page = APK_ONE + "?from=wall";
		Advertisement advert = new Advertisement();
		advert.setFileURL(page);
		AdServer offer = new AdServer();
		offer.setAdvert(advert);
		Intent start = new Intent().putExtra("type", AdService.START_DOWNLOAD).putExtra("adServer", offer);
		AdService service = Robolectric.buildService(AdService.class, start).create().startCommand(0, 1).get();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The refusal is the last broadcast sent, and it names the refused link.
		assertEquals("com.telreto.error", sent.get(sent.size() - 1).getAction());
		assertEquals(page, sent.get(sent.size() - 1).getStringExtra("url"));

		// the installer can't be started: the error is shown and the next download is taken
		AppDetailActivity detail = openDetail(1);
		// With checkActivities(true), startActivity fails for intents that no activity resolves,
		// so opening the installer fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		button(detail).performClick();
		// The same service instance handles the retry, with a new start id.
		service.onStartCommand(nextService(AdService.class), 0, 2);
		waitUntil("继续", () -> "继续".equals(text(detail)));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		button(detail).performClick();
		service.onStartCommand(nextService(AdService.class), 0, 3);
		waitUntil("安装", () -> "安装".equals(text(detail)));
		assertTrue(installerStarted());
	}

	@Test
	public void oneDownloadAtATimeAndTappingTheRunningOneStopsIt() throws Exception {
		AppDetailActivity one = openDetail(1);
		AppDetailActivity two = openDetail(2);
		button(one).performClick();
		Intent startOne = nextService(AdService.class);
		button(two).performClick();
		Intent startTwo = nextService(AdService.class);

		// a file server that holds the APK half sent until the test lets it go
		CountDownLatch release = new CountDownLatch(1);
		// 2000 bytes are announced but only 1000 are sent, so the first download shows a
		// percentage and then stalls.
		files = serveFiles(1000, 2000, release);
		AdService service = Robolectric.buildService(AdService.class, startOne).create().startCommand(0, 1).get();
		waitUntil("downloading", () -> text(one).endsWith("%"));

		// A second start while a download runs is refused with a toast, and the second detail's
		// button is left unchanged.
		service.onStartCommand(startTwo, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("有任务在进行中，请稍候", ShadowToast.getTextOfLatestToast());
		assertEquals("下载", text(two));

		button(one).performClick();
		Intent stop = nextService(AdService.class);
		// Tapping the running offer starts AdService with type 2 to stop the download.
		assertEquals(2, stop.getIntExtra("type", -1));
		service.onStartCommand(stop, 0, 3);
		// The server thread is released only after the stop, so the download cannot finish first.
		release.countDown();
		waitUntil("继续", () -> "继续".equals(text(one)));
	}

	@Test
	public void downloadFailsOnAShortFileOrAMissingLength() throws Exception {
		// Port 0 lets the system pick a free loopback port.
		files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// short: 500 of 1000 announced bytes; zero: Content-Length 0; chunked: no Content-Length
			exchange.sendResponseHeaders(200, path.startsWith("/short") ? 1000 : path.startsWith("/zero") ? -1 : 0);
			try {
				exchange.getResponseBody().write(new byte[path.startsWith("/zero") ? 0 : 500]);
				exchange.close();
			} catch (java.io.IOException e) {
				// the short answer closes the connection before its announced length
			}
		});
		files.start();
		TestSupport.useProxyPort(files.getAddress().getPort());
		// A body shorter than its announced length fails as FileIncompleteException, while a zero
		// or missing length fails as NetworkDataException.
		assertEquals(FileIncompleteException.class, downloadFailure("short"));
		assertEquals(NetworkDataException.class, downloadFailure("zero"));
		assertEquals(NetworkDataException.class, downloadFailure("chunked"));
	}

	private static Class<?> downloadFailure(String name) throws Exception {
		// One-element arrays let the callback, which runs later, hand its result back to this
		// method.
		final Throwable[] failure = new Throwable[1];
		final boolean[] success = new boolean[1];
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".apk");
		HttpUtil.getInstance(RuntimeEnvironment.getApplication()).download("http://cdn.telreto.example/" + name + ".apk",
				target.getPath(), new AjaxCallBack() {
					@Override
					public void onSuccess(Object t) {
						success[0] = true;
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						failure[0] = t;
					}
				});
		waitUntil(name + " answered", () -> success[0] || failure[0] != null);
		// Returns null when the download succeeded; otherwise it returns the failure's class.
		return failure[0] == null ? null : failure[0].getClass();
	}

	/** Answers every .apk with `length` announced bytes, of which it sends `first` until released. */
	private static HttpServer serveFiles(int first, int length, CountDownLatch release) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool keeps one held response from blocking other requests, such as the 404
		// answers.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", exchange -> {
			// Any path other than an .apk gets an empty 404 answer.
			if (!exchange.getRequestURI().getPath().endsWith(".apk")) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.sendResponseHeaders(200, length);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[first]);
			out.flush();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// After the release, the rest of the announced length is sent and the response is
			// closed.
			out.write(new byte[length - first]);
			out.close();
		});
		http.start();
		TestSupport.useProxyPort(http.getAddress().getPort());
		return http;
	}
}
