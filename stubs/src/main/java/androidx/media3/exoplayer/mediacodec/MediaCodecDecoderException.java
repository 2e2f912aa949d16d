package androidx.media3.exoplayer.mediacodec;

/** Stand-in for the Media3 (androidx.media3) SDK's MediaCodecDecoderException: the failing codec and its diagnostic. */
public class MediaCodecDecoderException extends Exception {
    public final MediaCodecInfo codecInfo;
    public final String diagnosticInfo;

    public MediaCodecDecoderException(Throwable cause, MediaCodecInfo codecInfo, String diagnosticInfo) {
        super(cause);
        this.codecInfo = codecInfo;
        this.diagnosticInfo = diagnosticInfo;
    }
}
