package com.bitmovin.player.config.media;

/** Stand-in for the Bitmovin player SDK's DASHSource: a DASH manifest's URL. */
public class DASHSource {
    private final String url;

    public DASHSource(String url) { this.url = url; }

    public String getUrl() { return url; }
}
