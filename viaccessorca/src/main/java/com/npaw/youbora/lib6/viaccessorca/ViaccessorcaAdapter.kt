/*
 * Reports a VOPlayer's content playback as Youbora tracking events. Player listeners are attached
 * when the adapter is built. Preparation, completion, errors, info and buffering callbacks become
 * start, stop, error, ad-break-end, join and buffer events. A PlayheadMonitor polls every 800 ms
 * and turns the player's isPlaying state into pause and resume events. All player reads go through
 * safePlayer, and lastPlayhead holds the last content position; it is reset on every stop.
 */
package com.npaw.youbora.lib6.viaccessorca

import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.adapter.PlayheadMonitor
import com.viaccessorca.voplayer.VOPlayer

@Suppress("unused", "DEPRECATION")
open class ViaccessorcaAdapter(player: VOPlayer) : PlayerAdapter<VOPlayer>(player),
        VOPlayer.OnPreparedListener,
        VOPlayer.OnCompletionListener,
        VOPlayer.OnErrorListener,
        VOPlayer.OnInfoListener,
        VOPlayer.OnSeekCompleteListener,
        VOPlayer.OnBufferingUpdateListener {

    /**
     * Cached content position in seconds, returned whenever the player reports 0, an ad is running
     * or the player can't be read.
     */
    private var lastPlayhead: Double? = super.getPlayhead()

    init {
        // Runs once per construction, so the listeners below are set before any playback callback
        // can arrive.
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        safePlayer?.setOnPreparedListener(this)
        safePlayer?.setOnCompletionListener(this)
        safePlayer?.setOnErrorListener(this)
        safePlayer?.setOnInfoListener(this)
        safePlayer?.setOnBufferingUpdateListener(this)
        safePlayer?.setOnSeekCompleteListener(this)

        // On each tick, once joined and outside an ad, the monitor fires resume or pause from the
        // current isPlaying value, then runs the base progress logic.
        monitor = (object : PlayheadMonitor(this, PlayheadMonitor.TYPE_NONE, 800) {
            override fun progress() {
                val isPlaying = safePlayer?.isPlaying

                if (flags.isJoined && !isAdStarted) {
                    // A null isPlaying, meaning the player couldn't be read, falls to the pause
                    // branch.
                    if (isPlaying == true) {
                        fireResume()
                    } else {
                        firePause()
                    }
                }

                super.progress()
            }
        })
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        safePlayer?.removeOnPreparedListener(this)
        safePlayer?.removeOnCompletionListener(this)
        safePlayer?.removeOnErrorListener(this)
        safePlayer?.removeOnInfoListener(this)
        safePlayer?.removeOnBufferingUpdateListener(this)
        safePlayer?.removeOnSeekCompleteListener(this)
    }

    override fun onPrepared(voPlayer: VOPlayer) {
        fireStart()
    }

    override fun onSeekComplete(voPlayer: VOPlayer) {
        fireSeekBegin()
    }

    override fun onCompletion(voPlayer: VOPlayer) {
        // The running ad is stopped before the content view, so both views are closed when
        // playback completes.
        if (isAdStarted) {
            plugin?.adsAdapter?.fireStop()
        }
        fireStop()
    }

    override fun onError(voPlayer: VOPlayer, what: Int, extra: Int): Boolean {
        // The player's extra code becomes the error code, and the error is reported as fatal.
        fireFatalError(extra.toString(), "Unknown error", null)
        return true
    }

    override fun onInfo(voPlayer: VOPlayer, what: Int, extra: Int): Boolean {
        // Close the ad break and restart content tracking if the player is already playing
        if (1000 == what && 1001 == extra) {
            plugin?.adsAdapter?.fireAdBreakStop()

            // Content restarts only if playback resumed by itself after the break; a paused player
            // waits for later events.
            if (safePlayer?.isPlaying == true) {
                fireStart()
                fireJoin()
            }
        }
        return false
    }

    override fun getPlayhead(): Double? {
        // Milliseconds from the player become seconds: 12500 gives 12.5. A reading of 0, or any
        // reading during an ad, leaves the cache unchanged.
        val currentPosition = safePlayer?.currentPosition

        currentPosition?.let {
            if (it != 0) {
                if (!isAdStarted) {
                    lastPlayhead = it / 1000.0
                }
            }
        }

        return lastPlayhead
    }

    override fun getDuration(): Double? {
        val safePlayer = safePlayer
        // Before join the player's duration is not used, and the base value is returned instead.
        if (flags.isJoined) {
            safePlayer?.let {
                return it.duration / 1000.0
            }
        }
        return super.getDuration()
    }

    override fun getRendition(): String? {
        // A missing bitrate is passed on as 0.0.
        val bitrate = this.bitrate?.toDouble() ?: 0.0

        safePlayer?.let { safePlayer ->
            val rendition = YouboraUtil.buildRenditionString(
                    safePlayer.videoWidth,
                    safePlayer.videoHeight,
                    bitrate)

            // If no rendition string can be built, the base rendition is returned.
            rendition?.let {
                return it
            }
        }

        return super.getRendition()
    }

    override fun getResource(): String? {
        return safePlayer?.streamURL
    }

    override fun getPlayerName(): String? {
        return "Viaccess-Orca"
    }

    override fun getBitrate(): Long? {
        return safePlayer?.httpStreamingAlternateBitrate
    }

    override fun getThroughput(): Long? {
        return safePlayer?.httpStreamingCurrentBitrate
    }

    override fun getVersion(): String {
        return "6.7.3-alpha1-" + playerName
    }

    override fun onBufferingUpdate(voPlayer: VOPlayer, percent: Int) {
        // Every update fires buffer begin. For example, 40 percent only opens a buffer, while 100
        // percent also joins (when no ad break is open), ends the buffer and ends any seek.
        fireBufferBegin()
        if (percent == 100) {
            // The first full buffer of content, outside an ad break, joins the view.
            if (plugin?.isAdBreakStarted != true) fireJoin()
            fireBufferEnd()
            fireSeekEnd()
        }
    }

    override fun fireStop(params: MutableMap<String, String>) {
        super.fireStop(params)
        // Resets the cache after the stop event is sent, so the next view does not start from this
        // view's last position.
        lastPlayhead = super.getPlayhead()
    }

    /**
     * False whenever there is no plugin, ads adapter or flags.
     */
    private val isAdStarted: Boolean
        get() = plugin?.adsAdapter?.flags?.isStarted ?: false

    /**
     * A player whose isPlaying call throws is reported as null, so every ?. call on safePlayer is
     * skipped for it.
     */
    private val safePlayer: VOPlayer?
        get() = try {
            // isPlaying throws once the SDK's context is gone; such a player is not handed out.
            player?.apply { isPlaying }
        } catch ( exception: IllegalStateException) {
            // VO player sometimes throws IllegalStateException causing crash. we should avoid it
            YouboraLog.error("IllegalStateException received from VOPlayer, we can't access getPlayer().isPlaying() because according to VO: the context is set to null at JNI level")
            null
        }
}
