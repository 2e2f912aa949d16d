/*
 * Reports Yospace ad playback to Youbora ad analytics by adding an observer to the Session that
 * turns break, advert, tracking and error callbacks into the adapter's fire methods. Each
 * overridden fire method reads a flag before and after the base call and drives the playhead
 * Chrono only on a real transition. The ad playhead is the plugin adapter's playhead minus its
 * value at ad start, falling back to Chrono time minus join time. Ad metadata is read from the
 * session's current advert and break.
 */
package com.npaw.youbora.lib6.yospace

import com.npaw.youbora.lib6.Chrono
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.yospace.admanagement.AdBreak
import com.yospace.admanagement.Advert
import com.yospace.admanagement.AnalyticEventObserver
import com.yospace.admanagement.Session
import com.yospace.admanagement.TrackingErrors
import java.math.BigDecimal
import java.math.RoundingMode

open class YospaceAdapter(player: Session) : AdAdapter<Session>(player) {

    /**
     * onAnalyticUpdate, onEarlyReturn and onTrackingError only log; the other callbacks drive the
     * fire methods.
     */
    val observer = object : AnalyticEventObserver {
        override fun onAdvertBreakStart(adBreak: AdBreak?, session: Session) {
            YouboraLog.debug("YospaceAdapter event detected: onAdvertBreakStart")
            // Stored before firing so getPosition already sees it when the break start is
            // reported; a null break leaves null, which maps to UNKNOWN.
            this@YospaceAdapter.position = adBreak?.position
            fireAdBreakStart()
        }

        override fun onAdvertBreakEnd(session: Session) {
            YouboraLog.debug("YospaceAdapter event detected: onAdvertBreakEnd")
            fireAdBreakStop()
        }

        override fun onAdvertStart(advert: Advert, session: Session) {
            YouboraLog.debug("YospaceAdapter event detected: onAdvertStart")
            fireStart()
            // Join fires right after start, so the join time measured for a Yospace advert is
            // close to zero.
            fireJoin()
        }

        override fun onAdvertEnd(session: Session) {
            YouboraLog.debug("YospaceAdapter event detected: onAdvertEnd")
            fireStop()
        }

        override fun onAnalyticUpdate(session: Session) {
            YouboraLog.debug("YospaceAdapter event detected: onAnalyticUpdate")
        }

        override fun onEarlyReturn(adBreak: AdBreak, session: Session) {
            YouboraLog.debug("YospaceAdapter event detected: onEarlyReturn")
        }

        override fun onSessionError(
                error: AnalyticEventObserver.SessionError?,
                session: Session
        ) {
            YouboraLog.debug("YospaceAdapter event detected: onSessionError")
            fireError()
        }

        override fun onTrackingEvent(event: String, session: Session) {
            YouboraLog.debug("YospaceAdapter event detected: onTrackingEvent[$event]")
            // Events not listed are ignored. Tracking "load" fires start and "start" fires join,
            // and the quartile names map to 1, 2 and 3.
            when (event) {
                "pause" -> firePause()
                "resume" -> fireResume()
                "firstQuartile" -> fireQuartile(1)
                "midpoint" -> fireQuartile(2)
                "thirdQuartile" -> fireQuartile(3)
                "start" -> fireJoin()
                "load" -> fireStart()
            }
        }

        override fun onTrackingError(error: TrackingErrors.Error, session: Session) {
            YouboraLog.debug("YospaceAdapter event detected: onTrackingError $error")
        }
    }

    /**
     * Measures wall time for the current ad; it is reset on start, paused while buffering or
     * paused, and stopped on stop.
     */
    protected var playheadTracker: Chrono = Chrono()
    /**
     * Playhead of the plugin's adapter at the moment this ad started, used as the zero point for
     * getPlayhead.
     */
    protected var adStartPlayheadPosition: Double? = null
    /**
     * Raw break position from Yospace, turned into an AdPosition by getPosition.
     */
    var position: String? = "unknown"

    /**
     * observer is declared above this block, so it is already initialized when registerListeners
     * adds it to the session.
     */
    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.addAnalyticObserver(observer)
    }

    override fun unregisterListeners() {
        // The observer is detached before the base cleanup so no callback fires into a torn-down
        // adapter.
        player?.removeAnalyticObserver(observer)
        super.unregisterListeners()
    }

    override fun getBitrate(): Long? {
        return plugin?.adapter?.bitrate
    }

    override fun getPlayhead(): Double? {
        val joinTime = chronos.join.getDeltaTime(false)
        // Chrono time minus join time, in seconds; for example 5000 ms tracked and 300 ms join
        // gives 4.7. A join time of zero or less subtracts nothing.
        val trackedPlayhead = (playheadTracker.getDeltaTime(false) - (if (joinTime > 0) joinTime else 0L)) / 1000.0
        return BigDecimal(
                adStartPlayheadPosition?.let {
                    // With a start position of 120.0 and a current playhead of 130.25 this gives
                    // 10.25; a negative difference or any missing value falls back to the tracked
                    // time. The result is rounded to three decimals, half even.
                    plugin?.adapter?.playhead?.minus(it)?.let { playheadPosition ->
                        if (playheadPosition >= 0) playheadPosition
                        else trackedPlayhead
                    } ?: trackedPlayhead
                } ?: trackedPlayhead
        ).setScale(3, RoundingMode.HALF_EVEN).toDouble()
    }

    override fun fireBufferBegin(convertFromSeek: Boolean, params: Map<String, String>) {
        // Comparing flags around the base call pauses the Chrono only when buffering actually
        // begins, so repeated calls do not pause it twice.
        val wasBuffering = flags.isBuffering
        super.fireBufferBegin(convertFromSeek, params)
        val isBuffering = flags.isBuffering
        if (!wasBuffering && isBuffering) {
            playheadTracker.pause()
        }
    }

    override fun fireBufferEnd(params: Map<String, String>) {
        val wasBuffering = flags.isBuffering
        super.fireBufferEnd(params)
        val isBuffering = flags.isBuffering
        if (wasBuffering && !isBuffering) {
            playheadTracker.resume()
        }
    }

    override fun firePause(params: Map<String, String>) {
        val wasPaused = flags.isPaused
        super.firePause(params)
        val isPaused = flags.isPaused
        if (!wasPaused && isPaused) {
            playheadTracker.pause()
        }
    }

    override fun fireResume(params: Map<String, String>) {
        val wasPaused = flags.isPaused
        super.fireResume(params)
        val isPaused = flags.isPaused
        if (wasPaused && !isPaused) {
            playheadTracker.resume()
        }
    }

    override fun fireStart(params: Map<String, String>) {
        val wasStarted = flags.isStarted
        super.fireStart(params)
        val isStarted = flags.isStarted
        if (!wasStarted && isStarted) {
            // Taken only on a real start, so a repeated fireStart cannot move the zero point or
            // restart the Chrono.
            adStartPlayheadPosition = plugin?.adapter?.playhead
            playheadTracker.reset()
            playheadTracker.start()
        }
    }

    override fun fireStop(params: Map<String, String>) {
        val wasStarted = flags.isStarted
        super.fireStop(params)
        val isStarted = flags.isStarted
        if (wasStarted && !isStarted) {
            playheadTracker.stop()
        }
    }

    override fun getPlayerName(): String? {
        return "Yospace"
    }

    override fun getDuration(): Double? {
        // Divides the advert duration by 1000, so 15000 becomes 15.0.
        return getCurrentAd()?.duration?.div(1000)
    }

    override fun getPlayerVersion(): String? {
        return "3.6.7"
    }

    override fun getResource(): String? {
        return getLinearCreativeAssetUri()
    }

    // The asset URI is not exposed by the SDK, so it is read through reflection
    private fun getLinearCreativeAssetUri(): String? {
        // Any failure, such as the field being absent or inaccessible, yields null instead of
        // throwing.
        return try {
            getCurrentAd()?.linearCreative?.let {
                val assetUriField = it.javaClass.getDeclaredField("mAssetUri")
                assetUriField.isAccessible = true
                assetUriField.get(it) as? String
            }
        } catch (e: Exception) {
            null
        }
    }

    override fun getVersion(): String {
        return "6.8.1-" + getPlayerName()
    }

    private fun getCurrentAd(): Advert? {
        return player?.currentAdvert
    }

    private fun getCurrentBreak(): AdBreak? {
        return player?.currentAdBreak
    }

    override fun getTitle(): String? {
        return (
                // Try to get title from advert properties or else use identifier and mediaIdentifier
                getCurrentAd()?.let {
                    // The AdTitle property wins; otherwise identifier "ad1" and mediaIdentifier
                    // "m9" give "ad1_YO_m9". If either is empty, the result is null.
                    it.properties?.find { prop -> prop.name == "AdTitle" }?.value ?: (
                            if (it.identifier != "" && it.mediaIdentifier != "")
                                it.identifier + "_YO_" + it.mediaIdentifier
                            else null
                            )
                }
                )
    }

    override fun getGivenBreaks(): Int? {
        // Counts breaks that hold at least one advert, taking the first type with a nonzero count.
        // A zero becomes null so the next type is tried: 0 linear and 2 nonlinear gives 2.
        return player?.getAdBreaks(AdBreak.BreakType.LINEAR)?.filter { (it.adverts?.size ?: 0) > 0 }?.size?.let { if (it > 0) it else null }
                ?: player?.getAdBreaks(AdBreak.BreakType.NONLINEAR)?.filter { (it.adverts?.size ?: 0) > 0 }?.size?.let { if (it > 0) it else null }
                ?: player?.getAdBreaks(AdBreak.BreakType.DISPLAY)?.filter { (it.adverts?.size ?: 0) > 0 }?.size?.let { if (it > 0) it else null }
    }

    override fun getGivenAds(): Int? {
        // Null when there is no current break.
        return getCurrentBreak()?.adverts?.size
    }

    override fun getPosition(): AdAdapter.AdPosition {
        // Any other string, including null and "unknown", maps to UNKNOWN.
        return when (position) {
            "preroll" -> AdAdapter.AdPosition.PRE
            "postroll" -> AdAdapter.AdPosition.POST
            "midroll" -> AdAdapter.AdPosition.MID
            else -> AdAdapter.AdPosition.UNKNOWN
        }
    }
}
