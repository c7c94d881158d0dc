;; Plays the caller's part: Clojure code in clj-http.conn-mgr that gets this
;; project's proxy class and sends a GET to each URL given on the command line.
(ns clj-http.conn-mgr
  (:import (org.apache.http.client.methods HttpGet)
           (org.apache.http.impl.nio.client HttpAsyncClients)
           (org.apache.http.impl.nio.conn PoolingNHttpClientConnectionManager)
           (org.apache.http.impl.nio.reactor DefaultConnectingIOReactor)
           (clj_http.conn_mgr ReuseableAsyncConnectionManager)))

(def cm (proxy [PoolingNHttpClientConnectionManager ReuseableAsyncConnectionManager]
               [(DefaultConnectingIOReactor.)]))
(println "connection manager:" (.getName (class cm)))
(.setMaxTotal cm 10)
(.setDefaultMaxPerRoute cm 5)

(with-open [client (.build (.setConnectionManager (HttpAsyncClients/custom) cm))]
  (.start client)
  (doseq [url *command-line-args*]
    (let [response (.get (.execute client (HttpGet. ^String url) nil))]
      (println url "->" (str (.getStatusLine response)))))
  (println "pool:" (str (.getTotalStats cm))))
(println "after close:" (str (.getTotalStats cm)))
