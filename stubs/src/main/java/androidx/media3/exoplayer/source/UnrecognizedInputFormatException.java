package androidx.media3.exoplayer.source;

import android.net.Uri;
import java.io.IOException;

/** Stand-in for the Media3 (androidx.media3) SDK's UnrecognizedInputFormatException: the URI of the unreadable media. */
public class UnrecognizedInputFormatException extends IOException {
    public final Uri uri;

    public UnrecognizedInputFormatException(String message, Uri uri) {
        super(message);
        this.uri = uri;
    }
}
