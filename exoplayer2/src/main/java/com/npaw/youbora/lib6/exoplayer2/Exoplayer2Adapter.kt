/*
 * Adapts an ExoPlayer2 Player to the analytics adapter by listening to its callbacks and turning
 * them into start, join, pause, resume, buffer, seek, stop and error events. Playback-state
 * changes, play/pause changes and position discontinuities drive most events, and each is skipped
 * or changed while the player reports an ad. The join is detected in two ways: directly when the
 * player becomes ready, or by a 100 ms timer that waits for the playhead to pass the position
 * saved at start. The timer exists only between registerListeners and unregisterListeners.
 * startPlayhead, lastPosition and currentWindowIndex carry state from one callback to the next.
 */
package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.util.EventLogger
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter

open class Exoplayer2Adapter(player: Player) : PlayerAdapter<Player>(player), Player.Listener {

    /**
     * The window index saved by fireStart. A different index at a discontinuity means the player
     * has moved to another item.
     */
    private var currentWindowIndex = 0
    /**
     * The playhead in seconds when playback started or jumped. The join timer fires the join once
     * the playhead moves past it. fireStop resets it to 0.
     */
    private var startPlayhead = 0.0
    /**
     * The last content playhead in seconds. It is kept while an ad plays, so ad positions never
     * become the content playhead.
     */
    private var lastPosition = 0.0
    private var joinTimer: Timer? = null

    init {
        // The player is watched, and the join timer exists, as soon as the adapter is built.
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        addListenersToPlayer()
        // The join timer exists only while listeners are registered.
        joinTimer = createJoinTimer()
    }

    override fun unregisterListeners() {
        // Once the timer is null, every joinTimer?.start() and stop() does nothing until
        // registerListeners creates a new one.
        removeListenersFromPlayer()
        joinTimer?.stop()
        joinTimer = null
        super.unregisterListeners()
    }

    protected open fun addListenersToPlayer() {
        player?.addListener(this)
    }

    protected open fun removeListenersFromPlayer() {
        player?.removeListener(this)
    }

    /**
     * Logs the player's events, with the tracks the selector maps, through ExoPlayer's EventLogger.
     */
    open fun setCustomEventLogger(trackSelector: MappingTrackSelector?) {
        (player as? SimpleExoPlayer)?.addAnalyticsListener(EventLogger(trackSelector))
    }

    open fun isExoPlayerPlayingAd(): Boolean? {
        return player?.isPlayingAd
    }

    open fun getCurrentWindowIndex(): Int? {
        return player?.currentWindowIndex
    }

    open fun getPlaybackState(): Int? {
        return player?.playbackState
    }

    // Only a SimpleExoPlayer tells its video format
    private val videoFormat: Format?
        get() = (player as? SimpleExoPlayer)?.videoFormat

    override fun getPlayhead(): Double? {
        // Live content reports -1. During an ad the saved content position is returned. Otherwise
        // currentPosition 5000 ms gives 5.0 s.
        if (getIsLive() == true)
            return -1.0

        if (isExoPlayerPlayingAd() == true)
            return lastPosition

        player?.let {
            lastPosition = it.currentPosition / 1000.0
        }

        return lastPosition
    }

    override fun getDuration(): Double? {
        val duration = player?.duration
        // C.TIME_UNSET means the duration is not known, so the base value is used. For example,
        // 60000 ms gives 60.0.
        return if (duration != null && duration != C.TIME_UNSET) duration / 1000.0
               else super.getDuration()
    }

    override fun getIsLive(): Boolean? {
        return player?.isCurrentWindowLive
    }

    override fun getBitrate(): Long? {
        return videoFormat?.bitrate?.toLong()
    }

    override fun getFramesPerSecond(): Double? {
        return videoFormat?.frameRate?.toDouble()
    }

    override fun getRendition(): String? {
        val format = videoFormat ?: return null
        return YouboraUtil.buildRenditionString(format.width, format.height, format.bitrate.toDouble())
    }

    override fun getPlayrate(): Double {
        var rate: Double? = player?.playbackParameters?.speed?.toDouble()

        // While paused, the player's speed is ignored and the base playrate is returned.
        if (flags.isPaused)
            rate = null

        return rate ?: super.getPlayrate()
    }

    override fun getVersion(): String {
        return "6.7.0-" + playerName
    }

    override fun getPlayerName(): String {
        return "ExoPlayer2"
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Both idle and ended close the view.
            Player.STATE_IDLE, Player.STATE_ENDED -> fireStop()
            Player.STATE_BUFFERING -> stateChangedBuffering()
            Player.STATE_READY -> stateChangedReady()
        }
        YouboraLog.debug("onPlaybackStateChanged: $playbackState")
    }

    override fun onPlayerError(error: PlaybackException) {
        // The error is reported as the cause's class name (null when there is no cause), the
        // message, and the error code as extra text.
        fireFatalError(error.cause?.javaClass?.name, error.message, "errorCode: ${error.errorCode}")
        YouboraLog.debug("onPlayerError: $error")
    }

    override fun onPositionDiscontinuity(reason: Int) {
        YouboraLog.debug("onPositionDiscontinuity: reason - $reason")

        // fireStart records the window index, so a different index here means the player moved to
        // another item. The current view is stopped before the new one starts.
        if (getCurrentWindowIndex() != currentWindowIndex)
            fireStop(mutableMapOf("playhead" to "-1"))

        if (reason == Player.DISCONTINUITY_REASON_SEEK)
            // The matching seek end is fired by stateChangedReady.
            fireSeekBegin()

        // The playhead here becomes the baseline that the join timer must pass.
        startIfNoAdStarted()
        startPlayhead = playhead ?: startPlayhead
        joinTimer?.start()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // we don't fire pause/resume if player is playing ad
        if (isExoPlayerPlayingAd() != true) {
            if (playWhenReady) {
                startIfNoAdStarted()
                fireResume()
            } else {
                firePause()
            }
        }
        YouboraLog.debug("onPlayWhenReadyChanged: playWhenReady - $playWhenReady, reason - $reason")
    }

    private fun stateChangedBuffering() {
        // Buffering counts as a start only when the player means to play.
        if (player?.playWhenReady == true)
            startIfNoAdStarted()

        if (isExoPlayerPlayingAd() != true)
            fireBufferBegin()
    }

    private fun stateChangedReady() {
        // While an ad break is open, a ready state calls fireStart directly, without
        // startIfNoAdStarted's ad check.
        if (plugin?.isAdBreakStarted == true)
            fireStart()

        // Join, seek end and buffer end are each fired on every ready state.
        fireJoin()
        fireSeekEnd()
        fireBufferEnd()
    }

    private fun startIfNoAdStarted() {
        if (isExoPlayerPlayingAd() != true)
            fireStart()
    }

    override fun fireStart(params: MutableMap<String, String>) {
        // The index is saved before the base start, so a later discontinuity can compare against
        // it.
        getCurrentWindowIndex()?.let { currentWindowIndex = it }

        super.fireStart(params)
        joinTimer?.start()
    }

    override fun fireJoin(params: MutableMap<String, String>) {
        // Both the ready state and the join timer go through this check, so no join is sent while
        // an ad plays.
        if (isExoPlayerPlayingAd() != true)
            super.fireJoin(params)
    }

    override fun fireStop(params: MutableMap<String, String>) {
        super.fireStop(params)
        // The next view starts from zero.
        startPlayhead = 0.0
        lastPosition = 0.0
    }

    /**
     * The timer that detects the join by the playhead passing its start; null for none.
     */
    protected open fun createJoinTimer(): Timer? {
        return Timer(object : Timer.TimerEventListener {
            // This runs on every tick while started. It does nothing while the Plugin has an ad
            // break open.
            override fun onTimerEvent(delta: Long) {
                // Only main content joins are detected here, not ad ones
                if (plugin?.isAdBreakStarted == false) {
                    // For example, with startPlayhead 5.0, a playhead of 5.1 triggers the join.
                    if (playhead?.let { it > startPlayhead } == true)
                        joinAndStopTimer()

                    // A live playhead is always -1, so for live content the ready state stands in
                    // for playhead movement.
                    if (getIsLive() == true && getPlaybackState() == Player.STATE_READY)
                        joinAndStopTimer()
                }
            }
        }, 100)
    }

    private fun joinAndStopTimer() {
        // The join is sent only once per start. The timer is stopped whether or not the join was
        // sent.
        if (flags.isStarted && !flags.isJoined) {
            fireJoin()
            YouboraLog.debug("Detected join time at playhead: $playhead")
        }
        joinTimer?.stop()
    }
}
