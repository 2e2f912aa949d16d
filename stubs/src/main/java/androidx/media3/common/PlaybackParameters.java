package androidx.media3.common;

/** Stand-in for the Media3 (androidx.media3) SDK's PlaybackParameters: the playback speed. */
public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) { this.speed = speed; }
}
