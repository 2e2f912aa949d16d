package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

/** Stand-in for the ExoPlayer 2 SDK's EventLogger: an analytics listener made for a track selector. */
public class EventLogger implements AnalyticsListener {
    private final MappingTrackSelector trackSelector;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }
}
