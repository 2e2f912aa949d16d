/*
 * Tracks the ad lifecycle on top of GenericTracking by turning player callbacks into
 * "/infinity/video/ad…" events. Each event gets its parameters from an AdRequestBuilder and is
 * handed to onEventListener with the label "adTracking". Flags enforce an order: a manifest once
 * per content session, then a break start before any ad start, and content events reported through
 * videoEventListener close an open break. A viewability chrono runs while an ad plays, and each
 * pause, buffer or stop appends the measured period to chronos.adViewedPeriods, which get()
 * reports as a maximum or a sum.
 */
package com.npaw.analytics.sdk.ad

import android.os.Bundle
import com.npaw.analytics.sdk.core.GenericTracking
import com.npaw.analytics.sdk.extension.Flags
import com.npaw.analytics.sdk.utils.Log
import java.util.Locale

/**
 * The callback receives the event path, the built params and a label: "adTracking" for ad events,
 * or "videoTracking" for the content start that manifest may send.
 */
open class AdTracking(
    private val onEventListener: (event:String, params:MutableMap<String, String>, label: String) -> Unit
) : GenericTracking(
    options = AdOptions(),
) {

    val adExtension: AdExtension<*>?
        get() = extension as AdExtension<*>?

    val adOptions: AdOptions
        get() = options as AdOptions

    /**
     * Parameters for every emitted event pass through this builder, and breakStop resets it at the
     * end of each break.
     */
    internal var builder: AdRequestBuilder = AdRequestBuilder(getterCallback)

    var isAdBreakStarted = false
    var isManifestSent = false
    var videoFlags: Flags? = null
    var completedAds = 0
    var completedBreaks = 0

    /**
     * Only the flags and counters are cleared, while videoFlags and the chrono periods are left as
     * they are.
     */
    internal override fun reset() {
        isAdBreakStarted = false
        isManifestSent = false
        completedAds = 0
        completedBreaks = 0
    }

    internal override fun eventListener(
        event: String,
        params: MutableMap<String, String>,
        convert: Boolean
    ) {
        // The shared handling runs first, then ad-specific routing, and any unlisted event stops
        // there.
        super.eventListener(event, params, convert)
        when (event) {
            "/infinity/video/adBreakStart" ->
                breakStart(params)
            "/infinity/video/adBreakStop" ->
                breakStop(params)
            "fatalError" ->
                fatalError(params)
            "/infinity/video/adManifest" ->
                manifest(params)

            "/infinity/video/adClick",
            "/infinity/video/adQuartile" ->
                invokeAdEventListener(event, params)

            else -> {}

        }
    }

    internal override fun join(params: MutableMap<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adJoin", params)
    }

    internal override fun pause(params: MutableMap<String, String>) {
        // Pause and buffer begin close the viewability period so that paused or buffering time is
        // not counted as viewed, while join, resume and buffer end restart the chrono.
        manageChronoAndSendEvent("/infinity/video/adPause", params, true)
    }

    internal override fun resume(params: MutableMap<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adResume", params)
    }

    internal override fun bufferBegin(params: MutableMap<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adBufferBegin", params, true)
    }

    internal override fun bufferEnd(params: MutableMap<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adBufferUnderrun", params)
    }

    internal override fun error(params: MutableMap<String, String>) {
        invokeAdEventListener("/infinity/video/adError", params)
    }

    /**
     * Runs at most once until isManifestSent is cleared, which only happens on a content stop
     * received during a break, and it restarts ad and break numbering.
     */
    internal fun manifest(params: MutableMap<String, String> = mutableMapOf()) {
        if (!isManifestSent) {
            // The content start is sent first when the video has not started yet
            videoFlags?.takeIf { !it.isStarted }?.let {
                onEventListener(
                    "/infinity/video/start",
                    builder.buildParams(mutableMapOf()),
                    "videoTracking"
                )
            }
            invokeAdEventListener("/infinity/video/adManifest", params)
            this.isManifestSent = true
            completedAds = 0
            completedBreaks = 0

        }
    }

    internal fun breakStart(params: MutableMap<String, String> = mutableMapOf()) {
        if (!isAdBreakStarted) {
            // An empty-params manifest call guarantees the manifest precedes the first break and
            // does nothing if the manifest was already sent.
            manifest()
            invokeAdEventListener("/infinity/video/adBreakStart", params)
            isAdBreakStarted = true
        }
    }

    internal override fun start(params: MutableMap<String, String>) {
        // An adStart arriving without an explicit break start still produces manifest and
        // adBreakStart first.
        breakStart()
        invokeAdEventListener("/infinity/video/adStart", params)
    }

    internal fun manageChronoAndSendEvent(
        event: String,
        params: MutableMap<String, String>,
        stopChrono: Boolean = false
    ) {
        if (stopChrono) {
            stopAdViewabilityChrono()
        } else {
            startAdViewabilityChrono()
        }
        // A content joinTime path maps to adJoin, and other paths go through getAdEvent.
        val adEvent = if (event == "/infinity/video/joinTime") "/infinity/video/adJoin" else event
        invokeAdEventListener(getAdEvent(adEvent), params)
    }

    internal fun fatalError(params: MutableMap<String, String>) {
        error(params)
        // A fatal error reports adError, then ends the ad through stop, closing its viewability
        // period and counting it as completed.
        stop()
    }

    internal fun breakStop(params: MutableMap<String, String> = mutableMapOf()) {
        if (isAdBreakStarted) {
            invokeAdEventListener("/infinity/video/adBreakStop", params)
            isAdBreakStarted = false
            builder.reset()
            completedBreaks++
        }
    }

    internal override fun stop(params: MutableMap<String, String>) {
        stopAdViewabilityChrono()
        invokeAdEventListener("/infinity/video/adStop", params)
        // Clearing happens after adStop is sent, so parameters built for that event can still read
        // this ad's periods.
        chronos.adViewedPeriods.clear()
        completedAds++
    }

    private fun startAdViewabilityChrono() {
        chronos.adViewability.start()
    }

    internal fun stopAdViewabilityChrono() {
        chronos.adViewedPeriods.add(chronos.adViewability.stop())
    }

    private fun invokeAdEventListener(event: String, params: MutableMap<String, String>) {
        onEventListener.invoke(event, builder.buildParams(params), "adTracking")
    }

    /**
     * For example, "/infinity/video/pause" becomes "/infinity/video/adPause", while
     * "/infinity/video/adJoin" is returned unchanged because its last segment already starts with
     * "ad".
     */
    internal fun getAdEvent(path: String): String {
        val parts = path.split("/").toMutableList()
        val event = parts[parts.size - 1]
        if (event.startsWith("ad")) return path
        parts[parts.size - 1] = "ad${event.capitalize(Locale.getDefault())}"
        return parts.joinToString("/")
    }

    internal open fun videoEventListener(event: String, flags: Flags) {
        videoFlags = flags
        // Content events only affect ad state while a break is open.
        if (isAdBreakStarted) {
            // Content events end the running ad break
            when (event) {
                "/infinity/video/joinTime",
                "/infinity/video/stop",
                "/infinity/video/resume" -> {
                    Log.notice("Ending the break, content $event received")
                    breakStop()
                }
            }
            // A content stop during a break first closes the break above, then clears
            // isManifestSent so the next ad sequence sends a fresh manifest.
            when(event) {
                "/infinity/video/start" -> {
                    completedAds = 0
                    completedBreaks = 0
                }
                "/infinity/video/stop" -> {
                    isManifestSent = false
                }
            }
        }
    }

    internal open fun sessionEventListener(event: String, params: MutableMap<String, String>) {
        // While a break is open, going to background closes the current viewed period and
        // returning to foreground restarts the chrono.
        if (isAdBreakStarted && event == "/infinity/session/event") {
            when(params["name"]) {
                "background" ->
                    stopAdViewabilityChrono()
                "foreground" ->
                    startAdViewabilityChrono()
            }
        }
    }

    internal override operator fun get(key: String): Any? {
        // Values from the parent win, and for ad fields the values set in AdOptions override those
        // reported by the extension.
        return super.get(key) ?: when (key) {
            "adCreativeId" -> adOptions.creativeId ?: adExtension?.getCreativeId()
            "adViewability" -> getMaxViewedOrAcum()
            "adCampaign" -> adOptions.campaign ?: adExtension?.getCampaign()
            "adProvider" -> adOptions.provider ?: adExtension?.getProvider()
            "position" -> position
            "adViewedDuration" -> getMaxViewedOrAcum(true)
            "expectedBreaks" -> expectedBreaks
            "givenBreaks" -> adExtension?.getGivenBreaks()
            "breaksTime" -> adExtension?.getBreaksTime()
            "skippable" -> adExtension?.isSkippable()
            "audio" -> adExtension?.isAudioEnabled()
            "volume" -> adExtension?.getVolume()
            "fullscreen" -> adExtension?.isFullscreen()
            "adNumber" -> completedAds + 1
            "breakNumber" -> completedBreaks + 1

            else -> null
        }
    }

    internal val position: String
        get() = videoFlags?.let {
            // A joined content means the ad is a mid-roll, otherwise pre; without flags the
            // position is "unknown", and "post" is never produced.
            if(it.isJoined) "mid" else "pre"
        } ?: "unknown"

    internal fun getMaxViewedOrAcum(isAcum: Boolean = false): Long {
        // When no period has been closed yet, the running chrono's delta is reported instead.
        if (chronos.adViewedPeriods.isEmpty()) {
            return chronos.adViewability.getDeltaTime(false)
        }
        return getPeriod(chronos.adViewedPeriods, isAcum)
    }

    /**
     * For periods [3000, 5000, 2000], the max is 5000 and the accumulated value is 10000.
     */
    private fun getPeriod(periods: MutableList<Long>, isAcum: Boolean): Long {
        var max: Long = 0
        var acum: Long = 0
        for (value in periods) {
            if (isAcum) acum += value else if (value > max) max = value
        }
        return if (isAcum) acum else max
    }

    internal val expectedBreaks: Int
        get() {
            var breaks = 0
            val expectedPattern: Bundle = adOptions.expectedPattern
            // The pre and post keys count one break each when present, whatever their list size,
            // while mid counts its entries: pre, mid [10, 20] and post give 4.
            expectedPattern.getIntegerArrayList("pre")?.let { breaks++ }
            expectedPattern.getIntegerArrayList("mid")?.let { breaks += it.size }
            expectedPattern.getIntegerArrayList("post")?.let { breaks++ }
            return breaks
        }

    @JvmOverloads
    fun setExtension(ext: AdExtension<*>, metadata: AdOptions? = null) {
        // Passing null metadata keeps the current options.
        metadata?.let { options = it }
        extension = ext
    }

    fun setOptions(options: AdOptions) {
        this.options = options
    }
}
