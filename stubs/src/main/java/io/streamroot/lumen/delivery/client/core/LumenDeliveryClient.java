package io.streamroot.lumen.delivery.client.core;

/** Stand-in for the Streamroot Lumen SDK's LumenDeliveryClient: its current stats (null until some are set). */
public class LumenDeliveryClient {
    private LumenStats stats;

    public LumenStats getStats() { return stats; }

    public void setStats(LumenStats stats) { this.stats = stats; }
}
