package com.google.android.exoplayer2;

/** Stand-in for the ExoPlayer 2 SDK's Format: the fields the exoplayer2 adapter reads. */
public final class Format {
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;

    public Format(int bitrate, int width, int height, float frameRate) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
