package com.brightcove.player.view;

import com.brightcove.player.event.EventEmitter;

/** Stand-in for the Brightcove player SDK's BaseVideoView: its event emitter and the video's duration (ms). */
public class BaseVideoView {
    private final EventEmitter eventEmitter = new EventEmitter();
    private int duration;

    public EventEmitter getEventEmitter() { return eventEmitter; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
}
