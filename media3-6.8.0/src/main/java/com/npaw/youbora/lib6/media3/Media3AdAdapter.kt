/*
 * Reports an ad played in an ExoPlayer by turning player callbacks into ad lifecycle events.
 * Building the adapter attaches it as a Player.Listener and creates a join timer and a quartile
 * timer. Playback states map to start, buffer, join and stop events, and play-when-ready changes
 * map to resume or pause. A position discontinuity stops the previous ad if the media item index
 * changed, then starts the next one. Playhead, start index and quartile flags are shared by the
 * timers and callbacks, and every stop clears them through reset().
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaLibraryInfo
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BehindLiveWindowException

import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.AdAdapter

/**
 * Extra metrics come straight from the ExoPlayer; most listener overrides are empty and exist so
 * subclasses can override them.
 */
open class Media3AdAdapter(player: ExoPlayer) : AdAdapter<ExoPlayer>(player), Player.Listener {

    // Variables
    private var currentWindowIndex = 0
    /**
     * Playhead in seconds, taken when a discontinuity starts an ad; the join timer fires join once
     * the playhead moves past it.
     */
    private var startPlayhead = 0.0
    /**
     * Last playhead read from the player, returned while the player is null; reset() sets it back
     * to 0.
     */
    private var lastPosition = 0.0
    private var joinTimer: Timer? = null
    private var quartileTimer: Timer? = null
    /**
     * These two flags stop the first and second quartiles from firing again on later ticks; the
     * third quartile needs no flag because the timer stops after it.
     */
    private var isFirstQuartileFired = false
    private var isSecondQuartileFired = false
    /**
     * classError and errorMessage are set by onPlayerError so the two HTTP helpers can reuse them
     * without taking them as parameters.
     */
    private var classError: String? = null
    private var errorMessage: String? = null

    /**
     * Registering in init means the listener is attached and both timers exist as soon as the
     * adapter is constructed.
     */
    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()

        addListenersToPlayer()
        joinTimer = createJoinTimer()
        quartileTimer = createQuartileTimer()
    }

    /**
     * Timers are stopped and nulled here; the timer callbacks and fireStart use safe calls, so
     * they do nothing once the fields are null.
     */
    override fun unregisterListeners() {
        removeListenersFromPlayer()
        joinTimer?.stop()
        quartileTimer?.stop()
        joinTimer = null
        quartileTimer = null

        super.unregisterListeners()
    }

    protected open fun addListenersToPlayer() {
        player?.addListener(this)
    }

    protected open fun removeListenersFromPlayer() {
        player?.removeListener(this)
    }

    /**
     * Null when there is no player; fireStart saves this value and onPositionDiscontinuity
     * compares against it to detect a move to another ad.
     */
    open fun getCurrentWindowIndex(): Int? = player?.currentMediaItemIndex

    /**
     * VERSION is a static field, so get(null) reads it without an instance; the result looks like
     * "Media3-" followed by that string.
     */
    override fun getPlayerVersion(): String {
        val playerVersion = StringBuilder("Media3-")

        // Getting VERSION field using reflection
        val fieldVersion = MediaLibraryInfo::class.java.getDeclaredField("VERSION")
        playerVersion.append(fieldVersion.get(null) as String)

        return playerVersion.toString()
    }

    /**
     * Converts milliseconds to seconds, for example 2500 ms gives 2.5, and caches the value in
     * lastPosition.
     */
    override fun getPlayhead(): Double {
        return player?.let {
            it.currentPosition / 1000.0
        }?.also {
            lastPosition = it
        } ?: lastPosition
    }

    /**
     * C.TIME_UNSET marks an unknown duration, and in that case the superclass value is used.
     */
    override fun getDuration(): Double? {
        val playerDuration = player?.duration
        return if (playerDuration != null && playerDuration != C.TIME_UNSET) {
            playerDuration / 1000.0
        } else {
            super.getDuration()
        }
    }

    override fun getBitrate(): Long? {
        return player?.videoFormat?.bitrate?.toLong()
    }

    /**
     * Uses the video format's width and height, and a bitrate of 0.0 when getBitrate() returns
     * null.
     */
    override fun getRendition(): String? {
        return player?.videoFormat?.let { format ->
            YouboraUtil.buildRenditionString(format.width, format.height, getBitrate()?.toDouble() ?: 0.0)
        }
    }

    override fun getResource(): String? {
        return player?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    override fun getTitle(): String? {
        return player?.currentMediaItem?.mediaMetadata?.title?.toString()
    }

    /**
     * Gives, for example, "6.8.0-Media3".
     */
    override fun getVersion(): String {
        return "6.8.0" + "-" + getPlayerName()
    }

    override fun getPlayerName(): String {
        return "Media3"
    }

    // LISTENERS
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {
    }

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
    }

    override fun onCues(cueGroup: CueGroup) {
    }

    override fun onCues(cues: List<Cue>) {
    }

    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
    }

    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {
    }

    override fun onEvents(player: Player, events: Player.Events) {
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
    }

    override fun onMetadata(metadata: Metadata) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    /**
     * Each known state calls its protected handler; any other value only logs the prefix.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        var messageDebug = "onPlaybackStateChanged: "
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                messageDebug += "STATE_BUFFERING"
                stateChangedBuffering()
            }

            Player.STATE_ENDED -> {
                messageDebug += "STATE_ENDED"
                stateChangedEnded()
            }

            Player.STATE_IDLE -> {
                messageDebug += "STATE_IDLE"
                stateChangedIdle()
            }

            Player.STATE_READY -> {
                messageDebug += "STATE_READY"
                stateChangedReady()
            }
        }
        YouboraLog.debug(messageDebug)
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
    }

    /**
     * The cause's class name, or null when there is no cause, is stored together with the message
     * before the error is classified.
     */
    override fun onPlayerError(error: PlaybackException) {
        classError = error.cause?.let { it::class.java.name }
        errorMessage = error.message

        // InvalidResponseCodeException is a subclass of HttpDataSourceException, so it has to be
        // matched first or it would be sent down the fatal HTTP path. Behind-live-window errors
        // and bad response codes are reported as non-fatal.
        if (error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_SOURCE) {
            // ExoPlaybackException.TYPE_SOURCE means that the error is coming from MediaSource
            when (error.sourceException) {
                is HttpDataSource.InvalidResponseCodeException -> invalidResponseCodeException(error)
                is HttpDataSource.HttpDataSourceException -> httpDataSourceException(error)
                is BehindLiveWindowException -> fireError(classError, errorMessage)
                else -> fireFatalError(classError, errorMessage)
            }
        } else {
            // Any other error is reported as fatal
            fireFatalError(classError, errorMessage)
        }

        YouboraLog.debug("onPlayerError: $error")
    }

    /**
     * The cast relies on onPlayerError having already matched this exception type.
     */
    private fun invalidResponseCodeException(error: ExoPlaybackException) {
        error.sourceException.let { exception -> exception as HttpDataSource.InvalidResponseCodeException }
            .let { responseCodeException ->
                fireError(classError, errorMessage, "Response message: ${responseCodeException.responseMessage}")
            }
    }

    /**
     * Each of the three types sends a fatal error whose message has a prefix, such as "READ -
     * <message>"; any other type value sends no event.
     */
    private fun httpDataSourceException(error: ExoPlaybackException) {
        error.sourceException.let { exception -> exception as HttpDataSource.HttpDataSourceException }
            .let { responseException ->
                when(responseException.type) {
                    HttpDataSource.HttpDataSourceException.TYPE_OPEN -> fireFatalError(classError, "OPEN - $errorMessage")
                    HttpDataSource.HttpDataSourceException.TYPE_READ -> fireFatalError(classError, "READ - $errorMessage")
                    HttpDataSource.HttpDataSourceException.TYPE_CLOSE -> fireFatalError(classError, "CLOSE - $errorMessage")
                }
            }
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
    }

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
    }

    /**
     * Fires resume or pause on every change, whatever the reason code is.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (playWhenReady) {
            fireResume()
        } else {
            firePause()
        }
        YouboraLog.debug("onPlayWhenReadyChanged: playWhenReady - $playWhenReady, reason - $reason")
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    /**
     * Fires for every discontinuity, so each one starts an ad and restarts join detection from the
     * new playhead.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        YouboraLog.debug("onPositionDiscontinuity: reason - $reason, oldPosition - ${oldPosition.positionMs}, newPosition - ${newPosition.positionMs}")
        // Stop the current ad when the window index has changed
        if (getCurrentWindowIndex() != currentWindowIndex) {
            fireStop()
        }
        fireStart()
        // Taken after fireStart, so the join timer measures progress from the point where this ad
        // began.
        startPlayhead = getPlayhead()
        joinTimer?.start()
    }

    override fun onRenderedFirstFrame() {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {
    }

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {
    }

    override fun onSeekProcessed() {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
    }

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
    }

    override fun onTracksChanged(tracks: Tracks) {
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
    }

    override fun onVolumeChanged(volume: Float) {
    }

    // LISTENER - Player states
    protected open fun stateChangedBuffering() {
        // Start comes before buffer begin, so a buffering state also opens the ad if it has not
        // been started.
        fireStart()
        fireBufferBegin()
    }

    protected open fun stateChangedEnded() {
        fireStop()
    }

    protected open fun stateChangedIdle() {
        fireStop()
    }

    protected open fun stateChangedReady() {
        // Reaching READY fires join directly as well as ending the buffer.
        fireJoin()
        fireBufferEnd()
    }

    /**
     * Saves the current index before calling super, so the next discontinuity compares against the
     * ad that is starting now; it also starts quartile polling.
     */
    override fun fireStart(params: MutableMap<String, String>) {
        getCurrentWindowIndex()?.also { currentWindowIndex = it }
        quartileTimer?.start()
        super.fireStart(params)
    }

    override fun fireStop(params: MutableMap<String, String>) {
        // Super runs before reset() so the stop is reported before the playhead and quartile state
        // are cleared.
        super.fireStop(params)
        reset()
    }

    // UTIL
    private fun createJoinTimer() = Timer(object : Timer.TimerEventListener {
        override fun onTimerEvent(elapsedTime: Long) {
            if (getPlayhead() > startPlayhead) {
                fireJoin()
                YouboraLog.debug("Detected join time at playhead: ${getPlayhead()}")
                joinTimer?.stop()
            }
        }
    }, 100)

    private fun createQuartileTimer() = Timer(object : Timer.TimerEventListener {
        override fun onTimerEvent(delta: Long) {
            // With no duration nothing fires. The when takes only the first branch that matches,
            // so at most one quartile fires per tick. For 20 s: past 5 s gives Q1, past 10 s gives
            // Q2, past 15 s gives Q3 and stops the timer. A jump to 16 s fires Q1, Q2 and Q3 on
            // three successive ticks.
            getDuration()?.also { duration ->
                when {
                    getPlayhead() > duration * 0.25 && !isFirstQuartileFired -> {
                        fireQuartile(1)
                        isFirstQuartileFired = true
                    }

                    getPlayhead() > duration * 0.5 && !isSecondQuartileFired -> {
                        fireQuartile(2)
                        isSecondQuartileFired = true
                    }

                    getPlayhead() > duration * 0.75 -> {
                        fireQuartile(3)
                        quartileTimer?.stop()
                    }
                }
            }
        }
    }, 100)

    /**
     * currentWindowIndex is kept, so the next discontinuity still compares against the ad started
     * last.
     */
    private fun reset() {
        startPlayhead = 0.0
        lastPosition = 0.0
        isFirstQuartileFired = false
        isSecondQuartileFired = false
    }
}
