package com.google.android.exoplayer2;

import android.os.Looper;

/** Stand-in for the ExoPlayer 2 SDK's Player: the members the exoplayer2 adapters call. */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int DISCONTINUITY_REASON_SEEK = 1;

    /** The callbacks the adapters take; each does nothing unless overridden. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onPositionDiscontinuity(int reason) {}
        default void onPlayerError(PlaybackException error) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    Looper getApplicationLooper();
    long getCurrentPosition();
    long getDuration();
    boolean isCurrentWindowLive();
    PlaybackParameters getPlaybackParameters();
    int getPlaybackState();
    boolean getPlayWhenReady();
    boolean isPlayingAd();
    int getCurrentWindowIndex();
}
