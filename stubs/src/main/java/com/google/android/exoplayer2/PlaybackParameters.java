package com.google.android.exoplayer2;

/** Stand-in for the ExoPlayer 2 SDK's PlaybackParameters: the speed the exoplayer2 adapter reads. */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
