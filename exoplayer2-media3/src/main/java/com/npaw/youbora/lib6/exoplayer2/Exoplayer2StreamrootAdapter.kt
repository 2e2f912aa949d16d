/*
 * Adds P2P, CDN and upload traffic from a Lumen delivery client to the ExoPlayer adapter.
 * fireStart starts a timer that copies the client's stats into the last* fields every second, and
 * fireStop clears those fields and cancels the timer. The getters therefore report values only
 * between a start and a stop, and only once stats have become available.
 */
package com.npaw.youbora.lib6.exoplayer2

import androidx.media3.exoplayer.ExoPlayer
import io.streamroot.lumen.delivery.client.core.LumenDeliveryClient
import java.util.Timer
import kotlin.concurrent.timer

open class Exoplayer2StreamrootAdapter(
    val deliveryClient: LumenDeliveryClient,
    player: ExoPlayer,
) :
    Exoplayer2Adapter(player) {
    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var lastUploadTraffic: Long? = null
    var isP2pEnabled = false
    var statsTimer: Timer? = null

    fun getP2PTraffic(): Long? {
        return lastP2PTraffic
    }

    fun getCdnTraffic(): Long? {
        return lastCDNTraffic
    }

    fun getIsP2PEnabled(): Boolean {
        return isP2pEnabled
    }

    fun getUploadTraffic(): Long? {
        return lastUploadTraffic
    }

    override fun fireStart(params: Map<String, String>) {
        // Runs first at once, then every 1000 ms on the timer's own non-daemon thread; the
        // reference is kept so fireStop can cancel it.
        statsTimer = timer(
            initialDelay = 0, period = 1000, name = "infoTimer", daemon = false
        ) {
            val stats = deliveryClient.stats
            // A null stats object leaves the previous values and the P2P flag unchanged.
            if (stats != null) {
                lastP2PTraffic = stats.p2p
                lastCDNTraffic = stats.cdn
                lastUploadTraffic = stats.upload
                isP2pEnabled = true
            }
        }
        super.fireStart(params)
    }

    override fun fireStop(params: Map<String, String>) {
        // The base stop runs first; only afterwards are the stats cleared and the timer cancelled.
        super.fireStop(params)

        lastP2PTraffic = null
        lastCDNTraffic = null
        lastUploadTraffic = null
        isP2pEnabled = false
        statsTimer?.apply {
            purge()
            cancel()
        }
        statsTimer = null
    }
}
