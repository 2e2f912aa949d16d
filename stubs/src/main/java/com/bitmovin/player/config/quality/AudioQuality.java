package com.bitmovin.player.config.quality;

/** Stand-in for the Bitmovin player SDK's AudioQuality: the audio track's bitrate. */
public class AudioQuality {
    private final int bitrate;

    public AudioQuality(int bitrate) { this.bitrate = bitrate; }

    public int getBitrate() { return bitrate; }
}
