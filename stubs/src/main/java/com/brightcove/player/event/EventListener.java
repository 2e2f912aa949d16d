package com.brightcove.player.event;

/** Stand-in for the Brightcove player SDK's EventListener: told of each event it was registered for. */
public interface EventListener {
    void processEvent(Event event);
}
