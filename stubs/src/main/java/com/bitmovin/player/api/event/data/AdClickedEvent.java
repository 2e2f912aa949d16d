package com.bitmovin.player.api.event.data;

/** Stand-in for the Bitmovin player SDK's AdClickedEvent: the clicked ad's click-through URL. */
public class AdClickedEvent {
    private final String clickThroughUrl;

    public AdClickedEvent(String clickThroughUrl) { this.clickThroughUrl = clickThroughUrl; }

    public String getClickThroughUrl() { return clickThroughUrl; }
}
