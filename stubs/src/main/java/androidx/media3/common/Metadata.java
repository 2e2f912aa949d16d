package androidx.media3.common;

/** Stand-in for the Media3 (androidx.media3) SDK's Metadata: a listener parameter type only. */
public final class Metadata {}
