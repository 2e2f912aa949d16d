package com.system73.polynet.android.sdk;

import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics;
import com.system73.polynet.android.sdk.exception.PolyNetException;

/** Stand-in for the System73 PolyNet SDK's PolyNetListener: the callbacks the adapters implement. */
public interface PolyNetListener {
    void onMetrics(PolyNetMetrics metrics);
    void onPlayBackStartedRequest(PolyNet polyNet);
    void onBufferHealthRequest(PolyNet polyNet);
    void onDroppedFramesRequest(PolyNet polyNet);
    void onError(PolyNet polyNet, PolyNetException exception);
}
