/*
 * Adds peer-to-peer traffic figures from a DnaClient to content tracking. While a view runs, a
 * 1000 ms timer asks the client for stats. The callback stores CDN, P2P and upload traffic, and
 * the getters return these stored values. The timer starts just before each view starts and stops
 * just after it stops.
 */
package com.npaw.youbora.lib6.viaccessorca

import com.npaw.youbora.lib6.Timer
import com.viaccessorca.voplayer.VOPlayer
import io.streamroot.dna.core.DnaClient
import io.streamroot.dna.core.InformationCallback
import io.streamroot.dna.core.State

@Suppress("unused", "DEPRECATION")
class ViaccessorcaP2PAdapter(player: VOPlayer, private val dnaClient: DnaClient) :
        ViaccessorcaAdapter(player) {
    /**
     * Null until the first stats callback, and then held between callbacks and across views.
     */
    var lastP2PTraffic: Long? = null
    var lastCDNTraffic: Long? = null
    var lastUploadTraffic: Long? = null
    /**
     * Set true by the first stats callback and never set back to false in this class.
     */
    var isP2pEnabled = false
    private lateinit var statsTimer: Timer
    private lateinit var informationCallback: InformationCallback

    init {
        // The timer refers to informationCallback, which is assigned only below; this works
        // because the timer is not started until fireStart.
        statsTimer = Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                dnaClient.fetchStats(informationCallback)
            }
        }, 1000)
        informationCallback = object : InformationCallback {
            override fun onInformation(state: State, cdnTraffic: Long, p2pTraffic: Long, uploadTraffic: Long, peers: Int) {
                lastCDNTraffic = cdnTraffic
                lastUploadTraffic = uploadTraffic
                lastP2PTraffic = p2pTraffic
                isP2pEnabled = true
            }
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
        // Started before the base start, so stats are collected from the beginning of the view.
        statsTimer.start()
        super.fireStart(params)
    }

    override fun fireStop(params: MutableMap<String, String>) {
        super.fireStop(params)
        // Stopped after the base stop, so the stop event still sees the last stored traffic
        // values.
        statsTimer.stop()
    }
}
