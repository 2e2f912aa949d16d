package com.bitmovin.player.config;

import com.bitmovin.player.config.media.SourceItem;

/** Stand-in for the Bitmovin player SDK's PlayerConfiguration: holds the source being played. */
public class PlayerConfiguration {
    private final SourceItem sourceItem;

    public PlayerConfiguration(SourceItem sourceItem) { this.sourceItem = sourceItem; }

    public SourceItem getSourceItem() { return sourceItem; }
}
