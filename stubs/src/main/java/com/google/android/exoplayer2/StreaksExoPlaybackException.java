package com.google.android.exoplayer2;

/** Stand-in for the Streaks SDK's StreaksExoPlaybackException: a player error with its message and cause. */
public final class StreaksExoPlaybackException extends Exception {
    public StreaksExoPlaybackException(String message, Throwable cause) { super(message, cause); }
}
