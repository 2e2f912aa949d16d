/** Stand-in for the Media3 (androidx.media3) SDK's DeviceInfo: a listener parameter type only. */
package androidx.media3.common;

public final class DeviceInfo {}
