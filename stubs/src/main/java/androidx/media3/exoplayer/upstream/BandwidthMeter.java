/** Stand-in for the Media3 (androidx.media3) SDK's BandwidthMeter: the bitrate estimate an app's meter gives. */
package androidx.media3.exoplayer.upstream;

public interface BandwidthMeter {
    long getBitrateEstimate();
}
