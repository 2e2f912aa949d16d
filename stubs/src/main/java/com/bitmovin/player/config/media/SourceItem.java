package com.bitmovin.player.config.media;

/** Stand-in for the Bitmovin player SDK's SourceItem: a DASH or an HLS source, and its type. */
public class SourceItem {
    private final MediaSourceType type;
    private DASHSource dashSource;
    private HLSSource hlsSource;

    public SourceItem(DASHSource dashSource) {
        this.type = MediaSourceType.DASH;
        this.dashSource = dashSource;
    }

    public SourceItem(HLSSource hlsSource) {
        this.type = MediaSourceType.HLS;
        this.hlsSource = hlsSource;
    }

    public MediaSourceType getType() { return type; }
    public DASHSource getDashSource() { return dashSource; }
    public HLSSource getHlsSource() { return hlsSource; }
}
