package com.npaw.youbora.youboralib.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options extends a {@link HashMap} to format correctly all the options that can
 * tune the plugin behaviour
 */
public class Options extends HashMap<String, Object> {

    /**
     * Every option starts with a default here, including the nested maps for network, device,
     * media, ads, properties and extraParams. Later settings are merged into these maps rather
     * than replacing them, so any key not supplied keeps its value from here.
     */
    public Options() {
        this.put("enableAnalytics", true);

        // Disabled requests, none by default
        List<String> disabledRequests = new ArrayList<>();
        this.put("disabledRequests", disabledRequests);

        this.put("parseHLS", false);
        this.put("parseCDNNodeHost", false);
        this.put("useCDNFromParser", false);
        this.put("parseCDNNameFrom", "x-cdn-forward");

        this.put("hashTitle", true);
        this.put("httpSecure", false);
        this.put("enableNiceBuffer", true);
        this.put("enableNiceSeek", true);

        this.put("accountCode", "nicetest");
        this.put("service", "nqs.nice264.com");

        this.put("username", "");
        this.put("transactionCode","");
        this.put("isBalanced", "0");
        this.put("isResumed", "0");

        this.put("haltOnError", true);

        // Network
        Map<String, Object> innerMap = new HashMap<>(2);
        // The inner map is stored before it is filled. The stored value is the same object, so the
        // entries added below end up in it.
        this.put("network", innerMap);
        innerMap.put("ip", null);
        innerMap.put("isp", null);

        // Device
        innerMap = new HashMap<>(1);
        this.put("device", innerMap);
        innerMap.put("id", null);

        // Media
        innerMap = new HashMap<>(5);
        this.put("media", innerMap);
        innerMap.put("isLive", null);
        innerMap.put("resource", null);
        innerMap.put("title", null);
        innerMap.put("duration", null);
        innerMap.put("cdn", null);

        // Ads
        innerMap = new HashMap<>(6);
        this.put("ads", innerMap);
        innerMap.put("adsExpected", false);
        innerMap.put("resource", null);
        innerMap.put("campaign", null);
        innerMap.put("title", null);
        innerMap.put("position", null);
        innerMap.put("duration", null);

        // Properties
        this.put("properties", new HashMap<String, String>());

        // Extra params
        innerMap = new HashMap<>(10);
        this.put("extraParams", innerMap);

        // Set extra params to nulls
        for (int i=1;i<11;i++){
            innerMap.put("param" + i, null);
        }
    }

    /**
     * Gets a value contained in a map-type inner attribute of Options
     * @param mapName name of the inner map
     * @param key key of the value
     * @return the value that resides inside the inner map
     */
    public Object getFromMap(String mapName, String key){
        // Returns null in every miss case: the inner map is absent, the value is not a HashMap,
        // the key is missing, or the key maps to null.
        if(this.containsKey(mapName)){
            Object map = this.get(mapName);
            if(map instanceof HashMap)
                return ((HashMap)map).get(key);
        }
        return null;
    }

    /**
     * Parses a JSON string into a map and uses it to set the options
     * @param jsonString string that contains the options in a JSON format
     * @throws JSONException if the JSON parsing fails
     */
    @SuppressWarnings("unused")
    public void setOptions(String jsonString) throws JSONException
    {
        HashMap<String, Object> map = new HashMap<>();

        // Nested JSON objects become HashMaps so they can merge into the inner option maps. JSON
        // arrays stay JSONArray. A JSON null arrives as JSONObject.NULL, which is not Java null,
        // so it does overwrite the option.
        JSONObject jsonObject = new JSONObject(jsonString);
        map = parseJsonObjectToMap(jsonObject);
        setOptions(map);
    }

    /**
     * Changes previous options with the given collection
     * @param options The options as a {@link Map} of pairs <key - value>
     */
    public void setOptions(Map<String,Object> options) {
        setMapRecursive(options, this);
    }

    /**
     * Helper function to parse a JSONObject into a map
     * @param jsonObject The JSONObject to parse
     * @return The object as a {@link HashMap}
     * @throws JSONException if the JSON parsing fails
     */
    private HashMap<String, Object> parseJsonObjectToMap(JSONObject jsonObject) throws JSONException {
        Iterator<String> iter = jsonObject.keys();
        HashMap<String, Object> map = new HashMap<>();

        while(iter.hasNext()){
            String key = iter.next();
            Object value = jsonObject.get(key);
            if(value instanceof JSONObject){
                value = parseJsonObjectToMap((JSONObject)value);
            }
            map.put(key,value);
        }

        return map;
    }

    /**
     * Helper function to set options from given map, into current options map
     * @param map The collection to get values from - Appended map
     * @param toMap The collection to set the values to - Base map
     */
    private void setMapRecursive(Map<String, Object> map, Map<String, Object> toMap){
        // Merge rule: an incoming map is merged key by key into an existing inner map. Where the
        // target holds no map, the incoming map object itself is stored. Any other non-null value
        // overwrites. For example, {"media":{"title":"A"}} changes only media.title and keeps
        // media.duration.
        for(Entry<String, Object> entry : map.entrySet()){
            Object value = entry.getValue();
            String key = entry.getKey();

            // Treat maps differently
            if(value instanceof Map){
                if(toMap.containsKey(key) && toMap.get(key) != null){
                    if(toMap.get(key) instanceof Map)
                        setMapRecursive((Map<String, Object>) value, (Map<String, Object>) toMap.get(key));
                    else
                        toMap.put(key, value);
                }else{
                    toMap.put(key, value);
                }
            }else if(value!=null) { // Null values never replace existing options
                toMap.put(key, value);
            }
        }
    }
}
