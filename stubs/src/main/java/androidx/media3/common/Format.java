/** Stand-in for the Media3 (androidx.media3) SDK's Format: the fields the adapters read, set by the caller. */
package androidx.media3.common;

public final class Format {
    public int bitrate;
    public int width;
    public int height;
    public float frameRate;
    public String codecs;
}
