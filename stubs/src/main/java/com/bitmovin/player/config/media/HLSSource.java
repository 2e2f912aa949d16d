package com.bitmovin.player.config.media;

/** Stand-in for the Bitmovin player SDK's HLSSource: a HLS manifest's URL. */
public class HLSSource {
    private final String url;

    public HLSSource(String url) { this.url = url; }

    public String getUrl() { return url; }
}
