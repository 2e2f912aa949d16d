/*
 * Tracks a video view by turning player lifecycle calls into named events, each sent to
 * onEventListener with "videoTracking" as the tracking type and params built by a
 * VideoRequestBuilder. start sends the start event and starts a timer that sends ping events every
 * pingInterval ms, and stop sends the stop event, halts that timer and resets the builder. Seek,
 * buffer, ad-break and error handling read and update the flags and chronos inherited from
 * GenericTracking. get answers report keys after the parent lookup, usually preferring values set
 * in VideoOptions over values read from the extension.
 */
package com.npaw.youbora.lib.video

import com.npaw.youbora.lib.core.GenericTracking
import com.npaw.youbora.lib.utils.Log
import com.npaw.youbora.lib.utils.Timer
import com.npaw.youbora.lib.utils.extensions.formatMetrics
import com.npaw.youbora.lib.utils.extensions.toJson
import org.json.JSONObject

/**
 * This class is responsible for video tracking.
 */
open class VideoTracking(
    private val onEventListener: (eventCode: String?, params: MutableMap<String, String>, trackingType: String) -> Unit
) : GenericTracking(VideoOptions()) {

    internal var lastBytes = 0
    /**
     * Builds the param maps for every event sent here; stop resets it after sending the stop
     * event.
     */
    internal var builder: VideoRequestBuilder = VideoRequestBuilder(getterCallback)
    /**
     * Assigned in the init block, which runs after pingInterval is initialized, so the timer first
     * ticks every 5000 ms.
     */
    internal var pingTimer: Timer
    /**
     * Kept equal to the timer's interval by setPingTime.
     */
    internal var pingInterval: Long = 5000L

    /**
     * The cast is a plain `as`, so an extension that is not a VideoExtension throws
     * ClassCastException instead of giving null.
     */
    val videoExtension: VideoExtension<*>?
        get() = extension?.let { it as VideoExtension<*> }

    /**
     * Same plain cast; setOptions and setExtension here only store VideoOptions.
     */
    val videoOptions: VideoOptions
        get() = options as VideoOptions

    // -- Override methods

    override fun reset() {
        lastBytes = 0
    }

    override fun eventListener(
        event: String,
        params: MutableMap<String, String>,
        convert: Boolean
    ) {
        // The convert flag is passed to seekBegin as changeBuffer, so without it an ongoing
        // buffer is not turned into a seek.
        super.eventListener(event, params, convert)
        // The parent handles the event first; only these four names get extra handling here, and
        // "/infinity/video/event" is forwarded as is with built params.
        when (event) {
            "/infinity/video/seekBegin" -> seekBegin(convert, params)
            "/infinity/video/seek" -> seekEnd(params)
            "fatalError" -> videoError(params, true)
            "/infinity/video/event" -> {
                invokeVideoEventListener(event, params)
            }
        }
    }

    override fun start(params: MutableMap<String, String>) {
        // Start uses buildPingParams rather than buildParams, then starts the ping timer.
        onEventListener.invoke(
            "/infinity/video/start",
            builder.buildPingParams(params),
            "videoTracking"
        )
        pingTimer.start()
    }

    override fun error(params: MutableMap<String, String>) {
        videoError(params)
    }

    /**
     * Errors matched by shouldIgnoreError send nothing. Otherwise the error event is always sent,
     * and the view stops as follows: a fatal error stops it unless errorCode contains an
     * errorsNonFatal entry; a non-fatal error stops it only if errorCode contains an errorsFatal
     * entry. Example: errorCode "NET-404" with "404" in errorsFatal stops the view even when
     * reported as non-fatal.
     */
    internal fun videoError(params: MutableMap<String, String>, isFatal: Boolean = false) {
        if (shouldIgnoreError(params)) {
            return
        }
        onEventListener.invoke(
            "/infinity/video/error",
            builder.buildParams(params),
            "videoTracking"
        )

        var isNonFatalError = false
        if (isFatal) {
            for (errorNonFatal in videoOptions.errorsNonFatal) {
                // Matching is by substring, and a params map without "errorCode" never matches.
                if (params["errorCode"]?.contains(errorNonFatal) == true) {
                    isNonFatalError = true
                    break
                }
            }
            if (!isNonFatalError) {
                stop(params)
            }
        } else {
            for (errorFatal in videoOptions.errorsFatal) {
                if (params["errorCode"]?.contains(errorFatal) == true) {
                    stop(params)
                    break
                }
            }
        }
    }

    override fun join(params: MutableMap<String, String>) {
        invokeVideoEventListener("/infinity/video/joinTime", params)
    }

    override fun pause(params: MutableMap<String, String>) {
        invokeVideoEventListener("/infinity/video/pause", params)
    }

    override fun resume(params: MutableMap<String, String>) {
        invokeVideoEventListener("/infinity/video/resume", params)
    }

    override fun bufferBegin(params: MutableMap<String, String>) {
        invokeVideoEventListener("/infinity/video/bufferBegin", params)
    }

    override fun bufferEnd(params: MutableMap<String, String>) {
        invokeVideoEventListener("/infinity/video/bufferUnderrun", params)
    }

    /**
     * True when errorCode contains any errorsIgnore entry; a missing errorCode is never ignored.
     */
    internal fun shouldIgnoreError(params: MutableMap<String, String>): Boolean {
        for (errorToIgnore in videoOptions.errorsIgnore) {
            if (params["errorCode"]?.contains(errorToIgnore) == true) {
                return true
            }
        }
        return false
    }

    internal open fun adEventListener(event: String) {
        when (event) {
            "/infinity/video/adBreakStop" -> {
                adBreakStop()
            }
            "/infinity/video/adBreakStart" -> {
                adBreakStart()
            }
        }
    }

    /**
     * Runs only when joined and not already seeking. If a buffer is running and changeBuffer is
     * true, the buffer chrono is cloned into the seek chrono, so time already buffered counts as
     * seek time, and the buffer is cleared. With changeBuffer false it returns and sends nothing;
     * with no buffer the seek chrono starts fresh.
     */
    internal fun seekBegin(
        changeBuffer: Boolean = true,
        params: MutableMap<String, String> = mutableMapOf()
    ) {
        if (flags.isJoined && !flags.isSeeking) {
            if (flags.isBuffering) {
                if (changeBuffer) {
                    Log.notice("Converting current buffer to seek")
                    chronos.seek = chronos.buffer.clone()
                    chronos.buffer.reset()
                    flags.isBuffering = false
                } else {
                    return
                }
            } else {
                chronos.seek.start()
            }
            flags.isSeeking = true
            invokeVideoEventListener("/infinity/video/seekBegin", params)
        }
    }

    /**
     * Runs only while a seek is open. seekDuration is the value returned by stopping the seek
     * chrono, written into params before the event is built.
     */
    internal fun seekEnd(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isJoined && flags.isSeeking) {
            flags.isSeeking = false
            params["seekDuration"] = chronos.seek.stop().toString()
            invokeVideoEventListener("/infinity/video/seek", params)
            // The monitor, if present, is told to skip its next tick once the seek ends.
            monitor?.skipNextTick()
        }
    }

    /**
     * Every event except start and ping goes through buildParams here.
     */
    internal fun invokeVideoEventListener(event: String, params: MutableMap<String, String>) {
        onEventListener.invoke(
            event,
            builder.buildParams(params),
            "videoTracking"
        )
    }

    /**
     * Navigation within the session ends the video view through genericStop.
     */
    internal open fun sessionEventListener(event: String) {
        if (event == "/infinity/session/nav") {
            Log.notice("Navigating while video view is active, closing it.")
            genericStop()
        }
    }

    /**
     * A joined view that is playing is paused; a view started but not yet joined pauses only its
     * join chrono, so ad time is left out of join time.
     */
    internal fun adBreakStart() {
        if (flags.isJoined && !flags.isPaused) {
            Log.notice("Pausing the video tracking, ad break started.")
            genericPause()
        }
        else if (!flags.isJoined && flags.isStarted) {
            Log.notice("Pausing join time count, ad break started")
            chronos.join.pause()
        }
    }

    /**
     * Only resumes the join chrono; a joined view paused by adBreakStart is not resumed here.
     */
    internal fun adBreakStop() {
        if (!flags.isJoined && flags.isStarted) {
            Log.notice("Resuming join time count, ad break ended")
            chronos.join.resume()
        }
    }

    override fun get(key: String): Any? {
        // Only a null from the parent falls through to these keys, and unknown keys give null.
        return super.get(key) ?: when (key) {
            "audioCodec" -> videoOptions.audioCodec ?: videoExtension?.getAudioCodec()
            "cdn" -> videoOptions.cdn
            "cdnDownloadedTraffic" -> videoExtension?.getCdnTraffic()
            "channel" -> videoOptions.channel
            "codecProfile" -> videoOptions.codecProfile
            "codecSettings" -> videoOptions.codecSettings.toJson()
            "contractedResolution" -> videoOptions.contractedResolution
            "contentId" -> videoOptions.id
            "contentLanguage" -> videoOptions.language ?: videoExtension?.getLanguage()
            "contentType" -> videoOptions.type
            "containerFormat" -> videoOptions.containerFormat
            "cost" -> videoOptions.cost
            "customDimensions" -> videoOptions.customDimensions.toJson()
            "droppedFrames" -> videoExtension?.getDroppedFrames()
            "drm" -> videoOptions.drm ?: videoExtension?.getDrm()
            "titleEpisode" -> videoOptions.episodeTitle
            "fps" -> if (flags.isPaused) null else videoOptions.fps
                ?: videoExtension?.getFps()
            "genre" -> videoOptions.genre
            "gracenoteID" -> videoOptions.gracenoteId
            "imdbID" -> videoOptions.imdbId
            "live" -> getIsLive()
            "latency" -> latency
            "metrics" -> metrics
            "package" -> videoOptions.mediaPackage
            "parsedResource" -> videoExtension?.currentSegmentUrl
            "playbackType" -> videoOptions.playbackType ?: getIsLive()?.let { if (it) "Live" else "VoD" }
            "playerHeight" -> videoOptions.playerHeight ?: videoExtension?.getPlayerHeight()
            "playerWidth" -> videoOptions.playerWidth ?: videoExtension?.getPlayerWidth()
            "price" -> videoOptions.price
            "program" -> videoOptions.program
            "saga" -> videoOptions.saga
            "season" -> videoOptions.season
            "subtitles" -> videoOptions.subtitles ?: videoExtension?.getSubtitles()
            "througput" -> if (flags.isPaused) null else videoOptions.throughput
                ?: videoExtension?.getThroughput()
            "totalBytes" -> videoOptions.totalBytes ?: videoExtension?.getTotalBytes()
            "transactionCode" -> videoOptions.transactionCode
            "tvshow" -> videoOptions.tvShow
            "uploadTraffic" -> videoExtension?.getUploadTraffic()
            "videoCodec" -> videoOptions.videoCodec ?: videoExtension?.getVideoCodec()
            "p2pDownloadedTraffic" -> videoExtension?.getP2pTraffic()
            else -> null
        }
    }

    /**
     * Latency is read only when the content is known to be live; false or unknown gives null.
     */
    private val latency: Double? get() = if (getIsLive() == true) videoExtension?.getLatency() else null

    /**
     * Non-empty metrics in the options replace the extension's metrics entirely; the two are not
     * merged.
     */
    private val metrics: JSONObject?
        get() {
            return if (!videoOptions.metrics.isEmpty()) {
                videoOptions.metrics.formatMetrics()
            } else {
                videoExtension?.metrics?.formatMetrics()
            }
        }

    /**
     * Set the ping interval.
     * @param time Ping interval, in milliseconds.
     */
    internal open fun setPingTime(time: Long) {
        // Both are set so the stored interval and the running timer stay in step.
        pingInterval = time
        pingTimer.interval = time
    }

    internal fun getIsLive(): Boolean? {
        // An isLive set in the options wins; null when neither the options nor the extension know.
        return videoOptions.isLive ?: videoExtension?.isLive()
    }

    // -- Overload methods

    /**
     * Set the tracking's extension.
     * @param ext The extension to be set.
     * @param metadata The metadata for the tracking, if needed.
     */
    @JvmOverloads
    fun setExtension(ext: VideoExtension<*>, metadata: VideoOptions? = null) {
        // A null metadata keeps the current options; only the extension is replaced.
        metadata?.let {
            options = it
        }
        extension = ext
    }

    /**
     * Set the metadata for the tracking.
     * @param options The metadata to be set.
     */
    fun setOptions(options: VideoOptions) {
        this.options = options
    }

    // -- Class constructor

    init {
        pingTimer = Timer({
            // Each ping is built with buildPingParams' default params, as no params are passed.
            onEventListener.invoke(
                "/infinity/video/ping",
                builder.buildPingParams(),
                "videoTracking"
            )
        }, pingInterval)
    }

    override fun stop(params: MutableMap<String, String>) {
        // The stop event is built before builder.reset, so it still carries the current builder
        // state.
        invokeVideoEventListener("/infinity/video/stop", params)
        pingTimer.stop()
        builder.reset()
    }
}
