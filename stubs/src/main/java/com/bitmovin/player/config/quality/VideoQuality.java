package com.bitmovin.player.config.quality;

/** Stand-in for the Bitmovin player SDK's VideoQuality: the video track's bitrate and size. */
public class VideoQuality {
    private final int bitrate;
    private final int width;
    private final int height;

    public VideoQuality(int bitrate, int width, int height) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    public int getBitrate() { return bitrate; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
