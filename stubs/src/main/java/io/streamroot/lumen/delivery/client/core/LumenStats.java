package io.streamroot.lumen.delivery.client.core;

/** Stand-in for the Streamroot Lumen SDK's stats object (its name is never written by the callers): traffic in bytes. */
public class LumenStats {
    private final long p2p;
    private final long cdn;
    private final long upload;

    public LumenStats(long p2p, long cdn, long upload) {
        this.p2p = p2p;
        this.cdn = cdn;
        this.upload = upload;
    }

    public long getP2p() { return p2p; }

    public long getCdn() { return cdn; }

    public long getUpload() { return upload; }
}
