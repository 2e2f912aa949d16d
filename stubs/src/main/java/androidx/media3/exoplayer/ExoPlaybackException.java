package androidx.media3.exoplayer;

import androidx.media3.common.PlaybackException;
import java.io.IOException;

/** Stand-in for the Media3 (androidx.media3) SDK's ExoPlaybackException: a playback error with its type and cause. */
public final class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;

    public final int type;

    public ExoPlaybackException(int type, Throwable cause, int errorCode, String errorCodeName) {
        super(cause == null ? null : cause.getMessage(), cause, errorCode, errorCodeName);
        this.type = type;
    }

    public IOException getSourceException() { return (IOException) getCause(); }
}
