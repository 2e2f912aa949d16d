/*
 * Extends the ExoPlayer adapter with P2P delivery figures pushed by a PolyNet instance. The
 * constructor registers a listener whose onMetrics callback stores the accumulated P2P and CDN
 * down throughput and marks P2P as enabled. The getters only return those stored values, so they
 * stay null and false until the first metrics callback arrives.
 */
package com.npaw.youbora.lib6.exoplayer2

import androidx.media3.exoplayer.ExoPlayer
import com.system73.polynet.android.sdk.PolyNet
import com.system73.polynet.android.sdk.PolyNetListener
import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics
import com.system73.polynet.android.sdk.exception.PolyNetException

/**
 * Adapter used to track Polynet playback
 *
 * @param player ExoPlayer instance
 * @param polyNet PolyNet instance
 */
class Exoplayer2PolynetAdapter(
    player: ExoPlayer,
    polyNet: PolyNet,
) : Exoplayer2Adapter(player) {

    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var isP2pEnabled = false

    val listener: PolyNetListener = object : PolyNetListener {
        override fun onMetrics(metrics: PolyNetMetrics?) {
            // Set on every metrics callback, even a null one; in that case both traffic fields
            // become null.
            isP2pEnabled = true
            lastP2PTraffic = metrics?.accumulatedP2pDownThroughput?.toLong()
            lastCDNTraffic = metrics?.accumulatedCdnDownThroughput?.toLong()
        }

        override fun onPlayBackStartedRequest(polyNet: PolyNet?) {
            // Not implemented
        }

        override fun onBufferHealthRequest(polyNet: PolyNet?) {
            // Not implemented
        }

        override fun onDroppedFramesRequest(polyNet: PolyNet?) {
            // Not implemented
        }

        override fun onError(polyNet: PolyNet?, ex: PolyNetException?) {
            // Not implemented
        }
    }

    init {
        // Registered once at construction; nothing in this class removes the listener.
        polyNet.setListener(listener)
    }

    fun getP2PTraffic(): Long? {
        return lastP2PTraffic
    }

    fun getCdnTraffic(): Long? {
        return lastCDNTraffic
    }

    fun getIsP2PEnabled(): Boolean {
        return isP2pEnabled
    }
}
