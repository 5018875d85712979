/*
 * Exercises PointsManager's points calls and ResultUtil's parsing under Robolectric. The server is
 * either a StubServer or a local HttpServer, and TestSupport reaches it through the JVM proxy
 * settings. Each callback appends one string to the shared answers list. After every call, await
 * blocks until the list reaches the next count, so requests run strictly one after another and the
 * list records the results in call order.
 */
package com.telreto;

import static com.telreto.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telreto.bean.ResultBean;
import com.telreto.util.PointsManager;
import com.telreto.util.ResultUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PointsAccountTest {

	/**
	 * JUnit makes a new test instance per method, so each test starts with an empty list;
	 * callbacks from every call in that test append here.
	 */
	private final List<String> answers = new ArrayList<String>();

	@Test
	public void pointsAreAwardedSpentAndReset() throws Exception {
		StubServer server = TestSupport.startServer(TestSupport.SAMPLE);
		try {
			PointsManager points = PointsManager.getInsance(host(), "space-1");
			final List<Integer> changes = new ArrayList<Integer>();
			// Only balance changes reach the notifier: the final check expects 50, 30 and 0, so
			// queries and the rejected spend add nothing.
			points.registerNotify(changes::add);
			points.awardPoints(50, (ok, balance) -> answer(ok + " " + balance));
			// Calls are asynchronous; waiting after each one keeps the next request from starting
			// early and fixes the order of answers.
			await(1);
			points.queryPoints(balance -> answer("" + balance));
			await(2);
			points.spendPoints(20, (ok, balance) -> answer(ok + " " + balance));
			await(3);
			// The balance is 30 at this point, so spending 31 is expected to fail ("false") and
			// leave the balance unchanged.
			points.spendPoints(31, (ok, balance) -> answer("" + ok));
			await(4);
			points.resetPoints(ok -> answer("" + ok));
			await(5);
			points.queryPoints(balance -> answer("" + balance));
			await(6);
			// Trace: award 50 gives "true 50", query "50", spend 20 "true 30", spend 31 "false",
			// reset "true", query "0".
			assertEquals(Arrays.asList("true 50", "50", "true 30", "false", "true", "0"), answers);
			assertEquals(Arrays.asList(50, 30, 0), changes);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFailedQueryGivesPointError() throws Exception {
		// Binding to port 0 and then closing the socket leaves a loopback port with no listener,
		// so the proxied request is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		TestSupport.useProxyPort(closed.getLocalPort());
		PointsManager.getInsance(host(), "space-1").queryPoints(balance -> answer("" + balance));
		await(1);

		// the server answers, but not successfully
		HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// This handler answers HTTP 200 but with success false; the test expects such a reply to
		// count as a failure, like the refused connection.
		refusing.createContext("/", exchange -> {
			byte[] body = "{\"success\":false,\"msg\":\"busy\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
			// The declared length equals the byte count, so the client reads exactly this body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		try {
			TestSupport.useProxyPort(refusing.getAddress().getPort());
			PointsManager.getInsance(host(), "space-1").queryPoints(balance -> answer("" + balance));
			await(2);
		} finally {
			refusing.stop(0);
		}
		// The constant is formatted the same way the callbacks format a balance, so both failures
		// compare as equal strings.
		String error = "" + PointsManager.POINT_ERROR;
		assertEquals(Arrays.asList(error, error), answers);
	}

	@Test
	public void unreadableAnswersAreNotSuccessful() throws Exception {
		// A null reply, an empty one and non-JSON text must each produce an unsuccessful result
		// rather than throw.
		for (String text : new String[] {null, "", "<html>502</html>"}) {
			assertFalse(text, ResultUtil.getResult(text).isSuccess());
		}
		ResultBean ok = ResultUtil.getResult("{\"success\":true,\"msg\":\"ok\",\"data\":{\"currentPoints\":7}}");
		assertTrue(ok.isSuccess());
		// getData is parsed as JSON text here, so the data object's fields can be read back.
		assertEquals(7, new JSONObject(ok.getData()).getInt("currentPoints"));
	}

	private static Activity host() {
		// setup() takes the activity through its lifecycle to resumed before the SDK uses it.
		return Robolectric.buildActivity(TestSupport.HostActivity.class).setup().get();
	}

	private void answer(String text) {
		answers.add(text);
	}

	private void await(final int count) throws Exception {
		// waitUntil runs the main looper between checks so that callbacks posted there can run; it
		// fails after ten seconds.
		waitUntil(count + " answers", () -> answers.size() >= count);
	}
}
