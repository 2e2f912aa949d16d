package com.google.android.exoplayer2.trackselection;

/** Stand-in for the ExoPlayer 2 SDK's MappingTrackSelector: only passed to the event logger. */
public abstract class MappingTrackSelector {
}
