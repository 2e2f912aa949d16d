package androidx.media3.exoplayer;

/** Stand-in for the Media3 (androidx.media3) SDK's DecoderReuseEvaluation: a listener parameter type only. */
public final class DecoderReuseEvaluation {}
