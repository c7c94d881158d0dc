/*
 * A Clojure proxy subclass of the pooling async HTTP connection manager that also carries the
 * ReuseableAsyncConnectionManager marker. Every overridden method looks up a function under its
 * own method name in one shared map. If one is found, that function is called with the proxy
 * itself first, followed by the original arguments, with primitives boxed. If none is found, the
 * call goes to the superclass method. Because RT.get on a null map yields null, every call reaches
 * the superclass until a map is installed with __initClojureFnMappings.
 */
package clj_http.conn_mgr.proxy$org.apache.http.impl.nio.conn;

import clj_http.conn_mgr.ReuseableAsyncConnectionManager;

import clojure.lang.IFn;
import clojure.lang.IPersistentCollection;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.nio.NHttpClientConnection;
import org.apache.http.nio.conn.NHttpConnectionFactory;
import org.apache.http.nio.pool.SocketAddressResolver;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOEventDispatch;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;

/**
 * Subclasses the pooling manager, so any method without an entry in the map keeps the library
 * behaviour. IProxy supplies the three mapping methods that Clojure's proxy machinery uses to
 * install and swap behaviour at runtime.
 */
public class PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b extends PoolingNHttpClientConnectionManager implements IProxy, ReuseableAsyncConnectionManager {
	/**
	 * Keys are method-name strings and values are IFn instances. The field is volatile so that a
	 * map swapped in on one thread is seen by the I/O reactor threads. Each method reads it once
	 * into a local, so a single call never mixes two maps.
	 */
	private volatile IPersistentMap __clojureFnMap;

	/**
	 * The constructors pass their arguments unchanged to the matching superclass constructor.
	 * During construction the map is still null, so any overridable method the superclass calls at
	 * that point runs its own implementation.
	 */
	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, NHttpConnectionFactory conn) {
		super(connectingIOReactor, conn);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, NHttpConnectionFactory conn, Registry iOSessionFactoryRegistry) {
		super(connectingIOReactor, conn, iOSessionFactoryRegistry);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, NHttpConnectionFactory conn, Registry iOSessionFactoryRegistry, DnsResolver dnsResolver) {
		super(connectingIOReactor, conn, iOSessionFactoryRegistry, dnsResolver);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, NHttpConnectionFactory conn, Registry iOSessionFactoryRegistry, SocketAddressResolver socketAddressResolver) {
		super(connectingIOReactor, conn, iOSessionFactoryRegistry, socketAddressResolver);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, NHttpConnectionFactory conn, Registry iOSessionFactoryRegistry, SchemePortResolver schemePortResolver, DnsResolver dnsResolver, long l, TimeUnit timeUnit) {
		super(connectingIOReactor, conn, iOSessionFactoryRegistry, schemePortResolver, dnsResolver, l, timeUnit);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, NHttpConnectionFactory conn, Registry iOSessionFactoryRegistry, SocketAddressResolver socketAddressResolver, long l, TimeUnit timeUnit) {
		super(connectingIOReactor, conn, iOSessionFactoryRegistry, socketAddressResolver, l, timeUnit);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor) {
		super(connectingIOReactor);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, Registry iOSessionFactoryRegistry) {
		super(connectingIOReactor, iOSessionFactoryRegistry);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, NHttpConnectionFactory conn, SocketAddressResolver socketAddressResolver) {
		super(connectingIOReactor, conn, socketAddressResolver);
	}

	public PoolingNHttpClientConnectionManager$ReuseableAsyncConnectionManager$fff3515b(ConnectingIOReactor connectingIOReactor, NHttpConnectionFactory conn, DnsResolver dnsResolver) {
		super(connectingIOReactor, conn, dnsResolver);
	}

	/**
	 * Replaces the whole map, dropping any earlier overrides; passing null sends every method back
	 * to the superclass.
	 */
	public void __initClojureFnMappings(IPersistentMap m) {
		__clojureFnMap = m;
	}

	public void __updateClojureFnMappings(IPersistentMap m) {
		// The current map must be non-null, because cons is called on it, so init must come first.
		// Consing a map onto a map merges its entries, and new keys win: a map holding
		// "getMaxTotal" to f, updated with "getMaxTotal" to g, ends with g.
		__clojureFnMap = (IPersistentMap) ((IPersistentCollection) __clojureFnMap).cons(m);
	}

	public IPersistentMap __getClojureFnMappings() {
		return __clojureFnMap;
	}

	public PoolStats getTotalStats() {
		// A typical lookup: the result is cast to the return type, so the Clojure function must
		// return a PoolStats or nil.
		Object fn = RT.get(__clojureFnMap, "getTotalStats");
		return fn != null ? (PoolStats) ((IFn) fn).invoke(this) : super.getTotalStats();
	}

	public void startRoute(NHttpClientConnection arg0, HttpRoute arg1, HttpContext arg2) throws IOException {
		// For void methods the function's return value is ignored; only its side effects and any
		// exception matter.
		Object fn = RT.get(__clojureFnMap, "startRoute");
		if (fn != null) {
			((IFn) fn).invoke(this, arg0, arg1, arg2);
		} else {
			super.startRoute(arg0, arg1, arg2);
		}
	}

	public int getMaxTotal() {
		Object fn = RT.get(__clojureFnMap, "getMaxTotal");
		// The result goes through Number rather than Integer because Clojure integer literals are
		// Longs. A function returning 200L gives 200 here, and values beyond int range are
		// truncated by intValue.
		return fn != null ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.getMaxTotal();
	}

	public boolean isRouteComplete(NHttpClientConnection arg0) {
		Object fn = RT.get(__clojureFnMap, "isRouteComplete");
		// The function's result is cast to Boolean and then unboxed, so returning nil throws a
		// NullPointerException instead of meaning false.
		return fn != null ? ((Boolean) ((IFn) fn).invoke(this, arg0)).booleanValue() : super.isRouteComplete(arg0);
	}

	public Set getRoutes() {
		Object fn = RT.get(__clojureFnMap, "getRoutes");
		return fn != null ? (Set) ((IFn) fn).invoke(this) : super.getRoutes();
	}

	public PoolStats getStats(HttpRoute arg0) {
		Object fn = RT.get(__clojureFnMap, "getStats");
		return fn != null ? (PoolStats) ((IFn) fn).invoke(this, arg0) : super.getStats(arg0);
	}

	public void execute(IOEventDispatch arg0) throws IOException {
		Object fn = RT.get(__clojureFnMap, "execute");
		if (fn != null) {
			((IFn) fn).invoke(this, arg0);
		} else {
			super.execute(arg0);
		}
	}

	public String toString() {
		Object fn = RT.get(__clojureFnMap, "toString");
		return fn != null ? (String) ((IFn) fn).invoke(this) : super.toString();
	}

	public Object clone() throws CloneNotSupportedException {
		Object fn = RT.get(__clojureFnMap, "clone");
		// The function's result is returned without a cast, because the declared return type is
		// Object.
		return fn != null ? ((IFn) fn).invoke(this) : super.clone();
	}

	public void setConnectionConfig(HttpHost arg0, ConnectionConfig arg1) {
		Object fn = RT.get(__clojureFnMap, "setConnectionConfig");
		if (fn != null) {
			((IFn) fn).invoke(this, arg0, arg1);
		} else {
			super.setConnectionConfig(arg0, arg1);
		}
	}

	public ConnectionConfig getDefaultConnectionConfig() {
		Object fn = RT.get(__clojureFnMap, "getDefaultConnectionConfig");
		return fn != null ? (ConnectionConfig) ((IFn) fn).invoke(this) : super.getDefaultConnectionConfig();
	}

	/**
	 * equals and hashCode are looked up under separate keys, so overriding only one of them leaves
	 * the other with superclass behaviour.
	 */
	public boolean equals(Object arg0) {
		Object fn = RT.get(__clojureFnMap, "equals");
		return fn != null ? ((Boolean) ((IFn) fn).invoke(this, arg0)).booleanValue() : super.equals(arg0);
	}

	/**
	 * This shares the "shutdown" key with the no-argument shutdown below, so a single function
	 * handles both. It must accept either just the proxy or the proxy plus a boxed Long timeout.
	 */
	public void shutdown(long arg0) throws IOException {
		Object fn = RT.get(__clojureFnMap, "shutdown");
		if (fn != null) {
			((IFn) fn).invoke(this, Numbers.num(arg0));
		} else {
			super.shutdown(arg0);
		}
	}

	public void setDefaultConnectionConfig(ConnectionConfig arg0) {
		Object fn = RT.get(__clojureFnMap, "setDefaultConnectionConfig");
		if (fn != null) {
			((IFn) fn).invoke(this, arg0);
		} else {
			super.setDefaultConnectionConfig(arg0);
		}
	}

	public void closeIdleConnections(long arg0, TimeUnit arg1) {
		Object fn = RT.get(__clojureFnMap, "closeIdleConnections");
		// Numbers.num boxes the primitive long for the IFn call, so the function receives a Long;
		// the TimeUnit is passed through unchanged.
		if (fn != null) {
			((IFn) fn).invoke(this, Numbers.num(arg0), arg1);
		} else {
			super.closeIdleConnections(arg0, arg1);
		}
	}

	public void releaseConnection(NHttpClientConnection arg0, Object arg1, long arg2, TimeUnit arg3) {
		Object fn = RT.get(__clojureFnMap, "releaseConnection");
		// Arguments keep their declared order after the proxy itself. The state object may be
		// null, and the validity duration arrives as a boxed Long.
		if (fn != null) {
			((IFn) fn).invoke(this, arg0, arg1, Numbers.num(arg2), arg3);
		} else {
			super.releaseConnection(arg0, arg1, arg2, arg3);
		}
	}

	/**
	 * Both primitive timeouts are boxed separately and keep their order. The function must return
	 * a Future, or nil, since the result is cast before it goes back to the caller.
	 */
	public Future requestConnection(HttpRoute arg0, Object arg1, long arg2, long arg3, TimeUnit arg4, FutureCallback arg5) {
		Object fn = RT.get(__clojureFnMap, "requestConnection");
		return fn != null ? (Future) ((IFn) fn).invoke(this, arg0, arg1, Numbers.num(arg2), Numbers.num(arg3), arg4, arg5) : super.requestConnection(arg0, arg1, arg2, arg3, arg4, arg5);
	}

	public void closeExpiredConnections() {
		Object fn = RT.get(__clojureFnMap, "closeExpiredConnections");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.closeExpiredConnections();
		}
	}

	public int hashCode() {
		Object fn = RT.get(__clojureFnMap, "hashCode");
		// The function's numeric result is narrowed with intValue, so any Number is accepted as a
		// hash.
		return fn != null ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.hashCode();
	}

	public int getMaxPerRoute(HttpRoute arg0) {
		Object fn = RT.get(__clojureFnMap, "getMaxPerRoute");
		return fn != null ? ((Number) ((IFn) fn).invoke(this, arg0)).intValue() : super.getMaxPerRoute(arg0);
	}

	public void upgrade(NHttpClientConnection arg0, HttpRoute arg1, HttpContext arg2) throws IOException {
		Object fn = RT.get(__clojureFnMap, "upgrade");
		if (fn != null) {
			((IFn) fn).invoke(this, arg0, arg1, arg2);
		} else {
			super.upgrade(arg0, arg1, arg2);
		}
	}

	public void validatePendingRequests() {
		Object fn = RT.get(__clojureFnMap, "validatePendingRequests");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.validatePendingRequests();
		}
	}

	public int getDefaultMaxPerRoute() {
		Object fn = RT.get(__clojureFnMap, "getDefaultMaxPerRoute");
		return fn != null ? ((Number) ((IFn) fn).invoke(this)).intValue() : super.getDefaultMaxPerRoute();
	}

	public void routeComplete(NHttpClientConnection arg0, HttpRoute arg1, HttpContext arg2) {
		Object fn = RT.get(__clojureFnMap, "routeComplete");
		if (fn != null) {
			((IFn) fn).invoke(this, arg0, arg1, arg2);
		} else {
			super.routeComplete(arg0, arg1, arg2);
		}
	}

	/**
	 * Integer.valueOf boxes the int, so the function receives an Integer rather than the Long that
	 * Clojure arithmetic usually produces.
	 */
	public void setDefaultMaxPerRoute(int arg0) {
		Object fn = RT.get(__clojureFnMap, "setDefaultMaxPerRoute");
		if (fn != null) {
			((IFn) fn).invoke(this, Integer.valueOf(arg0));
		} else {
			super.setDefaultMaxPerRoute(arg0);
		}
	}

	public void setMaxTotal(int arg0) {
		Object fn = RT.get(__clojureFnMap, "setMaxTotal");
		if (fn != null) {
			((IFn) fn).invoke(this, Integer.valueOf(arg0));
		} else {
			super.setMaxTotal(arg0);
		}
	}

	public ConnectionConfig getConnectionConfig(HttpHost arg0) {
		Object fn = RT.get(__clojureFnMap, "getConnectionConfig");
		return fn != null ? (ConnectionConfig) ((IFn) fn).invoke(this, arg0) : super.getConnectionConfig(arg0);
	}

	/**
	 * The route comes first and the boxed Integer limit second, matching the superclass signature.
	 */
	public void setMaxPerRoute(HttpRoute arg0, int arg1) {
		Object fn = RT.get(__clojureFnMap, "setMaxPerRoute");
		if (fn != null) {
			((IFn) fn).invoke(this, arg0, Integer.valueOf(arg1));
		} else {
			super.setMaxPerRoute(arg0, arg1);
		}
	}

	/**
	 * The no-argument form calls the shared "shutdown" function with the proxy only. A function
	 * written for the timed form alone would then fail with an arity error.
	 */
	public void shutdown() throws IOException {
		Object fn = RT.get(__clojureFnMap, "shutdown");
		if (fn != null) {
			((IFn) fn).invoke(this);
		} else {
			super.shutdown();
		}
	}
}
