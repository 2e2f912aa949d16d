/** Stand-in for the System73 PolyNet SDK's PolyNetListener: the callbacks PolyNet raises. */
package com.system73.polynet.android.sdk;

import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics;
import com.system73.polynet.android.sdk.exception.PolyNetException;

public interface PolyNetListener {
    void onPlayBackStartedRequest(PolyNet polyNet);

    void onBufferHealthRequest(PolyNet polyNet);

    void onDroppedFramesRequest(PolyNet polyNet);

    void onMetrics(PolyNetMetrics metrics);

    void onError(PolyNet polyNet, PolyNetException exception);
}
