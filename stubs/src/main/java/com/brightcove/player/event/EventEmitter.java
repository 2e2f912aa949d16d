package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Brightcove player SDK's EventEmitter: keeps listeners under the token {@link #on} returns,
 * with the event type each hears ("*" hears all), and hands each {@link #emit(String, Map)} to them.
 */
public class EventEmitter {
    private final Map<Integer, String> types = new LinkedHashMap<>();
    private final Map<Integer, EventListener> listeners = new LinkedHashMap<>();
    private int lastToken;

    public int on(String eventType, EventListener listener) {
        types.put(++lastToken, eventType);
        listeners.put(lastToken, listener);
        return lastToken;
    }

    public void off(String eventType, int token) {
        types.remove(token);
        listeners.remove(token);
    }

    public void emit(String eventType, Map<String, Object> properties) {
        Event event = new Event(eventType, properties);
        for (Integer token : new ArrayList<>(types.keySet())) {
            if (types.get(token).equals("*") || types.get(token).equals(eventType)) listeners.get(token).processEvent(event);
        }
    }
}
