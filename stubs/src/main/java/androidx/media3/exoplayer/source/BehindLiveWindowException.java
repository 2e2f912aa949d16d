/** Stand-in for the Media3 (androidx.media3) SDK's BehindLiveWindowException: a load fell behind the live window. */
package androidx.media3.exoplayer.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {}
