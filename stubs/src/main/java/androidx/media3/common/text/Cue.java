/** Stand-in for the Media3 (androidx.media3) SDK's Cue: a listener parameter type only. */
package androidx.media3.common.text;

public final class Cue {}
