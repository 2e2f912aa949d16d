package com.system73.polynet.android.sdk;

import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics;

/** Stand-in for the System73 PolyNet SDK's PolyNet: keeps its listener and hands it the metrics emitted. */
public class PolyNet {
    private PolyNetListener listener;

    public void setListener(PolyNetListener listener) {
        this.listener = listener;
    }

    public void emitMetrics(PolyNetMetrics metrics) {
        if (listener != null) listener.onMetrics(metrics);
    }
}
