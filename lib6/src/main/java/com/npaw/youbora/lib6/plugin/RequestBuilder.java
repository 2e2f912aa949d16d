/*
 * Builds the parameter map for each outgoing request by looking up the service path in a static
 * table of param names and filling in every name the caller did not already supply. buildParams
 * copies the caller's map and then has fill ask fetch for each missing name. fetch reads a few
 * values straight from Options and the Plugin, sends ad and break names to fetchAd over the ads
 * adapter, and reads the rest from the content adapter and its Chronos. A null from any source
 * drops the key, so a param appears only when something knows its value. The table is filled once
 * in the static block and shared by every instance; the plugin reference is the only per-instance
 * state.
 */
package com.npaw.youbora.lib6.plugin;

import com.npaw.youbora.lib6.adapter.AdAdapter;
import com.npaw.youbora.lib6.adapter.BaseAdapter;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills each request with the params its service reports, read from the Plugin's adapters and Options.
 * A value given by the caller wins; unknown (null) values are left out.
 */
public class RequestBuilder {

    /**
     * Shared by /start and /error, so both requests carry the same view metadata; the array order
     * is the order in which the filled keys are appended.
     */
    private static final String[] START = {"system", "player", "playerVersion", "pluginVersion", "mediaResource",
            "parsedResource", "title", "mediaDuration", "live", "isLiveNoSeek", "contentLanguage", "rendition",
            "bitrate", "throughput", "playhead", "playrate", "videoCodec", "audioCodec", "p2pEnabled", "param1",
            "param2", "param3", "param4", "param5", "param6", "param7", "param8", "param9", "param10"};
    private static final String[] AD_START = {"position", "adPlayer", "adPlayerVersion", "adAdapterVersion",
            "adTitle", "adResource", "adDuration", "adBitrate", "adRendition", "adCreativeId",
            "adProvider", "playhead"};
    private static final String[] PING = {"pingTime", "playhead", "playrate", "bitrate", "throughput", "rendition",
            "fps", "droppedFrames", "latency", "totalBytes", "p2pTraffic", "cdnTraffic", "uploadTraffic"};
    private static final String[] BREAKS = {"givenBreaks", "expectedBreaks", "breaksTime"};

    /**
     * Keyed by the exact service path; a service with no entry gets back only the params the
     * caller passed.
     */
    private static final Map<String, String[]> PARAMS = new HashMap<>();

    static {
        PARAMS.put("/data", new String[]{"system", "pluginVersion"});
        PARAMS.put("/configuration", new String[]{"system", "pluginVersion"});
        PARAMS.put("/start", START);
        PARAMS.put("/joinTime", new String[]{"joinDuration", "playhead", "mediaDuration", "bitrate", "rendition"});
        PARAMS.put("/pause", new String[]{"playhead"});
        PARAMS.put("/resume", new String[]{"pauseDuration", "playhead"});
        PARAMS.put("/seek", new String[]{"seekDuration", "playhead"});
        PARAMS.put("/bufferUnderrun", new String[]{"bufferDuration", "playhead"});
        PARAMS.put("/error", START);
        PARAMS.put("/stop", new String[]{"playhead", "bitrate", "totalBytes"});
        PARAMS.put("/ping", PING);
        PARAMS.put("/adStart", AD_START);
        PARAMS.put("/adJoin", new String[]{"position", "adJoinDuration", "adPlayhead"});
        PARAMS.put("/adPause", new String[]{"position", "adPlayhead"});
        PARAMS.put("/adResume", new String[]{"position", "adPauseDuration", "adPlayhead"});
        PARAMS.put("/adBufferUnderrun", new String[]{"position", "adBufferDuration", "adPlayhead"});
        PARAMS.put("/adStop", new String[]{"position", "adTotalDuration", "adPlayhead", "adBitrate"});
        PARAMS.put("/adBreakStart", new String[]{"position", "givenAds", "expectedAds", "givenBreaks",
                "expectedBreaks", "breaksTime"});
        PARAMS.put("/adBreakStop", new String[]{"position"});
        PARAMS.put("/adQuartile", new String[]{"position", "adPlayhead"});
        PARAMS.put("/adClick", new String[]{"position", "adPlayhead"});
        // All three names route to fetchAd, so with no ads adapter an /adManifest request carries
        // only the caller's params.
        PARAMS.put("/adManifest", BREAKS);
        PARAMS.put("/adError", new String[]{"position", "adPlayer", "adResource", "adTitle", "adPlayhead"});
    }

    private final Plugin plugin;

    public RequestBuilder(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The params of a request to {@code service}: the given ones plus those the service reports.
     */
    public Map<String, String> buildParams(Map<String, String> params, String service) {
        // The LinkedHashMap keeps the caller's entries first, in their iteration order, followed
        // by filled keys in table order.
        Map<String, String> built = new LinkedHashMap<>();
        if (params != null) built.putAll(params);
        String[] keys = PARAMS.get(service);
        // A null or unlisted service returns here, so the equals call below never sees null; a
        // null params map with an unlisted service yields an empty map.
        if (keys == null) return built;
        fill(built, keys);
        // While an ad break is open, pings also carry the ad playhead and bitrate, appended after
        // the PING keys.
        if (service.equals("/ping") && plugin.isAdBreakStarted()) fill(built, new String[]{"adPlayhead", "adBitrate"});
        return built;
    }

    private void fill(Map<String, String> built, String[] keys) {
        for (String key : keys) {
            // A key the caller supplied is kept as given, even if its value is null, and fetch is
            // never called for it.
            if (built.containsKey(key)) continue;
            Object value = fetch(key);
            // Non-string values are sent through toString, so a Double duration of 60 becomes
            // "60.0" and a Boolean becomes "true".
            if (value != null) built.put(key, value.toString());
        }
    }

    private Object fetch(String key) {
        Options options = plugin.getOptions();
        PlayerAdapter<?> content = plugin.getAdapter();
        AdAdapter<?> ads = plugin.getAdsAdapter();
        // param1 to param10 drop the five-letter prefix, so "param10" looks up
        // getContentCustomDimension10 on Options by reflection; a missing method or a failed
        // invoke gives null and the key is left out.
        if (key.startsWith("param")) {
            try {
                return Options.class.getMethod("getContentCustomDimension" + key.substring(5)).invoke(options);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        // These five keys come from Options or the Plugin alone, so they are reported even when no
        // adapter is attached.
        switch (key) {
            case "system":
                return options.getAccountCode();
            case "isLiveNoSeek":
                return options.getContentIsLiveNoSeek();
            case "contentLanguage":
                return options.getContentLanguage();
            case "live":
                return plugin.getIsLive();
            case "pingTime":
                return plugin.getViewTransform().getPingTime();
        }
        // Routing runs before the content-adapter check, so every ad or break name is answered
        // only by the ads adapter and is left out when none is set.
        if (key.startsWith("ad") || key.equals("position") || key.startsWith("given") || key.startsWith("expected")
                || key.equals("breaksTime")) {
            return ads == null ? null : fetchAd(key, ads);
        }
        // With no content adapter only pluginVersion can be answered, taken from the ads adapter's
        // version; every other key gives null.
        if (content == null) return key.equals("pluginVersion") && ads != null ? ads.getVersion() : null;
        BaseAdapter.Chronos chronos = content.getChronos();
        switch (key) {
            case "pluginVersion": return content.getVersion();
            case "player": return content.getPlayerName();
            case "playerVersion": return content.getPlayerVersion();
            case "mediaResource": return content.getResource();
            case "parsedResource": return content.getUrlToParse();
            case "title": return content.getTitle();
            case "mediaDuration": return content.getDuration();
            case "rendition": return content.getRendition();
            case "bitrate": return content.getBitrate();
            case "throughput": return content.getThroughput();
            case "playhead": return content.getPlayhead();
            case "playrate": return content.getPlayrate();
            case "fps": return content.getFramesPerSecond();
            case "droppedFrames": return content.getDroppedFrames();
            // Latency is reported only when getIsLive() is exactly Boolean.TRUE; false or null
            // leaves the key out, and comparing from the TRUE side avoids unboxing a null.
            case "latency": return Boolean.TRUE.equals(plugin.getIsLive()) ? content.getLatency() : null;
            case "totalBytes": return content.getTotalBytes();
            case "videoCodec": return content.getVideoCodec();
            case "audioCodec": return content.getAudioCodec();
            case "p2pEnabled": return content.getIsP2PEnabled();
            case "p2pTraffic": return content.getP2PTraffic();
            case "cdnTraffic": return content.getCdnTraffic();
            case "uploadTraffic": return content.getUploadTraffic();
            case "joinDuration": return duration(chronos.join);
            case "pauseDuration": return duration(chronos.pause);
            case "bufferDuration": return duration(chronos.buffer);
            case "seekDuration": return duration(chronos.seek);
            default: return null;
        }
    }

    /**
     * Takes the ads adapter as an argument; fetch calls it only when that adapter is non-null.
     */
    private static Object fetchAd(String key, AdAdapter<?> ads) {
        BaseAdapter.Chronos chronos = ads.getChronos();
        switch (key) {
            case "position": return ads.getPosition();
            case "adPlayer": return ads.getPlayerName();
            case "adPlayerVersion": return ads.getPlayerVersion();
            case "adAdapterVersion": return ads.getVersion();
            case "adTitle": return ads.getTitle();
            case "adResource": return ads.getResource();
            case "adDuration": return ads.getDuration();
            case "adPlayhead": return ads.getPlayhead();
            case "adBitrate": return ads.getBitrate();
            case "adRendition": return ads.getRendition();
            case "adCreativeId": return ads.getAdCreativeId();
            case "adProvider": return ads.getAdProvider();
            case "givenAds": return ads.getGivenAds();
            case "expectedAds": return ads.getExpectedAds();
            case "givenBreaks": return ads.getGivenBreaks();
            case "expectedBreaks": return ads.getExpectedBreaks();
            case "breaksTime": return ads.getBreaksTime();
            case "adJoinDuration": return duration(chronos.join);
            case "adPauseDuration": return duration(chronos.pause);
            case "adBufferDuration": return duration(chronos.buffer);
            case "adTotalDuration": return duration(chronos.total);
            default: return null;
        }
    }

    /**
     * A negative delta becomes null, so that duration key is omitted instead of being sent as a
     * negative number.
     */
    private static Long duration(com.npaw.youbora.lib6.Chrono chrono) {
        long delta = chrono.getDeltaTime(false);
        return delta < 0 ? null : delta;
    }
}
