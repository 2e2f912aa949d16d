/*
 * Extends the ExoPlayer adapter with peer-to-peer traffic figures polled from a DnaClient.
 * fireStart starts a timer that asks the client for stats each second. The callback caches HTTP,
 * DNA and upload traffic, and the getters return those cached values. fireStop cancels the timer
 * and clears the field, so the next fireStart creates a fresh one.
 */
package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.Player
import io.streamroot.dna.core.DnaClient
import io.streamroot.dna.core.InformationCallback
import io.streamroot.dna.core.State
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

open class Exoplayer2StreamrootAdapter(val dnaClient: DnaClient, player: Player) : Exoplayer2Adapter(player) {

    /**
     * Null until the first stats callback arrives; written on the timer thread.
     */
    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var lastUploadTraffic: Long? = null
    var isP2pEnabled = false
    var statsTimer: Timer? = null

    var informationCallback: InformationCallback = object : InformationCallback {
        override fun onInformation(
                state: State,
                httpTraffic: Long,
                dnaTraffic: Long,
                dnaUploadTraffic: Long,
                peerCount: Int
        ) {
            // HTTP traffic is reported as CDN traffic and DNA traffic as P2P traffic.
            lastCDNTraffic = httpTraffic
            lastUploadTraffic = dnaUploadTraffic
            lastP2PTraffic = dnaTraffic
            // Never reset, not even by fireStop.
            isP2pEnabled = true
        }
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

    override fun getUploadTraffic(): Long? {
        return lastUploadTraffic
    }

    override fun fireStart(params: MutableMap<String, String>) {
        // The first fetch runs immediately, then once every 1000 ms on a non-daemon timer thread.
        // fireStart comes on every play and buffer, so only the first one of a view starts it.
        if (statsTimer == null) statsTimer = fixedRateTimer("infoTimer", false, 0L, 1000L) {
            dnaClient.fetchStats(informationCallback)
        }
        super.fireStart(params)
    }

    override fun fireStop(params: MutableMap<String, String>) {
        super.fireStop(params)
        // purge only drops cancelled tasks from the queue; cancel then stops the timer without
        // interrupting a fetch already running.
        statsTimer?.purge()
        statsTimer?.cancel()
        statsTimer = null
    }

}
