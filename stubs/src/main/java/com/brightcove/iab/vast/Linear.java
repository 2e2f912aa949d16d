package com.brightcove.iab.vast;

/** Stand-in for the Brightcove IAB library's VAST Linear: a linear ad's duration (ms). */
public class Linear {
    private final long durationAsPosition;

    public Linear(long durationAsPosition) { this.durationAsPosition = durationAsPosition; }

    public long getDurationAsPosition() { return durationAsPosition; }
}
