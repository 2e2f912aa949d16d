package jp.logiclogic.streaksplayer.imaad;

/** Stand-in for the Streaks SDK's STRAdLoadException: an ad that failed to load, with its message and cause. */
public class STRAdLoadException extends Exception {
    public STRAdLoadException(String message, Throwable cause) { super(message, cause); }
}
