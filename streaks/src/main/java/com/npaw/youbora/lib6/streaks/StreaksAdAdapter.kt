package com.npaw.youbora.lib6.streaks

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.StreaksExoPlaybackException
import com.google.android.exoplayer2.StreaksFormat
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter
import jp.logiclogic.streaksplayer.enums.LifecycleEvent
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException
import jp.logiclogic.streaksplayer.model.STRAd
import jp.logiclogic.streaksplayer.model.STRMeta
import jp.logiclogic.streaksplayer.model.STRSource
import jp.logiclogic.streaksplayer.model.STRTrackGroupArray
import jp.logiclogic.streaksplayer.player.STRPlayBackController
import jp.logiclogic.streaksplayer.player.STRPlayerListener

open class StreaksAdAdapter(player: STRPlayBackController) : AdAdapter<STRPlayBackController>(player),
    STRPlayerListener {

    private var startPlayhead: Double = 0.0
    private var lastPosition: Double = 0.0
    private var currentAdIndex: Int = 0
    private var quartileTimer: Timer? = null
    private var isFirstQuartileFired: Boolean = false
    private var isSecondQuartileFired: Boolean = false
    private var breaksExpected: Int = 0
    private var currentBreakIndex: Int = 0
    private var contentDuration: Double = 0.0
    private var contentPlayhead: Double = 0.0

    init {
        // Listeners and the quartile timer are set up as soon as the adapter exists.
        registerListeners()
    }

    override fun onCurrentMediaSet(source: STRSource?) {
        // User configurable behaviour if needed
    }

    override fun registerListeners() {
        super.registerListeners()
        addListenersToPlayer()
        this.quartileTimer = createQuartileTimer()
    }

    override fun unregisterListeners() {
        // Player listeners are removed before the base adapter unregisters.
        removeListenersFromPlayer()
        quartileTimer?.stop()
        this.quartileTimer = null
        super.unregisterListeners()
    }

    /**
     * This method is invoked when adapter is created and you should implement here registering
     * the needed listeners on the player.
     */
    protected open fun addListenersToPlayer() {
        player?.addPlayerListener(this)
    }

    /**
     * This method is invoked when adapter is disposed and you should remove the listeners
     * registered earlier.
     */
    protected open fun removeListenersFromPlayer() {
        player?.removePlayerListener(this)
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

        var debugStr = "AdsAdapter: onPlaybackStateChanged: playWhenReady $playWhenReady - "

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

        // Runs after every state change, not only when playWhenReady flips, so resume or pause is
        // reported each time.
        onPlayWhenReadyChanged(playWhenReady)

        // Debug output is limited to ad playback to keep content events out of the ad log.
        if (player?.isPlayingAd == true) {
            YouboraLog.debug(debugStr)
        }
    }

    private fun onPlayWhenReadyChanged(playWhenReady: Boolean) {
        if (playWhenReady) {
            fireResume()
        } else {
            firePause()
        }
    }

    /**
     * Fires the start once per ad, when the player is playing one: content states reach this
     * listener too, and a second start would restart the stopped quartile timer.
     */
    private fun startIfAdPlaying() {
        if (player?.isPlayingAd == true && !flags.isStarted) {
            fireStart()
        }
    }

    protected open fun stateChangedBuffering() {
        startIfAdPlaying()
        fireBufferBegin()
    }

    protected open fun stateChangedEnded() {
        fireStop()
    }

    protected open fun stateChangedIdle() {
        // Leave empty unless modified
    }

    protected open fun stateChangedReady() {
        startIfAdPlaying()
        fireJoin()
        fireBufferEnd()
    }

    override fun onPlayerError(error: StreaksExoPlaybackException?) {
        YouboraLog.debug("AdsAdapter: onPlayerError: $error")
        // The cause's class name serves as the error code; a null error or cause passes null for
        // both.
        val causeName = error?.cause?.javaClass?.name
        fireFatalError(causeName, error?.message)
    }

    override fun onReceiveLifecycleEvent(event: LifecycleEvent?) {
        if (player?.isPlayingAd == true) {
            YouboraLog.debug("AdsAdapter: onReceiveLifecycleEvent = ${event?.name}")
        }

        // The player is being torn down, so the ad view is closed; other lifecycle events are
        // ignored.
        if (event == LifecycleEvent.TERMINATE) {
            fireStop()
        }
    }

    override fun getVersion(): String {
        // For example, "6.8.0-Streaks".
        return "6.8.0-" + getPlayerName()
    }

    /**
     * Override this method to provide a name for the player.
     */
    override fun getPlayerName(): String {
        return "Streaks"
    }

    /**
     * Returns the video url of the current source, falling back to the default resource.
     */
    override fun getResource(): String? {
        return player?.currentSource?.videoUrl ?: super.getResource()
    }

    override fun getExpectedBreaks(): Int? {
        return this.breaksExpected
    }

    override fun getPlayhead(): Double {
        player?.let {
            // Milliseconds to seconds, so 12500 becomes 12.5. The cached value is returned once
            // the player is gone.
            lastPosition = it.currentMsPosition / 1000.0
        }
        return lastPosition
    }

    override fun getPosition(): AdAdapter.AdPosition {
        // Both conditions are needed; otherwise the position is left to the base adapter.
        return if (contentFinishing() && lastBreak()) {
            AdAdapter.AdPosition.POST
        } else {
            super.getPosition()
        }
    }

    private fun contentFinishing(): Boolean {
        // A duration of 0 means no content snapshot has been taken yet, so the ad is never treated
        // as a post-roll.
        if (contentDuration == 0.0) return false
        // The content counts as finishing in its last 10 seconds: with a 600 s duration, a
        // playhead of 590 s or more qualifies.
        return contentPlayhead >= contentDuration - 10
    }

    private fun lastBreak(): Boolean {
        // currentBreakIndex is zero-based: with 3 breaks expected, index 2 is the last one.
        return currentBreakIndex + 1 == breaksExpected
    }

    override fun getDuration(): Double? {
        // Player duration in ms; the unset value falls back to the default duration
        val duration = player?.msDuration
        return if (duration != null && duration != C.TIME_UNSET) {
            // For example, 15000 ms is reported as 15.0 s.
            duration.toDouble().div(1000.0)
        } else super.getDuration()
    }

    override fun onAdError(error: STRAdLoadException?) {
        val causeName = error?.cause?.javaClass?.name
        fireFatalError(causeName, error?.message)
    }

    override fun fireStart(params: Map<String, String>) {
        // The timer starts before the start event is reported, so quartile checks begin with the
        // ad.
        quartileTimer?.start()
        super.fireStart(params)
    }

    override fun fireStop(params: Map<String, String>) {
        // Resetting after the stop is reported lets the stop use the current values, and clears
        // the quartile timer, flags and break counters for the next ad.
        super.fireStop(params)
        quartileTimer?.stop()
        reset()
    }

    /**
     * Checks the ad every 100 ms and fires each quartile once. Because of the else-if chain, at
     * most one quartile fires per tick, so a late start (playhead already past 75%) reports 1, 2
     * and 3 on three successive ticks. Firing quartile 3 stops the timer, which is why it needs no
     * flag. The flags are cleared only by reset().
     */
    private fun createQuartileTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                getDuration()?.let { duration ->
                    if (getPlayhead() > 0.25 * duration && !isFirstQuartileFired) {
                        fireQuartile(1)
                        isFirstQuartileFired = true
                    } else if (getPlayhead() > 0.5 * duration && !isSecondQuartileFired) {
                        fireQuartile(2)
                        isSecondQuartileFired = true
                    } else if (getPlayhead() > 0.75 * duration) {
                        fireQuartile(3)
                        quartileTimer?.stop()
                    }
                }
            }
        }, 100L)
    }

    override fun notifyAdStatus(adSlotDuration: LongArray?, adPlayedPosition: BooleanArray?, contentDuration: Int) {
        // Store content values while no ad is playing
        if (player?.isPlayingAd == false) {
            contentPlayhead = getPlayhead()
            this.contentDuration = getDuration() ?: 0.0
            // The breaks already played give the index of the next one.
            currentBreakIndex = adPlayedPosition?.count { it } ?: 0
        }
        // One slot per break. Only the first non-zero value is kept; later calls cannot change it
        // until fireStop() runs reset() and sets it back to 0.
        if (breaksExpected == 0) {
            breaksExpected = adSlotDuration?.size ?: 0
        }
    }

    private fun reset() {
        startPlayhead = 0.0
        lastPosition = 0.0
        isFirstQuartileFired = false
        isSecondQuartileFired = false
        breaksExpected = 0
        currentBreakIndex = 0
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        // Not applicable for youbora
    }

    override fun onVideoInputFormatChanged(format: StreaksFormat?) {
        // Not applicable for youbora
    }

    override fun onAudioInputFormatChanged(format: StreaksFormat?) {
        // Not applicable for youbora
    }

    override fun onTracksChanged(trackGroups: STRTrackGroupArray?) {
        // Not applicable for youbora
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // Not applicable for youbora
    }

    override fun onSeekProcessed() {
        // Not applicable for youbora
    }

    override fun onPositionDiscontinuity(reason: Int) {
        // Not applicable for youbora
    }

    override fun onAdModeChanged(
        isAdPlaying: Boolean, nextBreakPositionMs: Int, contentDurationMs: Int
    ) {
        // Not applicable for youbora
    }

    override fun notifyLiveAdStatus(currentItemBreakLiveAds: Array<out LongArray>?) {
        // Not applicable for youbora
    }

    override fun onVideoSizeChanged(
        width: Int,
        height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        // Not applicable for youbora
    }

    override fun onLoadSucceed(url: String) {
        // Not applicable for youbora
    }

    override fun onLoadFailed(url: String, error: Throwable) {
        // Not applicable for youbora
    }

    override fun onFallBackExecuted(fallBackSourceName: String?, playableSourceName: String?) {
        // Not applicable for youbora
    }

    override fun onCSAILoadingChanged(isLoading: Boolean, totalBufferedDuration: Int) {
        // Not applicable for youbora
    }

    override fun onRenderedFirstFrame() {
        // Not applicable for youbora
    }

    override fun onDetectMetadata(meta: STRMeta?) {
        // Not applicable for youbora
    }

    override fun onAdPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Not applicable for youbora
    }

    override fun onAdPlayerError(error: StreaksExoPlaybackException?) {
        // Not applicable for youbora
    }

    override fun onAdPositionDiscontinuity(reason: Int) {
        // Not applicable for youbora
    }

    override fun onAdEvent(ad: STRAd?) {
        // Not applicable for youbora
    }

    override fun onReachToLiveEdge(forwardDurationMs: Long) {
        // Not applicable for youbora
    }
}
