package com.npaw.analytics.sdk.core

import com.npaw.analytics.sdk.extension.Chronos
import com.npaw.analytics.sdk.extension.Extension
import com.npaw.analytics.sdk.extension.Flags
import com.npaw.analytics.sdk.extension.PlayheadMonitor
import com.npaw.analytics.sdk.utils.Log
import com.npaw.analytics.sdk.utils.extensions.toJson

abstract class GenericTracking internal constructor(options: GenericOptions) : BaseTracking() {
    internal var options: GenericOptions = options

    internal var extension: Extension<*>? = null
        set(value) {
            // reset() runs before the new value is stored, so it detaches the callbacks of the
            // previous extension and drops its monitor, not the new one's.
            reset()
            field = value
            field?.setOnEvent(onExtensionEvent)
            field?.setOnMonitorEnabled(onMonitorEnabled)
        }

    // Extension Listeners
    internal val onExtensionEvent: (String, params: MutableMap<String, String?>, convert: Boolean) -> Unit by lazy {
        { event, params, convert -> eventListener(event, params, convert) }
    }

    internal val onPlayheadAndPlayrate: () -> Pair<Double?, Double> by lazy {
        { Pair(extension?.playhead, playrate) }
    }

    internal val onMonitorEvent: (String) -> Unit by lazy {
        { event -> eventListener(event) }
    }

    /**
     * Each enable call replaces any existing monitor with one built from the current flags and
     * settings.
     */
    internal val onMonitorEnabled: (Boolean, Boolean, Long) -> Unit by lazy {
        { bufferEnabled, seekEnabled, interval ->
            monitor = PlayheadMonitor(onMonitorEvent, onPlayheadAndPlayrate, flags, bufferEnabled, seekEnabled, interval)
        }
    }


    /**
     * PlayheadMonitor
     */
    internal var monitor: PlayheadMonitor? = null


    /**
     * Flags
     */
    open val flags: Flags = Flags()

    internal open var chronos: Chronos = Chronos()

    private val errorSkipInterval = 5000
    private var lastError: Triple<String, String, Long> = Triple("", "", 0) // errorCode, msg, lastTimeErrorSent

    internal abstract fun start(params: MutableMap<String, String?>)
    internal abstract fun join(params: MutableMap<String, String?> = mutableMapOf())
    internal abstract fun pause(params: MutableMap<String, String?>)
    internal abstract fun resume(params: MutableMap<String, String?> = mutableMapOf())
    internal abstract fun bufferBegin(params: MutableMap<String, String?> = mutableMapOf())
    internal abstract fun bufferEnd(params: MutableMap<String, String?> = mutableMapOf())
    internal abstract fun stop(params: MutableMap<String, String?> = mutableMapOf())
    internal abstract fun error(params: MutableMap<String, String?>)


    /**
     * Reset without sending stop event
     */
    internal open fun reset() {
        monitor = null
        extension?.setOnEvent(null)
        extension?.setOnMonitorEnabled(null)
    }

    /**
     * Event Listener method
     * Receives events from all the sources
     */
    internal open fun eventListener(event: String, params: MutableMap<String, String?> = mutableMapOf(), convert: Boolean = false) {
        // Unknown event names are ignored.
        when (event) {
            "/infinity/video/start"          -> genericStart(params)
            "/infinity/video/joinTime"       -> genericJoin(params)
            "/infinity/video/bufferBegin"    -> genericBufferBegin(convert, params)
            "/infinity/video/bufferUnderrun" -> genericBufferEnd(params)
            "/infinity/video/pause"          -> genericPause(params)
            "/infinity/video/resume"         -> genericResume(params)
            "/infinity/video/stop"           -> genericStop(params)
            "/infinity/video/error"          -> genericError(params)
        }
    }

    /**
     * Manages the event START
     * Called (normally) from the implementer
     * These are just guards to avoid wrong sequence events
     */
    internal open fun genericStart(params: MutableMap<String, String?>) {
        if (!flags.isStarted) {
            flags.isStarted = true
            chronos.join.start()
            chronos.total.start()
            start(params)
        }
    }

    /**
     * Manages the event JOIN
     * Called (normally) from the implementer
     * These are just guards to avoid wrong sequence events
     */
    internal open fun genericJoin(params: MutableMap<String, String?>) {
        // Join is reported at most once per start. Its duration is measured from genericStart.
        if (flags.isStarted && !flags.isJoined) {
            monitor?.start()
            params["joinDuration"] = "${chronos.join.stop()}"
            flags.isJoined = true
            join(params)
        }
    }

    /**
     * Manages the event PAUSE
     * Called (normally) from the implementer
     * These are just guards to avoid wrong sequence events
     */
    internal open fun genericPause(params: MutableMap<String, String?> = mutableMapOf()) {
        if (flags.isJoined) {
            // A pause while buffering first closes the buffer, so bufferEnd is reported before
            // pause.
            if (flags.isBuffering) {
                // If we are buffering, we assume we bufferEnd
                genericBufferEnd(params)
            }
            if (!flags.isPaused) {
                flags.isPaused = true
                chronos.pause.start()
                pause(params)
            }
        }
    }

    /**
     * Manages the event RESUME
     * Called (normally) from the implementer
     * These are just guards to avoid wrong sequence events
     */
    internal open fun genericResume(params: MutableMap<String, String?>) {
        if (flags.isPaused) {
            flags.isPaused = false
            params["pauseDuration"] = "${chronos.pause.stop()}"
            monitor?.skipNextTick()
            resume(params)
        }
    }

    /**
     * Manages the event BUFFER BEGIN
     */
    internal open fun genericBufferBegin(convert: Boolean = false, params: MutableMap<String, String?> = mutableMapOf()) {
        if (flags.isJoined && !flags.isBuffering) {
            // A buffer begin during a seek is dropped unless convert is set. Buffering is then not
            // flagged.
            if (flags.isSeeking) {
                if (convert) {
                    Log.notice("Converting seek to buffer")
                    // The buffer timer takes over the seek's start time, so the reported buffer
                    // duration includes the time already spent seeking.
                    chronos.buffer = chronos.seek.clone()
                    chronos.seek.reset()
                    flags.isSeeking = false
                } else {
                    // There is a seek in process and no conversion was requested
                    return
                }
            } else {
                chronos.buffer.start()
            }

            flags.isBuffering = true
            bufferBegin(params)
        }
    }

    /**
     * Manages the event BUFFER END
     * Called (normally) from the implementer
     * These are just guards to avoid wrong sequence events
     */
    internal open fun genericBufferEnd(params: MutableMap<String, String?>) {
        if (flags.isJoined && flags.isBuffering) {
            flags.isBuffering = false
            params["bufferDuration"] = "${chronos.buffer.stop()}"
            monitor?.skipNextTick()
            bufferEnd(params)
        }
    }

    /**
     * Manages the event STOP
     * Called (normally) from the implementer
     * These are just guards to avoid wrong sequence events
     */
    internal open fun genericStop(params: MutableMap<String, String?> = mutableMapOf()) {
        if (flags.isStarted) {
            monitor?.stop()
            flags.reset()
            // Timers are stopped before stop(params) so the implementer can still read their
            // durations. Pause, buffer and seek are cleared only afterwards. Flags are already
            // reset at that point.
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

    /**
     * Manages the event ERROR
     * Called (normally) from the implementer
     * These are just guards to avoid wrong sequence events
     */
    internal open fun genericError(params: MutableMap<String, String?>) {
        val now = System.currentTimeMillis()

        // A missing errorCode or msg is compared as "Failure", so errors lacking both count as
        // duplicates of each other.
        val code = params["errorCode"] ?: "Failure"
        val msg = params["msg"] ?: "Failure"

        // Repeats of the same code and message within 5000 ms are not sent. The timestamp is
        // refreshed even when an error is skipped (see below). With one error repeating at 0, 3000
        // and 7000 ms, only the first is sent: the one at 7000 is measured from 3000. The initial
        // timestamp of 0 lets the first error pass the time check.
        if ((lastError.third + errorSkipInterval) < now || lastError.first != code || lastError.second != msg) {
            error(params)
        }

        // Updated on every call, sent or not, so a steady stream of identical errors keeps
        // extending the quiet period.
        lastError = Triple(code, msg, now)
    }

    /**
     * Get method
     */
    override operator fun get(key: String): Any? {
        return when (key) {
            "mediaDuration",
            "adDuration"          -> options.duration ?: extension?.duration
            "title",
            "adTitle"             -> options.title ?: extension?.title
            "mediaResource",
            "adResource"          -> options.resource ?: extension?.resource
            "properties",
            "adProperties"        -> options.metadata.toJson()
            "playhead",
            "adPlayhead"          -> extension?.playhead
            "playerVersion",
            "adPlayerVersion"     -> extension?.playerVersion
            "pluginVersion",
            "adExtensionVersion"  -> extension?.version
            "playrate"            -> playrate
            "bitrate"             -> if (flags.isPaused) null else (options.bitrate ?: extension?.bitrate)
            else                  -> null
        }
    }

    internal val playrate: Double
        get() = if (flags.isPaused) 0.0 else extension?.playrate ?: 1.0
}
