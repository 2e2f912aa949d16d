/*
 * Connects a Streaks playback controller to the Youbora player adapter. The adapter registers
 * itself as the controller's listener from its init block. It turns state changes, position
 * discontinuities, lifecycle events and errors into the base adapter's fire calls, and caches the
 * format, size and segment data that the getters report. A buffering state reports buffer begin
 * only after a 150 ms timer runs out, and reaching the ready state cancels that timer. A stop
 * clears every cached value so the next view starts empty.
 */
package com.npaw.youbora.lib6.streaks

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.StreaksExoPlaybackException
import com.google.android.exoplayer2.StreaksFormat
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.Timer.TimerEventListener
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import jp.logiclogic.streaksplayer.enums.LifecycleEvent
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException
import jp.logiclogic.streaksplayer.model.STRAd
import jp.logiclogic.streaksplayer.model.STRMeta
import jp.logiclogic.streaksplayer.model.STRSource
import jp.logiclogic.streaksplayer.model.STRTrackGroupArray
import jp.logiclogic.streaksplayer.player.STRPlayBackController
import jp.logiclogic.streaksplayer.player.STRPlayerListener

open class StreaksAdapter constructor(player: STRPlayBackController)
    : PlayerAdapter<STRPlayBackController>(player), STRPlayerListener {

    public override fun registerListeners() {
        super.registerListeners()

        // The timer is created before the adapter attaches to the player, so the first buffering
        // callback already finds a timer to start.
        bufferTimer = createBufferTimer()

        addListenersToPlayer()
    }

    /**
     * Detaching happens before `super`, and the timer is stopped and dropped first, so buffering
     * callbacks cannot restart it during teardown.
     */
    public override fun unregisterListeners() {
        bufferTimer?.stop()
        bufferTimer = null
        removeListenersFromPlayer()

        super.unregisterListeners()
    }

    /**
     * **Called at registerListeners.** Used here to add the adapter as a listener of the player.
     */
    protected open fun addListenersToPlayer() {
        player?.addPlayerListener(this)
    }

    /**
     * **Called at unregisterListeners.** Used here to remove the adapter as a listener of the
     * player.
     */
    protected open fun removeListenersFromPlayer() {
        player?.removePlayerListener(this)
    }

    /**
     * Tells if the player is playing an ad or not.
     *
     * @return if the player is playing an ad or not.
     */
    open val isPlayerPlayingAd: Boolean
        get() = player?.isPlayingAd ?: false

    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onTracksChanged(trackGroups: STRTrackGroupArray?) {
        YouboraLog.debug("onTracksChanged ${trackGroups?.length}")
        // Only an explicit empty track array stops the view; a null array gives a null length,
        // which does not equal 0, so nothing happens.
        if (trackGroups?.length == 0) {
            fireStop()
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, stateInt: Int) {
        // Each branch runs its handler and then yields a name that is used only for the log;
        // unknown states just log an empty name.
        val state = when (stateInt) {
            Player.STATE_IDLE -> {
                stateChangedIdle()
                "STATE_IDLE"
            }
            Player.STATE_BUFFERING -> {
                stateChangedBuffering()
                "STATE_BUFFERING"
            }
            Player.STATE_READY -> {
                stateChangedReady()
                "STATE_READY"
            }
            Player.STATE_ENDED -> {
                stateChangedEnded()
                "STATE_ENDED"
            }
            else -> ""
        }

        // playWhenReady is forwarded after every state change, so each callback can also produce a
        // resume or a pause.
        onPlayWhenReadyChanged(playWhenReady)

        YouboraLog.debug("onPlaybackStateChanged: playWhenReady $playWhenReady - $state")
    }

    /**
     * Called when "playWhenReady" value changes.
     *
     * @param playWhenReady the new playWhenReady value
     */
    private fun onPlayWhenReadyChanged(playWhenReady: Boolean) {
        // While an ad is playing, content pause and resume are suppressed.
        if (!isPlayerPlayingAd) {
            if (playWhenReady) {
                fireResume()
            } else {
                firePause()
            }
        }
    }

    /**
     * Starts the buffer timer unless an ad is playing or the ad buffer has to be skipped.
     */
    protected open fun stateChangedBuffering() {
        // The skip flag is cleared after every buffering callback, so it suppresses at most one
        // buffer.
        if (!isPlayerPlayingAd && !skipAdBuffer) {
            bufferTimer?.start()
        }
        skipAdBuffer = false
    }

    /**
     * Closes the open ad break and fires the start() if the player is not playing an ad
     */
    private fun startIfNoAdStarted() {
        if (!isPlayerPlayingAd) {
            // Any open ad break is closed on the ads adapter before the content start is fired.
            plugin?.adsAdapter?.fireAdBreakStop()
            fireStart()
        }
    }

    protected open fun stateChangedEnded() {
        fireStop()
    }

    protected open fun stateChangedIdle() = Unit

    protected open fun stateChangedReady() {
        // Ready ends a pending seek and buffer; the fireBufferEnd override also stops the timer,
        // so a buffer shorter than 150 ms is never reported.
        fireSeekEnd()
        fireBufferEnd()
    }

    override fun onPositionDiscontinuity(reason: Int) {
        // The codes 0 to 4 map to names for the log, and only 1 (a seek) fires seek begin. Every
        // discontinuity then runs startIfNoAdStarted and samples the playhead.
        val reasonName = when (reason) {
            0 -> "PERIOD_TRANSITION"
            1 -> {
                fireSeekBegin(false)
                "SEEK"
            }
            2 -> "SEEK_ADJUSTMENT"
            3 -> "AD_INSERTION"
            4 -> "INTERNAL"
            else -> ""
        }
        YouboraLog.debug("onPositionDiscontinuity: $reasonName")
        startIfNoAdStarted()

        // For live content this stores -1, because getPlayhead returns -1.0 before reading any
        // position.
        startPlayhead = getPlayhead()
    }

    override fun onPlayerError(error: StreaksExoPlaybackException?) {
        YouboraLog.debug("onPlayerError: $error")
        // The error class reported is that of the cause, so it is null when the exception has no
        // cause.
        fireFatalError(error?.cause?.javaClass?.name, error?.message)
    }

    override fun onReceiveLifecycleEvent(event: LifecycleEvent?) {
        YouboraLog.debug("onReceiveLifecycleEvent = ${event?.name}")
        when(event) {
            LifecycleEvent.PLAY -> {
                // The join fired here is dropped while an ad plays, through the fireJoin override.
                startIfNoAdStarted()
                fireJoin()
            }
            LifecycleEvent.TERMINATE -> {
                fireStop()
            }
            else -> {}
        }
    }

    override fun onVideoInputFormatChanged(format: StreaksFormat?) {
        videoBitrate = format?.bitrate
        fps = format?.frameRate?.toDouble()
        videoCodecs = format?.codecs
    }

    override fun onAudioInputFormatChanged(format: StreaksFormat?) {
        audioBitrate = format?.bitrate
        audioCodecs = format?.codecs
        // This writes the audio language into the plugin options as the content language, even
        // when it is null.
        plugin?.options?.contentLanguage = format?.language
    }

    override fun onVideoSizeChanged(width: Int, height: Int, rotationDegrees: Int, pixelWidthHeightRatio: Float) {
        this.width = width
        this.height = height
    }

    override fun onLoadSucceed(url: String) {
        latestSegmentURL = url
    }

    /* ------------- Getters ------------- */

    override fun getVideoCodec() = videoCodecs ?: super.getVideoCodec()

    override fun getAudioCodec() = audioCodecs ?: super.getAudioCodec()

    /**
     * For example, video 2000000 and audio 128000 give 2128000. A missing audio bitrate counts as
     * 0, and a missing video bitrate falls back to the base adapter.
     */
    override fun getBitrate(): Long? {
        val vb = videoBitrate
        return if (vb != null) {
            val ab = audioBitrate ?: 0
            (vb + ab).toLong()
        } else {
            super.getBitrate()
        }
    }

    override fun getFramesPerSecond(): Double? {
        return fps ?: super.getFramesPerSecond()
    }

    override fun getUrlToParse(): String? {
        return latestSegmentURL ?: super.getUrlToParse()
    }

    override fun getResource(): String? {
        return player?.currentSource?.videoUrl ?: super.getResource()
    }

    override fun getPlayrate(): Double {
        val playerSpeed = player?.speed?.toDouble()
        // The player speed is reported only while the view is not paused; when paused, the base
        // playrate is used.
        val speed = playerSpeed.takeIf { !flags.isPaused }
        return speed ?: super.getPlayrate()
    }

    override fun getIsLive(): Boolean {
        return player?.isLive ?: false
    }

    /**
     * Returns the content playhead in seconds, or -1 for live content.
     * While an ad is playing, the last known content position is returned.
     */
    override fun getPlayhead(): Double {
        if (getIsLive()) return -1.0
        // During an ad, the cached content position is returned instead of the ad's position.
        if (isPlayerPlayingAd) return lastPosition

        // A position of 90500 ms becomes 90.5 s and is cached for use during ads.
        player?.apply { lastPosition = currentMsPosition / 1000.0 }
        return lastPosition
    }

    override fun getRendition(): String? {
        // A rendition is built only when bitrate, width and height are all known; otherwise this
        // returns null and does not fall back to the base adapter.
        return videoBitrate
                ?.takeIf {
                    height != null && width != null
                }
                ?.let {
                    YouboraUtil.buildRenditionString(width!!, height!!, it.toDouble())
                }
    }

    /* ------------ Overriden methods ------------ */

    override fun getDuration(): Double? {
        // C.TIME_UNSET is treated as an unknown duration, which falls back to the base adapter.
        val playerDuration = player?.msDuration?.takeIf { it != C.TIME_UNSET }
        return playerDuration?.let { it / 1000.0} ?: super.getDuration()
    }

    override fun fireJoin(params: Map<String, String>) {
        if (!isPlayerPlayingAd) {
            super.fireJoin(params)
        }
    }

    override fun fireStop(params: Map<String, String>) {
        super.fireStop(params)
        // Cached state is cleared after the base stop, so the next view starts with no codecs,
        // bitrates, size or segment URL from this one.
        reset()
    }

    /**
     * The timer fires buffer begin once after 150 ms and then stops itself, so one buffering state
     * reports only one begin.
     */
    private fun createBufferTimer() = Timer(object: TimerEventListener {
        override fun onTimerEvent(delta: Long) {
            fireBufferBegin()
            bufferTimer?.stop()
        }
    }, 150)

    /* ------------ Methods ------------ */

    override fun fireBufferEnd(params: Map<String, String>) {
        // Stopping the timer here cancels a buffer begin that has not fired yet.
        bufferTimer?.stop()
        super.fireBufferEnd(params)
    }

    private fun reset() {
        startPlayhead = 0.0
        lastPosition = 0.0
        videoCodecs = null
        audioCodecs = null
        videoBitrate = null
        audioBitrate = null
        fps = null
        width = null
        height = null
        latestSegmentURL = null
        skipAdBuffer = false
    }

    open override fun getVersion(): String {
        // With the name below, the version string is "6.8.0-Streaks".
        return "6.8.0-${getPlayerName()}"
    }

    override fun getPlayerName(): String {
        return "Streaks"
    }

    /* ------------- Unused methods (listener requirements) ------------- */

    override fun onLoadFailed(url: String, error: Throwable) {}

    override fun onAdError(error: STRAdLoadException?) {}

    override fun onFallBackExecuted(from: String?, to: String?) {}

    override fun onRenderedFirstFrame() {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun notifyAdStatus(
        adStatus: LongArray?, adStatusEvent: BooleanArray?, adRetryCount: Int
    ) {}

    override fun onSeekProcessed() {}

    override fun onAdModeChanged(
        hasAdRoll: Boolean,
        murlHashCode: Int,
        currentTrackIndex: Int
        ) { }

    override fun notifyLiveAdStatus(adAreaTimeList: Array<LongArray>?) {}

    /**
     * Playhead sampled at the last position discontinuity, in seconds; zeroed by reset.
     */
    private var startPlayhead: Double = 0.0

    /**
     * Last content playhead in seconds, returned while an ad is playing.
     */
    private var lastPosition: Double = 0.0
    private var videoCodecs: String? = null
    private var audioCodecs: String? = null
    private var videoBitrate: Int? = null
    private var audioBitrate: Int? = null
    private var fps: Double? = null
    private var width: Int? = null
    private var height: Int? = null
    private var latestSegmentURL: String? = null
    /**
     * When set, the next buffering state does not start the timer; it is cleared after one use and
     * by reset.
     */
    private var skipAdBuffer: Boolean = false

    /**
     * Null before registration and after unregistration, so the timer calls use safe calls.
     */
    private var bufferTimer: Timer? = null

    /**
     * This block must stay below the property declarations, because initializers run in textual
     * order and a later `bufferTimer = null` would discard the timer that registerListeners
     * creates.
     */
    init {
        registerListeners()
    }

    /**
     * Called when a new media is set. Data is provided.
     *
     * @param source currently set source
     */
    override fun onCurrentMediaSet(source: STRSource?) {}

    override fun onCSAILoadingChanged(isLoading: Boolean, i: Int) {}

    override fun onAdPlayerStateChanged(playWhenReady: Boolean, state: Int) {}

    override fun onAdPlayerError(error: StreaksExoPlaybackException?) {}

    override fun onAdPositionDiscontinuity(reason: Int) {}

    override fun onAdEvent(ad: STRAd?) {}

    override fun onReachToLiveEdge(currentPositionMs: Long) {}

    override fun onDetectMetadata(meta: STRMeta?) {}
}
