/*
 * Tests the Clojure proxy class that extends PoolingNHttpClientConnectionManager and also
 * implements ReuseableAsyncConnectionManager. A local JDK HttpServer, started once for the class,
 * answers every request with its own path as the body. Tests get managers in two ways: by
 * evaluating a proxy form through load-string, or by calling the generated class's constructor
 * directly. Overrides are then swapped at runtime with update-proxy.
 */
package clj_http.conn_mgr;

import clj_http.conn_mgr.proxy$org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b;

import clojure.java.api.Clojure;
import clojure.lang.IFn;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.reactor.IOReactorStatus;
import org.apache.http.pool.PoolStats;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class ReuseableAsyncConnectionManagerTest {
	private static final String HOST = "reuse.test";
	/**
	 * Prepended to every evaluated string, so the imports resolve and a var defined in one call,
	 * such as seen, is found again by a later call.
	 */
	private static final String NS = "(ns clj-http.conn-mgr (:import (org.apache.http.impl.nio.conn PoolingNHttpClientConnectionManager)"
			+ " (org.apache.http.impl.nio.reactor DefaultConnectingIOReactor) (clj_http.conn_mgr ReuseableAsyncConnectionManager)))\n";
	private static final IFn LOAD = Clojure.var("clojure.core", "load-string");
	private static final IFn UPDATE = Clojure.var("clojure.core", "update-proxy");
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; route() reads the real port back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the request path, so a GET of /one returns the body "/one" with its length as
		// Content-Length.
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static Object clj(String code) {
		return LOAD.invoke(NS + code);
	}

	/**
	 * The superclass constructor gets a fresh reactor. overrides is spliced in as raw method
	 * bodies; an empty string gives a proxy with no overrides.
	 */
	private static PoolingNHttpClientConnectionManager proxy(String overrides) {
		return (PoolingNHttpClientConnectionManager) clj(
				"(proxy [PoolingNHttpClientConnectionManager ReuseableAsyncConnectionManager] [(DefaultConnectingIOReactor.)] " + overrides + ")");
	}

	private static PoolingNHttpClientConnectionManager manager(DefaultConnectingIOReactor reactor) {
		return new PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(reactor, null,
				RegistryBuilder.<SchemeIOSessionStrategy>create().register("http", NoopIOSessionStrategy.INSTANCE).build(), null,
				host -> {
					if (HOST.equals(host)) {
						return new InetAddress[] { InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }) };
					}
					throw new UnknownHostException(host);
				}, 30, TimeUnit.SECONDS);
	}

	private static String get(CloseableHttpAsyncClient client, String path) throws Exception {
		HttpResponse response = client.execute(new HttpGet(route().getTargetHost().toURI() + path), null).get(10, TimeUnit.SECONDS);
		return EntityUtils.toString(response.getEntity());
	}

	private static HttpRoute route() {
		return new HttpRoute(new HttpHost(HOST, server.getAddress().getPort(), "http"));
	}

	@Test
	public void proxyFormYieldsThisClass() {
		PoolingNHttpClientConnectionManager cm = proxy("(getMaxTotal [] 42)");
		assertSame(PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b.class, cm.getClass());
		assertTrue(cm instanceof ReuseableAsyncConnectionManager);
		assertEquals(42, cm.getMaxTotal());
		// Mapping the method name to nil removes the override, so the call falls through to the
		// superclass and its default of 20.
		UPDATE.invoke(cm, clj("{\"getMaxTotal\" nil}"));
		assertEquals(20, cm.getMaxTotal());
	}

	@Test
	public void servesRequestsAndReusesConnection() throws Exception {
		PoolingNHttpClientConnectionManager cm = manager(new DefaultConnectingIOReactor());
		try (CloseableHttpAsyncClient client = HttpAsyncClients.custom().setConnectionManager(cm).build()) {
			client.start();
			assertEquals("/one", get(client, "/one"));
			assertEquals("/two", get(client, "/two"));
			// Two requests in sequence share one route; a pool holding a single connection shows
			// the second request reused the first one.
			assertEquals(Collections.singleton(route()), cm.getRoutes());
			PoolStats stats = cm.getStats(route());
			assertEquals(1, stats.getAvailable() + stats.getLeased());
		}
	}

	@Test
	public void poolSettingsReadBack() throws Exception {
		PoolingNHttpClientConnectionManager cm = proxy("");
		cm.setMaxTotal(7);
		cm.setDefaultMaxPerRoute(3);
		cm.setMaxPerRoute(route(), 5);
		assertEquals(7, cm.getMaxTotal());
		assertEquals(3, cm.getDefaultMaxPerRoute());
		assertEquals(5, cm.getMaxPerRoute(route()));
		// The route's stats report the per-route limit of 5 and the total stats report the overall
		// limit of 7.
		assertEquals(5, cm.getStats(route()).getMax());
		assertEquals(7, cm.getTotalStats().getMax());
		ConnectionConfig hostConfig = ConnectionConfig.custom().setBufferSize(1024).build();
		ConnectionConfig defaultConfig = ConnectionConfig.custom().setBufferSize(2048).build();
		cm.setConnectionConfig(route().getTargetHost(), hostConfig);
		cm.setDefaultConnectionConfig(defaultConfig);
		assertSame(hostConfig, cm.getConnectionConfig(route().getTargetHost()));
		assertSame(defaultConfig, cm.getDefaultConnectionConfig());
	}

	@Test
	public void housekeepingAndShutdown() throws Exception {
		DefaultConnectingIOReactor reactor = new DefaultConnectingIOReactor();
		PoolingNHttpClientConnectionManager cm = manager(reactor);
		try (CloseableHttpAsyncClient client = HttpAsyncClients.custom().setConnectionManager(cm).build()) {
			client.start();
			get(client, "/idle");
			// After the request the connection is back in the pool as available. The expiry sweep
			// keeps it because its 30-second lifetime has not passed.
			cm.validatePendingRequests();
			cm.closeExpiredConnections();
			assertEquals(1, cm.getTotalStats().getAvailable());
			// An idle limit of zero closes every idle connection.
			cm.closeIdleConnections(0, TimeUnit.MILLISECONDS);
			assertEquals(0, cm.getTotalStats().getAvailable());
		}
		// Closing the client shuts down the manager and its reactor, so any later connection
		// request fails.
		assertEquals(IOReactorStatus.SHUT_DOWN, reactor.getStatus());
		assertThrows(IllegalStateException.class, () -> cm.requestConnection(route(), null, 1000, 1000, TimeUnit.MILLISECONDS, null));
	}

	@Test
	public void fnMapRules() throws Exception {
		clj("(def seen (atom []))");
		// Each shutdown arity and setMaxTotal records its arguments in seen, so the test can see
		// which overload ran.
		PoolingNHttpClientConnectionManager cm = proxy("(shutdown ([] (swap! seen conj [])) ([ms] (swap! seen conj [ms])))"
				+ " (setMaxTotal [n] (swap! seen conj [n])) (isRouteComplete [c] true) (getMaxTotal [] 1)"
				+ " (toString [] \"cm\") (hashCode [] 9) (equals [o] (= :same o))");
		cm.shutdown();
		cm.shutdown(5L);
		cm.setMaxTotal(3);
		// The Clojure vectors [], [5] and [3] compare equal to these Java lists.
		assertEquals(Arrays.asList(Collections.emptyList(), Arrays.asList(5L), Arrays.asList(3)),
				clj("@seen"));
		// A function given to update-proxy takes the proxy itself as its first argument.
		UPDATE.invoke(cm, clj("{\"getMaxTotal\" (fn [this] 8)}"));
		assertEquals(8, cm.getMaxTotal());
		assertTrue(cm.isRouteComplete(null));
		assertEquals("cm", cm.toString());
		assertEquals(9, cm.hashCode());
		assertTrue(cm.equals(Clojure.read(":same")));
		// The equals override only compares its argument with :same, so the proxy is not equal to
		// itself.
		assertFalse(cm.equals(cm));
	}
}
