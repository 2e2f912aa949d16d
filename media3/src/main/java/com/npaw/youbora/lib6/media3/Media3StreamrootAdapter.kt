package com.npaw.youbora.lib6.media3

import androidx.media3.exoplayer.ExoPlayer
import io.streamroot.lumen.delivery.client.core.LumenDeliveryClient
import java.util.Timer
import kotlin.concurrent.timer

/**
 * Extend this class to get P2P stats from Streamroot.
 * The stats are read every second from the [LumenDeliveryClient] while the view is running.
 */
open class Media3StreamrootAdapter(val deliveryClient: LumenDeliveryClient, player: ExoPlayer)
    : Media3Adapter(player) {
    /** Last P2P traffic reported by the delivery client */
    var lastP2PTraffic: Long? = null

    /** Last CDN traffic reported by the delivery client */
    var lastCDNTraffic: Long? = null

    /** Last upload traffic reported by the delivery client */
    var lastUploadTraffic: Long? = null

    /** [Boolean] indicating if Streamroot stats have been received */
    var isP2pEnabled = false

    var statsTimer: Timer? = null

    override fun getP2PTraffic(): Long? = lastP2PTraffic

    override fun getCdnTraffic(): Long? = lastCDNTraffic

    override fun getIsP2PEnabled(): Boolean = isP2pEnabled

    override fun getUploadTraffic(): Long? = lastUploadTraffic

    override fun fireStart(params: MutableMap<String, String>) {
        // The timer thread is not a daemon and polls once a second, with no initial delay, until
        // fireStop cancels it. fireStart comes on every play and buffer, so only the first one of a
        // view starts it.
        if (statsTimer == null) statsTimer = timer("infoTimer", false, initialDelay = 0, period = 1000) {
            // While the client has no stats, the last values are kept and isP2pEnabled stays
            // false.
            deliveryClient.stats?.let {
                lastP2PTraffic = it.p2p
                lastCDNTraffic = it.cdn
                lastUploadTraffic = it.upload
                isP2pEnabled = true
            }
        }

        super.fireStart(params)
    }

    override fun fireStop(params: MutableMap<String, String>) {
        // The base stop runs first, so the traffic values are still set while the stop is handled.
        super.fireStop(params)
        lastP2PTraffic = null
        lastCDNTraffic = null
        lastUploadTraffic = null
        isP2pEnabled = false
        // cancel ends the timer thread. Clearing the field lets the next fireStart create a fresh
        // timer.
        statsTimer?.apply {
            purge()
            cancel()
        }
        statsTimer = null
    }
}
