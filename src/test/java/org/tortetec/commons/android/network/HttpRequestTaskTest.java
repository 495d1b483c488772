/*
 * Runs HttpRequestTask against local JDK HTTP and HTTPS servers that log every request into a
 * shared list. Each test then checks both the returned status line and the exact requests sent.
 * The HTTPS server presents a key from a PKCS12 resource, so the task must accept a certificate
 * that no trust store vouches for. The plain test calls postHttpData directly, then repeats the
 * call after the server has stopped.
 */
package org.tortetec.commons.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

	/**
	 * Synchronized because server handler threads add entries while the test thread reads them
	 * later.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Records each request; answers a GET with 200, a POST with 202. */
	private <T extends HttpServer> T serve(T server) {
		server.createContext("/", exchange -> {
			// Each entry joins method, URI, Referer, Content-Type and body with spaces; a missing
			// header prints as null, and the expected strings rely on that.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Referer") + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// Length 2 matches the two bytes of "ok", and the status differs by method so the
			// result shows which request came last.
			exchange.sendResponseHeaders(exchange.getRequestMethod().equals("GET") ? 200 : 202, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void logsInToPortalWithSelfSignedCertificate() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(getClass().getResourceAsStream("/portal.p12"), "portal".toCharArray());
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, "portal".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		String url = "https://127.0.0.1:" + serve(server).getAddress().getPort() + "/login";
		try {
			// get blocks until the task finishes; 202 shows that its final request was the POST.
			assertEquals("HTTP/1.1 202 Accepted", new HttpRequestTask().execute(url).get());
		} finally {
			server.stop(0);
		}
		// The login first GETs the page, then POSTs the form with that page's URL as Referer.
		assertEquals(Arrays.asList(
				"GET /login null null ",
				"POST /login " + url + " application/x-www-form-urlencoded username=YOUR_USERNAME"
						+ "&password=YOUR_PASSWORD&policy=true&buttonClicked=4"
						+ "&redirect_url=http%3A%2F%2Fwww.google.com&err_flag=0"), requests);
		// A malformed URL gives a null result rather than a thrown exception.
		assertNull(new HttpRequestTask().execute("no url").get());
	}

	@Test
	public void postsFormOrReportsIOException() throws Exception {
		HttpServer server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/form";
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("q", "a b"));
		HttpRequestTask task = new HttpRequestTask();
		try {
			assertEquals("HTTP/1.1 202 Accepted", task.postHttpData(url, form));
		} finally {
			server.stop(0);
		}
		// postHttpData sends no Referer, and the space in "a b" is form-encoded as a plus.
		assertEquals(Arrays.asList("POST /form null application/x-www-form-urlencoded q=a+b"), requests);
		// With the server stopped the connection fails, and the failure comes back as a string
		// starting with "IOException: " instead of being thrown.
		assertTrue(task.postHttpData(url, form).startsWith("IOException: "));
	}
}
