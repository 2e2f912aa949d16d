/*
 * Keeps whatever state the caller sets, and its emit methods call the listeners at once on the
 * calling thread; ExoPlayer instead drives its state from playback and delivers callbacks on its
 * application looper.
 */
package com.google.android.exoplayer2;

import android.os.Looper;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ExoPlayer 2 SDK's SimpleExoPlayer: a Player whose state is set by the caller and whose
 * listeners are raised by the emit* methods. Its application looper is the one of the thread that made it.
 */
public class SimpleExoPlayer implements Player {
    private final Looper applicationLooper = Looper.myLooper();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private long currentPosition;
    private long duration = C.TIME_UNSET;
    private boolean live;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playingAd;
    private int currentWindowIndex;
    private Format videoFormat;

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }
    public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }

    @Override public Looper getApplicationLooper() { return applicationLooper; }
    @Override public long getCurrentPosition() { return currentPosition; }
    public void setCurrentPosition(long positionMs) { currentPosition = positionMs; }
    @Override public long getDuration() { return duration; }
    public void setDuration(long durationMs) { duration = durationMs; }
    @Override public boolean isCurrentWindowLive() { return live; }
    public void setCurrentWindowLive(boolean live) { this.live = live; }
    @Override public PlaybackParameters getPlaybackParameters() { return playbackParameters; }
    public void setPlaybackParameters(PlaybackParameters parameters) { playbackParameters = parameters; }
    @Override public int getPlaybackState() { return playbackState; }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlayingAd() { return playingAd; }
    public void setPlayingAd(boolean playingAd) { this.playingAd = playingAd; }
    @Override public int getCurrentWindowIndex() { return currentWindowIndex; }
    public void setCurrentWindowIndex(int index) { currentWindowIndex = index; }
    public Format getVideoFormat() { return videoFormat; }
    public void setVideoFormat(Format format) { videoFormat = format; }

    public void emitPlaybackState(int state) {
        playbackState = state;
        for (Listener l : listeners) l.onPlaybackStateChanged(state);
    }

    public void emitPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        for (Listener l : listeners) l.onPlayWhenReadyChanged(playWhenReady, 1);
    }

    /** Moves to positionMs as a seek does, then tells the listeners. */
    public void emitSeek(long positionMs) {
        currentPosition = positionMs;
        for (Listener l : listeners) l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
    }

    /**
     * Unlike ExoPlayer, where a fatal error moves the player to STATE_IDLE, this stub leaves
     * playbackState unchanged.
     */
    public void emitPlayerError(PlaybackException error) {
        for (Listener l : listeners) l.onPlayerError(error);
    }
}
