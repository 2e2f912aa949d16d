/*
 * Collects playback statistics from a Media3 player's analytics callbacks for a Media3Adapter, and
 * passes audio sink errors and one audio-enabled condition on to that adapter. A few callbacks
 * write the public, privately set properties: dropped frames, loaded bytes, the bitrate estimate,
 * the URI of the last started load, and the audio and video codec strings. Anyone holding the
 * listener can read these values, and reset() puts them back to their starting values. onEvents
 * looks at each batch of player events and, once the adapter reports the playback as joined, asks
 * it to skip the next buffer when audio gets enabled. Most of the remaining overrides have empty
 * bodies, so those events have no effect here.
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
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

import com.npaw.youbora.lib6.YouboraLog

import java.io.IOException

/**
 * Marking the class with UnstableApi lets it implement Media3's unstable analytics interface, and
 * it passes the same opt-in requirement on to code that uses this class.
 */
@UnstableApi
open class PlayerAnalyticsListener(private val adapter: Media3Adapter) : AnalyticsListener {

    /**
     * -1 until the first report, and reset() puts it back to -1. Reports are summed from 0.
     */
    var droppedFrames : Int = -1
        /**
         * Only onDroppedVideoFrames and reset write this value, so it stays -1 while no
         * dropped-frame report has arrived.
         */
        private set
    /**
     * Running total of totalBytesLoaded over every bandwidth estimate since construction or the
     * last reset; reports of 500000 and then 300000 bytes give 800000.
     */
    var totalBytesAccumulated : Long = 0L
        private set
    /**
     * Holds only the latest estimate, because each report overwrites it and nothing averages it;
     * it is 0 before the first report.
     */
    var bitrateEstimate : Long = 0L
        private set
    /**
     * URI of whichever load started most recently, overwritten on every three-argument
     * onLoadStarted call; it is null until the first one and after reset.
     */
    var urlToParse : String? = null
        private set
    /**
     * Copied from Format.codecs on each video input format change, so it can become null again
     * when a format carries no codecs string.
     */
    var videoCodec : String? = null
        private set
    /**
     * Same rule as videoCodec, set from audio input format changes.
     */
    var audioCodec : String? = null
        private set

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: java.lang.Exception) {
        // The first argument is the class name of the exception's cause, not of the exception
        // itself, so it is null when there is no cause; the message may also be null.
        adapter.fireError(audioSinkError.cause?.javaClass?.name, audioSinkError.message)
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        // coerceAtLeast(0) keeps the -1 sentinel out of the sum. From -1, a report of 3 gives 0 +
        // 3 = 3, and a later report of 2 gives 5.
        this.droppedFrames = this.droppedFrames.coerceAtLeast(0) + droppedFrames
    }

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        // totalLoadTimeMs is ignored, so load time is not tracked alongside the byte total.
        this.totalBytesAccumulated += totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        // Only this three-argument overload records the URI, and the overload with retryCount
        // below leaves urlToParse untouched.
        this.urlToParse = loadEventInfo.uri.toString()
    }

    /**
     * An empty body, so a load reported through this signature does not change urlToParse.
     */
    override fun onLoadStarted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, retryCount: Int) {
        //NOT USED
    }

    override fun onAudioInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        // decoderReuseEvaluation is ignored, and only the codecs string of the new format is kept.
        this.audioCodec = format.codecs
    }

    override fun onVideoInputFormatChanged(eventTime: AnalyticsListener.EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {
        this.videoCodec = format.codecs
    }

    /**
     * Runs once per batch of events the player delivers, and onAudioEnabled below is empty, so
     * this is the only place where audio being enabled has an effect. Before the adapter's join
     * flag is set, the event is ignored.
     */
    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        // Once the playback has joined, an audio renderer being enabled
        // makes the adapter skip the next buffer inside the time period
        if (events.contains(AnalyticsListener.EVENT_AUDIO_ENABLED) && adapter.flags.isJoined){
            YouboraLog.debug("onEvents: EVENT_AUDIO_ENABLED")
            adapter.skipNextBufferInsideTimePeriod()
        }
    }

    /**
     * Restores each property to the value it was declared with, including the -1 sentinel for
     * droppedFrames, so readers can tell "nothing reported yet" apart from zero frames. It does
     * not call the adapter.
     */
    fun reset(){
        this.droppedFrames = -1
        this.totalBytesAccumulated = 0L
        this.bitrateEstimate = 0L
        this.urlToParse = null
        this.videoCodec = null
        this.audioCodec = null
    }

    /**
     * From here to the end, every override has an empty body, so these events reach the listener
     * and are dropped.
     */
    override fun onAudioAttributesChanged(eventTime: AnalyticsListener.EventTime, audioAttributes: AudioAttributes) {
        //NOT USED
    }

    /**
     * Codec errors are not forwarded, unlike audio sink errors, which onAudioSinkError passes to
     * adapter.fireError.
     */
    override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: java.lang.Exception) {
        //NOT USED
    }

    override fun onAudioDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        //NOT USED
    }

    override fun onAudioDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        //NOT USED
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        //NOT USED
    }

    /**
     * Audio being enabled is acted on through the event batch in onEvents rather than here.
     */
    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        //NOT USED
    }

    override fun onAudioPositionAdvancing(eventTime: AnalyticsListener.EventTime, playoutStartSystemTimeMs: Long) {
        //NOT USED
    }

    override fun onAudioSessionIdChanged(eventTime: AnalyticsListener.EventTime, audioSessionId: Int) {
        //NOT USED
    }

    override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
        //NOT USED
    }

    override fun onAvailableCommandsChanged(eventTime: AnalyticsListener.EventTime, availableCommands: Player.Commands) {
        //NOT USED
    }

    override fun onCues(eventTime: AnalyticsListener.EventTime, cueGroup: CueGroup) {
        //NOT USED
    }

    override fun onDeviceInfoChanged(eventTime: AnalyticsListener.EventTime, deviceInfo: DeviceInfo) {
        //NOT USED
    }

    override fun onDeviceVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Int, muted: Boolean) {
        //NOT USED
    }

    override fun onDownstreamFormatChanged(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        //NOT USED
    }

    override fun onDrmKeysLoaded(eventTime: AnalyticsListener.EventTime) {
        //NOT USED
    }

    override fun onDrmKeysRemoved(eventTime: AnalyticsListener.EventTime) {
        //NOT USED
    }

    override fun onDrmKeysRestored(eventTime: AnalyticsListener.EventTime) {
        //NOT USED
    }

    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime, state: Int) {
        //NOT USED
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: java.lang.Exception) {
        //NOT USED
    }

    override fun onDrmSessionReleased(eventTime: AnalyticsListener.EventTime) {
        //NOT USED
    }

    override fun onIsLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        //NOT USED
    }

    override fun onIsPlayingChanged(eventTime: AnalyticsListener.EventTime, isPlaying: Boolean) {
        //NOT USED
    }

    /**
     * Cancelled, completed and failed loads do not touch urlToParse, so it keeps the URI from the
     * last load that started.
     */
    override fun onLoadCanceled(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        //NOT USED
    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        //NOT USED
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        //NOT USED
    }

    override fun onMaxSeekToPreviousPositionChanged(eventTime: AnalyticsListener.EventTime, maxSeekToPreviousPositionMs: Long) {
        //NOT USED
    }

    override fun onMediaItemTransition(eventTime: AnalyticsListener.EventTime, mediaItem: MediaItem?, reason: Int) {
        //NOT USED
    }

    override fun onMediaMetadataChanged(eventTime: AnalyticsListener.EventTime, mediaMetadata: MediaMetadata) {
        //NOT USED
    }

    override fun onMetadata(eventTime: AnalyticsListener.EventTime, metadata: Metadata) {
        //NOT USED
    }

    override fun onPlayWhenReadyChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, reason: Int) {
        //NOT USED
    }

    override fun onPlaybackParametersChanged(eventTime: AnalyticsListener.EventTime, playbackParameters: PlaybackParameters) {
        //NOT USED
    }

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        //NOT USED
    }

    override fun onPlaybackSuppressionReasonChanged(eventTime: AnalyticsListener.EventTime, playbackSuppressionReason: Int) {
        //NOT USED
    }

    /**
     * Player errors are not reported to the adapter through this listener, so onAudioSinkError is
     * the only error path in this class.
     */
    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        //NOT USED
    }

    override fun onPlayerErrorChanged(eventTime: AnalyticsListener.EventTime, error: PlaybackException?) {
        //NOT USED
    }

    override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) {
        //NOT USED
    }

    override fun onPlaylistMetadataChanged(eventTime: AnalyticsListener.EventTime, playlistMetadata: MediaMetadata) {
        //NOT USED
    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        //NOT USED
    }

    /**
     * The first rendered frame is not used to mark any state in the adapter from this class.
     */
    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        //NOT USED
    }

    override fun onRepeatModeChanged(eventTime: AnalyticsListener.EventTime, repeatMode: Int) {
        //NOT USED
    }

    override fun onSeekBackIncrementChanged(eventTime: AnalyticsListener.EventTime, seekBackIncrementMs: Long) {
        //NOT USED
    }

    override fun onSeekForwardIncrementChanged(eventTime: AnalyticsListener.EventTime, seekForwardIncrementMs: Long) {
        //NOT USED
    }

    override fun onTrackSelectionParametersChanged(eventTime: AnalyticsListener.EventTime, trackSelectionParameters: TrackSelectionParameters) {
        //NOT USED
    }

    override fun onShuffleModeChanged(eventTime: AnalyticsListener.EventTime, shuffleModeEnabled: Boolean) {
        //NOT USED
    }

    override fun onSkipSilenceEnabledChanged(eventTime: AnalyticsListener.EventTime, skipSilenceEnabled: Boolean) {
        //NOT USED
    }

    override fun onSurfaceSizeChanged(eventTime: AnalyticsListener.EventTime, width: Int, height: Int) {
        //NOT USED
    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {
        //NOT USED
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
        //NOT USED
    }

    override fun onUpstreamDiscarded(eventTime: AnalyticsListener.EventTime, mediaLoadData: MediaLoadData) {
        //NOT USED
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: java.lang.Exception) {
        //NOT USED
    }

    override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime, decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {
        //NOT USED
    }

    override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
        //NOT USED
    }

    override fun onVideoDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        //NOT USED
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        //NOT USED
    }

    override fun onVideoFrameProcessingOffset(eventTime: AnalyticsListener.EventTime, totalProcessingOffsetUs: Long, frameCount: Int) {
        //NOT USED
    }

    override fun onVideoSizeChanged(eventTime: AnalyticsListener.EventTime, videoSize: VideoSize) {
        //NOT USED
    }

    override fun onVolumeChanged(eventTime: AnalyticsListener.EventTime, volume: Float) {
        //NOT USED
    }

    /**
     * Second onAudioDecoderInitialized signature, without the initialization timestamp; it is
     * empty like the first.
     */
    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long
    ) {
        //NOT USED
    }

    /**
     * Second onCues signature, taking a plain list of cues instead of a CueGroup; it is empty like
     * the first.
     */
    override fun onCues(eventTime: AnalyticsListener.EventTime, cues: List<Cue>) {
        //NOT USED
    }

    /**
     * The onDrmSessionAcquired form without a state argument, also empty.
     */
    override fun onDrmSessionAcquired(eventTime: AnalyticsListener.EventTime) {
        //NOT USED
    }

    /**
     * The onLoadingChanged, onPlayerStateChanged, onPositionDiscontinuity and onSeekStarted forms
     * that follow are empty too, so seeks and state changes update none of the properties above.
     */
    override fun onLoadingChanged(eventTime: AnalyticsListener.EventTime, isLoading: Boolean) {
        //NOT USED
    }

    override fun onPlayerStateChanged(eventTime: AnalyticsListener.EventTime, playWhenReady: Boolean, playbackState: Int) {
        //NOT USED
    }

    override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime, reason: Int) {
        //NOT USED
    }

    override fun onSeekStarted(eventTime: AnalyticsListener.EventTime) {
        //NOT USED
    }

    /**
     * Second onVideoDecoderInitialized signature, without the initialization timestamp; it is
     * empty.
     */
    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializationDurationMs: Long
    ) {
        //NOT USED
    }

    /**
     * The onVideoSizeChanged form with separate width, height, rotation and pixel ratio arguments;
     * it is empty like the VideoSize form.
     */
    override fun onVideoSizeChanged(
        eventTime: AnalyticsListener.EventTime,
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        //NOT USED
    }

    /**
     * Creating or releasing the audio track does not count as audio being enabled for the
     * skip-buffer logic in onEvents.
     */
    override fun onAudioTrackInitialized(
        eventTime: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig
    ) {
        // Not used
    }

    override fun onAudioTrackReleased(
        eventTime: AnalyticsListener.EventTime,
        audioTrackConfig: AudioSink.AudioTrackConfig
    ) {
        // Not used
    }

    /**
     * Changes in renderer readiness are ignored, so nothing here feeds buffering state to the
     * adapter.
     */
    override fun onRendererReadyChanged(
        eventTime: AnalyticsListener.EventTime,
        rendererIndex: Int,
        rendererTrackType: Int,
        isRendererReady: Boolean
    ) {
        // Not used
    }
}
