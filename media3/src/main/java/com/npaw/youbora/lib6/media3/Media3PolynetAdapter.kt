/*
 * Extends the Media3 adapter with peer-to-peer and CDN traffic taken from a PolyNet instance. The
 * listener set in init caches the accumulated throughput on each metrics callback, and the getters
 * return those cached values. They stay null until the first metrics arrive.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer

import com.system73.polynet.android.sdk.PolyNet
import com.system73.polynet.android.sdk.PolyNetListener
import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics
import com.system73.polynet.android.sdk.exception.PolyNetException

class Media3PolynetAdapter(player: ExoPlayer, polyNet: PolyNet): Media3Adapter(player) {

    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var isP2pEnabled = false

    // LISTENER
    val listener = object : PolyNetListener {

        override fun onPlayBackStartedRequest(polyNet: PolyNet?) {}

        override fun onBufferHealthRequest(polyNet: PolyNet?) {}

        override fun onDroppedFramesRequest(polyNet: PolyNet?) {}

        override fun onMetrics(metrics: PolyNetMetrics?) {
            // Any metrics callback marks P2P as enabled, and nothing sets it back to false.
            isP2pEnabled = true
            lastP2PTraffic = metrics?.accumulatedP2pDownThroughput?.toLong()
            lastCDNTraffic = metrics?.accumulatedCdnDownThroughput?.toLong()
        }

        override fun onError(polyNet: PolyNet?, exception: PolyNetException?) {}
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
