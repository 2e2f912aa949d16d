package androidx.media3.common;

/** Stand-in for the Media3 (androidx.media3) SDK's PlaybackException: an error code and its name, as given. */
public class PlaybackException extends Exception {
    public final int errorCode;
    private final String errorCodeName;

    public PlaybackException(String message, Throwable cause, int errorCode, String errorCodeName) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorCodeName = errorCodeName;
    }

    public final String getErrorCodeName() { return errorCodeName; }
}
