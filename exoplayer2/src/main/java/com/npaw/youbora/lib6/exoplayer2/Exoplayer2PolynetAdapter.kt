/*
 * Extends the ExoPlayer adapter with peer-to-peer figures reported by a PolyNet instance. The
 * constructor registers a listener on that instance. Each metrics callback caches the accumulated
 * P2P and CDN download throughput as Longs, and the getters return those cached values without
 * querying anything.
 */
package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.Player
import com.system73.polynet.android.sdk.PolyNet
import com.system73.polynet.android.sdk.PolyNetListener
import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics
import com.system73.polynet.android.sdk.exception.PolyNetException

class Exoplayer2PolynetAdapter(player: Player, polyNet: PolyNet) : Exoplayer2Adapter(player) {

    /**
     * Null until the first metrics callback, or after a callback whose metrics are null.
     */
    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var isP2pEnabled = false

    val listener = object : PolyNetListener {
        override fun onError(polyNet: PolyNet?, exception: PolyNetException?) {
        }

        override fun onMetrics(metrics: PolyNetMetrics?) {
            // Set on the first metrics callback and never reset.
            isP2pEnabled = true
            lastP2PTraffic = metrics?.accumulatedP2pDownThroughput?.toLong()
            lastCDNTraffic = metrics?.accumulatedCdnDownThroughput?.toLong()
        }

        override fun onDroppedFramesRequest(polyNet: PolyNet?){

        }

        override fun onBufferHealthRequest(polyNet: PolyNet?){

        }

        override fun onPlayBackStartedRequest(polyNet: PolyNet?){

        }

    }

    init {
        polyNet.setListener(listener)
    }

    override fun getP2PTraffic(): Long? {
        return lastP2PTraffic
    }

    override fun getCdnTraffic(): Long? {
        return lastCDNTraffic
    }

    override fun getIsP2PEnabled(): Boolean {
        return isP2pEnabled
    }

}
