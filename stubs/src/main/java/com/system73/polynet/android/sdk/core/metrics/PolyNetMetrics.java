/*
 * Holds two boxed throughput values fixed at construction, and either may be null.
 */
package com.system73.polynet.android.sdk.core.metrics;

/** Stand-in for the System73 PolyNet SDK's PolyNetMetrics: the accumulated P2P and CDN throughput. */
public class PolyNetMetrics {
    private final Double accumulatedP2pDownThroughput;
    private final Double accumulatedCdnDownThroughput;

    public PolyNetMetrics(Double accumulatedP2pDownThroughput, Double accumulatedCdnDownThroughput) {
        this.accumulatedP2pDownThroughput = accumulatedP2pDownThroughput;
        this.accumulatedCdnDownThroughput = accumulatedCdnDownThroughput;
    }

    public Double getAccumulatedP2pDownThroughput() { return accumulatedP2pDownThroughput; }
    public Double getAccumulatedCdnDownThroughput() { return accumulatedCdnDownThroughput; }
}
