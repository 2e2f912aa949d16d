package androidx.media3.common;

/** Stand-in for the Media3 (androidx.media3) SDK's Format: the fields the adapters read, set by the caller. */
public final class Format {
    public int bitrate;
    public int width;
    public int height;
    public float frameRate;
    public String codecs;
}
