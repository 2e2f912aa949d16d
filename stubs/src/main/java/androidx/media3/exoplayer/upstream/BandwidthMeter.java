package androidx.media3.exoplayer.upstream;

/** Stand-in for the Media3 (androidx.media3) SDK's BandwidthMeter: the bitrate estimate an app's meter gives. */
public interface BandwidthMeter {
    long getBitrateEstimate();
}
