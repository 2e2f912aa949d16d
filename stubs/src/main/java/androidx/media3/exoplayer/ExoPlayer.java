/*
 * This is a class here, whereas Media3's ExoPlayer is an interface. It holds the state the
 * adapters read, and each setter that models a player change calls the registered listeners at
 * once on the caller's thread. Player listeners are walked over a copy of their list, so one may
 * remove itself during a callback; analytics listeners are walked directly.
 */
package androidx.media3.exoplayer;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Media3 (androidx.media3) SDK's ExoPlayer: it holds the state the adapters read, and its methods
 * (play, pause, setPlaybackState, seekTo, ...) change that state and raise the stored listeners, as the real player
 * does while it plays.
 */
public class ExoPlayer implements Player {
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new ArrayList<>();
    private boolean playWhenReady;
    private boolean playingAd;
    private boolean live;
    private int playbackState = STATE_IDLE;
    private int mediaItemIndex;
    private long position;
    private long duration = C.TIME_UNSET;
    private long liveOffset = C.TIME_UNSET;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    private MediaItem mediaItem;
    private Format videoFormat;

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    public void removeListener(Player.Listener listener) { listeners.remove(listener); }

    public void addAnalyticsListener(AnalyticsListener listener) { analyticsListeners.add(listener); }

    public void removeAnalyticsListener(AnalyticsListener listener) { analyticsListeners.remove(listener); }

    public boolean isPlayingAd() { return playingAd; }

    public void setPlayingAd(boolean playingAd) { this.playingAd = playingAd; }

    public int getCurrentMediaItemIndex() { return mediaItemIndex; }

    public long getCurrentPosition() { return position; }

    /** Playback advancing to this position. */
    public void setCurrentPosition(long positionMs) { position = positionMs; }

    public long getDuration() { return duration; }

    public void setDuration(long durationMs) { duration = durationMs; }

    public PlaybackParameters getPlaybackParameters() { return playbackParameters; }

    public void setPlaybackParameters(PlaybackParameters parameters) { playbackParameters = parameters; }

    public MediaItem getCurrentMediaItem() { return mediaItem; }

    public void setMediaItem(MediaItem item) { mediaItem = item; }

    public boolean isCurrentMediaItemLive() { return live; }

    public void setCurrentMediaItemLive(boolean live) { this.live = live; }

    public long getCurrentLiveOffset() { return liveOffset; }

    public void setCurrentLiveOffset(long offsetMs) { liveOffset = offsetMs; }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public void play() { setPlayWhenReady(true); }

    public void pause() { setPlayWhenReady(false); }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        for (Player.Listener l : new ArrayList<>(listeners)) l.onPlayWhenReadyChanged(playWhenReady, 1);
    }

    public int getPlaybackState() { return playbackState; }

    public void setPlaybackState(int state) {
        playbackState = state;
        for (Player.Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(state);
    }

    public void seekTo(long positionMs) { seekTo(mediaItemIndex, positionMs); }

    /** A seek to another item is a move to it; either raises a discontinuity. */
    public void seekTo(int index, long positionMs) {
        PositionInfo old = new PositionInfo(position);
        // A seek to another item is reported with AUTO_TRANSITION here. Media3 reports
        // DISCONTINUITY_REASON_SEEK for every seek, including one that crosses items.
        int reason = index == mediaItemIndex ? DISCONTINUITY_REASON_SEEK : DISCONTINUITY_REASON_AUTO_TRANSITION;
        mediaItemIndex = index;
        position = positionMs;
        for (Player.Listener l : new ArrayList<>(listeners)) l.onPositionDiscontinuity(old, new PositionInfo(positionMs), reason);
    }

    public void emitPlayerError(PlaybackException error) {
        for (Player.Listener l : new ArrayList<>(listeners)) l.onPlayerError(error);
    }

    public Format getVideoFormat() { return videoFormat; }

    /** The video renderer's new input format. */
    public void setVideoFormat(Format format) {
        videoFormat = format;
        for (AnalyticsListener l : analyticsListeners) l.onVideoInputFormatChanged(new EventTime(), format, null);
    }

    /** The audio renderer's new input format. */
    public void setAudioFormat(Format format) {
        for (AnalyticsListener l : analyticsListeners) l.onAudioInputFormatChanged(new EventTime(), format, null);
    }

    public void emitLoadStarted(Uri uri) {
        for (AnalyticsListener l : analyticsListeners) l.onLoadStarted(new EventTime(), new LoadEventInfo(uri), new MediaLoadData());
    }

    public void emitBandwidthEstimate(long bytesLoaded, long bitrateEstimate) {
        for (AnalyticsListener l : analyticsListeners) l.onBandwidthEstimate(new EventTime(), 100, bytesLoaded, bitrateEstimate);
    }

    public void emitDroppedFrames(int count) {
        for (AnalyticsListener l : analyticsListeners) l.onDroppedVideoFrames(new EventTime(), count, 1000);
    }
}
