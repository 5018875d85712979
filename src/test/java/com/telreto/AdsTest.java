/*
 * Robolectric tests for the ad flow against a stub server loaded with TestSupport.SAMPLE. They
 * cover the banner manager, the pop-up dialog manager, and the AdService path that opens an ad's
 * page. Each test gets a fresh server and host activity in setUp, and the server is stopped in
 * tearDown. Time is moved forward by idling the main looper (idle), asynchronous results are
 * polled with waitUntil, and the expose and click reports are confirmed with waitForReport.
 * Started services and activities are read back from the application's shadow.
 */
package com.telreto;

import static com.telreto.TestSupport.waitUntil;
import static com.telreto.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telreto.bean.AdServer;
import com.telreto.bean.Advertisement;
import com.telreto.service.AdService;
import com.telreto.util.BannerAdManager;
import com.telreto.util.PopAdManager;
import com.telreto.view.AdView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	private StubServer server;
	private Activity host;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer(TestSupport.SAMPLE);
		// setup() takes the activity through create, start and resume, so it can host content
		// views and dialogs.
		host = Robolectric.buildActivity(TestSupport.HostActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void bannerShowsSwitchesReportsAndCloses() throws Exception {
		final AdView adView = new AdView(host);
		host.setContentView(adView);
		BannerAdManager banner = new BannerAdManager(adView, host, "space-banner");
		banner.showAd();
		// showAd loads the ad asynchronously, so the test polls until a TextView with the ad's
		// text is found.
		waitUntil("banner", () -> withText(adView, "Demo Ad") != null);
		TestSupport.waitForReport(server, "/report/expose?ad=ad-app");

		View textFace = (View) withText(adView, "Demo Ad").getParent();
		// Three simulated seconds move the banner off its text face, which the test sees as GONE.
		// After stop() it stays GONE for another three seconds. Only after reStart() does the text
		// face come back into view.
		idle(3000);
		assertEquals(View.GONE, textFace.getVisibility());
		banner.stop();
		idle(3000);
		assertEquals(View.GONE, textFace.getVisibility());
		banner.reStart();
		idle(3000);
		assertEquals(View.VISIBLE, textFace.getVisibility());

		// The text face's parent is the clickable strip. Clicking it must send the click report
		// and start AdService with START_DOWNLOAD.
		ViewGroup strip = (ViewGroup) textFace.getParent();
		strip.performClick();
		TestSupport.waitForReport(server, "/report/click?ad=ad-app");
		assertStartedAdService(AdService.START_DOWNLOAD);

		// The strip's last child is clicked as the close control. After 600ms the view must be
		// hidden and emptied, and the private refreshTimer, read by reflection, must be null.
		strip.getChildAt(strip.getChildCount() - 1).performClick();
		idle(600);
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(0, adView.getChildCount());
		Field timer = BannerAdManager.class.getDeclaredField("refreshTimer");
		timer.setAccessible(true);
		assertNull(timer.get(banner));

		// Showing again after a close must bring the view back, this time with the second sample
		// ad's text.
		banner.showAd();
		waitUntil("second banner", () -> adView.getVisibility() == View.VISIBLE && withText(adView, "示例广告页") != null);
		banner.closeAd();
		assertEquals(View.GONE, adView.getVisibility());
	}

	@Test
	public void popUpShowsReportsAndCloses() throws Exception {
		PopAdManager pop = new PopAdManager(host, "space-pop");
		AdDialog dialog = showPopUp(pop, null);
		TestSupport.waitForReport(server, "/report/expose?ad=ad-app");
		((View) withText(dialog.getWindow().getDecorView(), "Demo Ad").getParent()).performClick();
		TestSupport.waitForReport(server, "/report/click?ad=ad-app");
		assertStartedAdService(AdService.START_DOWNLOAD);
		assertFalse(dialog.isShowing());

		// Passing the earlier dialog makes showPopUp wait for a new AdDialog instance rather than
		// accept the old one.
		AdDialog second = showPopUp(pop, dialog);
		ViewGroup box = (ViewGroup) withText(second.getWindow().getDecorView(), "示例广告页").getParent();
		// The last child of the ad's box acts as the close control. idle(0) runs the main-looper
		// tasks that are already due.
		box.getChildAt(box.getChildCount() - 1).performClick();
		idle(0);
		assertFalse(second.isShowing());

		AdDialog third = showPopUp(pop, second);
		pop.closeAd();
		assertFalse(third.isShowing());
	}

	/**
	 * An ad with only a content URL, shown with SHOW_ADVERT, must start AdActivity with the same
	 * AdServer, and its WebView must load that URL.
	 */
	@Test
	public void adWithoutFileOpensItsPage() {
		Advertisement advert = new Advertisement();
		advert.setId("ad-page");
		advert.setContentURL("http://ad.telreto.example/page.html");
		AdServer adServer = new AdServer();
		adServer.setAdvert(advert);
		Intent start = new Intent(app, AdService.class).putExtra("type", AdService.SHOW_ADVERT).putExtra("adServer", adServer);
		// startCommand calls onStartCommand directly, so the service's reaction happens
		// synchronously inside the test.
		Robolectric.buildService(AdService.class, start).create().startCommand(0, 1);

		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("ad-page", ((AdServer) page.getSerializableExtra("adServer")).getAdvert().getId());
		AdActivity activity = Robolectric.buildActivity(AdActivity.class, page).setup().get();
		WebView web = TestSupport.findView(activity, WebView.class);
		assertEquals("http://ad.telreto.example/page.html", shadowOf(web).getLastLoadedUrl());
	}

	private AdDialog showPopUp(PopAdManager pop, final Dialog previous) throws Exception {
		pop.showAd();
		waitUntil("pop-up", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// getLatestDialog can still return the previous pop-up, so that dialog is excluded
			// explicitly.
			return d instanceof AdDialog && d != previous && d.isShowing();
		});
		AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
		assertNotSame(previous, dialog);
		return dialog;
	}

	/**
	 * getNextStartedService removes the intent it returns, so each call checks the next service
	 * started, in order.
	 */
	private void assertStartedAdService(int type) {
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AdService.class.getName(), service.getComponent().getClassName());
		assertEquals(type, service.getIntExtra("type", -1));
	}

	/**
	 * Advances the main looper's clock by ms and runs every task that falls due in that span.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The shown TextView under root with that text, or null. */
}
