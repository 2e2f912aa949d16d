package com.brightcove.player.event;

import java.util.Map;

/** Stand-in for the Brightcove player SDK's Event: a type and its properties. */
public class Event {
    private final String type;
    private final Map<String, Object> properties;

    public Event(String type, Map<String, Object> properties) {
        this.type = type;
        this.properties = properties;
    }

    public String getType() { return type; }
    public Map<String, Object> getProperties() { return properties; }
    public int getIntegerProperty(String key) { return (Integer) properties.get(key); }
}
