/*
 * Bridges a Triton player's ad playback to the Youbora ad adapter by turning its raw state and
 * info callbacks into ad events. Construction registers two internal listeners that map codes to
 * calls such as fireStart, fireJoin and fireBufferBegin, then forward each callback to optional
 * outer listeners. Join comes either from a player state or from a timer started in fireStart that
 * waits for the playhead to pass its starting value. fireStop clears that state.
 */
package com.npaw.youbora.lib6.triton

import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.tritondigital.player.MediaPlayer
import com.tritondigital.player.TritonPlayer

/**
 * This class is an interface between the YouboraLib and the Underlying Triton player.
 */
class TritonStandaloneAdsAdapter(player: TritonPlayer) : AdAdapter<TritonPlayer>(player) {
    /**
     * Last playhead read, which is returned unchanged while the player is null.
     */
    private var lastPlayhead: Double = 0.0
    /**
     * Playhead captured in fireStart, which the join timer compares against.
     */
    private var playheadZero: Double = 0.0

    /**
     * Outer listener that receives every state callback after the adapter handles it.
     */
    var onStateChangedListener: MediaPlayer.OnStateChangedListener? = null
    var onInfoListener: MediaPlayer.OnInfoListener? = null

    override fun registerListeners() {
        super.registerListeners()
        player?.setOnStateChangedListener(onStateChanged)
        player?.setOnInfoListener(onInfo)
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        // Puts the outer listeners back on the player in place of the adapter's own.
        player?.setOnStateChangedListener(onStateChangedListener)
        player?.setOnInfoListener(onInfoListener)
    }

    override fun getResource(): String? {
        var resource: String? = super.getResource()
        // If reading the URL throws, the value from super is kept.
        try {
            resource = player?.castStreamingUrl
        } catch (e: Exception) {
            YouboraLog.error("An internal error occurred on Triton player when trying to get castStreamingUrl from the player instance")
        }
        return resource
    }

    override fun getDuration(): Double? = player?.let {
        it.duration / 1000.0
    }

    override fun getPlayhead(): Double {
        player?.let {
            // Divides by 1000, so a position of 1500 becomes 1.5.
            this.lastPlayhead = it.position / 1000.0
        }
        return lastPlayhead
    }

    override fun getPlayerName(): String = "Triton"

    override fun getVersion(): String = BuildConfig.VERSION_NAME + "-" + playerName


    override fun fireStart(params: Map<String, String>) {
        super.fireStart(params)
        // Join fires only once the playhead exceeds this baseline.
        this.playheadZero = this.playhead
        joinTimer.start()
    }

    override fun fireJoin(params: Map<String, String>) {
        joinTimer.stop()
        super.fireJoin(params)
    }

    override fun fireStop(params: Map<String, String>) {
        super.fireStop(params)
        resetValues()
    }

    private fun resetValues() {
        joinTimer.stop()
        lastPlayhead = 0.0
        playheadZero = 0.0
    }

    /**
    Triton player state change  callback listener.
     */
    private val onStateChanged = MediaPlayer.OnStateChangedListener { mediaPlayer, state ->
        YouboraLog.debug("Ads: $state")
        // Raw Triton MediaPlayer state codes
        when (state) {
            200, 205 -> fireAdBreakStop()
            201 -> {
                // Resume is fired before start for the same code.
                fireResume()
                fireStart()
            }
            202 -> fireFatalError(player.errorCode.toString(), null, null)
            203 -> fireJoin()
            206 -> firePause()
        }

        onStateChangedListener?.onStateChanged(mediaPlayer, state)
    }

    private val onInfo = MediaPlayer.OnInfoListener { mediaPlayer, infoCode, value ->
        YouboraLog.debug("Ads $infoCode - $value")

        // Raw Triton MediaPlayer info codes for buffering start and end
        when (infoCode) {
            275 -> fireBufferBegin()
            276 -> fireBufferEnd()
        }
        onInfoListener?.onInfo(mediaPlayer, infoCode, value)
    }

    /**
     * Timer to fire "JOIN" event on recurrent checks
     */
    private val joinTimer = Timer(object : Timer.TimerEventListener {
        override fun onTimerEvent(delta: Long) {
            // Checked on each timer event with a period of 100, until fireJoin stops the timer.
            if (playhead > playheadZero) {
                fireJoin()
            }
        }
    }, 100)


    // Init callback listeners
    init {
        // Runs after the listener and timer properties above are initialized, because Kotlin runs
        // initializers in declaration order.
        registerListeners()
    }
}
