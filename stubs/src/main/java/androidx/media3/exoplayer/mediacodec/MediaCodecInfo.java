package androidx.media3.exoplayer.mediacodec;

/** Stand-in for the Media3 (androidx.media3) SDK's MediaCodecInfo: a type only, reported through its toString(). */
public final class MediaCodecInfo {}
