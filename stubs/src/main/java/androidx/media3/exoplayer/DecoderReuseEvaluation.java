/** Stand-in for the Media3 (androidx.media3) SDK's DecoderReuseEvaluation: a listener parameter type only. */
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {}
