package androidx.media3.common;

/** Stand-in for the Media3 (androidx.media3) SDK's Timeline: a listener parameter type only. */
public final class Timeline {}
