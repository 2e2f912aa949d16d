/*
 * Turns player, content and session callbacks into ad analytics events and sends each one to the
 * listener given at construction. The events are tagged "adTracking", except for a content start
 * sent from the manifest step, which is tagged "videoTracking". An ad start opens a break if none
 * is open, and opening a break first sends the manifest, at most once per content session. The
 * flags isManifestSent and isAdBreakStarted stop these steps from repeating, and the counters
 * supply adNumber and breakNumber through get. Content events close open breaks, and the
 * viewability chrono is started and stopped as the ad plays, pauses and buffers, and as the app
 * goes to the background or foreground.
 */
package com.npaw.youbora.lib.ad

import com.npaw.youbora.lib.core.GenericTracking
import com.npaw.youbora.lib.extension.Flags
import com.npaw.youbora.lib.utils.Log
import java.util.Locale

/**
 * Ad tracking subclass of [GenericTracking], allow to monitor all the events that
 * can fire when watching an video and/or an ad that includes both.
 */
open class AdTracking (private val onEventListener: (String, Map<String, String>, String) -> Unit) :
    GenericTracking(AdOptions()) {

    internal var builder: AdRequestBuilder = AdRequestBuilder(getterCallback)
    var isAdBreakStarted = false
    var isManifestSent = false
    var videoFlags: Flags? = null
    /**
     * Both counters hold completed items, starting at zero; get reports them plus one, so the
     * first ad of the first break is adNumber 1 and breakNumber 1.
     */
    var completedAds = 0
    var completedBreaks = 0

    /**
     * The cast throws if the extension held by the base class is not an AdExtension.
     */
    val adExtension: AdExtension<*>?
        get() = extension?.let { it as AdExtension<*> }

    val adOptions: AdOptions
        get() = options as AdOptions

    /**
     * Sets the ad extension and, if given, its options.
     * @param ext that listens player events.
     */
    @JvmOverloads
    fun setExtension(ext: AdExtension<*>, metadata: AdOptions? = null) {
        // The current options are kept when no metadata is given.
        if (metadata != null) {
            options = metadata
        }

        this.extension = ext
    }

    fun setOptions(options: AdOptions) {
        this.options = options
    }

    override fun reset() {
        isAdBreakStarted = false
        isManifestSent = false
        completedAds = 0
        completedBreaks = 0
    }

    override fun eventListener(event: String, params: Map<String, String?>, convert: Boolean) {
        // The base class handles the event first; only the paths listed below get extra ad
        // handling here.
        super.eventListener(event, params, convert)
        when (event) {
            "/infinity/video/adBreakStart" -> breakStart(params)
            "/infinity/video/adManifest" -> manifest(params)
            "/infinity/video/adBreakStop" -> breakStop(params)
            "fatalError" -> fatalError(params)
            "/infinity/video/adQuartile", "/infinity/video/adClick" -> invokeAdEventListener(event, params)
        }
    }

    override fun join(params: Map<String, String?>) {
        manageChronoAndSendEvent("/infinity/video/adJoin", params)
    }

    override fun pause(params: Map<String, String?>) {
        // Pause and bufferBegin stop the viewability chrono, while join, resume and bufferEnd
        // start it again.
        manageChronoAndSendEvent("/infinity/video/adPause", params, true)
    }

    override fun resume(params: Map<String, String?>) {
        manageChronoAndSendEvent("/infinity/video/adResume", params)
    }

    override fun bufferBegin(params: Map<String, String?>) {
        manageChronoAndSendEvent("/infinity/video/adBufferBegin", params, true)
    }

    override fun bufferEnd(params: Map<String, String?>) {
        // The end of buffering is reported under the adBufferUnderrun path.
        manageChronoAndSendEvent("/infinity/video/adBufferUnderrun", params)
    }

    override fun error(params: Map<String, String?>) {
        invokeAdEventListener("/infinity/video/adError", params)
    }

    internal fun manifest(params: Map<String, String?> = mutableMapOf()) =
        if (!isManifestSent) {
            // With no content flags yet known, no synthetic content start is sent.
            videoFlags?.let {
                if (!it.isStarted) {
                    onEventListener(
                        "/infinity/video/start",
                        builder.buildParams(mutableMapOf()),
                        "videoTracking"
                    )
                }
            }

            invokeAdEventListener("/infinity/video/adManifest", params)

            isManifestSent = true
            // The counters restart with each manifest, so ad and break numbering begins again for
            // each content session.
            completedAds = 0
            completedBreaks = 0
        } else { /* Do nothing */ }

    internal fun breakStart(params: Map<String, String?> = mutableMapOf()) =
        if (!isAdBreakStarted) {
            // The manifest gets empty params, so the caller's params go only to adBreakStart.
            manifest()
            invokeAdEventListener("/infinity/video/adBreakStart", params)
            isAdBreakStarted = true
        } else { /* Do nothing */ }

    override fun start(params: Map<String, String?>) {
        // Starting an ad outside a break opens one implicitly.
        breakStart()
        invokeAdEventListener("/infinity/video/adStart", params)
    }

    internal fun manageChronoAndSendEvent(event: String, params: Map<String, String?>, stopChrono: Boolean = false) {
        if (stopChrono) {
            stopAdViewabilityChrono()
        } else {
            startAdViewabilityChrono()
        }

        // All event paths passed in here already begin with "ad", so getAdEvent leaves them
        // unchanged; a joinTime path would be mapped to adJoin first.
        invokeAdEventListener(
            getAdEvent(
                if (event == "/infinity/video/joinTime") {
                    "/infinity/video/adJoin"
                } else {
                    event
                }
            ),
            params
        )
    }

    internal fun fatalError(params: Map<String, String?>) {
        // adError is sent before the stop handling runs.
        error(params)
        stop()
    }

    internal fun breakStop(params: Map<String, String?> = mutableMapOf()) =
        if (isAdBreakStarted) {
            invokeAdEventListener("/infinity/video/adBreakStop", params)
            isAdBreakStarted = false

            builder.reset()
            // Counts only breaks that were actually open, because the branch is skipped when no
            // break is active.
            completedBreaks++
        } else { /* Do nothing */ }

    override fun stop(params: Map<String, String?>) {
        // The final viewed period is recorded before adStop is sent, and the list is cleared
        // afterwards so the next ad starts with no periods.
        stopAdViewabilityChrono()

        invokeAdEventListener("/infinity/video/adStop", params)
        chronos.adViewedPeriods.clear()

        completedAds++
    }

    internal fun startAdViewabilityChrono() {
        chronos.adViewability.start()
    }

    internal fun stopAdViewabilityChrono() {
        // Each stop appends the period returned by the chrono, so pause, buffering and background
        // each add one entry.
        chronos.adViewedPeriods.add(chronos.adViewability.stop())
    }

    internal fun invokeAdEventListener(event: String, params: Map<String, String?>) =
        onEventListener(event, builder.buildParams(params), "adTracking")

    /**
     * Turns the last segment of an event path into its ad form, prefixing it with "ad"
     * when it does not already start with it.
     */
    internal fun getAdEvent(path: String): String {
        // For example, "/infinity/video/pause" splits into "", "infinity", "video" and "pause",
        // becomes "adPause", and joins back to "/infinity/video/adPause".
        val segments = path.split("/").toMutableList()
        var event = segments[segments.size - 1]
        if (!event.startsWith("ad")) {
            event = "ad" + event.capitalize(Locale.getDefault())
            segments[segments.size - 1] = event
        }
        return segments.joinToString("/")
    }

    /**
     * Will be invoked when video tracking fires an event
     * @param event: the constant event fired by the video tracking.
     * @param flags: the flags of the video tracking, kept to know the ad position.
     */
    open fun videoEventListener(event: String, flags: Flags) {
        // The flags are stored on every call; position and the manifest step read them.
        videoFlags = flags

        if (isAdBreakStarted) {
            // Content resuming, stopping or joining means the ads are over, so the open break is
            // closed.
            if (event == "/infinity/video/resume" ||
                event == "/infinity/video/stop" ||
                event == "/infinity/video/joinTime"
            ) {
                Log.notice("Ending the break, content $event received")
                breakStop()
            }

            // This reset applies only while a break is open.
            if (event == "/infinity/video/start") {
                completedAds = 0
                completedBreaks = 0
            }
        }

        // This runs whether or not a break is open.
        if (event == "/infinity/video/stop") {
            // Clearing the flag lets the next content session send its own manifest, even when
            // the break already ended.
            isManifestSent = false
        }
    }

    open fun sessionEventListener(event: String, params: Map<String, String?>) {
        // Background and foreground only matter during a break: they stop the viewability chrono
        // and start it again.
        if (isAdBreakStarted && event == "/infinity/session/event") {
            when (params["name"]) {
                "background" -> stopAdViewabilityChrono()
                "foreground" -> startAdViewabilityChrono()
            }
        }
    }


    override operator fun get(key: String): Any? {
        // Values from the base getter take priority; the ad keys are consulted only when it
        // returns null.
        var value = super.get(key)
        if (value != null) return value

        value = when (key) {
            "position" -> position
            "expectedBreaks" -> getExpectedBreaks()
            "adNumber" -> completedAds + 1
            "breakNumber" -> completedBreaks + 1
            "adCreativeId" -> adOptions.creativeId ?: adExtension?.creativeId
            "givenBreaks" -> adExtension?.givenBreaks
            "adProvider" -> adOptions.provider ?: adExtension?.provider
            "adCampaign" -> adOptions.campaign ?: adExtension?.campaign
            "audio" -> adExtension?.isAudioEnabled
            "fullscreen" -> adExtension?.isFullscreen
            "adViewability" -> getMaxViewedOrAcum()
            "adViewedDuration" -> getMaxViewedOrAcum(true)
            "skippable" -> adExtension?.isSkippable
            "breaksTime" -> adExtension?.breaksTime
            "volume" -> adExtension?.volume
            else -> null
        }

        return value
    }

    internal val position: String
        get() = videoFlags?.let {
            // A joined content gives "mid", otherwise "pre", and no flags gives "unknown"; "post"
            // is never produced here.
            if (it.isJoined) {
                "mid"
            } else {
                "pre"
            }
        } ?: "unknown"

    internal fun getMaxViewedOrAcum(isAcum: Boolean = false): Long =
        if (chronos.adViewedPeriods.isEmpty()) {
            chronos.adViewability.getDeltaTime(false)
        } else {
            getPeriod(chronos.adViewedPeriods, isAcum)
        }

    /** Sum of the periods when accumulating, otherwise the longest one (never below 0). */
    private fun getPeriod(periods: List<Long>, isAcum: Boolean): Long {
        // For the periods 300, 500 and 200, accumulating gives 1000 and otherwise gives 500; an
        // empty list gives 0.
        var result = 0L
        periods.forEach { period ->
            if (isAcum) {
                result += period
            } else if (period > result) {
                result = period
            }
        }
        return result
    }

    /**
     * Method for calculating the number of expected breaks.
     * @return [Int]
     */
    internal fun getExpectedBreaks(): Int {
        // A "pre" or "post" list counts as one break whatever its size, while each "mid" entry
        // counts as one; pre of any size, mid of two entries and post therefore give 4.
        var expectedBreaks = 0
        with(adOptions.expectedPattern) {
            getIntegerArrayList("pre")?.let { expectedBreaks++ }
            getIntegerArrayList("mid")?.let { expectedBreaks += it.size }
            getIntegerArrayList("post")?.let { expectedBreaks++ }
        }
        return expectedBreaks
    }

}
