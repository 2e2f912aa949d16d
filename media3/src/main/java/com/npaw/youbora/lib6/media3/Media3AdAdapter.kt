/*
 * Reports the lifecycle of an ad played on a Media3 ExoPlayer to the AdAdapter base, by listening
 * to the player and turning its callbacks into start, join, buffer, pause, resume, quartile, stop
 * and error events. Playback-state changes, play-when-ready changes and position jumps drive the
 * event calls, while two polling timers detect join time and quartile progress from the playhead.
 * Playhead, start position, current item index and quartile flags are shared between the callbacks
 * and the timers, and fireStop clears them for the next ad. Player errors are classified by their
 * cause and enriched with JSON metadata before being sent as fatal or non-fatal errors. Listeners
 * and timers are created at construction and must be torn down through unregisterListeners.
 */
package com.npaw.youbora.lib6.media3

import android.media.MediaCodec
import android.media.MediaDrm
import android.os.Build
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.Format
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
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ExoTimeoutException
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.AdAdapter
import org.json.JSONObject

open class Media3AdAdapter(player: ExoPlayer) : AdAdapter<ExoPlayer>(player), Player.Listener {

    /**
     * Item index recorded at the last fireStart; onPositionDiscontinuity compares against it to
     * decide whether the previous ad view must be stopped first.
     */
    private var currentWindowIndex = 0
    /**
     * Playhead in seconds captured right after a discontinuity's fireStart; the join timer fires
     * join only once the playhead moves past it.
     */
    private var startPlayhead = 0.0
    /**
     * Last known playhead in seconds, kept so getPlayhead still answers when the player is gone;
     * reset sets it back to 0.
     */
    private var lastPosition = 0.0
    /**
     * Created in registerListeners but started only by onPositionDiscontinuity; null after
     * unregisterListeners.
     */
    private var joinTimer: Timer? = null
    private var quartileTimer: Timer? = null
    /**
     * Guards quartiles 1 and 2 so each fires once per view; quartile 3 needs no flag because
     * firing it stops the timer.
     */
    private var isFirstQuartileFired = false
    private var isSecondQuartileFired = false

    /* Error metadata variables */
    private var classError: String? = null
    /**
     * Set by onPlayerError and possibly rewritten by a cause-specific handler before the error is
     * fired.
     */
    private var errorMessage: String? = null
    /**
     * Shared by onPlayerError and the cause-specific handlers below, which add keys to it before
     * it is serialized into the fired error.
     */
    private var errorCodeMetadata: JSONObject? = null

    /**
     * Attaches the listener and builds the timers as soon as the adapter exists, so no player
     * callback is missed.
     */
    init {
        registerListeners()
    }

    /**
     * The timers are only built here, not started; fireStart and onPositionDiscontinuity start
     * them.
     */
    override fun registerListeners() {
        super.registerListeners()
        addListenersToPlayer()

        joinTimer = createJoinTimer()
        quartileTimer = createQuartileTimer()
    }

    /**
     * Detaches from the player before stopping and dropping the timers, so no callback can restart
     * a timer that is being discarded; the base teardown runs last.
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
     * Null when no player is attached; callers treat null as a change of item.
     */
    open fun getCurrentWindowIndex(): Int? {
        return player?.currentMediaItemIndex
    }

    /**
     * Reads the static VERSION field of MediaLibraryInfo by reflection, passing null as the
     * receiver because the field is static, and prefixes it with "Media3-".
     */
    override fun getPlayerVersion(): String {
        val versionField = MediaLibraryInfo::class.java.getDeclaredField("VERSION")
        val version = versionField.get(null) as String
        return "Media3-$version"
    }

    /**
     * Converts the player's position from milliseconds to seconds, e.g. 12500 ms gives 12.5;
     * without a player the last stored value is returned.
     */
    override fun getPlayhead(): Double {
        player?.let {
            lastPosition = it.currentPosition / 1000.0
        }
        return lastPosition
    }

    /**
     * C.TIME_UNSET marks an unknown duration, so in that case, or with no player, the base class
     * value is used instead of a meaningless negative number.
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
        val format: Format? = player?.videoFormat
        return format?.bitrate?.toLong()
    }

    /**
     * Builds the rendition from the video format's width, height and bitrate; a missing bitrate is
     * passed as 0.0, and with no video format the result is null.
     */
    override fun getRendition(): String? {
        val format: Format? = player?.videoFormat
        return if (format != null) {
            val width = format.width
            val height = format.height
            val bitrate = getBitrate()
            YouboraUtil.buildRenditionString(width, height, bitrate?.toDouble() ?: 0.0)
        } else null
    }

    override fun getResource(): String? {
        return player?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    override fun getTitle(): String? {
        return player?.currentMediaItem?.mediaMetadata?.title?.toString()
    }

    override fun getVersion(): String {
        return "6.8.12-${this.playerName}"
    }

    override fun getPlayerName(): String {
        return "Media3"
    }

    /**
     * Each state is handled by one protected hook so subclasses can change the mapping; unknown
     * states only produce the debug line.
     */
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
     * The error class is the cause's class name and the message is the error code name followed by
     * the numeric code in parentheses; the message and a stack trace cut to its first 10000
     * characters go into the metadata JSON.
     */
    override fun onPlayerError(error: PlaybackException) {
        classError = error.cause?.javaClass?.name
        errorMessage = "${error.errorCodeName} (${error.errorCode})"

        errorCodeMetadata = JSONObject()
        errorCodeMetadata?.put("error.message", error.message)
        errorCodeMetadata?.put("error.trace", error.stackTraceToString().take(10000))

        // Branch order matters: InvalidResponseCodeException is a subclass of
        // HttpDataSourceException, so it must be tested first to get its own handler. Only that
        // case and BehindLiveWindowException are sent as non-fatal errors; every other cause, and
        // any non-ExoPlaybackException, is fatal.
        if (error is ExoPlaybackException) {
            when (val cause = error.cause) {
                is InvalidResponseCodeException -> invalidResponseCodeException(cause)
                is HttpDataSourceException -> httpDataSourceException(cause)
                is UnrecognizedInputFormatException -> unrecognizedInputFormatException(cause)
                is BehindLiveWindowException -> fireError(
                    classError,
                    errorMessage,
                    errorCodeMetadata.toString()
                )
                is MediaCodecRenderer.DecoderInitializationException -> mediaCodecRendererDecoderInitializationException(cause)
                is MediaCodecDecoderException -> mediaCodecDecoderException(cause)
                is MediaCodec.CryptoException -> mediaCodecCryptoException(cause)
                is ExoTimeoutException -> exoTimeoutException(error)
                else -> fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
            }
        } else {
            fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
        }

        YouboraLog.debug("onPlayerError: $error")
    }

    /**
     * Adds the codec name and diagnostic info when present, then fires a fatal error.
     */
    private fun mediaCodecDecoderException(specificException: MediaCodecDecoderException) {
        specificException.codecInfo?.let { errorCodeMetadata?.put("codecInfo", it) }
        specificException.diagnosticInfo?.let { errorCodeMetadata?.put("diagnosticInfo", it) }
        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Adds codec name, diagnostic info, MIME type and whether a secure decoder was required, then
     * fires a fatal error.
     */
    private fun mediaCodecRendererDecoderInitializationException(specificException: MediaCodecRenderer.DecoderInitializationException) {
        specificException.codecInfo?.let { errorCodeMetadata?.put("codecInfo", it) }
        specificException.diagnosticInfo?.let { errorCodeMetadata?.put("diagnosticInfo", it) }
        errorCodeMetadata?.put("mimeType", specificException.mimeType)
        errorCodeMetadata?.put("secureDecoderRequired", specificException.secureDecoderRequired)

        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Replaces the generic message with the matching MediaDrmErrorCodes entry name and the crypto
     * error code; with no matching entry the name part becomes "null".
     */
    private fun mediaCodecCryptoException(specificException: MediaCodec.CryptoException) {
        val errorEnumName = MediaDrmErrorCodes.values().firstOrNull {
            it.errorCode == specificException.errorCode
        }?.name
        errorMessage = "$errorEnumName (${specificException.errorCode})"

        // Only for insufficient output protection does the handler open a Widevine MediaDrm to
        // record the device's current HDCP level next to the error.
        if (specificException.errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
            try {
                // MediaDrm is unavailable below JELLY_BEAN_MR2, so the level then falls through to
                // HDCP_LEVEL_UNKNOWN.
                val mediaDrm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    MediaDrm(C.WIDEVINE_UUID)
                } else null
                val hdcpLevel =
                    if (mediaDrm == null) MediaDrm.HDCP_LEVEL_UNKNOWN
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // From P on the numeric level is read directly; if reading throws, the
                        // level falls back to unknown instead of losing the error.
                        runCatching { mediaDrm.connectedHdcpLevel }
                            .getOrDefault(MediaDrm.HDCP_LEVEL_UNKNOWN)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // Maps the legacy "hdcpLevel" property to the numeric HDCP levels of MediaDrm
                        when (mediaDrm.getPropertyString("hdcpLevel")) {
                            "Disconnected" -> MediaDrm.HDCP_NO_DIGITAL_OUTPUT
                            "HDCP-1.x" -> MediaDrm.HDCP_V1
                            "HDCP-2.0" -> MediaDrm.HDCP_V2
                            "HDCP-2.1" -> MediaDrm.HDCP_V2_1
                            "HDCP-2.2" -> MediaDrm.HDCP_V2_2
                            "HDCP-2.3" -> MediaDrm.HDCP_V2_3
                            "Unprotected" -> MediaDrm.HDCP_NONE
                            "HDCP-2" -> MediaDrm.HDCP_V2
                            else -> MediaDrm.HDCP_LEVEL_UNKNOWN
                        }
                    } else MediaDrm.HDCP_LEVEL_UNKNOWN
                // The MediaDrm instance is freed with close from P on and with release on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm?.close()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mediaDrm?.release()
                }
                // The level is added only if none of the steps above threw; any exception is
                // swallowed so the fatal error below is still fired.
                errorCodeMetadata?.put("hdcpLevel", hdcpLevel)
            } catch (e: Exception) {
            }
        }
        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Replaces the numeric code in the message with the timeout operation reported by the cause,
     * e.g. the code name followed by that operation in parentheses.
     */
    private fun exoTimeoutException(error: ExoPlaybackException) {
        val specificException = error.cause as? ExoTimeoutException
        errorMessage = "${error.errorCodeName} (${specificException?.timeoutOperation})"
        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Records the URI whose format could not be recognized and fires a fatal error.
     */
    private fun unrecognizedInputFormatException(specificException: UnrecognizedInputFormatException) {
        errorCodeMetadata?.put("uri", specificException.uri)
        fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Adds the HTTP response message when present and the response code, and reports the failure
     * as non-fatal.
     */
    private fun invalidResponseCodeException(specificException: InvalidResponseCodeException) {
        specificException.responseMessage?.let { errorCodeMetadata?.put("responseMessage", it) }
        errorCodeMetadata?.put("responseCode", specificException.responseCode)
        fireError(classError, errorMessage, errorCodeMetadata.toString())
    }

    /**
     * Records the failing URI and labels the stage (OPEN, READ or CLOSE) in which the HTTP failure
     * happened; each stage is reported as fatal.
     */
    private fun httpDataSourceException(specificException: HttpDataSourceException) {
        errorCodeMetadata?.put("dataSpec.uri", specificException.dataSpec.uri)
        when (specificException.type) {
            HttpDataSourceException.TYPE_OPEN -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "OPEN")
                fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
            }

            HttpDataSourceException.TYPE_READ -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "READ")
                fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
            }

            HttpDataSourceException.TYPE_CLOSE -> {
                errorCodeMetadata?.put("HttpDataSourceException.type", "CLOSE")
                fireFatalError(classError, errorMessage, errorCodeMetadata.toString())
            }
        }
    }

    /**
     * A jump to another media item ends the current view before a new one starts; a jump within
     * the same item only calls fireStart again. The join timer then waits for the playhead to move
     * past the new start position.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        YouboraLog.debug(
            "onPositionDiscontinuity: reason - $reason, " +
                    "oldPosition - ${oldPosition.positionMs}, " +
                    "newPosition - ${newPosition.positionMs}"
        )

        val windowIndex = getCurrentWindowIndex()
        if (windowIndex == null || windowIndex != currentWindowIndex) {
            fireStop()
        }
        fireStart()
        startPlayhead = playhead
        joinTimer?.start()
    }

    /**
     * fireStart runs before the buffer event so the buffer begins inside a started view.
     */
    protected open fun stateChangedBuffering() {
        fireStart()
        fireBufferBegin()
    }

    protected open fun stateChangedEnded() {
        fireStop()
    }

    protected open fun stateChangedIdle() {
        fireStop()
    }

    /**
     * Reaching READY both joins and ends the buffer, so the first ready state also serves as join
     * time.
     */
    protected open fun stateChangedReady() {
        fireJoin()
        fireBufferEnd()
    }

    /**
     * Maps the player's play-when-ready flag straight to resume and pause events, whatever the
     * reason for the change.
     */
    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int
    ) {
        if (playWhenReady) {
            fireResume()
        } else {
            firePause()
        }
        YouboraLog.debug("onPlayWhenReadyChanged: playWhenReady - $playWhenReady, reason - $reason")
    }

    /**
     * Stores the current item index for the next discontinuity check and starts quartile polling
     * before the base start logic runs.
     */
    override fun fireStart(params: Map<String, String>) {
        getCurrentWindowIndex()?.let { currentWindowIndex = it }
        quartileTimer?.start()
        super.fireStart(params)
    }

    /**
     * Clears the playhead and quartile state after the base stop, so the next ad starts from zero.
     */
    override fun fireStop(params: Map<String, String>) {
        super.fireStop(params)
        reset()
    }

    /**
     * On each tick compares the playhead with the position saved at the last discontinuity; the
     * first tick where it has moved past it fires join and stops the timer.
     */
    private fun createJoinTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                if (playhead > startPlayhead) {
                    fireJoin()
                    YouboraLog.debug("Detected join time at playhead: $playhead")
                    joinTimer?.stop()
                }
            }
        }, 100)
    }

    /**
     * Fires at most one quartile per tick, in order, and only once the duration is known. With a
     * 20 s duration quartile 1 fires after 5 s, 2 after 10 s and 3 after 15 s; if the playhead is
     * already past 15 s, the quartiles still come one per tick, 1 then 2 then 3.
     */
    private fun createQuartileTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                duration?.let {
                    if (playhead > it * 0.25 && !isFirstQuartileFired) {
                        fireQuartile(1)
                        isFirstQuartileFired = true
                    } else if (playhead > it * 0.5 && !isSecondQuartileFired) {
                        fireQuartile(2)
                        isSecondQuartileFired = true
                    } else if (playhead > it * 0.75) {
                        fireQuartile(3)
                        quartileTimer?.stop()
                    }
                }
            }
        }, 100)
    }

    /**
     * Called only from fireStop; the stored item index is not cleared, so the next fireStart
     * overwrites it.
     */
    private fun reset() {
        startPlayhead = 0.0
        lastPosition = 0.0
        isFirstQuartileFired = false
        isSecondQuartileFired = false
    }

    /**
     * This callback and the ones below have empty bodies, so those player changes produce no
     * events; only the callbacks above report to the base adapter.
     */
    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}

    override fun onAudioSessionIdChanged(audioSessionId: Int) {}

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}

    override fun onCues(cueGroup: CueGroup) {}

    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}

    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}

    override fun onEvents(player: Player, events: Player.Events) {}

    override fun onIsLoadingChanged(isLoading: Boolean) {}

    override fun onIsPlayingChanged(isPlaying: Boolean) {}

    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onMetadata(metadata: Metadata) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}

    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onRenderedFirstFrame() {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun onVolumeChanged(volume: Float) {}

    /**
     * onCues with a plain list, onLoadingChanged, onPlayerStateChanged and the single-argument
     * onPositionDiscontinuity are the older Media3 listener forms; they do nothing here, so state
     * and position changes are handled only once, by the newer overloads above.
     */
    override fun onCues(cues: List<Cue>) {}

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    override fun onPositionDiscontinuity(reason: Int) {}
}
