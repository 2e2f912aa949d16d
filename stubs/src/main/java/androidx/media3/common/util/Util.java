package androidx.media3.common.util;

/** Stand-in for the Media3 (androidx.media3) SDK's Util: the device's SDK level, a constant here. */
public final class Util {
    public static final int SDK_INT = 35;
}
