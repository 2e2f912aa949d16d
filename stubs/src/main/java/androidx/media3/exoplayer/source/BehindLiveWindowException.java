package androidx.media3.exoplayer.source;

import java.io.IOException;

/** Stand-in for the Media3 (androidx.media3) SDK's BehindLiveWindowException: a load fell behind the live window. */
public final class BehindLiveWindowException extends IOException {}
