/*
 * Turns string events from the attached extension or playhead monitor into a guarded playback
 * state machine. eventListener routes each event path to a generic handler, which checks and
 * updates the shared Flags, starts or stops Chronos timers, writes the measured durations into
 * params and then calls the abstract hook that a subclass implements. Setting extension rewires
 * its callbacks. The monitor is built only when the extension reports that monitoring is enabled,
 * starts at join and is stopped by stop or reset. Events depend on order: join needs a prior
 * start, and pause and buffer events need a prior join.
 */
package com.npaw.youbora.lib.core

import com.npaw.youbora.lib.extension.Chronos
import com.npaw.youbora.lib.extension.Extension
import com.npaw.youbora.lib.extension.Flags
import com.npaw.youbora.lib.extension.PlayheadMonitor
import com.npaw.youbora.lib.utils.Log
import com.npaw.youbora.lib.utils.extensions.toJson

/**
 * Abstract class for tracking information. Extends [BaseTracking]
 */
abstract class GenericTracking(internal var options: GenericOptions) : BaseTracking() {

    /**
     * reset() runs before the new value is stored, so it clears the callbacks of the previous
     * extension and stops and drops its monitor. Only then are the listeners attached to the new
     * one.
     */
    internal var extension: Extension<*>? = null
        set(value) {
            reset()
            field = value
            field?.onEvent = onExtensionEvent
            field?.onMonitorEnabled = onMonitorEnabled
        }

    //Listeners (Lazy)
    internal val onExtensionEvent: (String, MutableMap<String, String>, Boolean) -> Unit by lazy {
        { event: String, params: MutableMap<String, String>, convert: Boolean -> eventListener(event, params, convert) }
    }
    /**
     * The monitor polls this pair; the playrate half reads 0.0 while paused, so a paused playhead
     * is not expected to advance.
     */
    internal val onPlayheadAndPlayrate: () -> Pair<Double?, Double> by lazy {
        { Pair(extension?.playhead, playrate) }
    }
    internal val onMonitorEvent: (String) -> Unit by lazy {
        { event: String -> eventListener(event) }
    }
    /**
     * The extension calls this with its buffer and seek detection switches and a polling interval.
     * The new monitor shares this object's flags, and it does not run until genericJoin calls
     * start on it.
     */
    internal val onMonitorEnabled: (Boolean, Boolean, Long) -> Unit by lazy {
        { bufferEnabled: Boolean, seekEnabled: Boolean, interval: Long ->
            monitor = PlayheadMonitor(onMonitorEvent, onPlayheadAndPlayrate, flags, bufferEnabled, seekEnabled, interval)
        }
    }

    /**
     * This component is responsible for detecting any freeze or stalling on playback.
     */
    internal var monitor: PlayheadMonitor? = null

    /**
     * Playback state flags.
     */
    open val flags: Flags = Flags()

    /**
     * Timer in charge of measuring delays
     */
    internal open var chronos: Chronos = Chronos()

    //Errors
    private val errorSkipInterval: Int = 5000
    /**
     * Holds the code, message and time in milliseconds of the last error seen; the initial zero
     * time lets the first error pass the time check.
     */
    private var error: Triple<String, String, Long> = Triple("", "", 0L)

    //Listener
    internal abstract fun start(params: MutableMap<String, String>)
    internal abstract fun join(params: MutableMap<String, String> = mutableMapOf())
    internal abstract fun pause(params: MutableMap<String, String>)
    internal abstract fun resume(params: MutableMap<String, String> = mutableMapOf())
    internal abstract fun bufferBegin(params: MutableMap<String, String> = mutableMapOf())
    internal abstract fun bufferEnd(params: MutableMap<String, String> = mutableMapOf())
    internal abstract fun stop(params: MutableMap<String, String> = mutableMapOf())
    internal abstract fun error(params: MutableMap<String, String>)

    //Functions
    internal open fun reset() {
        monitor?.stop()
        monitor = null
        extension?.onEvent = null
        extension?.onMonitorEnabled = null
    }

    //Listener
    internal open fun eventListener(event: String, params: MutableMap<String, String> = mutableMapOf(), convert: Boolean = false) {
        // Unknown paths are ignored, and convert only reaches the buffer-begin handler.
        when (event) {
            "/infinity/video/bufferBegin" -> genericBufferBegin(convert, params)
            "/infinity/video/joinTime" -> genericJoin(params)
            "/infinity/video/stop" -> genericStop(params)
            "/infinity/video/bufferUnderrun" -> genericBufferEnd(params)
            "/infinity/video/error" -> genericError(params)
            "/infinity/video/pause" -> genericPause(params)
            "/infinity/video/start" -> genericStart(params)
            "/infinity/video/resume" -> genericResume(params)
            else -> {}
        }
    }

    //Generics
    internal open fun genericStart(params: MutableMap<String, String>) {
        // Duplicate starts do nothing; the join and total timers begin here, so joinDuration spans
        // first start to join.
        if (!flags.isStarted) {
            flags.isStarted = true
            chronos.join.start()
            chronos.total.start()
            start(params)
        }
    }

    internal open fun genericJoin(params: MutableMap<String, String>) {
        // A join before any start, or a second join, is dropped.
        if (flags.isStarted && !flags.isJoined) {
            monitor?.start()
            params["joinDuration"] = chronos.join.stop().toString()
            flags.isJoined = true
            join(params)
        }
    }

    internal open fun genericPause(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isJoined) {
            // An open buffer is closed first so that time is not counted as pause; the same map
            // goes to both hooks, so the pause hook also receives bufferDuration.
            if (flags.isBuffering) genericBufferEnd(params)
            if (!flags.isPaused) {
                flags.isPaused = true
                chronos.pause.start()
                pause(params)
            }
        }
    }

    internal open fun genericResume(params: MutableMap<String, String>) {
        if (flags.isPaused) {
            flags.isPaused = false
            params["pauseDuration"] = chronos.pause.stop().toString()
            // As after a buffer end, the monitor is told to skip its next tick.
            monitor?.skipNextTick()
            resume(params)
        }
    }

    internal open fun genericBufferBegin(convert: Boolean = false, params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isJoined && !flags.isBuffering) {
            // While seeking, a buffer event without convert is dropped with no flag change. With
            // convert, the seek timer is copied into the buffer timer, so bufferDuration includes
            // time already spent seeking.
            if (flags.isSeeking) {
                //Return if convert is not enabled
                if (!convert) return
                //Convert means starting to buffer
                Log.notice("Converting seek to buffer")
                chronos.buffer = chronos.seek.clone()
                chronos.seek.reset()
                flags.isSeeking = false
            } else {
                chronos.buffer.start()
            }
            flags.isBuffering = true
            bufferBegin(params)
        }
    }

    internal open fun genericBufferEnd(params: MutableMap<String, String>) {
        if (flags.isJoined && flags.isBuffering) {
            flags.isBuffering = false
            // A buffer end without a matching begin after join is ignored.
            params["bufferDuration"] = chronos.buffer.stop().toString()
            monitor?.skipNextTick()
            bufferEnd(params)
        }
    }

    internal open fun genericStop(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isStarted) {
            monitor?.stop()
            // The flags are cleared and the timers stopped before the stop hook runs, but the
            // pause, buffer and seek timers are reset only afterwards, so the hook can still read
            // their values.
            flags.reset()
            chronos.total.stop()
            chronos.join.reset()
            chronos.pause.stop()
            chronos.buffer.stop()
            chronos.seek.stop()
            stop(params)
            chronos.pause.reset()
            chronos.buffer.reset()
            chronos.seek.reset()
        }
    }

    internal open fun genericError(params: MutableMap<String, String>) {
        val now = System.currentTimeMillis()
        val code = params["errorCode"] ?: "Failure"
        val msg = params["msg"] ?: "Failure"
        // Repeated identical errors within the skip interval are not reported again
        if (error.third + errorSkipInterval < now || error.first != code || error.second != msg) {
            error(params)
        }
        error = Triple(code, msg, now)
    }

    /**
     * Values from options take precedence over values from the extension, and bitrate reads null
     * while paused.
     */
    override operator fun get(key: String): Any? {
        return when (key) {
            "mediaDuration", "adDuration" -> options.duration ?: extension?.duration
            "playhead", "adPlayhead" -> extension?.playhead
            "playrate" -> playrate
            "bitrate" -> if (!flags.isPaused) options.bitrate ?: extension?.bitrate else null
            "mediaResource", "adResource" -> options.resource ?: extension?.resource
            "title", "adTitle" -> options.title ?: extension?.title
            "playerVersion", "adPlayerVersion" -> extension?.playerVersion
            "pluginVersion", "adExtensionVersion" -> extension?.version
            "mediaWidth" -> options.mediaWidth ?: extension?.mediaWidth
            "mediaHeight" -> options.mediaHeight ?: extension?.mediaHeight
            "properties", "adProperties" -> options.metadata.toJson()
            else -> null
        }
    }

    /**
     * Reads 0.0 while paused, otherwise the extension's playrate, falling back to 1.0 when there
     * is no extension or it reports none.
     */
    internal val playrate: Double
        get() = if (flags.isPaused) 0.0 else extension?.playrate ?: 1.0
}
