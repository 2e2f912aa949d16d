package androidx.media3.exoplayer.audio;

/** Stand-in for the Media3 (androidx.media3) SDK's AudioSink: a listener parameter type only (its AudioTrackConfig). */
public interface AudioSink {
    final class AudioTrackConfig {}
}
