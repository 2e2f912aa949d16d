package androidx.media3.exoplayer.source;

import android.net.Uri;

/** Stand-in for the Media3 (androidx.media3) SDK's LoadEventInfo: the URI of a started load. */
public final class LoadEventInfo {
    public final Uri uri;

    public LoadEventInfo(Uri uri) { this.uri = uri; }
}
