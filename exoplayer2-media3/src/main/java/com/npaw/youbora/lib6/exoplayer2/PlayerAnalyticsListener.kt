/*
 * Collects playback figures from media3 AnalyticsListener callbacks for an Exoplayer2Adapter.
 * Audio sink errors are forwarded straight to the adapter's fireError. Dropped frames, loaded
 * bytes, the bandwidth estimate, the last load URI and the audio and video codecs are kept in
 * fields that others can read but only this class writes. reset returns every field to its initial
 * value.
 */
package com.npaw.youbora.lib6.exoplayer2

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData

open class PlayerAnalyticsListener(private val adapter: Exoplayer2Adapter) : AnalyticsListener {

    /**
     * -1 means no dropped-frame report since creation or the last reset; e.g. reports of 3 then 2
     * give 5.
     */
    var droppedFrames: Int = -1
        private set
    var totalBytesAccumulated: Long = 0
        private set
    var bitrateEstimate: Long = 0
        private set
    var urlToParse: String? = null
        private set
    var videoCodec: String? = null
        private set
    var audioCodec: String? = null
        private set

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
        // The class name of the exception's cause, or null when there is none, is passed with the
        // exception message.
        adapter.fireError(audioSinkError.cause?.javaClass?.name, audioSinkError.message)
    }

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        // Counts from each callback are added to the running value, summed from 0 on the first
        // report since the field stays -1 until then.
        this.droppedFrames = this.droppedFrames.coerceAtLeast(0) + droppedFrames
    }

    override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
        // Loaded bytes are summed across estimates, e.g. 500 then 300 give 800, while only the
        // latest bitrate estimate is kept.
        totalBytesAccumulated += totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onLoadStarted(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        // Overwritten on every load start of any kind, so it holds the URI of the most recent
        // load.
        urlToParse = loadEventInfo.uri.toString()
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        // Format.codecs may be null, in which case the stored codec becomes null too.
        audioCodec = format.codecs
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        videoCodec = format.codecs
    }

    /**
     * droppedFrames goes back to -1 so the next report is again summed from 0.
     */
    fun reset() {
        droppedFrames = -1
        totalBytesAccumulated = 0L
        bitrateEstimate = 0L
        urlToParse = null
        videoCodec = null
        audioCodec = null
    }
}
