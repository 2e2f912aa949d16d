/*
 * Extends the ExoPlayer adapter with peer-to-peer figures from a Teltoo player factory. A listener
 * is added to the factory at construction and removed in unregisterListeners. Its callbacks track
 * the peer connection state, log messages, forward errors to fireError and cache traffic counts
 * that the getters return.
 */
package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.Player
import com.npaw.youbora.lib6.YouboraLog
import com.teltoo.exoplayer.TeltooExoplayer
import com.teltoo.sdk.TeltooPlayerInterface

class Exoplayer2TeltooAdapter(val teltooFactory: TeltooExoplayer.Factory, player: Player) : Exoplayer2Adapter(player) {

    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var isP2pEnabled = false

    var teltooListener = object : TeltooPlayerInterface.EventListener {
        override fun onState(connected: Boolean) {
            // Follows the connection state, so it can turn false again.
            isP2pEnabled = connected
        }

        override fun onMessage(message: String?) {
            YouboraLog.debug("Teltoo message: $message")
        }

        override fun onError(description: String?) {
            fireError(null, description, null)
        }

        override fun onStats(
            connectedToPeers: Int,
            requestedFromStreamer: Int,
            requestedFromPeer: Int,
            playbackBytes: Int,
            bytesLeftToRequestFromStreamer: Int,
            bytesLeftToRequestFromPeer: Int
        ) {
            lastP2PTraffic = requestedFromPeer.toLong()
            // The streamer count is converted to Long first, so the subtraction is done in Long;
            // for example, 1000 requested from the streamer and 300 from peers gives 700 CDN and
            // 300 P2P.
            lastCDNTraffic = requestedFromStreamer.toLong() - requestedFromPeer
        }
    }

    init {
        teltooFactory.addListener(teltooListener)
    }

    override fun unregisterListeners() {
        // Removed before the superclass unregisters its own listeners.
        teltooFactory.removeListener(teltooListener)
        super.unregisterListeners()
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
