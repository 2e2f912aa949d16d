/*
 * Tracks one video view by turning lifecycle calls and incoming events into named requests, each
 * passed to the constructor's listener with the sender "videoTracking". Values set in the
 * VideoOptions take precedence over values read from the attached extension. The parse manager
 * fills in CDN and resource data once join runs. A ping timer started in start sends ping params
 * until stop, which also resets the parser and builder. Seek, buffer and join timing use the
 * inherited flags and chronos state, so seekEnd only reports after a matching seekBegin, and seeks
 * are only reported after join.
 */
package com.npaw.analytics.sdk.video

import com.npaw.analytics.sdk.core.GenericTracking
import com.npaw.analytics.sdk.utils.Log
import com.npaw.analytics.sdk.utils.Timer
import com.npaw.analytics.sdk.utils.extensions.formatMetrics
import com.npaw.analytics.sdk.utils.extensions.toJson
import com.npaw.analytics.sdk.video.parser.ParseManager
import kotlin.jvm.JvmOverloads

/**
 * Every request leaves through onEventListener, which receives the event path, the built params
 * and the sender tag.
 */
@Suppress("UNUSED")
open class VideoTracking(
        private val onEventListener: ((type: String, params: Map<String, String>, sender: String) -> Unit)
) : GenericTracking(VideoOptions()) {
    // Builder & Parser
    internal var builder = VideoRequestBuilder(this.getterCallback)
    internal var parser: ParseManager = ParseManager()

    // Internal
    internal var lastBytes: Int = 0
    /**
     * This is only the starting interval; setPingTime updates both this field and the running
     * timer.
     */
    internal var pingInterval: Long = 5000
    /**
     * The lambda reads builder each time it fires, so pings use the builder's current state rather
     * than a snapshot taken at construction.
     */
    internal var pingTimer = Timer({
        onEventListener("/infinity/video/ping", builder.buildPingParams(), "videoTracking")
    }, pingInterval)

    fun getVideoExtension(): VideoExtension<*>?{
        // An unchecked cast: it throws ClassCastException if extension holds something that is not
        // a VideoExtension, and gives null when no extension is set.
        return extension as VideoExtension<*>?
    }

    fun getVideoOptions(): VideoOptions{
        // Throws ClassCastException if options holds any type other than VideoOptions.
        return options as VideoOptions
    }

    @JvmOverloads
    fun setExtension(ext: VideoExtension<*>, metadata: VideoOptions? = null) {
        // A null metadata argument keeps the current options.
        metadata?.let { options = it }

        extension = ext
    }

    fun setOptions(options: VideoOptions) {
        this.options = options
    }

    internal override fun reset() {
        // Only the byte counter is cleared; flags, chronos and the ping timer are left as they
        // are.
        lastBytes = 0
    }

    override fun eventListener(event: String, params: MutableMap<String, String>, convert: Boolean) {
        // The parent handles the event first, so any state it changes is already visible to the
        // branches below.
        super.eventListener(event, params, convert)

        when(event) {
            "/infinity/video/seekBegin" -> {
                // The convert flag decides whether an active buffer may be turned into this seek.
                seekBegin(convert, params)
            }
            "/infinity/video/seek" -> {
                seekEnd(params)
            }
            "fatalError" -> {
                videoError(params, true)
            }
            "/infinity/video/event" -> {
                // The generic event is forwarded with built params; event names not listed here
                // get no extra handling.
                invokeVideoEventListener(event, params)
            }
        }
    }

    internal override fun start(params: Map<String, String>) {
        // Start uses the ping params builder, unlike the other events, and only then starts the
        // periodic pings.
        onEventListener("/infinity/video/start", builder.buildPingParams(params), "videoTracking")
        pingTimer.start()
    }

    override fun error(params: Map<String, String>) {
        videoError(params)
    }

    /**
     * This method hits the '/infinity/video/error' resource
     * and in case that error is fatal the method '/infinity/video/stop'
     * will be invoked as well.
     */
    internal fun videoError(params: Map<String, String>, fatal: Boolean = false) {
        // An ignored error sends nothing at all, not even a stop.
        if (shouldIgnoreError(params)) {
            return
        }

        onEventListener("/infinity/video/error", builder.buildParams(params), "videoTracking")

        // The error is always sent before any stop. Fatal errors stop unless the code contains an
        // entry from the non-fatal list. Non-fatal errors stop only when the code contains a fatal
        // entry. For example, errorCode "E1042" with "104" in the fatal list stops the view.
        if(fatal){
            getVideoOptions().getErrorsNonFatal().forEach {
                if (params["errorCode"]?.contains(it) == true) {
                    return
                }
            }
            stop(params)
        }else {
            getVideoOptions().getErrorsFatal().forEach {
                if (params["errorCode"]?.contains(it) == true) {
                    stop(params)
                    return
                }
            }
        }
    }

    internal override fun join(params: Map<String, String>) {
        // The parser is initialised at join with the segment URL and resource known at that
        // moment, and the CDN and resource keys in get read from it.
        parser.init(getVideoOptions(), getVideoExtension()?.getCurrentSegmentUrl(), extension?.getResource())

        invokeVideoEventListener("/infinity/video/joinTime", params)
    }

    internal override fun pause(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/pause", params)
    }

    internal override fun resume(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/resume", params)
    }

    internal override fun bufferBegin(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/bufferBegin", params)
    }

    internal override fun bufferEnd(params: Map<String, String>) {
        // The end of a buffer is reported under the bufferUnderrun path.
        invokeVideoEventListener("/infinity/video/bufferUnderrun", params)
    }

    /**
     * This method make a key check against the list of codes to ignore.
     * In case there's a match, the code to ignore is a substring of the current
     * error code, the error will be ignored.
     */
    internal fun shouldIgnoreError(params: Map<String, String>): Boolean {
        // Matching is by substring, and a params map with no errorCode is never ignored.
        getVideoOptions().getErrorsIgnore().forEach {
            if (params["errorCode"]?.contains(it) == true) {
                return true
            }
        }

        return false
    }

    internal open fun adEventListener(event: String) {
        // Any other event name is ignored.
        if (event == "/infinity/video/adBreakStart") {
            adBreakStart()
        } else if (event == "/infinity/video/adBreakStop") {
            adBreakStop()
        }
    }

    /**
     * This method starts a SEEK.
     */
    internal fun seekBegin(convert: Boolean = true, params: Map<String, String> = mutableMapOf()) {
        // A repeated seekBegin is dropped, and so is one that arrives before join.
        if (flags.isJoined == false || flags.isSeeking == true) {
            return
        }

        // With convert false, the buffer keeps running and no seek starts.
        if (flags.isBuffering == true) {
            if (convert == false) {
                return
            }
            Log.notice("Converting current buffer to seek")

            // The seek chronometer takes over a copy of the buffer's timing, so the time already
            // spent buffering counts toward the seek duration.
            chronos.seek = chronos.buffer.clone()
            chronos.buffer.reset()
            flags.isBuffering = false
        } else {
            chronos.seek.start()
        }

        flags.isSeeking = true

        invokeVideoEventListener("/infinity/video/seekBegin", params)
    }

    /**
     * This method stops a SEEK.
     */
    internal fun seekEnd(params: MutableMap<String, String> = mutableMapOf()) {
        // Without an open seek, nothing is sent and the seek chronometer is not stopped.
        if (flags.isJoined == false || flags.isSeeking == false) {
            return
        }

        flags.isSeeking = false

        // seekDuration is written into the caller's map, so that map is changed.
        params["seekDuration"] = chronos.seek.stop().toString()
        invokeVideoEventListener("/infinity/video/seek", params)
        // The monitor, if any, is asked to skip its next tick after the seek event is sent.
        monitor?.skipNextTick()
    }

    internal fun invokeVideoEventListener(event : String, params: Map<String, String>) = onEventListener(event, builder.buildParams(params), "videoTracking")

    internal open fun sessionEventListener(event: String) {
        // Navigating to a new page ends the active view.
        if (event == "/infinity/session/nav") {
            Log.notice("Navigating while video view is active, closing it.")
            genericStop()
        }
    }

    internal fun adBreakStart() {
        // Once joined, an ad break pauses the view. Before join, it only pauses the join
        // chronometer, so ad time is kept out of join time.
        if (flags.isJoined && !flags.isPaused) {
            Log.notice("Pausing the video tracking, ad break started.")
            genericPause()
        } else if (!flags.isJoined && flags.isStarted) {
            Log.notice("Pausing join time count, ad break started")
            chronos.join.pause()
        }
    }

    internal fun adBreakStop() {
        // Only the join chronometer is resumed here; a pause made by adBreakStart after join is
        // not undone here.
        if (!flags.isJoined && flags.isStarted) {
            Log.notice("Resuming join time count, ad break ended")
            chronos.join.resume()
        }
    }

    /**
     * Get callback
     */
    override fun get(key: String): Any? {
        // A non-null value from the parent wins, so keys are only resolved below when the parent
        // returns null for them.
        super.get(key)?.let { return it }
        // Most keys read the options first and fall back to the extension or the parser.
        // Throughput and fps give null while paused. Options metrics win only when that map is
        // non-empty.
        return when (key) {
            "mediaWidth" -> getVideoOptions().getMediaWidth() ?: getVideoExtension()?.getMediaWidth()
            "totalBytes" -> getVideoOptions().getTotalBytes() ?: getVideoExtension()?.getTotalBytes()
            "playerHeight" -> getVideoOptions().getPlayerHeight() ?: getVideoExtension()?.getPlayerHeight()
            "playerWidth" -> getVideoOptions().getPlayerWidth() ?: getVideoExtension()?.getPlayerWidth()
            "droppedFrames" -> getVideoExtension()?.getDroppedFrames()

            "price" -> getVideoOptions().getPrice()
            "cost" -> getVideoOptions().getCost()
            "drm" -> getVideoOptions().getDrm() ?: getVideoExtension()?.getDrm()
            "package" -> getVideoOptions().getMediaPackage()
            "saga" -> getVideoOptions().getSaga()
            "tvshow" -> getVideoOptions().getTvShow()
            "season" -> getVideoOptions().getSeason()
            "titleEpisode" -> getVideoOptions().getEpisodeTitle()
            "customDimensions" -> toJson(getVideoOptions().getCustomDimensions())
            "contentId" -> getVideoOptions().getId()
            "imdbID" -> getVideoOptions().getImdbId()
            "gracenoteID" -> getVideoOptions().getGracenoteId()
            "transactionCode" -> getVideoOptions().getTransactionCode()
            "genre" -> getVideoOptions().getGenre()
            "contentLanguage" -> getVideoOptions().getLanguage() ?: getVideoExtension()?.getLanguage()
            "subtitles" -> getVideoOptions().getSubtitles() ?: getVideoExtension()?.getSubtitles()
            "contractedResolution" -> getVideoOptions().getContractedResolution()
            "cdn" -> getVideoOptions().getCdn() ?: parser.get("name")
            "througput" -> if (flags.isPaused) null else getVideoOptions().getThroughput() ?: getVideoExtension()?.getThroughput()
            "fps" -> if (flags.isPaused) null else getVideoOptions().getFps() ?: getVideoExtension()?.getFps()
            "parsedResource" -> parser.getRealResource() ?: getVideoExtension()?.getCurrentSegmentUrl()
            "transportFormat" -> getTransportFormat()
            "playbackType" -> getVideoOptions().getPlaybackType() ?: getIsLive()?.let { if (it) "Live" else "VoD" }
            "latency" -> if (getIsLive() == true) getVideoExtension()?.getLatency() else null
            "channel" -> getVideoOptions().getChannel()
            "nodeHost" -> getVideoOptions().getCdnNode() ?: parser.get("host")
            "nodeType" -> getVideoOptions().getCdnType() ?: parser.get("type")
            "containerFormat" -> getVideoOptions().getContainerFormat()
            "videoCodec" -> getVideoOptions().getVideoCodec() ?: getVideoExtension()?.getVideoCodec()
            "audioCodec" -> getVideoOptions().getAudioCodec() ?: getVideoExtension()?.getAudioCodec()
            "codecProfile" -> getVideoOptions().getCodecProfile()
            "codecSettings" -> toJson(getVideoOptions().getCodecSettings())
            "program" -> getVideoOptions().getProgram()
            "cdnDownloadedTraffic" -> getVideoExtension()?.getCdnTraffic()
            "p2pDownloadedTraffic" -> getVideoExtension()?.getP2pTraffic()
            "uploadTraffic" -> getVideoExtension()?.getUploadTraffic()
            "metrics" -> if (getVideoOptions().getMetrics().isNotEmpty()) formatMetrics(getVideoOptions().getMetrics()) else getVideoExtension()?.getMetrics()?.let { formatMetrics(it) }
            "contentType" -> getVideoOptions().getType()
            "live" -> getIsLive()
            "mediaHeight" -> getVideoOptions().getMediaHeight() ?: getVideoExtension()?.getMediaHeight()
            else -> null
        }
    }

    internal fun getTransportFormat(): String? {
        val transportFormat = getVideoOptions().getTransportFormat() ?: parser.getTransportFormat()
        // A format is returned only if it appears in TransportFormat.list, so an unknown value
        // from the options or the parser becomes null.
        return transportFormat?.let { if (VideoOptions.TransportFormat.list.contains(it)) it else null }
    }

    internal open fun setPingTime(time: Long) {
        pingInterval = time
        pingTimer.setInterval(time)
    }

    internal fun getIsLive(): Boolean? {
        // An explicit live setting in the options overrides whatever the extension reports.
        return getVideoOptions().isLive() ?: getVideoExtension()?.isLive()
    }

    internal override fun stop(params: Map<String, String>) {
        // The stop params are built before the parser and builder reset, so they still carry the
        // view's last state.
        invokeVideoEventListener("/infinity/video/stop", params)
        pingTimer.stop()
        parser.reset()
        builder.reset()
    }
}
