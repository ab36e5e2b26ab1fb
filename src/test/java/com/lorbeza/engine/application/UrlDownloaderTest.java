/*
 * Runs UrlDownloaderMemory and UrlDownloaderFile against a local HttpServer and polls each
 * download until it leaves STATE_RUNNING. The server echoes the method, the X-Game header and the
 * request body. /slow holds back the headers, /stall holds back the end of the body, and /missing
 * answers 404. A shared latch frees held requests when each test ends. The cases cover success
 * into memory and into a file, timeout, cancel, refused connection and an HTTP error.
 */
package com.lorbeza.engine.application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

// The engine polls getState() until it leaves STATE_RUNNING, then reads the code and the data.
@RunWith(RobolectricTestRunner.class)
public class UrlDownloaderTest {
	/**
	 * Started fresh before each test and stopped after it.
	 */
	private HttpServer server;
	private String base;
	/**
	 * Counted down in stopServer to free handlers blocked in /slow or /stall; each await also
	 * gives up on its own after 5 s.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS choose a free port, and a backlog of 0 leaves the queue length to the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without an executor, handlers run on the server's dispatcher thread, so one blocked
		// /slow or /stall request would hold up every later request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/slow")) try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			// The body reads "METHOD header body". "POST bsg score=7" is 16 bytes, and a GET
			// without the header gives "GET null ", which is 9 bytes.
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			boolean stall = path.equals("/stall");
			// A length of 0 means chunked encoding with no declared length. /stall can therefore
			// send its bytes and leave the response open until the latch is released.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, stall ? 0 : body.length);
			exchange.getResponseBody().write(body);
			if (stall) {
				// Flushing makes the client receive the echoed bytes and then wait for more that
				// never come before its timeout.
				exchange.getResponseBody().flush();
				try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		release.countDown();
		server.stop(0);
	}

	/**
	 * Checks every 10 ms for up to 500 rounds, about 5 s, and then returns whatever state remains.
	 * A hung download fails the assertion instead of hanging the test.
	 */
	private static int finish(UrlDownloader download) throws InterruptedException {
		for (int i = 0; i < 500 && download.getState() == UrlDownloader.STATE_RUNNING; i++) Thread.sleep(10);
		return download.getState();
	}

	@Test
	public void downloadsSendMethodHeadersAndBodyAndDeliverTheResponse() throws Exception {
		UrlDownloader memory = new UrlDownloaderMemory(base + "/echo", 2000, "POST", new String[] {"X-Game", "bsg"}, "score=7".getBytes());
		assertEquals(UrlDownloader.STATE_DONE, finish(memory));
		assertEquals(200, memory.getResponseCode());
		assertEquals("POST bsg score=7", new String(memory.getData(), "UTF-8"));
		assertEquals(16, memory.getDataSize());

		File file = File.createTempFile("download", ".bin");
		// Null method, headers and body make a plain GET with no X-Game header, so the echoed file
		// holds "GET null ".
		UrlDownloader toFile = new UrlDownloaderFile(base + "/echo", file.getPath(), 2000, null, null, null);
		assertEquals(UrlDownloader.STATE_DONE, finish(toFile));
		assertEquals("GET null ", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals(9, toFile.getDataSize());
	}

	@Test
	public void stalledCancelledRefusedAndMissingDownloadsEndInTheirStates() throws Exception {
		// The 1000 ms timeout runs out while the server holds the body back for up to 5 s, so the
		// download ends as STATE_TIMEDOUT.
		UrlDownloader stalled = new UrlDownloaderMemory(base + "/stall", 1000, "GET", null, null);
		assertEquals(UrlDownloader.STATE_TIMEDOUT, finish(stalled));

		UrlDownloader cancelled = new UrlDownloaderMemory(base + "/stall", 3000, "GET", null, null);
		// After 100 ms the request is in flight, well within its 3000 ms timeout. cancel()
		// switches the state at once, checked here without polling.
		Thread.sleep(100);
		assertEquals(UrlDownloader.STATE_RUNNING, cancelled.getState());
		cancelled.cancel();
		assertEquals(UrlDownloader.STATE_CANCELLED, cancelled.getState());

		// a server that keeps the response headers back: the wait for them is timed out and cancelled too
		UrlDownloader slow = new UrlDownloaderMemory(base + "/slow", 1000, "GET", null, null);
		assertEquals(UrlDownloader.STATE_TIMEDOUT, finish(slow));
		UrlDownloader waiting = new UrlDownloaderMemory(base + "/slow", 3000, "GET", null, null);
		Thread.sleep(100);
		waiting.cancel();
		assertEquals(UrlDownloader.STATE_CANCELLED, waiting.getState());

		// Binding port 0 and closing the socket at once yields a local port with nothing listening
		// on it, so the connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		UrlDownloader refused = new UrlDownloaderMemory("http://127.0.0.1:" + port + "/", 2000, "GET", null, null);
		assertEquals(UrlDownloader.STATE_SOCKETERROR, finish(refused));
		// No response arrived, so the response code stays -1.
		assertEquals(-1, refused.getResponseCode());

		UrlDownloader missing = new UrlDownloaderMemory(base + "/missing", 2000, "GET", null, null);
		// An HTTP 404 ends as STATE_SOCKETERROR but keeps 404 as its response code.
		assertEquals(UrlDownloader.STATE_SOCKETERROR, finish(missing));
		assertEquals(404, missing.getResponseCode());
	}
}
