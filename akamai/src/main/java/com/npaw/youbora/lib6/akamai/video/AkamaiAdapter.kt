/*
 * Adapts an AMP VideoPlayerView to the VideoExtension reporting API. A listener attached during
 * construction maps the player's integer event codes to fire calls, and the getters read metrics
 * straight from the player, returning null when no player is set. Two fields carry state between
 * events: firstPlayhead holds the playhead at the last start and sets the threshold for reporting
 * join. sentToBackground lets event 18 restart the view only after event 17 was seen.
 */
package com.npaw.youbora.lib6.akamai.video

import com.akamai.amp.media.IPlayerEventsListener
import com.akamai.amp.media.VideoPlayerView
import com.npaw.youbora.lib.video.VideoExtension

/**
 * [VideoExtension] implementation for AMP Player.
 *
 * @see VideoExtension
 *
 * @constructor Creates a new [AkamaiAdapter] instance for the given player and registers its
 * listeners.
 */

class AkamaiAdapter(player: VideoPlayerView) :
    VideoExtension<VideoPlayerView>(player) {

    /**
     * Set by event 17 and cleared by event 18, so event 18 fires start only once per preceding 17.
     */
    var sentToBackground = false
    /**
     * Playhead in seconds at the last start; event 0 compares against it before firing join.
     */
    var firstPlayhead = 0.0

    private val eventListener = object : IPlayerEventsListener {
        override fun onPlayerExtendedEvent(p0: Int, p1: Int, p2: Int): Boolean {
            TODO("not implemented")
        }

        override fun onPlayerEvent(event: Int): Boolean {
            when (event) {
                5 -> {
                    fireBufferBegin()
                }
                6 -> {
                    fireBufferEnd()
                }
                22 -> {
                    // Remember where playback started so join is only reported once it advances
                    getPlayhead()?.takeIf { it > 0.0 }?.let {
                        firstPlayhead = it
                    }
                    fireStart()
                }
                0 -> {
                    // Example: with firstPlayhead at 12.0, join fires only once the playhead
                    // exceeds 12.1 seconds.
                    getPlayhead()?.takeIf { it > firstPlayhead + 0.1 }?.apply {
                        fireJoin()
                    }
                }
                16 -> {
                    firePause()
                }
                15 -> {
                    fireResume()
                }
                21 -> {
                    fireStop()
                }
                19 -> {
                    fireSeekBegin()
                }
                20 -> {
                    fireSeekEnd()
                }
                17 -> {
                    sentToBackground = true
                }
                18 -> {
                    if (sentToBackground) {
                        // Unlike the start branch, this stores a zero playhead too, so resuming at
                        // 0.0 resets the join baseline to 0.0.
                        getPlayhead()?.apply {
                            firstPlayhead = this
                        }
                        fireStart()
                        sentToBackground = false
                    }
                }
            }
            // Returns true for every code, including codes with no branch.
            return true
        }
    }

    /**
     * eventListener is declared above this block, so it is already initialised when
     * registerListeners adds it.
     */
    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.addEventsListener(eventListener)
    }

    override fun unregisterListeners() {
        // Removal runs in the reverse order of registration.
        player?.removeEventsListener(eventListener)
        super.unregisterListeners()
    }

    override fun getPlayhead(): Double? {
        // Converts milliseconds to seconds, e.g. 90500 becomes 90.5; super is used only when
        // player is null.
        return player?.let { it.currentStreamPositionMS / 1000.0 } ?: super.getPlayhead()
    }

    override fun getPlayerHeight(): Int? {
        return player?.height
    }

    override fun getPlayerWidth(): Int? {
        return player?.width
    }

    override fun getPlayerName(): String? = "Akamai"

    override fun getVersion(): String = "6.7.1-" + playerName

    override fun getBitrate(): Long? {
        return player?.currentBitrate
    }

    override fun getTitle(): String? {
        return player?.mediaResource?.title
    }

    override fun getDroppedFrames(): Int? {
        return player?.dropFramesCount
    }

    override fun getLatency(): Double? {
        return player?.latency
    }

    override fun getPlayerVersion(): String? {
        return player?.versionDescription
    }

    override fun getResource(): String? {
        return player?.mediaResource?.resourceUrl
    }

    override fun getDuration(): Double? {
        return player?.mediaResource?.duration?.toDouble()
    }
}
