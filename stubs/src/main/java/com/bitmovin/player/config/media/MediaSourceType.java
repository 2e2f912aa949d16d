package com.bitmovin.player.config.media;

/** Stand-in for the Bitmovin player SDK's MediaSourceType: the kinds of source the project tells apart. */
public enum MediaSourceType {
    DASH, HLS
}
