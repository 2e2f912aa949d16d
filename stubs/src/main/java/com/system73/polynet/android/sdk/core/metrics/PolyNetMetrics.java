/** Stand-in for the System73 PolyNet SDK's PolyNetMetrics: the accumulated P2P and CDN download figures. */
package com.system73.polynet.android.sdk.core.metrics;

public class PolyNetMetrics {
    private Double accumulatedP2pDownThroughput;
    private Double accumulatedCdnDownThroughput;

    public Double getAccumulatedP2pDownThroughput() { return accumulatedP2pDownThroughput; }

    public void setAccumulatedP2pDownThroughput(Double value) { accumulatedP2pDownThroughput = value; }

    public Double getAccumulatedCdnDownThroughput() { return accumulatedCdnDownThroughput; }

    public void setAccumulatedCdnDownThroughput(Double value) { accumulatedCdnDownThroughput = value; }
}
