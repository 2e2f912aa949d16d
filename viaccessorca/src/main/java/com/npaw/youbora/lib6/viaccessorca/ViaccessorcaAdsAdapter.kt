/*
 * Tracks ads played in the same VOPlayer from info callbacks: one pair of values starts an ad,
 * another joins it, and a third stops it. The ad position is cached in lastPlayhead. During
 * fireStop, firingStop stops the player from being read, so the stop event reports the cached
 * value. Once the stop is sent, both fields are reset for the next ad.
 */
package com.npaw.youbora.lib6.viaccessorca

import com.npaw.youbora.lib6.adapter.AdAdapter
import com.viaccessorca.voplayer.VOPlayer

@Suppress("unused", "DEPRECATION")
class ViaccessorcaAdsAdapter(player: VOPlayer) : AdAdapter<VOPlayer>(player), VOPlayer.OnInfoListener {

    /**
     * Last ad position in seconds; 0.0 before the first read and after each stop.
     */
    private var lastPlayhead: Double = 0.0
    private var firingStop: Boolean = false

    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.setOnInfoListener(this)
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        player?.removeOnInfoListener(this)
    }

    override fun onInfo(voPlayer: VOPlayer, what: Int, extra: Int): Boolean {

        // A new ad begins, closing the previous one if still running
        if (11000 == what && 11001 == extra) {
            // Stops the previous ad first, so at most one ad view is open at a time.
            if (flags.isStarted) {
                fireStop()
            }
            fireStart()
        }

        if (8000 == what && 8003 == extra) {
            fireJoin()
        }

        if (11000 == what && 11002 == extra) {
            fireStop()
        }

        return false
    }

    override fun getPlayhead(): Double? {
        // While a stop is being fired the player is not read, so the stop carries the position
        // cached before it.
        val safePlayer = if (!firingStop) player else null

        if (safePlayer != null) {
            // Milliseconds become seconds: 4200 gives 4.2.
            lastPlayhead = safePlayer.currentPosition / 1000.0
        }

        return lastPlayhead
    }

    override fun fireStop(params: MutableMap<String, String>) {
        firingStop = true
        super.fireStop(params)
        // Reset runs after the base stop, so the stop event has already read the cached position.
        resetValues()
    }

    private fun resetValues() {
        lastPlayhead = 0.0
        firingStop = false
    }
}
