package com.google.android.exoplayer2;

/** Stand-in for the ExoPlayer 2 SDK's PlaybackException: message, cause and error code. */
public class PlaybackException extends Exception {
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
