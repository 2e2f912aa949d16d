package androidx.media3.common;

import android.net.Uri;

/** Stand-in for the Media3 (androidx.media3) SDK's MediaItem: its URI (when it has one) and its metadata. */
public final class MediaItem {
    public static final class LocalConfiguration {
        public final Uri uri;

        public LocalConfiguration(Uri uri) { this.uri = uri; }
    }

    public final LocalConfiguration localConfiguration;
    public final MediaMetadata mediaMetadata;

    public MediaItem(Uri uri, CharSequence title) {
        localConfiguration = uri == null ? null : new LocalConfiguration(uri);
        mediaMetadata = new MediaMetadata(title);
    }
}
