package androidx.media3.exoplayer.source;

/** Stand-in for the Media3 (androidx.media3) SDK's MediaLoadData: a listener parameter type only. */
public final class MediaLoadData {}
