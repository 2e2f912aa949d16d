package com.bitmovin.player.api.event.data;

/** Stand-in for the Bitmovin player SDK's AdStartedEvent: the started ad's position ("pre", "10%", "post"...). */
public class AdStartedEvent {
    private final String position;

    public AdStartedEvent(String position) { this.position = position; }

    public String getPosition() { return position; }
}
