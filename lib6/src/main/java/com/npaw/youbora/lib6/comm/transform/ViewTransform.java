package com.npaw.youbora.lib6.comm.transform;

import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.comm.Request;
import com.npaw.youbora.lib6.plugin.Plugin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The /data step: asks the collector for the host to send views to and a view code, and holds every request
 * until they arrive. Then each request goes to that host with the code of the view it was made in (kept by
 * {@link #keepView(Request)}), else of the current view.
 */
public class ViewTransform extends Transform {

    private final Plugin plugin;
    private boolean requested;
    private boolean ready;
    private String viewHost;
    private String code;
    private int pingTime = 5;
    private int viewIndex = -1;
    private final Map<Request, Integer> views = new HashMap<>();

    public ViewTransform(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends the /data request, once.
     */
    public synchronized void init() {
        if (requested) return;
        requested = true;
        Map<String, String> params = new HashMap<>();
        params.put("outputformat", "json");
        Request request = new Request(plugin.getHost(), "/data");
        request.setParams(new HashMap<String, Object>(plugin.getRequestBuilder().buildParams(params, "/data")));
        request.addOnSuccessListener((connection, response, listenerParams, headers) -> {
            try {
                JSONObject q = new JSONObject(response).getJSONObject("q");
                synchronized (this) {
                    viewHost = q.getString("h");
                    code = q.getString("c");
                    pingTime = q.optInt("pt", pingTime);
                    ready = true;
                }
                done();
            } catch (Exception e) {
                YouboraLog.error("Wrong /data response: " + response);
            }
        });
        request.send();
    }

    /**
     * A new view: the following requests carry a new code.
     */
    public synchronized void nextView() {
        viewIndex++;
    }

    public synchronized String getViewCode() {
        return code == null ? null : code + "_" + viewIndex;
    }

    /**
     * The request belongs to the current view, whatever view is current when it leaves the queue.
     */
    public synchronized void keepView(Request request) {
        views.put(request, viewIndex);
    }

    /**
     * Seconds between pings, as the collector says.
     */
    public synchronized int getPingTime() {
        return pingTime;
    }

    @Override
    public synchronized boolean isBlocking(Request request) {
        if (!requested) init();
        return !ready;
    }

    @Override
    public synchronized void parse(Request request) {
        String scheme = plugin.getOptions().isHttpSecure() ? "https://" : "http://";
        if (request.getHost() == null) request.setHost(scheme + viewHost);
        Integer index = views.remove(request);
        if (request.getParam("code") == null) request.setParam("code", code + "_" + (index == null ? viewIndex : index));
    }
}
