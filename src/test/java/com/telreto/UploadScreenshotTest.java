/*
 * Robolectric tests of the screenshot task, run against a fresh StubServer that setUp starts and
 * tearDown stops for each test. The main test records a downloaded and installed app and opens its
 * detail screen. It follows the detail screen's button into UploadScreenshotActivity, fakes the
 * app running and a new PNG in the screenshots folder, and then checks the compressed file kept
 * for the app and the single upload the server received. The second test calls the activity's
 * success callback directly, with an empty folder and then with a file that is not an image. The
 * third test checks the JPEG quality that BitmapHelper.getOptions picks for a size limit.
 */
package com.telreto;

import static com.telreto.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.telreto.bean.DbApp;
import com.telreto.bean.IntentData;
import com.telreto.bean.Rule;
import com.telreto.constant.Ids;
import com.telreto.dao.DbAppDao;
import com.telreto.image.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadScreenshotTest {
	/**
	 * The package stored in the recorded DbApp, installed with a launcher, expected as the started
	 * activity's package, and used as the name of the faked running process.
	 */
	private static final String PKG = "com.telreto.demo.one";
	/**
	 * Ties the intent's IntentData to the DbApp row that findAppsByURL later looks up.
	 */
	private static final String APK_URL = "http://cdn.telreto.example/files/demo-one.apk";

	/**
	 * Fully qualified because the imported com.telreto.bean.Rule would otherwise shadow JUnit's
	 * Rule annotation.
	 */
	@org.junit.Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// A new server per test, so uploads() counts only this test's uploads and the expected
		// count of one holds.
		server = TestSupport.startServer(TestSupport.SAMPLE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void screenshotIsTakenCompressedAndUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
		// mkdirs returns false when the folder already exists, so this also requires a fresh
		// storage directory.
		assertTrue(shots.mkdirs());
		recordAndInstallAppOne();
		// Allows the usage-stats app-op for the test app's own uid and package before the flow
		// starts.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);

		final AppDetailActivity detail = DownloadTest.openDetail(1);
		// The detail screen shows this text once it treats the app as installed; the click below
		// waits for it.
		waitUntil("installed state", () -> TestSupport.withText(detail.getWindow().getDecorView(), "打开") != null);
		detail.getWindow().getDecorView().findViewWithTag(1).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(UploadScreenshotActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("打开后截图上传", ((Rule) intent.getSerializableExtra("Rule")).getName());
		assertEquals("Demo One", intent.getStringExtra("appname"));
		assertEquals(APK_URL, ((IntentData) intent.getSerializableExtra("data")).getFileURL());

		ActivityController<UploadScreenshotActivity> controller = Robolectric.buildActivity(UploadScreenshotActivity.class, intent).setup();
		final UploadScreenshotActivity upload = controller.get();
		// Uploading before any screenshot was taken must give only this toast.
		upload.findViewById(Ids.ID_UPLOAD_VIEW).performClick();
		assertEquals("请先完成截图任务后再上传截图", ShadowToast.getTextOfLatestToast());

		upload.findViewById(Ids.ID_SCREENSHOT_VIEW).performClick();
		// The screenshot button must launch the recorded app, which the application shadow records
		// as the next started activity.
		assertEquals(PKG, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
		// Advances the main looper's clock by 61 seconds and runs the tasks due in that time; the
		// second test sets cooldownFinished by hand instead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(PKG, 4242, new String[] {PKG});
		// Makes the recorded app appear as a running process.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		try (FileOutputStream out = new FileOutputStream(new File(shots, "Screenshot_1.png"))) {
			// Random pixels compress poorly, so the 300 by 300 PNG stays large and the size check
			// below really tests compression.
			noise(300, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		waitUntil("screenshot seen", () -> upload.capturedPath != null
				&& "截图成功，请返回截图上传界面上传截图".equals(ShadowToast.getTextOfLatestToast()));

		// Pausing and resuming stands for the user coming back to the activity, which is when the
		// captured shot gets shown.
		controller.pause().resume();
		waitUntil("screenshot shown", () -> upload.screenshotImage != null && upload.screenshotImage.getDrawable() != null);
		File kept = new File(new DbAppDao(app).findAppsByURL(APK_URL).getScreenhostPath());
		// 100 * 1024 = 102400 bytes is the most the kept file may take.
		assertTrue(kept.isFile() && kept.length() <= 100 * 1024);

		upload.findViewById(Ids.ID_UPLOAD_VIEW).performClick();
		// Confirms the dialog that the upload button opens once a shot exists.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity finishes itself once the upload answer has come.
		waitUntil("upload done", upload::isFinishing);
		assertEquals(1, server.uploads().size());
		assertEquals("上传截图成功，请耐心等待审核", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyFolderIsWaitedOnAndAnUnreadableShotIsToBeTakenAgain() throws Exception {
		recordAndInstallAppOne();
		IntentData data = new IntentData();
		data.setFileURL(APK_URL);
		Intent intent = new Intent(app, UploadScreenshotActivity.class).putExtra("data", data).putExtra("Rule", new Rule()).putExtra("appname", "Demo One");
		ActivityController<UploadScreenshotActivity> controller = Robolectric.buildActivity(UploadScreenshotActivity.class, intent).setup();
		final UploadScreenshotActivity upload = controller.get();
		// Skips the wait that the main test spends 61 seconds of clock on.
		upload.cooldownFinished = true;

		// the observer reports a folder, still empty when the user comes back: it is watched until a shot comes
		File shots = folder.newFolder("Screenshots");
		// Reports a folder path rather than a file, as the folder observer may.
		upload.success(shots.getPath());
		controller.pause().resume();
		// The folder is still empty, so the activity keeps waiting for a shot instead of failing.
		assertTrue(upload.screenshotPending);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(PKG, 4242, new String[] {PKG});
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		final File shot = new File(shots, "Screenshot_1.png");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			noise(100, 100).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		waitUntil("shot in the folder seen", () -> shot.getPath().equals(upload.capturedPath));
		controller.pause().resume();
		waitUntil("screenshot shown", () -> upload.screenshotImage != null && upload.screenshotImage.getDrawable() != null);

		// a file that is no image (it decodes to null, as on a device) is given up on after a few tries
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = folder.newFile("Screenshot_2.png");
		Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
		upload.success(text.getPath());
		controller.pause().resume();
		waitUntil("to be taken again", () -> "请按照任务要求在应用上截图".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void optionsGiveTheBestQualityThatFits() {
		Bitmap bitmap = noise(200, 200);
		// 40 * 1024 = 40960 bytes.
		int max = 40 * 1024;
		int q = BitmapHelper.getOptions(bitmap, max);
		assertTrue(q + " too big", jpegSize(bitmap, q) <= max);
		// q must be the highest passing quality on a step of 5: if q were 60, quality 65 would
		// have to exceed 40960 bytes.
		assertTrue(q + " not the best", q == 100 || jpegSize(bitmap, q + 5) > max);
	}

	/** The DbApp that AdService records after the download, and the installed package. */
	private void recordAndInstallAppOne() throws Exception {
		// Lives in the TemporaryFolder, so it is removed after each test.
		File apk = folder.newFile("demo-one.apk");
		// The sample APK lies next to the server's data file.
		Files.copy(new File(TestSupport.SAMPLE.getParentFile(), "demo-one.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
		DbApp dbApp = new DbApp();
		dbApp.setId("db-app-one");
		dbApp.setTradeId("trade-one");
		dbApp.setFileURL(APK_URL);
		dbApp.setAppName("Demo One");
		dbApp.setInstallPath(apk.getAbsolutePath());
		dbApp.setPackageName(PKG);
		dbApp.setDownloadDate(new Date());
		dbApp.setState(1);
		new DbAppDao(app).save(dbApp);

		TestSupport.installWithLauncher(PKG);
	}

	private static Bitmap noise(int width, int height) {
		int[] pixels = new int[width * height];
		// The fixed seed gives the same pixels on every call with the same size, so sizes and test
		// results repeat from run to run.
		Random random = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is forced to opaque, and the low 24 bits take a random colour from 0 to
			// 0xFFFFFF.
			pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int jpegSize(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Compresses in memory only to measure the byte count.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.size();
	}
}
