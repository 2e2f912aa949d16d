/*
 * Media3Adapter turns the callbacks of an ExoPlayer from the Media3 library into the plugin's
 * player events (start, join, pause, resume, buffer, seek, stop, error), and answers the base
 * adapter's metric getters from the player and a PlayerAnalyticsListener. Registering adds the
 * adapter as a Player.Listener, adds an analytics listener on API levels above M, and creates a
 * join timer; unregistering undoes all three. A join comes either from STATE_READY or from the
 * timer seeing the playhead move past startPlayhead. Flags such as skipNextBuffer,
 * skipStateChangedIdle and ignoreNextMediaItemRemoval carry a decision from one callback into a
 * later one, and every fireStop clears the playhead bookkeeping.
 */
package com.npaw.youbora.lib6.media3

import android.os.Build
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
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.upstream.BandwidthMeter
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import java.util.TimerTask

/**
 * The init block registers at construction, so the listeners and the join timer are active as soon
 * as an instance exists.
 */
open class Media3Adapter(player: ExoPlayer) : PlayerAdapter<ExoPlayer>(player), Player.Listener {

    /**
     * Called by onDiscontinuityStop, just after the stop is fired, with the player's current media
     * item index.
     */
    interface ExoplayerWindowChangedListener {
        fun onExoplayerWindowChanged(newWindowIndex: Int)
    }

    var windowChangedListener: ExoplayerWindowChangedListener? = null
    /**
     * When set, this estimate is used by getThroughput ahead of the analytics listener's estimate.
     */
    var bandwidthMeter: BandwidthMeter? = null

    /**
     * Media item index seen at the last fireStart. onPositionDiscontinuity compares the player's
     * index with it to detect a move to another item.
     */
    private var currentWindowIndex = 0
    /**
     * Playhead in seconds taken after a non-removal discontinuity. The join timer reports a join
     * once the playhead passes it, and reset puts it back to 0.
     */
    private var startPlayhead = 0.0
    /**
     * Last content position in seconds. getPlayhead returns it while an ad plays, so ad time is
     * never reported as content position.
     */
    private var lastPosition = 0.0
    private var joinTimer: Timer? = null
    /**
     * These three error fields are filled by onPlayerError and then read by the two exception
     * helpers, so they always describe the latest error.
     */
    private var classError: String? = null
    private var errorMessage: String? = null
    private var errorCodeMetadata: String? = null

    private var skipNextBufferTimer: java.util.Timer? = null
    /**
     * While true, the next STATE_BUFFERING fires no buffer begin. It is cleared by the first
     * buffering callback or by the timer, whichever comes first.
     */
    private var skipNextBuffer: Boolean = false
    /**
     * Set after an error is reported, so the next STATE_IDLE does not fire a second stop for the
     * same failure.
     */
    private var skipStateChangedIdle = false

    private var playerAnalyticsListener: PlayerAnalyticsListener? = null

    /**
     * Turning this off also clears any pending one-shot skip. Turning it on leaves the one-shot
     * flag as it is, though it has no effect while this stays on.
     */
    var ignoreMediaItemRemovals: Boolean = false
        set(value) {
            field = value
            if (!ignoreMediaItemRemovals)
                ignoreNextMediaItemRemoval = ignoreMediaItemRemovals
        }
    private var ignoreNextMediaItemRemoval: Boolean = false


    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        addListenersToPlayer()
        // The join timer exists only while listeners are registered. Unregistering stops it and
        // sets it to null.
        joinTimer = createJoinTimer()
    }

    /**
     * The player listeners are removed before the join timer is stopped and dropped, and the base
     * class unregisters last.
     */
    override fun unregisterListeners() {
        removeListenersFromPlayer()
        joinTimer?.stop()
        joinTimer = null
        super.unregisterListeners()
    }

    protected open fun addListenersToPlayer() {
        player?.addListener(this)
        // Below this API level no analytics listener exists, so dropped frames, total bytes,
        // codecs and the URL to parse come only from the base class or are null.
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            playerAnalyticsListener = PlayerAnalyticsListener(this)
            playerAnalyticsListener?.let {
                player?.addAnalyticsListener(it)
            }
        }
    }

    /**
     * The analytics listener reference is kept after removal. A later addListenersToPlayer
     * replaces it with a new instance.
     */
    protected open fun removeListenersFromPlayer() {
        player?.removeListener(this)
        playerAnalyticsListener?.let {
            player?.removeAnalyticsListener(it)
        }
    }

    /**
     * One-shot: only the next removal discontinuity is skipped, and onPositionDiscontinuity clears
     * the flag when it uses it.
     */
    open fun ignoreNextMediaItemRemoval() {
        ignoreNextMediaItemRemoval = true
    }

    open fun isExoPlayerPlayingAd(): Boolean {
        return player?.isPlayingAd ?: false
    }

    open fun getCurrentWindowIndex(): Int? {
        return player?.currentMediaItemIndex
    }

    // Custom Getters
    override fun getPlayerVersion(): String {
        // VERSION is a static field, so reflection reads it with a null receiver.
        return MediaLibraryInfo::class.java.getDeclaredField("VERSION").get(null) as String
    }

    /**
     * For live content this returns -1.0. During an ad it returns the cached content position.
     * Otherwise it converts milliseconds to seconds, for example 12500 ms becomes 12.5.
     */
    override fun getPlayhead(): Double? {
        if (isLive)
            return -1.0

        if (isExoPlayerPlayingAd())
            return lastPosition

        player?.let {
            lastPosition = it.currentPosition.toDouble() / 1000
        }

        return lastPosition
    }

    override fun getDuration(): Double? {
        val duration = player?.duration
        // C.TIME_UNSET marks an unknown duration, and that case falls back to the base class
        // value.
        return if (duration != null && duration != C.TIME_UNSET) duration.toDouble() / 1000.0
               else super.getDuration()
    }

    /**
     * The estimate is used only when the video bitrate is positive. If the meter and the analytics
     * listener both give null, the result is null even when the base class had a value.
     */
    override fun getThroughput(): Long? {
        var throughput = super.getThroughput()

        val brate = bitrate
        if (brate != null && brate > 0) {
            throughput = bandwidthMeter?.bitrateEstimate
                    ?: playerAnalyticsListener?.bitrateEstimate
        }

        return throughput
    }

    override fun getBitrate(): Long? {
        // Format.bitrate is Format.NO_VALUE (-1) when unknown. getThroughput's check for a value
        // above 0 leaves that case out.
        return player?.videoFormat?.bitrate?.toLong()
    }

    override fun getTotalBytes(): Long? {
        var bytes: Long? = null
        playerAnalyticsListener?.let {
            bytes = it.totalBytesAccumulated
        }

        return bytes ?: super.getTotalBytes()
    }

    /**
     * While paused, the player's speed is ignored and the base class rate is reported instead.
     */
    override fun getPlayrate(): Double {
        var rate: Double? = player?.playbackParameters?.speed?.toDouble()

        if (getFlags().isPaused)
            rate = null

        return rate ?: super.getPlayrate()
    }

    override fun getRendition(): String? {
        val format = player?.videoFormat ?: return null
        // With no known bitrate, the rendition string is built with 0.0.
        return YouboraUtil.buildRenditionString(format.width, format.height, bitrate?.toDouble()?:0.0)
    }

    override fun getResource(): String? {
        return player?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    override fun getTitle(): String? {
        return player?.currentMediaItem?.mediaMetadata?.title?.toString()
    }

    override fun getIsLive(): Boolean {
        return player?.isCurrentMediaItemLive ?: false
    }

    override fun getFramesPerSecond(): Double? {
        return player?.videoFormat?.frameRate?.toDouble()
    }

    override fun getDroppedFrames(): Int? {
        return playerAnalyticsListener?.droppedFrames
    }

    override fun getLatency(): Double? {
        // Returned as the player gives it, without the seconds conversion used in getPlayhead.
        return player?.currentLiveOffset?.toDouble()
    }

    override fun getVersion(): String {
        return "6.8.0-" + playerName
    }

    override fun getPlayerName(): String {
        return "Media3"
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        var debugStr = "onPlaybackStateChanged: "
        when (playbackState) {
            Player.STATE_IDLE -> {
                debugStr += "STATE_IDLE"
                stateChangedIdle()
            }
            Player.STATE_BUFFERING -> {
                debugStr += "STATE_BUFFERING"
                stateChangedBuffering()
            }
            Player.STATE_READY -> {
                debugStr += "STATE_READY"
                stateChangedReady()
            }
            Player.STATE_ENDED -> {
                debugStr += "STATE_ENDED"
                stateChangedEnded()
            }
        }
        YouboraLog.debug(debugStr)
    }

    /**
     * The order of the checks matters. InvalidResponseCodeException is a subclass of
     * HttpDataSourceException, so it must be tested first. It and BehindLiveWindowException
     * produce non-fatal errors. Other source errors, and all errors that are not source errors,
     * are fatal.
     */
    override fun onPlayerError(error: PlaybackException) {
        val cause = error.cause

        classError = cause?.javaClass?.name
        errorMessage = error.message
        // Holds the error code name, a colon, then the numeric code. Both helpers reuse this
        // string.
        errorCodeMetadata = "${error.errorCodeName}: ${error.errorCode}"

        if (error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_SOURCE) {
            if(error.sourceException is HttpDataSource.InvalidResponseCodeException) {
                invalidResponseCodeException(error)
            } else if(error.sourceException is HttpDataSource.HttpDataSourceException) {
                httpDataSourceException(error)
            } else if(error.sourceException is BehindLiveWindowException) {
                fireError(classError, errorMessage, errorCodeMetadata)
            } else {
                fireFatalError(classError, errorMessage, errorCodeMetadata)
            }
        } else {
            fireFatalError(classError, errorMessage, errorCodeMetadata)
        }
        skipStateChangedIdle = true
        YouboraLog.debug("onPlayerError: $error")
    }

    private fun invalidResponseCodeException(error: ExoPlaybackException) {
        val invalidError = error.sourceException as HttpDataSource.InvalidResponseCodeException
        // Puts the HTTP response message in front of the shared code metadata.
        val codeMetadata = "Response message: ${invalidError.responseMessage}, $errorCodeMetadata"
        fireError(classError , errorMessage, codeMetadata)
    }

    private fun httpDataSourceException(error: ExoPlaybackException) {
        val httpError = error.sourceException as HttpDataSource.HttpDataSourceException
        // A type other than these three fires no error at all, though skipStateChangedIdle is
        // still set by the caller.
        when (httpError.type) {
            HttpDataSource.HttpDataSourceException.TYPE_OPEN -> {
                fireFatalError(classError, "OPEN - $errorMessage", errorCodeMetadata)
            }
            HttpDataSource.HttpDataSourceException.TYPE_READ -> {
                fireFatalError(classError, "READ - $errorMessage", errorCodeMetadata)
            }
            HttpDataSource.HttpDataSourceException.TYPE_CLOSE -> {
                fireFatalError(classError, "CLOSE - $errorMessage", errorCodeMetadata)
            }
        }
    }

    /**
     * An item change, or a removal that is not ignored, ends the view with a stop. A seek opens a
     * seek. An automatic transition during an ad break suppresses the following buffer. Every
     * reason except removal then restarts the view and the join timer from the current playhead.
     */
    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        YouboraLog.debug("onPositionDiscontinuity: reason - $reason, oldPosition - ${oldPosition.positionMs}, newPosition - ${newPosition.positionMs}")

        // currentWindowIndex changes only in fireStart. After this stop, the start below records
        // the new index.
        if (getCurrentWindowIndex() != currentWindowIndex)
            onDiscontinuityStop()

        // While ignoreMediaItemRemovals is on, removals never stop the view and the one-shot flag
        // is left unchanged.
        if (reason == Player.DISCONTINUITY_REASON_REMOVE && !ignoreMediaItemRemovals) {
            if (!ignoreNextMediaItemRemoval)
                onDiscontinuityStop()
            else
                ignoreNextMediaItemRemoval = false
        }

        if (reason == Player.DISCONTINUITY_REASON_SEEK)
            fireSeekBegin()

        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION)
            if (getPlugin()?.isAdBreakStarted == true)
                skipNextBufferInsideTimePeriod()

        if (reason != Player.DISCONTINUITY_REASON_REMOVE) {
            startIfNoAdStarted()
            // For live content this stores -1.0, so the timer's playhead check can never pass, and
            // a live join depends on STATE_READY.
            startPlayhead = playhead ?: startPlayhead
            joinTimer?.start()
        }
    }

    private fun onDiscontinuityStop() {
        val stopParams = mutableMapOf<String, String>()
        // A playhead of -1 is sent with the stop in place of a position.
        stopParams["playhead"] = "-1"
        fireStop(stopParams)

        getCurrentWindowIndex()?.let {
            windowChangedListener?.onExoplayerWindowChanged(it)
        }
    }

    /**
     * A start is fired only if playback is meant to run. skipNextBuffer is cleared after any
     * buffering callback, so it suppresses at most one buffer begin.
     */
    protected open fun stateChangedBuffering() {
        if (player?.playWhenReady == true)
            startIfNoAdStarted()

        if (!isExoPlayerPlayingAd()) {
            if (!skipNextBuffer) {
                fireBufferBegin()
            }
        }
        skipNextBuffer = false
    }

    protected open fun stateChangedEnded() {
        fireStop()
    }

    protected open fun stateChangedIdle() {
        if (!skipStateChangedIdle) {
            fireStop()
        }
        skipStateChangedIdle = false
    }

    /**
     * Inside an ad break, STATE_READY fires a start first. Join, seek end and buffer end then
     * follow in that order.
     */
    protected open fun stateChangedReady() {
        if (getPlugin()?.isAdBreakStarted == true)
            fireStart()

        fireJoin()
        fireSeekEnd()
        fireBufferEnd()
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // we don't fire pause/resume if player is playing ad
        if (!isExoPlayerPlayingAd()) {
            if (playWhenReady) {
                startIfNoAdStarted()
                fireResume()
            } else {
                firePause()
            }
        }
        YouboraLog.debug("onPlayWhenReadyChanged: playWhenReady - $playWhenReady, reason - $reason")
    }

    private fun startIfNoAdStarted() {
        if (!isExoPlayerPlayingAd())
            fireStart()
    }

    /**
     * Cancels any earlier timer, then schedules the flag to clear after the period in
     * milliseconds. For example, with the default 1000, a buffering state within one second of the
     * call is not reported. Each call starts a new non-daemon timer thread.
     */
    fun skipNextBufferInsideTimePeriod(period: Long = 1000) {
        skipNextBufferTimer?.cancel()
        skipNextBufferTimer = null

        skipNextBuffer = true
        YouboraLog.debug("Skip Next Buffer inside TimePeriod: $period")
        val timer = java.util.Timer("skipNextBufferPeriodTask", false)
        skipNextBufferTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                skipNextBuffer = false
                // The one task has run, so the timer's thread can end.
                timer.cancel()
            }
        }, period)
    }

    override fun fireStart(params: MutableMap<String, String>) {
        // Records the player's index before the base start runs, so later discontinuities compare
        // against the item being started.
        getCurrentWindowIndex()?.let { if (it != this.currentWindowIndex) currentWindowIndex = it }

        super.fireStart(params)
        joinTimer?.start()
    }

    /**
     * Joins are dropped while the player plays an ad, whether they come from STATE_READY or from
     * the timer.
     */
    override fun fireJoin(params: MutableMap<String, String>) {
        if (!isExoPlayerPlayingAd())
            super.fireJoin(params)
    }

    /**
     * Every stop, including the ones from discontinuities, idle and ended states, clears the
     * playhead cache and the analytics counters.
     */
    override fun fireStop(params: MutableMap<String, String>) {
        super.fireStop(params)
        reset()
    }

    /**
     * Each tick checks for a main-content join. It does nothing when there is no plugin or when an
     * ad break has started.
     */
    private fun createJoinTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                getPlugin()?.let { plugin ->
                    // Only main content joins are detected here, not ad ones
                    if (plugin.isAdBreakStarted == false) {
                        // For example, with startPlayhead at 3.0, a playhead of 3.1 counts as a
                        // join.
                        if (playhead?.let { it > startPlayhead } == true)
                            joinAndStopTimer()

                        if (isLive && player?.playbackState == Player.STATE_READY)
                            joinAndStopTimer()
                    }
                }
            }
        }, 100)
    }

    /**
     * The timer stops either way. A join is fired only if the view has started and has not yet
     * joined, so repeated ticks cannot fire a second join.
     */
    private fun joinAndStopTimer() {
        if (getFlags().isStarted && !getFlags().isJoined) {
            fireJoin()
            YouboraLog.debug("Detected join time at playhead: $playhead")
            joinTimer?.stop()
        } else
            joinTimer?.stop()
    }

    /**
     * Also called through fireStop, so a new view measures its join from a playhead of 0.
     */
    private fun reset() {
        startPlayhead = 0.0
        lastPosition = 0.0
        playerAnalyticsListener?.reset()
    }

    /**
     * The three getters that follow prefer the analytics listener and fall back to the base class
     * when it is missing or gives null.
     */
    override fun getUrlToParse(): String? {
        return playerAnalyticsListener?.urlToParse ?: super.getUrlToParse()
    }

    override fun getVideoCodec(): String? {
        return playerAnalyticsListener?.videoCodec ?: super.getVideoCodec()
    }

    override fun getAudioCodec(): String? {
        return playerAnalyticsListener?.audioCodec ?: super.getAudioCodec()
    }

    // Unused Overriden Listeners
    override fun onEvents(player: Player, events: Player.Events) {}
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}
    override fun onIsLoadingChanged(isLoading: Boolean) {}
    /**
     * This overload is left empty; discontinuities are handled by the three-argument version
     * above.
     */
    override fun onPositionDiscontinuity(reason: Int) {}
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
    override fun onSeekProcessed() {}
    @Deprecated("Deprecated in Java")
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    override fun onMetadata(metadata: Metadata) {}
    override fun onIsPlayingChanged(isPlaying: Boolean) {}
    override fun onTracksChanged(tracks: Tracks) {}
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { }
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}
    override fun onAudioSessionIdChanged(audioSessionId: Int) {}
    override fun onVolumeChanged(volume: Float) {}
    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}
    override fun onVideoSizeChanged(videoSize: VideoSize) {}
    override fun onSurfaceSizeChanged(width: Int, height: Int) {}
    override fun onRenderedFirstFrame() {}
    @Deprecated("Deprecated in Java")
    override fun onCues(cues: MutableList<Cue>) {}
    override fun onCues(cueGroup: CueGroup) {}
    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}
    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}
    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}
    override fun onPlayerErrorChanged(error: PlaybackException?) {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}
    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}
}
