package com.npaw.youbora.lib6.plugin;

import android.content.Context;

import com.npaw.youbora.lib6.Timer;
import com.npaw.youbora.lib6.adapter.AdAdapter;
import com.npaw.youbora.lib6.adapter.BaseAdapter;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;
import com.npaw.youbora.lib6.comm.Communication;
import com.npaw.youbora.lib6.comm.Request;
import com.npaw.youbora.lib6.comm.transform.ViewTransform;
import com.npaw.youbora.lib6.infinity.Infinity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Joins the adapters to the collector: the content adapter's and the ads adapter's events become requests,
 * filled by the {@link RequestBuilder} from the adapters' getters and the {@link Options}. A view opens with
 * the first start (content or ad) or ad manifest and closes with the content stop (the ad break stop when there
 * is no content adapter); while it is open, a ping goes out every ping time.
 */
public class Plugin {

    /** The service of an ads adapter's event, by the service the same event has on content. */
    private static final Map<String, String> AD_SERVICES = new HashMap<>();

    static {
        AD_SERVICES.put("/start", "/adStart");
        AD_SERVICES.put("/joinTime", "/adJoin");
        AD_SERVICES.put("/pause", "/adPause");
        AD_SERVICES.put("/resume", "/adResume");
        AD_SERVICES.put("/bufferUnderrun", "/adBufferUnderrun");
        AD_SERVICES.put("/stop", "/adStop");
        AD_SERVICES.put("/error", "/adError");
    }

    private final Options options;
    private final Context context;
    private volatile PlayerAdapter<?> adapter;
    private volatile AdAdapter<?> adsAdapter;
    private final Communication communication = new Communication();
    private final ViewTransform viewTransform = new ViewTransform(this);
    private final RequestBuilder requestBuilder = new RequestBuilder(this);
    private Timer pingTimer;
    private boolean viewOpen;
    private Infinity infinity;

    public Plugin(Options options) {
        this(options, null);
    }

    public Plugin(Options options, Context context) {
        this.options = options;
        this.context = context;
        communication.addTransform(viewTransform);
        // The ping time comes with the /data answer, which may arrive after the view opened.
        viewTransform.addTransformDoneListener(transform -> {
            synchronized (this) {
                if (viewOpen) startPing();
            }
        });
    }

    public Options getOptions() {
        return options;
    }

    /**
     * The app session tracker, made on first use (the Plugin needs a Context for it): its session start,
     * navigations, events and stop go to the collector as /infinity/session/* requests.
     */
    public synchronized Infinity getInfinity() {
        if (infinity == null) {
            infinity = new Infinity(context, viewTransform, new Infinity.InfinityEventListener() {
                @Override
                public void onSessionStart(String screenName, Map<String, String> dimensions) {
                    sendSession("/infinity/session/start", screenName, null, dimensions);
                }

                @Override
                public void onSessionStop(Map<String, String> params) {
                    sendSession("/infinity/session/stop", null, params, null);
                }

                @Override
                public void onNav(String screenName) {
                    sendSession("/infinity/session/nav", screenName, null, null);
                }

                @Override
                public void onEvent(String eventName, Map<String, String> dimensions, Map<String, Double> values,
                                    Map<String, String> topLevelDimensions) {
                    Map<String, String> params = new HashMap<>(topLevelDimensions);
                    params.put("name", eventName);
                    params.put("values", new JSONObject(values).toString());
                    sendSession("/infinity/session/event", null, params, dimensions);
                }
            });
        }
        return infinity;
    }

    private void sendSession(String service, String screenName, Map<String, String> params,
                             Map<String, String> dimensions) {
        Request request = new Request(null, service);
        Map<String, Object> all = new HashMap<>();
        if (params != null) all.putAll(params);
        all.put("system", options.getAccountCode());
        all.put("page", screenName);
        if (dimensions != null) all.put("dimensions", new JSONObject(dimensions).toString());
        request.setParams(all);
        infinity.getCommunication().sendRequest(request, null, null);
    }

    public RequestBuilder getRequestBuilder() {
        return requestBuilder;
    }

    public ViewTransform getViewTransform() {
        return viewTransform;
    }

    /**
     * The collector's address with its scheme.
     */
    public String getHost() {
        String host = options.getHost();
        if (host == null || host.startsWith("http://") || host.startsWith("https://")) return host;
        return (options.isHttpSecure() ? "https://" : "http://") + host;
    }

    public PlayerAdapter<?> getAdapter() {
        return adapter;
    }

    /**
     * Sets the content adapter, removing the previous one.
     */
    public synchronized void setAdapter(PlayerAdapter<?> adapter) {
        if (this.adapter != null && this.adapter != adapter) removeAdapter();
        this.adapter = adapter;
        if (adapter != null) adapter.setPlugin(this);
    }

    /**
     * Stops the content adapter's view, unregisters its listeners and lets it go.
     */
    public synchronized void removeAdapter() {
        if (adapter == null) return;
        adapter.fireStop();
        adapter.unregisterListeners();
        adapter.setPlugin(null);
        adapter = null;
    }

    public AdAdapter<?> getAdsAdapter() {
        return adsAdapter;
    }

    /**
     * Sets the ads adapter; the previous one stops listening.
     */
    public synchronized void setAdsAdapter(AdAdapter<?> adsAdapter) {
        if (this.adsAdapter != null && this.adsAdapter != adsAdapter) {
            this.adsAdapter.unregisterListeners();
            this.adsAdapter.setPlugin(null);
        }
        this.adsAdapter = adsAdapter;
        if (adsAdapter != null) adsAdapter.setPlugin(this);
    }

    public boolean isAdBreakStarted() {
        return adsAdapter != null && adsAdapter.getFlags().isAdBreakStarted();
    }

    /**
     * The live flag of the Options, else the content adapter's.
     */
    public Boolean getIsLive() {
        if (options.getContentIsLive() != null) return options.getContentIsLive();
        return adapter != null ? adapter.getIsLive() : null;
    }

    /**
     * Called by the adapters for each of their events.
     */
    public synchronized void onAdapterEvent(BaseAdapter from, String service, Map<String, String> params) {
        if (from == adsAdapter && from != adapter) {
            service = service.startsWith("/ad") ? service : AD_SERVICES.get(service);
        } else if (from != adapter) {
            return;
        }
        if (service == null) return;
        if (!viewOpen && (service.equals("/start") || service.equals("/adStart") || service.equals("/adBreakStart")
                || service.equals("/adManifest"))) {
            viewOpen = true;
            viewTransform.nextView();
            startPing();
        }
        if (!viewOpen) {
            // An error before any view still goes out, under a view of its own.
            if (!service.endsWith("rror")) return;
            viewTransform.nextView();
        }
        send(service, params);
        if (viewOpen && (service.equals("/stop") || adapter == null && service.equals("/adBreakStop"))) {
            viewOpen = false;
            pingTimer.stop();
        }
    }

    private void startPing() {
        if (pingTimer != null) pingTimer.stop();
        pingTimer = new Timer(delta -> sendPing(), TimeUnit.SECONDS.toMillis(viewTransform.getPingTime()));
        pingTimer.start();
    }

    private synchronized void sendPing() {
        if (viewOpen) send("/ping", new HashMap<String, String>());
    }

    private void send(String service, Map<String, String> params) {
        Request request = new Request(null, service);
        request.setParams(new LinkedHashMap<String, Object>(requestBuilder.buildParams(params, service)));
        viewTransform.keepView(request);
        communication.sendRequest(request, null, null);
    }
}
