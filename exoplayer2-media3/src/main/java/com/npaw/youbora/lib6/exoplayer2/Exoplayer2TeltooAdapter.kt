/*
 * Extends the ExoPlayer adapter with stats from a Teltoo factory. The constructor registers a
 * listener that reports Teltoo errors through fireError, mirrors the connection state into the P2P
 * flag, logs messages and stores traffic figures. unregisterListeners removes that listener before
 * the base cleanup runs.
 */
package com.npaw.youbora.lib6.exoplayer2

import androidx.media3.exoplayer.ExoPlayer
import com.npaw.youbora.lib6.YouboraLog
import com.teltoo.exoplayer.TeltooExoplayer
import com.teltoo.sdk.TeltooPlayerInterface

class Exoplayer2TeltooAdapter(val teltooFactory: TeltooExoplayer.Factory, player: ExoPlayer) : Exoplayer2Adapter(player) {

    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var isP2pEnabled = false
    var teltooListener: TeltooPlayerInterface.EventListener = object : TeltooPlayerInterface.EventListener {
        override fun onError(description: String?) {
            fireError(null, description, null)
        }

        override fun onState(connected: Boolean) {
            // Follows the connection state, so the flag can go back to false after a disconnect.
            isP2pEnabled = connected
        }

        override fun onMessage(message: String?) {
            YouboraLog.debug("Teltoo message: $message")
        }

        override fun onStats(connectedPeers: Int, totalBytesReceived: Int, p2pBytesReceived: Int, cacheBytes: Int, requestWithoutTeltoo: Int, extraStat: Int) {
            lastP2PTraffic = p2pBytesReceived.toLong()
            // CDN bytes are the total minus the P2P part, computed as Long; e.g. total 1000 and
            // P2P 300 give 700.
            lastCDNTraffic = totalBytesReceived.toLong() - p2pBytesReceived
        }
    }

    init {
        teltooFactory.addListener(teltooListener)
    }

    override fun unregisterListeners() {
        // Detached before the base unregistration so no Teltoo callback reaches the adapter after
        // cleanup.
        teltooFactory.removeListener(teltooListener)
        super.unregisterListeners()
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
