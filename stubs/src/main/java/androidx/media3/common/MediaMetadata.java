/** Stand-in for the Media3 (androidx.media3) SDK's MediaMetadata: the title. */
package androidx.media3.common;

public final class MediaMetadata {
    public final CharSequence title;

    public MediaMetadata(CharSequence title) { this.title = title; }
}
