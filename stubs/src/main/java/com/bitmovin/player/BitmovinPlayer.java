package com.bitmovin.player;

import com.bitmovin.player.api.event.data.*;
import com.bitmovin.player.api.event.listener.*;
import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.quality.AudioQuality;
import com.bitmovin.player.config.quality.VideoQuality;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bitmovin player SDK's BitmovinPlayer: keeps its event listeners and the playback values that
 * were set, and raises an event on every listener of that event's kind through {@link #fire(Object)}.
 */
public class BitmovinPlayer {
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean ad;
    private double currentTime;
    private float playbackSpeed = 1;
    private double duration;
    private AudioQuality audioQuality;
    private VideoQuality videoQuality;
    private PlayerConfiguration config;

    public void addEventListener(EventListener listener) { listeners.add(listener); }
    public void removeEventListener(EventListener listener) { listeners.remove(listener); }

    /**
     * Each getter returns only what its setter stored (null, 0 or false until set, speed 1),
     * unlike the SDK's player, which reports its own playback state.
     */
    public boolean isAd() { return ad; }
    public void setAd(boolean ad) { this.ad = ad; }
    public double getCurrentTime() { return currentTime; }
    public void setCurrentTime(double currentTime) { this.currentTime = currentTime; }
    public float getPlaybackSpeed() { return playbackSpeed; }
    public void setPlaybackSpeed(float playbackSpeed) { this.playbackSpeed = playbackSpeed; }
    public double getDuration() { return duration; }
    public void setDuration(double duration) { this.duration = duration; }
    public AudioQuality getAudioQuality() { return audioQuality; }
    public void setAudioQuality(AudioQuality audioQuality) { this.audioQuality = audioQuality; }
    public VideoQuality getVideoQuality() { return videoQuality; }
    public void setVideoQuality(VideoQuality videoQuality) { this.videoQuality = videoQuality; }
    public PlayerConfiguration getConfig() { return config; }
    public void setConfig(PlayerConfiguration config) { this.config = config; }

    /** Calls every listener of the event's kind; listeners added meanwhile hear the next event. */
    public void fire(Object e) {
        // Events reach listeners only through this call, synchronously on the caller's thread,
        // whereas the SDK's player raises them itself as playback proceeds.
        for (EventListener l : new ArrayList<>(listeners)) {
            if (l instanceof OnPlayListener && e instanceof PlayEvent) ((OnPlayListener) l).onPlay((PlayEvent) e);
            if (l instanceof OnPausedListener && e instanceof PausedEvent) ((OnPausedListener) l).onPaused((PausedEvent) e);
            if (l instanceof OnSeekListener && e instanceof SeekEvent) ((OnSeekListener) l).onSeek((SeekEvent) e);
            if (l instanceof OnStallStartedListener && e instanceof StallStartedEvent) ((OnStallStartedListener) l).onStallStarted((StallStartedEvent) e);
            if (l instanceof OnStallEndedListener && e instanceof StallEndedEvent) ((OnStallEndedListener) l).onStallEnded((StallEndedEvent) e);
            if (l instanceof OnPlaybackFinishedListener && e instanceof PlaybackFinishedEvent) ((OnPlaybackFinishedListener) l).onPlaybackFinished((PlaybackFinishedEvent) e);
            if (l instanceof OnErrorListener && e instanceof ErrorEvent) ((OnErrorListener) l).onError((ErrorEvent) e);
            if (l instanceof OnAdStartedListener && e instanceof AdStartedEvent) ((OnAdStartedListener) l).onAdStarted((AdStartedEvent) e);
            if (l instanceof OnAdFinishedListener && e instanceof AdFinishedEvent) ((OnAdFinishedListener) l).onAdFinished((AdFinishedEvent) e);
            if (l instanceof OnAdSkippedListener && e instanceof AdSkippedEvent) ((OnAdSkippedListener) l).onAdSkipped((AdSkippedEvent) e);
            if (l instanceof OnAdClickedListener && e instanceof AdClickedEvent) ((OnAdClickedListener) l).onAdClicked((AdClickedEvent) e);
            if (l instanceof OnAdErrorListener && e instanceof AdErrorEvent) ((OnAdErrorListener) l).onAdError((AdErrorEvent) e);
            if (l instanceof OnAdBreakFinishedListener && e instanceof AdBreakFinishedEvent) ((OnAdBreakFinishedListener) l).onAdBreakFinished((AdBreakFinishedEvent) e);
        }
    }
}
