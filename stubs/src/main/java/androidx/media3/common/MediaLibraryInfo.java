/** Stand-in for the Media3 (androidx.media3) SDK's MediaLibraryInfo: the library version, read by reflection. */
package androidx.media3.common;

public final class MediaLibraryInfo {
    public static final String VERSION = "1.6.0";
}
