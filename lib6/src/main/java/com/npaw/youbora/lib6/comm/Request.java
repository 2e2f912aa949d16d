/*
 * Turns a host, a service path and ordered params into a GET URL and runs it on one shared worker
 * thread, so requests from every instance go out one at a time in the order send was called. A 2xx
 * answer has its body read as UTF-8 and is handed to each success listener, with the headers and
 * the listener params. Any exception, including a non-2xx status, goes to each error listener
 * instead. The connection is disconnected only after the listeners return.
 */
package com.npaw.youbora.lib6.comm;

import com.npaw.youbora.lib6.YouboraLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP GET to {@code host + service} with the params as query string, sent on a background thread.
 * Its listeners are called on that thread.
 */
public class Request {

    /**
     * One daemon thread for all requests: it runs sends one after another and does not keep the
     * process alive on exit.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "YouboraRequest");
        thread.setDaemon(true);
        return thread;
    });

    public interface RequestSuccessListener {
        /**
         * listenerParams is the same map for every listener: the one given to setListenerParams,
         * or an empty map.
         */
        void onRequestSuccess(HttpURLConnection connection, String response, Map<String, Object> listenerParams,
                              Map<String, List<String>> headers);
    }

    public interface RequestErrorListener {
        void onRequestError(HttpURLConnection connection);

        void onRequestRemovedFromQueue();
    }

    private String host;
    private final String service;
    /**
     * Insertion-ordered, so the query string lists params in the order they were set.
     */
    private Map<String, Object> params = new LinkedHashMap<>();
    private Map<String, Object> listenerParams = new HashMap<>();
    private final List<RequestSuccessListener> successListeners = new ArrayList<>();
    private final List<RequestErrorListener> errorListeners = new ArrayList<>();

    public Request(String host, String service) {
        this.host = host;
        this.service = service;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // Copies the given map, so later changes to it don't reach this request; its iteration
        // order becomes the query order.
        this.params = new LinkedHashMap<>(params);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public void setParam(String key, Object value) {
        params.put(key, value);
    }

    public void setListenerParams(Map<String, Object> listenerParams) {
        this.listenerParams = listenerParams;
    }

    public void addOnSuccessListener(RequestSuccessListener listener) {
        successListeners.add(listener);
    }

    public void addOnErrorListener(RequestErrorListener listener) {
        errorListeners.add(listener);
    }

    public String getUrl() {
        StringBuilder url = new StringBuilder();
        if (host != null && !host.startsWith("http://") && !host.startsWith("https://")) url.append("http://");
        url.append(host).append(service);
        char separator = '?';
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() == null) continue;
                url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
                separator = '&';
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return url.toString();
    }

    public void send() {
        // The URL is built now, on the caller's thread, so params changed after send don't reach
        // this request.
        final String url = getUrl();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                YouboraLog.requestLog("XHR Req: " + url);
                // connection stays null if the URL can't be opened, and the error listeners then
                // receive null.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                int code = connection.getResponseCode();
                // Any status outside 200 to 299 is thrown, so it takes the error path with the
                // connection still open.
                if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    throw new java.io.IOException("HTTP " + code);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
                String response = body.toString("UTF-8");
                for (RequestSuccessListener listener : successListeners) {
                    listener.onRequestSuccess(connection, response, listenerParams, connection.getHeaderFields());
                }
            } catch (Exception e) {
                YouboraLog.error("Request " + service + " failed: " + e);
                for (RequestErrorListener listener : errorListeners) listener.onRequestError(connection);
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }
}
