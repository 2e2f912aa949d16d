package androidx.media3.common;

/** Stand-in for the Media3 (androidx.media3) SDK's MediaMetadata: the title. */
public final class MediaMetadata {
    public final CharSequence title;

    public MediaMetadata(CharSequence title) { this.title = title; }
}
