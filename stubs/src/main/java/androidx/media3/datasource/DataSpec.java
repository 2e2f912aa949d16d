package androidx.media3.datasource;

import android.net.Uri;

/** Stand-in for the Media3 (androidx.media3) SDK's DataSpec: the URI of a load. */
public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) { this.uri = uri; }
}
