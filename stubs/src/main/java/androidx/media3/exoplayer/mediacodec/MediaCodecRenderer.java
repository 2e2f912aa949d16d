package androidx.media3.exoplayer.mediacodec;

/** Stand-in for the Media3 (androidx.media3) SDK's MediaCodecRenderer: its decoder initialisation exception. */
public abstract class MediaCodecRenderer {
    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final MediaCodecInfo codecInfo;
        public final String diagnosticInfo;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired,
                                              MediaCodecInfo codecInfo, String diagnosticInfo) {
            // Takes no cause, so getCause() stays null, unlike Media3's constructors, which take
            // one.
            super("Decoder init failed: " + mimeType);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.codecInfo = codecInfo;
            this.diagnosticInfo = diagnosticInfo;
        }
    }
}
