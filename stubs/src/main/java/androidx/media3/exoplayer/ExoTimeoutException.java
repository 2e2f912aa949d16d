package androidx.media3.exoplayer;

/** Stand-in for the Media3 (androidx.media3) SDK's ExoTimeoutException: the operation that timed out. */
public final class ExoTimeoutException extends RuntimeException {
    public final int timeoutOperation;

    public ExoTimeoutException(int timeoutOperation) { this.timeoutOperation = timeoutOperation; }
}
