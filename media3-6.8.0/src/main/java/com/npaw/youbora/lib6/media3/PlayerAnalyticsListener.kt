/*
 * Collects playback statistics from a Media3 ExoPlayer analytics listener and keeps them in
 * properties that anyone can read but only this class can write. The player calls the overridden
 * callbacks. A few of them record dropped frames, loaded bytes, the bitrate estimate, the last
 * load URI and the audio and video codec strings, and the rest have empty bodies. Two callbacks
 * act on the adapter directly: an audio sink error goes to fireError, and audio being enabled
 * after join makes the adapter skip its next buffer inside a time period. Calling reset puts every
 * stored value back to its start value, so figures gathered before the call do not carry over.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

import com.npaw.youbora.lib6.YouboraLog

import java.io.IOException

/**
 * Reads new reports from the player and passes the data to the [Media3Adapter]
 */
open class PlayerAnalyticsListener(private val adapter: Media3Adapter) : AnalyticsListener {

    /**
     * -1 until the first report, and reset puts it back there. onDroppedVideoFrames adds each
     * reported count to it, summed from 0.
     */
    var droppedFrames = -1
        /**
         * The private setters mean only the callbacks below and reset can change these six values;
         * other code can only read them.
         */
        private set
    /**
     * Sum of totalBytesLoaded over every onBandwidthEstimate since the last reset, starting from
     * 0.
     */
    var totalBytesAccumulated = 0L
        private set
    /**
     * Holds only the newest estimate and is overwritten on each call, unlike
     * totalBytesAccumulated, which adds up.
     */
    var bitrateEstimate = 0L
        private set
    /**
     * URI string of the most recent load to start, for any kind of load; null until the first load
     * or after reset.
     */
    var urlToParse: String? = null
        private set
    /**
     * Codecs string of the latest video input format; null before any format arrives, after reset,
     * or when the format carries no codecs string.
     */
    var videoCodec: String? = null
        private set
    /**
     * Codecs string of the latest audio input format, with the same null cases as videoCodec.
     */
    var audioCodec: String? = null
        private set

    /**
     * The only callback here that reports an error to the adapter. Codec, DRM, load and player
     * errors are left empty below.
     */
    override fun onAudioSinkError(
        eventTime: AnalyticsListener.EventTime,
        audioSinkError: Exception
    ) {
        // Passes the class name of the wrapped cause and the exception's own message. When there
        // is no cause, the safe-call chain stops and the first argument is null, and the message
        // may be null as well.
        adapter.fireError(audioSinkError.cause?.javaClass?.name, audioSinkError.message)
    }

    /**
     * Only the frame count is used; elapsedMs is ignored.
     */
    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        // coerceAtLeast(0) turns the -1 start value into 0 before adding. For example, -1 followed
        // by a report of 5 gives 5, not 4, and a later report of 3 then gives 8.
        this.droppedFrames = this.droppedFrames.coerceAtLeast(0) + droppedFrames
    }

    /**
     * totalLoadTimeMs is ignored. Bytes are summed and the bitrate is replaced.
     */
    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // Reports add up: 2000 bytes and then 3000 bytes leave 5000 here until reset.
        this.totalBytesAccumulated += totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        // Overwritten at every load start, so after several loads only the last one begun remains.
        // Completion, cancel or error leave it unchanged.
        this.urlToParse = loadEventInfo.uri.toString()
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Set by this three-argument overload only. The two-argument overload further down leaves
        // audioCodec alone.
        audioCodec = format.codecs
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Set by this three-argument overload only. The two-argument overload further down leaves
        // videoCodec alone.
        videoCodec = format.codecs
    }

    /**
     * Runs once per batch of events. The skip is requested only when the batch contains
     * EVENT_AUDIO_ENABLED and the adapter flags say the view has joined, so audio enabled before
     * join does not touch buffer handling.
     */
    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        if (events.contains(AnalyticsListener.EVENT_AUDIO_ENABLED) && adapter.flags.isJoined) {
            YouboraLog.debug("onEvents: EVENT_AUDIO_ENABLED")
            adapter.skipNextBufferInsideTimePeriod()
        }
    }

    /**
     * Returns all six values to their start values. droppedFrames goes back to -1 rather than 0,
     * so the next dropped-frames report again starts counting from 0.
     */
    fun reset() {
        droppedFrames = -1
        totalBytesAccumulated = 0L
        bitrateEstimate = 0L
        urlToParse = null
        videoCodec = null
        audioCodec = null
    }

    // region NOT USED
    override fun onAudioAttributesChanged(
        eventTime: AnalyticsListener.EventTime,
        audioAttributes: AudioAttributes
    ) {
        // Not used
    }

    /**
     * Left empty, so a codec error sends nothing to the adapter. Only onAudioSinkError calls
     * fireError in this class.
     */
    override fun onAudioCodecError(
        eventTime: AnalyticsListener.EventTime,
        audioCodecError: Exception
    ) {
        // Not used
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Not used
    }

    override fun onAudioDecoderReleased(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String
    ) {
        // Not used
    }

    override fun onAudioDisabled(
        eventTime: AnalyticsListener.EventTime,
        decoderCounters: DecoderCounters
    ) {
        // Not used
    }

    /**
     * Empty: audio being enabled is acted on in onEvents through EVENT_AUDIO_ENABLED instead.
     */
    override fun onAudioEnabled(
        eventTime: AnalyticsListener.EventTime,
        decoderCounters: DecoderCounters
    ) {
        // Not used
    }

    override fun onAudioPositionAdvancing(
        eventTime: AnalyticsListener.EventTime,
        playoutStartSystemTimeMs: Long
    ) {
        // Not used
    }

    override fun onAudioSessionIdChanged(
        eventTime: AnalyticsListener.EventTime,
        audioSessionId: Int
    ) {
        // Not used
    }

    override fun onAudioUnderrun(
        eventTime: AnalyticsListener.EventTime,
        bufferSize: Int,
        bufferSizeMs: Long,
        elapsedSinceLastFeedMs: Long
    ) {
        // Not used
    }

    override fun onAvailableCommandsChanged(
        eventTime: AnalyticsListener.EventTime,
        availableCommands: Player.Commands
    ) {
        // Not used
    }

    override fun onCues(eventTime: AnalyticsListener.EventTime, cueGroup: CueGroup) {
        // Not used
    }

    override fun onDeviceInfoChanged(
        eventTime: AnalyticsListener.EventTime,
        deviceInfo: DeviceInfo
    ) {
        // Not used
    }

    override fun onDeviceVolumeChanged(
        eventTime: AnalyticsListener.EventTime,
        volume: Int,
        muted: Boolean
    ) {
        // Not used
    }

    /**
     * Format changes seen here are not recorded. The codec strings come only from the input-format
     * callbacks above.
     */
    override fun onDownstreamFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        mediaLoadData: MediaLoadData
    ) {
        // Not used
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
        // Not used
    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime) {
        // Not used
    }

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {
        // Not used
    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {
        // Not used
    }

    /**
     * Empty, so DRM errors are not passed to fireError by this listener.
     */
    override fun onDrmSessionManagerError(
        eventTime: AnalyticsListener.EventTime,
        error: Exception
    ) {
        // Not used
    }

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime) {
        // Not used
    }

    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        // Not used
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        // Not used
    }

    override fun onLoadCanceled(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        // Not used
    }

    /**
     * Like onLoadCanceled and onLoadError, this leaves urlToParse as set by onLoadStarted.
     */
    override fun onLoadCompleted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData
    ) {
        // Not used
    }

    /**
     * A failed or cancelled load does not clear urlToParse or report an error. Its URI stays
     * stored until another load starts or reset runs.
     */
    override fun onLoadError(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        // Not used
    }

    override fun onMaxSeekToPreviousPositionChanged(
        eventTime: AnalyticsListener.EventTime,
        maxSeekToPreviousPositionMs: Long
    ) {
        // Not used
    }

    override fun onMediaItemTransition(
        eventTime: AnalyticsListener.EventTime,
        mediaItem: MediaItem?,
        @Player.MediaItemTransitionReason reason: Int
    ) {
        // Not used
    }

    override fun onMediaMetadataChanged(
        eventTime: AnalyticsListener.EventTime,
        mediaMetadata: MediaMetadata
    ) {
        // Not used
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        // Not used
    }

    override fun onPlayWhenReadyChanged(
        eventTime: AnalyticsListener.EventTime,
        playWhenReady: Boolean,
        reason: Int
    ) {
        // Not used
    }

    override fun onPlaybackParametersChanged(
        eventTime: AnalyticsListener.EventTime,
        playbackParameters: PlaybackParameters
    ) {
        // Not used
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        // Not used
    }

    override fun onPlaybackSuppressionReasonChanged(
        eventTime: AnalyticsListener.EventTime,
        playbackSuppressionReason: Int
    ) {
        // Not used
    }

    /**
     * Empty: playback errors are not forwarded to the adapter from this listener, and neither are
     * changes in onPlayerErrorChanged.
     */
    override fun onPlayerError(
        eventTime: AnalyticsListener.EventTime,
        error: PlaybackException
    ) {
        // Not used
    }

    override fun onPlayerErrorChanged(
        eventTime: AnalyticsListener.EventTime,
        error: PlaybackException?
    ) {
        // Not used
    }

    override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
        // Not used
    }

    override fun onPlaylistMetadataChanged(
        eventTime: AnalyticsListener.EventTime,
        playlistMetadata: MediaMetadata
    ) {
        // Not used
    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Not used
    }

    /**
     * The first rendered frame changes no stored value and calls nothing on the adapter.
     */
    override fun onRenderedFirstFrame(
        eventTime: AnalyticsListener.EventTime,
        output: Any,
        renderTimeMs: Long
    ) {
        // Not used
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime, repeatMode: Int) {
        // Not used
    }

    override fun onSeekBackIncrementChanged(
        eventTime: AnalyticsListener.EventTime,
        seekBackIncrementMs: Long
    ) {
        // Not used
    }

    override fun onSeekForwardIncrementChanged(
        eventTime: AnalyticsListener.EventTime,
        seekForwardIncrementMs: Long
    ) {
        // Not used
    }

    override fun onTrackSelectionParametersChanged(
        eventTime: AnalyticsListener.EventTime,
        trackSelectionParameters: TrackSelectionParameters
    ) {
        // Not used
    }

    override fun onShuffleModeChanged(
        eventTime: AnalyticsListener.EventTime,
        shuffleModeEnabled: Boolean
    ) {
        // Not used
    }

    override fun onSkipSilenceEnabledChanged(
        eventTime: AnalyticsListener.EventTime,
        skipSilenceEnabled: Boolean
    ) {
        // Not used
    }

    override fun onSurfaceSizeChanged(
        eventTime: AnalyticsListener.EventTime,
        width: Int,
        height: Int
    ) {
        // Not used
    }

    override fun onTimelineChanged(
        eventTime: AnalyticsListener.EventTime,
        @Player.TimelineChangeReason reason: Int
    ) {
        // Not used
    }

    /**
     * Track changes do not update videoCodec or audioCodec. Those come only from the input-format
     * callbacks.
     */
    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
        // Not used
    }

    override fun onUpstreamDiscarded(
        eventTime: AnalyticsListener.EventTime,
        mediaLoadData: MediaLoadData
    ) {
        // Not used
    }

    override fun onVideoCodecError(
        eventTime: AnalyticsListener.EventTime,
        videoCodecError: Exception
    ) {
        // Not used
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Not used
    }

    override fun onVideoDecoderReleased(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String
    ) {
        // Not used
    }

    /**
     * Disabling video resets nothing. droppedFrames keeps its sum until reset is called.
     */
    override fun onVideoDisabled(
        eventTime: AnalyticsListener.EventTime,
        decoderCounters: DecoderCounters
    ) {
        // Not used
    }

    /**
     * Empty: unlike audio, video being enabled triggers nothing in onEvents.
     */
    override fun onVideoEnabled(
        eventTime: AnalyticsListener.EventTime,
        decoderCounters: DecoderCounters
    ) {
        // Not used
    }

    override fun onVideoFrameProcessingOffset(
        eventTime: AnalyticsListener.EventTime,
        totalProcessingOffsetUs: Long,
        frameCount: Int
    ) {
        // Not used
    }

    /**
     * Video dimensions are not stored. This onVideoSizeChanged and the five-argument one at the
     * end are both empty.
     */
    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        // Not used
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
        // Not used
    }

    /**
     * Empty, like the four-argument onAudioDecoderInitialized above. Decoder names and init times
     * are not kept.
     */
    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long
    ) {
        // Not used
    }

    /**
     * Empty: this two-argument overload does not update audioCodec. Only the overload that also
     * takes decoderReuseEvaluation records it.
     */
    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format
    ) {
        // Not used
    }

    /**
     * Cue lists are ignored here, as are cue groups in the other onCues overload.
     */
    override fun onCues(eventTime: AnalyticsListener.EventTime, cues: MutableList<Cue>) {
        // Not used
    }

    override fun onDecoderDisabled(
        eventTime: AnalyticsListener.EventTime,
        trackType: Int,
        decoderCounters: DecoderCounters
    ) {
        // Not used
    }

    override fun onDecoderEnabled(
        eventTime: AnalyticsListener.EventTime,
        trackType: Int,
        decoderCounters: DecoderCounters
    ) {
        // Not used
    }

    /**
     * Empty for every trackType, so decoder initialization is not reported, whether it is audio or
     * video.
     */
    override fun onDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        trackType: Int,
        decoderName: String,
        initializationDurationMs: Long
    ) {
        // Not used
    }

    /**
     * Empty for every trackType: codec strings are taken only from onAudioInputFormatChanged and
     * onVideoInputFormatChanged with three arguments.
     */
    override fun onDecoderInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        trackType: Int,
        format: Format
    ) {
        // Not used
    }

    /**
     * Empty, like the overload that also takes a state value.
     */
    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime) {
        // Not used
    }

    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        // Not used
    }

    /**
     * Empty: state and playWhenReady changes do not reach the adapter through this listener.
     */
    override fun onPlayerStateChanged(
        eventTime: AnalyticsListener.EventTime,
        playWhenReady: Boolean,
        playbackState: Int
    ) {
        // Not used
    }

    override fun onPositionDiscontinuity(
        eventTime: AnalyticsListener.EventTime,
        reason: Int
    ) {
        // Not used
    }

    /**
     * Empty, like onSeekStarted: seeks change no stored value here.
     */
    override fun onSeekProcessed(eventTime: AnalyticsListener.EventTime) {
        // Not used
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
        // Not used
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long
    ) {
        // Not used
    }

    /**
     * Empty: this two-argument overload does not update videoCodec. Only the overload that also
     * takes decoderReuseEvaluation records it.
     */
    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format
    ) {
        // Not used
    }

    /**
     * Empty: width, height, rotation and pixel ratio are not stored. Video size is not kept
     * anywhere in this class.
     */
    override fun onVideoSizeChanged(
        eventTime: AnalyticsListener.EventTime,
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        // Not used
    }
    // endregion
}
