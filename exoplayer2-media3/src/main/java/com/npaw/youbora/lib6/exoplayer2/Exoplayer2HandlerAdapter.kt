/*
 * Routes the base adapter's player queries through an Android Handler bound to the player's
 * application looper, so the superclass reads run on the thread that owns the player. Each public
 * getter posts a message and returns at once with the value cached by an earlier handled message,
 * so results lag behind the post. handleMessage dispatches on the message code to private helpers
 * that call the superclass and store the result in the matching last* field. addListenersToPlayer
 * must run first because it creates the handler; until then every message is dropped and getters
 * return their initial values.
 */
package com.npaw.youbora.lib6.exoplayer2

import android.os.Handler
import android.os.Message
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

open class Exoplayer2HandlerAdapter(player: ExoPlayer) : Exoplayer2Adapter(player), Handler.Callback {

    /**
     * Initial values are returned until a message is handled: playhead and duration 0.0, bitrate
     * -1, framerate and rendition null.
     */
    private var lastPlayhead: Double? = 0.0
    private var lastDuration: Double? = 0.0
    private var lastIsLive: Boolean = false
    /**
     * Holds -1 whenever the base adapter reports no bitrate, because handlerBitrate maps null to
     * -1.
     */
    private var lastBitrate: Long? = -1
    private var lastFramerate: Double? = null
    private var lastRendition: String? = null
    private var lastPlayrate: Double = 1.0
    private var lastIsPlayingAd = false
    private var lastWindowIndex: Int? = 0
    /**
     * Null before a player is found and again once the remove request is handled; while null,
     * sendMessage drops every request.
     */
    private var exoHandler: Handler? = null
    /**
     * Kept so that handlerRemoveListeners can still detach this adapter from the player after the
     * base removal has run.
     */
    private var localPlayer: Player? = null

    /**
     * Codes carried in Message.what; each value is distinct and has one branch in handleMessage.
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
        const val GET_IS_PLAYING_AD = 11
        const val GET_WINDOW_INDEX = 12
    }

    override fun addListenersToPlayer() {
        (getPlayer() as ExoPlayer?)?.apply {
            // Passing this adapter as the callback makes handleMessage run on the player's looper
            // thread; with no player, no handler is created.
            exoHandler = Handler(applicationLooper, this@Exoplayer2HandlerAdapter)
        }
        // Sent only after the handler exists, so the base listener registration itself happens on
        // the player thread.
        sendMessage(ADD_LISTENERS)
    }

    override fun removeListenersFromPlayer() {
        sendMessage(REMOVE_LISTENERS)
    }

    override fun getPlayhead(): Double? {
        sendMessage(GET_PLAYHEAD)
        // The message posted above is queued, not run inline, so this is the playhead from a
        // previous request.
        return lastPlayhead
    }

    override fun getDuration(): Double? {
        sendMessage(GET_DURATION)
        return lastDuration
    }

    override fun getIsLive(): Boolean {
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

    override fun setCustomEventLogger() {
        sendMessage(SET_EVENT_LOGGER)
    }

    override fun getPlayrate(): Double {
        sendMessage(GET_PLAYRATE)
        return lastPlayrate
    }

    override fun isExoPlayerPlayingAd(): Boolean {
        sendMessage(GET_IS_PLAYING_AD)
        return lastIsPlayingAd
    }

    override fun getCurrentWindowIndex(): Int? {
        sendMessage(GET_WINDOW_INDEX)
        return lastWindowIndex
    }

    private fun handlerIsLive() {
        lastIsLive = super.getIsLive()
    }

    private fun handlerPlayhead() {
        lastPlayhead = super.getPlayhead()
    }

    private fun handlerDuration() {
        lastDuration = super.getDuration()
    }

    private fun handlerPlayrate() {
        lastPlayrate = super.getPlayrate()
    }

    private fun handlerRendition() {
        lastRendition = super.getRendition()
    }

    private fun handlerBitrate() {
        // A null bitrate from the base adapter becomes -1.
        lastBitrate = super.getBitrate() ?: -1
    }

    private fun handlerFramerate() {
        lastFramerate = super.getFramesPerSecond()
    }

    private fun handlerIsPlayingAd() {
        lastIsPlayingAd = super.isExoPlayerPlayingAd()
    }

    private fun handlerSetEventLogger() {
        super.setCustomEventLogger()
    }

    private fun handlerCurrentWindowIndex() {
        lastWindowIndex = super.getCurrentWindowIndex()
    }

    private fun handlerAddListeners() {
        super.addListenersToPlayer()
        localPlayer = super.getPlayer() as Player?
    }

    private fun handlerRemoveListeners() {
        super.removeListenersFromPlayer()
        // Clearing the handler here makes later getters return their last cached values without
        // posting anything.
        exoHandler = null
        localPlayer?.removeListener(this)
        localPlayer = null
    }

    // Posts the request to the player's looper thread, only while that thread is alive
    private fun sendMessage(method: Int) {
        Message.obtain().also {
            it.what = method
            // Nothing is sent when there is no handler or its looper thread has stopped.
            exoHandler?.let { theHandler -> theHandler.looper?.thread?.takeIf { thread -> thread.isAlive }?.let { theHandler.sendMessage(it) } }
        }
    }

    override fun handleMessage(msg: Message): Boolean {

        when (msg.what) {
            REMOVE_LISTENERS -> handlerRemoveListeners()
            ADD_LISTENERS -> handlerAddListeners()
            GET_PLAYHEAD -> handlerPlayhead()
            GET_DURATION -> handlerDuration()
            GET_ISLIVE -> handlerIsLive()
            GET_BITRATE -> handlerBitrate()
            GET_RENDITION -> handlerRendition()
            GET_FRAMERATE -> handlerFramerate()
            SET_EVENT_LOGGER -> handlerSetEventLogger()
            GET_PLAYRATE -> handlerPlayrate()
            GET_IS_PLAYING_AD -> handlerIsPlayingAd()
            GET_WINDOW_INDEX -> handlerCurrentWindowIndex()
        }

        // Always reports the message as handled; an unknown code simply does nothing.
        return true
    }
}
