/** Stand-in for the Media3 (androidx.media3) SDK's Tracks: a listener parameter type only. */
package androidx.media3.common;

public final class Tracks {}
