package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer
import com.npaw.youbora.lib6.YouboraLog
import com.teltoo.exoplayer.TeltooExoplayer
import com.teltoo.sdk.TeltooPlayerInterface

/**
 * Use this class to get P2P stats from Teltoo.
 * The adapter registers a listener on the given [TeltooExoplayer.Factory] and
 * removes it when the listeners are unregistered.
 */
class Media3TeltooAdapter(val teltooFactory: TeltooExoplayer.Factory,
                          player: ExoPlayer): Media3Adapter(player) {

    var lastP2PTraffic: Long? = null

    var lastCDNTraffic: Long? = null

    var isP2pEnabled = false

    /**
     * The callbacks below write the fields that the getters read.
     */
    var teltooListener: TeltooPlayerInterface.EventListener = object: TeltooPlayerInterface.EventListener {
        override fun onError(description: String?) {
            // Teltoo errors become adapter errors that carry only the description.
            fireError(null, description, null)
        }

        override fun onState(connected: Boolean) {
            // This follows the connection state, so it can turn false again after a disconnect.
            isP2pEnabled = connected
        }

        override fun onMessage(message: String?) {
            YouboraLog.debug("Teltoo message: $message")
        }

        override fun onStats(
                connectedPeers: Int,
                totalBytesReceived: Int,
                p2pBytesReceived: Int,
                cacheBytes: Int,
                requestWithoutTeltoo: Int,
                otherStat: Int
        ) {
            // The counts arrive as Int bytes. For example, a total of 5000 with 3000 from P2P
            // gives a CDN value of 2000.
            lastP2PTraffic = p2pBytesReceived.toLong()
            // CDN traffic is whatever was received outside the P2P network
            lastCDNTraffic = totalBytesReceived.toLong() - p2pBytesReceived
        }
    }

    init {
        // The listener is registered at construction and stays until unregisterListeners, even
        // outside a view.
        teltooFactory.addListener(teltooListener)
    }

    override fun unregisterListeners() {
        teltooFactory.removeListener(teltooListener)
        super.unregisterListeners()
    }

    override fun getP2PTraffic(): Long? = lastP2PTraffic

    override fun getCdnTraffic(): Long? = lastCDNTraffic

    override fun getIsP2PEnabled(): Boolean = isP2pEnabled
}
