package com.dailymotion.android.player.sdk;

import com.dailymotion.android.player.sdk.events.PlayerEvent;

/**
 * Stand-in for the Dailymotion SDK's PlayerWebView: one event listener slot (a set replaces the last), the values
 * the adapter reads, set by the caller, and emit() to raise an event.
 */
public class PlayerWebView {
    public interface EventListener { void onEventReceived(PlayerEvent event); }

    private EventListener eventListener;
    private long position;
    private String title, url, quality;
    private double duration;

    public void setEventListener(EventListener l) { eventListener = l; }
    public void emit(PlayerEvent event) { if (eventListener != null) eventListener.onEventReceived(event); }

    public long getPosition() { return position; }
    public void setPosition(long ms) { position = ms; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public double getDuration() { return duration; }
    public void setDuration(double seconds) { duration = seconds; }
    public String getQuality() { return quality; }
    public void setQuality(String quality) { this.quality = quality; }
}
