package clj_http.conn_mgr;

/**
 * Marks an async connection manager that lives across requests and is not
 * shut down after one; Clojure code tells it apart with {@code instance?}.
 */
public interface ReuseableAsyncConnectionManager {
}
