/** Stand-in for the Streamroot Lumen SDK's LumenDeliveryClient: its current stats (null until some are set). */
package io.streamroot.lumen.delivery.client.core;

public class LumenDeliveryClient {
    private LumenStats stats;

    public LumenStats getStats() { return stats; }

    public void setStats(LumenStats stats) { this.stats = stats; }
}
