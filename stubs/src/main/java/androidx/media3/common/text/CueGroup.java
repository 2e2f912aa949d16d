package androidx.media3.common.text;

/** Stand-in for the Media3 (androidx.media3) SDK's CueGroup: a listener parameter type only. */
public final class CueGroup {}
