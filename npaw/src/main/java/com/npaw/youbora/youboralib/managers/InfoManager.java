package com.npaw.youbora.youboralib.managers;

import android.annotation.TargetApi;
import android.os.Build;

import com.npaw.youbora.plugins.PluginGeneric;
import com.npaw.youbora.youboralib.data.Options;
import com.npaw.youbora.youboralib.services.resourceparser.ResourceParser;
import com.npaw.youbora.youboralib.utils.YBLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * InfoManager provides all the information to request data. It is the helper required to get all
 * the parameters that each request needs in a formatted manager
 */
public class InfoManager {
    /**
     * Fallback source for values that options leave unset. Each getter below wraps its calls in
     * try/catch, so a failing call logs and yields a fallback value instead of throwing.
     */
    private PluginGeneric plugin;

    private Options options;

    /**
     * Last known bitrates
     */
    private long lastBitrate = 0;
    private long lastAdBitrate = 0;

    // CONSTRUCTORS

    /**
     * Constructor for retrieving the information from the specific plugin
     *
     * @param plugin The plugin that calls this manager
     */
    public InfoManager(PluginGeneric plugin) {
        this.plugin = plugin;
        // Every constructor starts from the defaults. Any options passed are merged over them, so
        // unspecified keys keep their defaults.
        this.options = new Options();
    }

    /**
     * Constructor with map of options
     *
     * @param plugin The plugin that calls this manager
     * @param options The starting options collection
     */
    public InfoManager(PluginGeneric plugin, Map<String, Object> options){
        this(plugin);
        this.options.setOptions(options);
    }

    /**
     * Constructor with a JSON object containing all the options
     *
     * @param plugin The plugin that calls this manager
     * @param json The JSON object as a String containing all the options
     * @throws JSONException if the JSON parsing fails
     */
    @SuppressWarnings("unused")
    public InfoManager(PluginGeneric plugin, String json) throws JSONException{
        this(plugin);
        this.options.setOptions(json);
    }



    // PUBLIC SCOPE METHODS

    /**
     * Gets the parameters for a DataRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getDataParams(){
        return getDataParams(null);
    }

    /**
     * Gets the parameters for a DataRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a DataRequest
     */
    public Map<String, Object> getDataParams(Map<String, Object> params){
        // A caller map is filled in place and returned, not copied. Keys already present win even
        // when their value is null, because only containsKey is checked. On any exception the
        // partly filled caller map is dropped and an empty map is returned. All the builders below
        // follow this pattern.
        Map<String, Object> p;
        try{
            if(params == null){
                p = new HashMap<>();
            }else{
                p = params;
            }

            p.put("system",p.containsKey("system") ? p.get("system") : getOptions().get("accountCode"));
            p.put("pluginName",p.containsKey("pluginName") ? p.get("pluginName") : plugin.getPluginName());
            p.put("pluginVersion",p.containsKey("pluginVersion") ? p.get("pluginVersion") : plugin.getPluginVersion());
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }

        return p;
    }

    /**
     * Gets the parameters for a StartRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getStartParams(){
        return getStartParams(null);
    }

    /**
     * Gets the parameters for a StartRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a StartRequest
     */
    public Map<String, Object> getStartParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("system", p.containsKey("system") ? p.get("system") : getOptions().get("accountCode"));
            p.put("player", p.containsKey("player") ? p.get("player") : plugin.getPluginName());
            p.put("user", p.containsKey("user") ? p.get("user") : options.get("username"));
            p.put("transcode", p.containsKey("transcode") ? p.get("transcode") : options.get("transactionCode"));
            p.put("hashTitle", p.containsKey("hashTitle") ? p.get("hashTitle") : options.get("hashTitle"));
            // Reads the key deviceId inside the device map. This value stays null unless the
            // options supply that exact key.
            p.put("deviceId", p.containsKey("deviceId") ? p.get("deviceId") : options.getFromMap("device", "deviceId"));

            p.put("pluginVersion", p.containsKey("pluginVersion") ? p.get("pluginVersion") : plugin.getPluginVersion());
            p.put("playerVersion", p.containsKey("playerVersion") ? p.get("playerVersion") : getPlayerVersion());

            p.put("resource", p.containsKey("resource") ? p.get("resource") : getResource());

            p.put("duration", p.containsKey("duration") ? p.get("duration") : getMediaDuration());
            p.put("live", p.containsKey("live") ? p.get("live") : getIsLive());

            // The media map has no default rendition, so this falls through to the plugin unless
            // options set media.rendition.
            p.put("rendition", p.containsKey("rendition") ? p.get("rendition") : getRendition());
            p.put("title", p.containsKey("title") ? p.get("title") : getTitle());
            p.put("properties", p.containsKey("properties") ? p.get("properties") : options.get("properties"));

            p.put("cdn", p.containsKey("cdn") ? p.get("cdn") : getCDN());
            p.put("isp", p.containsKey("isp") ? p.get("isp") : options.getFromMap("network","isp"));
            p.put("ip", p.containsKey("ip") ? p.get("ip") : options.getFromMap("network","ip"));

            // Copies param1 to param10, with caller values winning. An extra param whose value is
            // null is still put, as null. If extraParams is not a Map, the cast throws and the
            // whole result becomes an empty map.
            Map extraParams = (Map)options.get("extraParams");
            if(extraParams != null && extraParams.size()>0){
                for(int i=1;i<11;i++){
                    String key = "param"+i;
                    p.put(key, p.containsKey(key) ? p.get(key) : extraParams.get(key));
                }
            }

            p.put("adsExpected", p.containsKey("adsExpected") ? p.get("adsExpected") : options.getFromMap("ads", "adsExpected"));
            // These keys are sent only when the option equals the String "1". An Integer 1 or true
            // does not match, and then the key is left out unless the caller set it.
            if("1".equals(options.get("isBalanced")))
                p.put("isBalanced", "1");
            if("1".equals(options.get("isResumed")))
                p.put("isResumed", "1");

        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }

        return p;
    }

    /**
     * Gets the parameters for a JoinRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getJoinParams(){
        return getJoinParams(null);
    }

    /**
     * Gets the parameters for a JoinRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a JoinRequest
     */
    public Map<String, Object> getJoinParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("eventTime", p.containsKey("eventTime") ? p.get("eventTime") : getPlayhead());
            p.put("mediaDuration", p.containsKey("mediaDuration") ? p.get("mediaDuration") : getMediaDuration());
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }

        return p;
    }

    /**
     * Gets the parameters for a StopRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getStopParams(){
        return getStopParams(null);
    }

    /**
     * Gets the parameters for a StopRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a StopRequest
     */
    public Map<String, Object> getStopParams(Map<String, Object> params){
        // No defaults are added for stop requests: a null argument gives an empty map, and a
        // caller map is returned unchanged. The pause and resume builders behave the same way.
        Map<String, Object> p;

        if(params == null){
            p = new HashMap<>();
        }else{
            p = params;
        }

        return p;
    }

    /**
     * Gets the parameters for a PauseRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getPauseParams(){
        return getPauseParams(null);
    }

    /**
     * Gets the parameters for a PauseRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a PauseRequest
     */
    public Map<String, Object> getPauseParams(Map<String, Object> params){
        Map<String, Object> p;

        if(params == null){
            p = new HashMap<>();
        }else{
            p = params;
        }

        return p;
    }

    /**
     * Gets the parameters for a ResumeRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getResumeParams(){
        return getResumeParams(null);
    }

    /**
     * Gets the parameters for a ResumeRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a ResumeRequest
     */
    public Map<String, Object> getResumeParams(Map<String, Object> params){
        Map<String, Object> p;

        if(params == null){
            p = new HashMap<>();
        }else{
            p = params;
        }

        return p;
    }

    /**
     * Gets the parameters for a SeekEnd request
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getSeekEndParams(){
        return getSeekEndParams(null);
    }

    /**
     * Gets the parameters for a SeekEndRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a SeekEndRequest
     */
    public Map<String, Object> getSeekEndParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("time", p.containsKey("time") ? p.get("time") : getPlayhead());
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the parameters for a BufferEnd request
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getBufferEndParams(){
        return getBufferEndParams(null);
    }

    /**
     * Gets the parameters for a BufferEndRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a BufferEndRequest
     */
    public Map<String, Object> getBufferEndParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            p = this.getSeekEndParams(params);
            // On live media a time of zero is sent as 1. Both 0 and 0.0 are checked because
            // Integer.equals and Double.equals never match each other. A null time, or a null from
            // getIsLive, throws during this check and gives an empty map.
            if (getIsLive() && (p.get("time").equals(0) || p.get("time").equals(0.0)))
                p.put("time", 1);
        }catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the parameters for an ErrorRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getErrorParams(){
        return getErrorParams(null);
    }

    /**
     * Gets the parameters for an ErrorRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for an ErrorRequest
     */
    public Map<String, Object> getErrorParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            // Built on the start parameters, so an error carries every start field plus msg and
            // errorCode. The defaults are "Unknown error" and 9000.
            p = this.getStartParams(params);

            p.put("msg", p.containsKey("msg") ? p.get("msg") : "Unknown error");
            p.put("errorCode", p.containsKey("errorCode") ? p.get("errorCode") : Integer.valueOf(9000));
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the parameters for a PingRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getPingParams(){
        return getPingParams(null);
    }

    /**
     * Gets the parameters for a PingRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for a PingRequest
     */
    public Map<String, Object> getPingParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("time", p.containsKey("time") ? p.get("time") : getPlayhead());
            // intValue truncates the value. For example, a bitrate of 1500.9 is sent as 1500, and
            // an unknown bitrate is sent as -1.
            p.put("bitrate", p.containsKey("bitrate") ? p.get("bitrate") : getBitrate().intValue());
            p.put("throughput", p.containsKey("throughput") ? p.get("throughput") : getThroughput().intValue());
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the parameters for an AdPingRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getAdPingParams(){
        return getAdPingParams(null);
    }

    /**
     * Gets the parameters for an AdPingRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for an AdPingRequest
     */
    public Map<String, Object> getAdPingParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("adPlayhead", p.containsKey("adPlayhead") ? p.get("adPlayhead") : getAdPlayhead());
            // The ad bitrate is sent as a Double, unlike the int bitrate in ping requests.
            p.put("adBitrate", p.containsKey("adBitrate") ? p.get("adBitrate") : getAdBitrate());
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the parameters for an AdStartRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getAdStartParams(){
        return getAdStartParams(null);
    }

    /**
     * Gets the parameters for an AdStartRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for an AdStartRequest
     */
    public Map<String, Object> getAdStartParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("resource", p.containsKey("resource") ? p.get("resource") : getAdResource());
            p.put("position", p.containsKey("position") ? p.get("position") : getAdPosition());
            p.put("campaign", p.containsKey("campaign") ? p.get("campaign") : options.getFromMap("ads", "campaign"));
            p.put("title", p.containsKey("title") ? p.get("title") : getAdTitle());
            p.put("adDuration", p.containsKey("adDuration") ? p.get("adDuration") : getAdDuration());
            p.put("playhead", p.containsKey("playhead") ? p.get("playhead") : getPlayhead());
            p.put("adnalyzerVersion", p.containsKey("adnalyzerVersion") ? p.get("adnalyzerVersion") : plugin.getAdnalyzer().getAdnalyzerVersion());
            p.put("adPlayerVersion", p.containsKey("adPlayerVersion") ? p.get("adPlayerVersion") : getAdPlayerVersion());
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the parameters for an AdJoinRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getAdJoinParams(){
        return getAdJoinParams(null);
    }

    /**
     * Gets the parameters for an AdJoinRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for an AdJoinRequest
     */
    public Map<String, Object> getAdJoinParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("adPlayhead", p.containsKey("adPlayhead") ? p.get("adPlayhead") : getAdPlayhead());
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the parameters for an AdStopRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getAdStopParams(){
        return getAdStopParams(null);
    }

    /**
     * Gets the parameters for an AdStopRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for an AdStopRequest
     */
    public Map<String, Object> getAdStopParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("adPlayhead", p.containsKey("adPlayhead") ? p.get("adPlayhead") : getAdPlayhead());
            p.put("adBitrate", p.containsKey("adBitrate") ? p.get("adBitrate") : getAdBitrate());

            // A null or zero ad playhead is removed, so the request omits the field instead of
            // sending 0. getAdPlayhead returns 0.0 whenever there is no adnalyzer.
            if(p.get("adPlayhead") == null || p.get("adPlayhead").equals(0) || p.get("adPlayhead").equals(0.0))
                p.remove("adPlayhead");
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the parameters for an AdPauseRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getAdPauseParams(){
        return getAdPauseParams(null);
    }

    /**
     * Gets the parameters for an AdPauseRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for an AdPauseRequest
     */
    public Map<String, Object> getAdPauseParams(Map<String, Object> params){
        Map<String, Object> p;

        if(params == null){
            p = new HashMap<>();
        }else{
            p = params;
        }

        return p;
    }

    /**
     * Gets the parameters for an AdResumeRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getAdResumeParams(){
        return getAdResumeParams(null);
    }

    /**
     * Gets the parameters for an AdResumeRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for an AdResumeRequest
     */
    public Map<String, Object> getAdResumeParams(Map<String, Object> params){
        Map<String, Object> p;

        if(params == null){
            p = new HashMap<>();
        }else{
            p = params;
        }

        return p;
    }

    /**
     * Gets the parameters for an AdBufferEndRequest
     *
     * @return The default parameters as a {@link Map} of pairs <key - value>
     */
    public Map<String, Object> getAdBufferEndParams(){
        return getAdBufferEndParams(null);
    }

    /**
     * Gets the parameters for an AdBufferEndRequest
     * @param params the parameters given by the plugin
     * @return the parameters required for an AdBufferEndRequest
     */
    public Map<String, Object> getAdBufferEndParams(Map<String, Object> params){
        Map<String, Object> p;
        try {
            if (params == null) {
                p = new HashMap<>();
            } else {
                p = params;
            }

            p.put("adPlayhead", p.containsKey("adPlayhead") ? p.get("adPlayhead") : getAdPlayhead());
        } catch (Exception e){
            YBLog.error(e);
            p = new HashMap<>();
        }
        return p;
    }

    /**
     * Gets the resource, looking at the parser, then options, and then the last option using getters
     * @return the resource being reproduced
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String getResource() {
        try {
            ResourceParser resourceParser = plugin.getViewManager().getResourceParser();
            // Lookup order: a non-empty resource from the parser, then the media.resource option,
            // then the plugin. Any exception, including a non-String option value, yields
            // "unknown".
            if(resourceParser != null && resourceParser.getRealResource() != null && !resourceParser.getRealResource().isEmpty())
                return resourceParser.getRealResource();
            if(getOptions().getFromMap("media", "resource") != null)
                return (String) getOptions().getFromMap("media", "resource");
            return plugin.getResource();
        }catch (Exception e){
            YBLog.error(e);
            return "unknown";
        }
    }

    /**
     * Gets the duration, looking at options, then with getter
     * @return the duration of the media
     */
    public Double getMediaDuration() {
        try {
            Double res = 0.0;
            // Only Double, String and Integer values are converted. A Long or Float option leaves
            // res at 0.0, and an unparsable string ends in the catch with 0.0.
            if (getOptions().getFromMap("media", "duration") != null) {
                Object duration = getOptions().getFromMap("media", "duration");
                if(duration instanceof Double)
                    res = (Double) duration;
                else if(duration instanceof String)
                    res = Double.parseDouble((String) duration);
                else if(duration instanceof Integer)
                    res = ((Integer) duration).doubleValue();
            }
            else
                res = plugin.getMediaDuration();

            // A null from the plugin and any negative value both become 0.0. For example, -3.0 is
            // reported as 0.0.
            if(res == null || res < 0)
                res = 0.0;

            return res;
        }catch (Exception e){
            YBLog.error(e);
            return 0.0;
        }
    }

    /**
     * Gets if media is live, looking at options, then with getter
     * @return if the media is live or not
     */
    public Boolean getIsLive(){
        try {
            // The option must be a Boolean. A String such as "true" throws the cast, and the
            // method returns false.
            if(getOptions().getFromMap("media", "isLive") != null){
                return (Boolean) getOptions().getFromMap("media", "isLive");
            }
            else
                return plugin.getIsLive();
        }catch (Exception e){
            YBLog.error(e);
            return false;
        }
    }

    /**
     * Get player version, calling the getter
     * @return the player version
     */
    public String getPlayerVersion(){
        try {
            return plugin.getPlayerVersion();
        }catch (Exception e){
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Gets the title, looking at options, then with getter
     * @return the media title being reproduced
     */
    public String getTitle(){
        try {
            if(getOptions().getFromMap("media", "title") != null){
                return (String) getOptions().getFromMap("media", "title");
            }
            else
                return plugin.getTitle();
        }catch (Exception e){
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Get the CDN, looking at the parser if enabled, then options
     * @return the name of the CDN
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String getCDN(){
        try {
            String res = "";
            ResourceParser resourceParser = plugin.getViewManager().getResourceParser();
            // The parser CDN is used only when this flag is true and the parser code is non-empty.
            // Otherwise media.cdn is used, or "" if that is unset. A null flag throws on unboxing
            // and also yields "".
            Boolean useCDNFromParser = (Boolean)options.get("useCDNFromParser");
            if(useCDNFromParser && resourceParser != null && resourceParser.getCDNCode() != null && !resourceParser.getCDNCode().isEmpty())
                return resourceParser.getCDNCode();

            Object cdn = options.getFromMap("media", "cdn");
            if(cdn != null)
                res = (String)cdn;

            return res;
        }catch (Exception e){
            YBLog.error(e);
            return "";
        }
    }

    /**
     * Gets the rendition, looking at options, then with getter
     * @return the rendition of media
     */
    public String getRendition(){
        try {
            if(getOptions().getFromMap("media", "rendition") != null){
                return (String) getOptions().getFromMap("media", "rendition");
            }
            else
                return plugin.getRendition();
        }catch (Exception e){
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Gets the bitrate, looking at the getter
     * @return the bitrate of the media
     */
    public Double getBitrate(){
        try {
            Double bitrate = plugin.getBitrate();
            // A null or zero bitrate is reported as -1.
            if (bitrate == null || bitrate == 0)
                bitrate = -1.0;

            return bitrate;
        }catch (Exception e){
            YBLog.error(e);
            return -1.0;
        }
    }

    /**
     * Gets the throughput, looking at the getter
     * @return the throughput of the media
     */
    public Double getThroughput(){
        try {
            Double throughput = plugin.getThroughput();
            // Only a null throughput becomes -1. Zero is passed through, unlike bitrate.
            if (throughput == null)
                throughput = -1.0;

            return throughput;
        }catch (Exception e){
            YBLog.error(e);
            return -1.0;
        }
    }

    /**
     * Gets the playhead of the media
     * @return the playhead of the media
     */
    public Double getPlayhead(){
        try {
            Double playhead;
            // When an adnalyzer exists, its media playhead takes precedence over the plugin's. A
            // null playhead becomes 0.0.
            if(plugin.getAdnalyzer() != null)
                playhead = plugin.getAdnalyzer().getMediaPlayhead();
            else
                playhead = plugin.getPlayhead();

            if (playhead == null)
                playhead = 0.0;

            return playhead;
        }catch (Exception e){
            YBLog.error(e);
            return 0.0;
        }
    }

    /**
     * Gets the playhead of the ad
     * @return the playhead of the ad
     */
    public Double getAdPlayhead(){
        try {
            Double playhead = 0.0;

            // Stays 0.0 when there is no adnalyzer.
            if(plugin.getAdnalyzer() != null) {
                playhead = plugin.getAdnalyzer().getAdPlayhead();
                if (playhead == null)
                    playhead = 0.0;
            }

            return playhead;
        }catch (Exception e){
            YBLog.error(e);
            return 0.0;
        }
    }

    /**
     * Gets the bitrate of the ad
     * @return the bitrate of the ad
     */
    public Double getAdBitrate(){
        try {
            // -1.0 means unknown, whether there is no adnalyzer or it returned null.
            Double bitrate = -1.0;

            if(plugin.getAdnalyzer() != null) {
                bitrate = plugin.getAdnalyzer().getAdBitrate();
                if(bitrate == null)
                    bitrate = -1.0;
            }

            return bitrate;
        }catch (Exception e){
            YBLog.error(e);
            return -1.0;
        }
    }

    /**
     * Gets the resource of the ad
     * @return the resource of the ad
     */
    public String getAdResource(){
        try {
            // Order is the option, then the adnalyzer. The result is null when neither gives a
            // value, and "unknown" only on an exception.
            if (getOptions().getFromMap("ads", "resource") != null) {
                return (String) getOptions().getFromMap("ads", "resource");
            }else {
                String res = null;
                if (plugin.getAdnalyzer() != null) {
                    res = plugin.getAdnalyzer().getAdResource();
                }

                return res;
            }
        }catch (Exception e){
            YBLog.error(e);
            return "unknown";
        }
    }

    /**
     * Gets the position of the ad
     * @return the position of the ad
     */
    public String getAdPosition(){
        try {
            if(getOptions().getFromMap("ads", "position") != null){
                return (String) getOptions().getFromMap("ads", "position");
            }else {
                String res = null;
                if (plugin.getAdnalyzer() != null) {
                    res = plugin.getAdnalyzer().getAdPosition();
                }

                return res;
            }
        }catch (Exception e){
            YBLog.error(e);
            return "unknown";
        }
    }

    /**
     * Gets the title of the ad
     * @return the title of the ad
     */
    public String getAdTitle(){
        try {
            if (getOptions().getFromMap("ads", "title") != null) {
                return (String) getOptions().getFromMap("ads", "title");
            }else {
                String res = null;
                if (plugin.getAdnalyzer() != null) {
                    res = plugin.getAdnalyzer().getAdTitle();
                }

                return res;
            }
        }catch (Exception e){
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Gets the duration of the ad
     * @return the duration of the ad
     */
    public Double getAdDuration(){
        try {
            Double res = null;

            if(getOptions().getFromMap("ads", "duration") != null) {
                // The option must already be a Double. An Integer value throws ClassCastException,
                // and the method then returns null, not 0.0.
                res = (Double) getOptions().getFromMap("ads", "duration");
            }else if (plugin.getAdnalyzer() != null) {
                res = plugin.getAdnalyzer().getAdDuration();
            }

            if(res == null)
                res = 0.0;

            // Rounds to the nearest whole number with halves rounding up. For example, 14.5
            // becomes 15.0, 14.4 becomes 14.0, and -2.5 becomes -2.0.
            res = (double)Math.round(res);

            return res;
        }catch (Exception e){
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Get the ad player version
     * @return the ad player version
     */
    public String getAdPlayerVersion(){
        try {
            if (plugin.getAdnalyzer() == null)
                return null;
            else
                return plugin.getAdnalyzer().getAdPlayerVersion();
        }catch (Exception e){
            YBLog.error(e);
            return null;
        }
    }


    // GETTERS & SETTERS

    public Options getOptions() {
        // Returns the live Options instance. Changes made through it affect every parameter built
        // afterwards.
        return options;
    }

    public void setOptions(String jsonString) throws JSONException{
        this.options.setOptions(jsonString);
    }

    public void setOptions(Map<String, Object> options) {
        this.options.setOptions(options);
    }
}
