package com.google.android.exoplayer2.analytics;

/** Stand-in for the ExoPlayer 2 SDK's AnalyticsListener: the type an event logger is added as. */
public interface AnalyticsListener {
}
