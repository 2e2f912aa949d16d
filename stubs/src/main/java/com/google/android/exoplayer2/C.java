package com.google.android.exoplayer2;

/** Stand-in for the ExoPlayer 2 SDK's C constants: the one the exoplayer2 adapter reads. */
public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
