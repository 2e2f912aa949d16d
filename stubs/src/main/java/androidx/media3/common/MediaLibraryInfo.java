package androidx.media3.common;

/** Stand-in for the Media3 (androidx.media3) SDK's MediaLibraryInfo: the library version, read by reflection. */
public final class MediaLibraryInfo {
    public static final String VERSION = "1.6.0";
}
