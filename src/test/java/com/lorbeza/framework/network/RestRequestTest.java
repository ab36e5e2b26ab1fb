/*
 * Runs RestRequest's GET and POST calls against a local JDK HttpServer, started on a free port
 * before each test and stopped after it. The server answers every path with the request method
 * followed by " seen" and status 200, except /missing, which gets 404. request starts a call,
 * polls the main looper until the callback has run, and flattens the result into status, content
 * and error so each case fits in one comparison.
 */
package com.lorbeza.framework.network;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestRequestTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " seen").getBytes("UTF-8");
			// The body length is sent in the headers before the body is written.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	// The request as the game makes it; the callback comes on the main thread once the background request is done.
	private static List<Object> request(String url, boolean post) throws InterruptedException {
		// The one-element array gives the lambda somewhere to store the result it is handed.
		final RestResult[] got = new RestResult[1];
		RestCallback callback = result -> got[0] = result;
		if (post) RestRequest.httpPost(url, callback); else RestRequest.httpGet(url, callback);
		// Polls up to 500 times, 10 ms apart, idling the main looper so the callback posted to it
		// can run.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return Arrays.<Object>asList(got[0].httpStatus, got[0].content, got[0].error);
	}

	@Test
	public void getAndPostDeliverStatusAndContentOrTheError() throws Exception {
		assertEquals(Arrays.<Object>asList(200, "GET seen", null), request(base + "/data", false));
		assertEquals(Arrays.<Object>asList(200, "POST seen", null), request(base + "/data", true));
		// A 404 comes back with no content and no error.
		assertEquals(Arrays.<Object>asList(404, null, null), request(base + "/missing", false));
		// A malformed URL gives status -1 with its message, and a failed connection gives -2.
		assertEquals(Arrays.<Object>asList(-1, null, "URL malformed. URL may be invalid."), request("not a url", false));
		// Binding a socket and then closing it leaves a port with nothing listening, so the
		// request cannot connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertEquals(Arrays.<Object>asList(-2, null, "Error in the request"), request("http://127.0.0.1:" + closed.getLocalPort() + "/", true));
	}

	@Test
	public void requestWithoutCallbackEndsQuietly() throws Exception {
		RestRequest.httpGet(base + "/data", null);
		// Requests run one after the other: once the next one has answered, the first one is over.
		assertEquals(Arrays.<Object>asList(200, "GET seen", null), request(base + "/data", false));
	}
}
