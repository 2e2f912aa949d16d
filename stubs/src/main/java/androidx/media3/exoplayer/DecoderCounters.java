/** Stand-in for the Media3 (androidx.media3) SDK's DecoderCounters: a listener parameter type only. */
package androidx.media3.exoplayer;

public final class DecoderCounters {}
