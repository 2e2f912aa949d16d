/** Stand-in for the Media3 (androidx.media3) SDK's CueGroup: a listener parameter type only. */
package androidx.media3.common.text;

public final class CueGroup {}
