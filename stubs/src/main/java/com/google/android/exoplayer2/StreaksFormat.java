package com.google.android.exoplayer2;

/** Stand-in for the Streaks SDK's StreaksFormat: a video or audio track's bitrate, frame rate, codecs and language. */
public final class StreaksFormat {
    public final int bitrate;
    public final float frameRate;
    public final String codecs;
    public final String language;

    public StreaksFormat(int bitrate, float frameRate, String codecs, String language) {
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.codecs = codecs;
        this.language = language;
    }
}
