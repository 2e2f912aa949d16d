/*
 * Wraps the ExoPlayer adapter so that every player query and listener change runs on the player's
 * application looper. Each public getter posts a message code to a Handler bound to that looper
 * and immediately returns a cached field. Because the fetch is only queued, a call returns the
 * value stored by an earlier fetch, or the field's initial value on the first call. handleMessage
 * runs on the looper thread and dispatches each code to a private method, which calls the
 * superclass version and stores the result. addListenersToPlayer must run first, because no
 * message is sent while exoHandler is null.
 */
package com.npaw.youbora.lib6.exoplayer2

import android.os.Handler
import android.os.Message
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.npaw.youbora.lib6.Timer

open class Exoplayer2HandlerAdapter(player: Player) : Exoplayer2Adapter(player), Handler.Callback {

    // Variables
    private var lastPlayhead: Double? = 0.0
    private var lastDuration: Double? = 0.0
    private var lastIsLive: Boolean? = false
    private var lastBitrate: Long? = -1
    private var lastFramerate: Double? = null
    private var lastRendition: String? = null
    private var lastTrackSelector: MappingTrackSelector? = null
    private var lastPlayrate: Double = 1.0
    private var lastPlaybackState: Int? = Player.STATE_IDLE
    private var lastIsPlayingAd: Boolean? = false
    private var lastWindowIndex: Int? = 0

    // Listeners
    private var exoHandler: Handler? = null
    /**
     * Player captured on the looper when listeners were added, kept so the same instance can be
     * detached later.
     */
    private var localPlayer: Player? = null

    /**
     * Message codes matched in handleMessage; each value must stay distinct.
     */
    companion object {
        const val GET_PLAYHEAD = 1
        const val GET_DURATION = 2
        const val GET_ISLIVE = 3
        const val GET_BITRATE = 4
        const val GET_RENDITION = 5
        const val GET_FRAMERATE = 6
        const val REMOVE_LISTENERS = 7
        const val ADD_LISTENERS = 8
        const val SET_EVENT_LOGGER = 9
        const val GET_PLAYRATE = 10
        const val GET_PLAYER_STATE = 11
        const val GET_IS_PLAYING_AD = 12
        const val GET_WINDOW_INDEX = 13
    }

    override fun createJoinTimer(): Timer? {
        return null
    }

    override fun addListenersToPlayer() {
        // If player is null no handler is created, so the add message below is dropped.
        player?.let { exoHandler = Handler(it.applicationLooper, this) }
        sendMessage(ADD_LISTENERS)
    }

    override fun removeListenersFromPlayer() {
        sendMessage(REMOVE_LISTENERS)
    }

    override fun getPlayhead(): Double? {
        sendMessage(GET_PLAYHEAD)
        // sendMessage only queues the fetch, so this is the value stored by an earlier call.
        return lastPlayhead
    }

    override fun getDuration(): Double? {
        sendMessage(GET_DURATION)
        return lastDuration
    }

    override fun getIsLive(): Boolean? {
        sendMessage(GET_ISLIVE)
        return lastIsLive
    }

    override fun getBitrate(): Long? {
        sendMessage(GET_BITRATE)
        return lastBitrate
    }

    override fun getFramesPerSecond(): Double? {
        sendMessage(GET_FRAMERATE)
        return lastFramerate
    }

    override fun getRendition(): String? {
        sendMessage(GET_RENDITION)
        return lastRendition
    }

    override fun setCustomEventLogger(trackSelector: MappingTrackSelector?) {
        // Stored before posting because the message carries only a code; if this is called twice
        // before handling, both messages forward the newer selector.
        lastTrackSelector = trackSelector
        sendMessage(SET_EVENT_LOGGER)
    }

    override fun getPlayrate(): Double {
        sendMessage(GET_PLAYRATE)
        return lastPlayrate
    }

    override fun getPlaybackState(): Int? {
        sendMessage(GET_PLAYER_STATE)
        return lastPlaybackState
    }

    override fun isExoPlayerPlayingAd(): Boolean? {
        sendMessage(GET_IS_PLAYING_AD)
        return lastIsPlayingAd
    }

    override fun getCurrentWindowIndex(): Int? {
        sendMessage(GET_WINDOW_INDEX)
        return lastWindowIndex
    }

    // Handler functions
    private fun handlerPlayhead() {
        lastPlayhead = super.getPlayhead()
    }

    private fun handlerDuration() {
        lastDuration = super.getDuration()
    }

    private fun handlerIsLive() {
        lastIsLive = super.getIsLive()
    }

    private fun handlerBitrate() {
        // A null bitrate is stored as -1, the same as the initial value.
        lastBitrate = super.getBitrate() ?: -1
    }

    private fun handlerFramerate() {
        lastFramerate = super.getFramesPerSecond()
    }

    private fun handlerRendition() {
        lastRendition = super.getRendition()
    }

    private fun handlerSetEventLogger() {
        super.setCustomEventLogger(lastTrackSelector)
    }

    private fun handlerPlayrate() {
        lastPlayrate = super.getPlayrate()
    }

    private fun handlerPlayerState() {
        lastPlaybackState = super.getPlaybackState()
    }

    private fun handlerIsPlayingAd() {
        lastIsPlayingAd = super.isExoPlayerPlayingAd()
    }

    private fun handlerCurrentWindowIndex() {
        lastWindowIndex = super.getCurrentWindowIndex()
    }


    private fun handlerAddListeners() {
        super.addListenersToPlayer()
        // Read on the looper after the superclass has attached its listeners, so removal later
        // targets this same player.
        localPlayer = super.player
    }

    private fun handlerRemoveListeners() {
        super.removeListenersFromPlayer()
        // Cleared so later getters post nothing and just return their last cached values.
        exoHandler = null
        localPlayer?.removeListener(this)
        localPlayer = null
    }

    // Posts the request to the player's looper; getters return the last cached value
    private fun sendMessage(method: Int) {
        val msg = Message.obtain()
        msg.what = method
        // Skipped when the looper thread is no longer alive, since its queue would not deliver the
        // message.
        exoHandler?.takeIf { it.looper.thread.isAlive }?.sendMessage(msg)
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            GET_PLAYHEAD -> this.handlerPlayhead()
            GET_DURATION -> this.handlerDuration()
            GET_ISLIVE -> this.handlerIsLive()
            GET_BITRATE -> this.handlerBitrate()
            GET_RENDITION -> this.handlerRendition()
            GET_FRAMERATE -> this.handlerFramerate()
            REMOVE_LISTENERS -> this.handlerRemoveListeners()
            ADD_LISTENERS -> this.handlerAddListeners()
            SET_EVENT_LOGGER -> this.handlerSetEventLogger()
            GET_PLAYRATE -> this.handlerPlayrate()
            GET_PLAYER_STATE -> this.handlerPlayerState()
            GET_IS_PLAYING_AD -> this.handlerIsPlayingAd()
            GET_WINDOW_INDEX -> this.handlerCurrentWindowIndex()
        }
        // Every code, including unknown ones, is reported as handled.
        return true
    }

}
