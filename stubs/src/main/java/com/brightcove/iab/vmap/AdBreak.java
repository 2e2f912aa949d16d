package com.brightcove.iab.vmap;

/** Stand-in for the Brightcove IAB library's VMAP AdBreak: its time offset ("start", "end" or "hh:mm:ss.mmm"). */
public class AdBreak {
    private final String timeOffset;

    public AdBreak(String timeOffset) { this.timeOffset = timeOffset; }

    public String getTimeOffset() { return timeOffset; }
}
