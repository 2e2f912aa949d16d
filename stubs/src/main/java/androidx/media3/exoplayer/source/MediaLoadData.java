/** Stand-in for the Media3 (androidx.media3) SDK's MediaLoadData: a listener parameter type only. */
package androidx.media3.exoplayer.source;

public final class MediaLoadData {}
