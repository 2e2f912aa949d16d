/*
 * Detects buffering and seeks from a periodic timer. On each tick, progress reads the playhead and
 * playrate through onPlayheadAndPlayrate and compares how far the playhead moved with the elapsed
 * chrono time. It reports event paths through onEvent. start and stop both reset lastPlayhead to
 * 0, and bufferBegin and seekBegin both require lastPlayhead > 0, so the first tick after either
 * call only records a baseline. flags supplies the pause, seek and buffering state used to choose
 * events.
 */
package com.npaw.analytics.sdk.extension

import com.npaw.analytics.sdk.utils.Chrono
import com.npaw.analytics.sdk.utils.Timer
import kotlin.math.abs

open class PlayheadMonitor(
    private val onEvent: (String) -> Unit,
    internal var onPlayheadAndPlayrate: () -> Pair<Double?, Double>,
    private val flags: Flags,
    private val bufferEnabled: Boolean,
    private val seekEnabled: Boolean,
    internal var interval: Long
) {

    internal var isRunning = false

    internal var lastPlayhead = 0.0

    internal open val chrono = Chrono()

    internal open val playhead: Double?
        get() {
            val (playhead, _) = onPlayheadAndPlayrate()
            return playhead
        }
    /**
     * Each getter calls onPlayheadAndPlayrate, so one tick invokes that callback twice.
     */
    private val playrate: Double
        get() {
            val (_, playrate) = onPlayheadAndPlayrate()
            return playrate
        }

    internal open lateinit var timer: Timer

    init {
        // A zero or negative interval falls back to 800 ms. The timer receives this value once, so
        // later writes to interval do not change it.
        interval = if (interval > 0) interval else 800L
        timer = Timer({ progress() }, interval)
    }

    fun start() {
        stop()
        timer.start()
        isRunning = true
    }

    fun stop() {
        lastPlayhead = 0.0
        timer.stop()
        isRunning = false
    }

    /**
     * Clearing lastPlayhead keeps the next tick from raising bufferBegin or seekBegin.
     */
    fun skipNextTick() {
        lastPlayhead = 0.0
    }

    /**
     * Each tick compares playhead movement with elapsed time scaled by playrate. With interval 800
     * and playrate 1, elapsed is about 800, so under 0.4 s of movement counts as buffering and over
     * 1.6 s as a seek.
     */
    private fun progress() {
        val elapsed = chrono.stop() * playrate

        chrono.start()

        val bufferThreshold = elapsed * ThresholdRatios.BUFFER
        val seekThreshold = elapsed * ThresholdRatios.SEEK

        val currentPlayhead = playhead ?: 0.0

        // abs makes backward jumps count too: last 10.0 s and current 4.0 s give 6000 ms, which is
        // above the 1600 threshold, so the tick raises seekBegin.
        val diffPlayhead = abs(lastPlayhead - currentPlayhead)

        val diffMillis = diffPlayhead * 1000

        // Too little playhead progress means buffering, too much means a seek
        when {
            diffMillis < bufferThreshold -> {
                if (bufferEnabled && lastPlayhead > 0 && flags.isPaused.not() &&
                    flags.isSeeking.not()
                ) {
                    onEvent("/infinity/video/bufferBegin")
                }
            }
            diffMillis > seekThreshold -> {
                if (seekEnabled && lastPlayhead > 0) {
                    onEvent("/infinity/video/seekBegin")
                }
            }
            seekEnabled && flags.isSeeking -> {
                onEvent("/infinity/video/seek")
            }
            bufferEnabled && flags.isBuffering -> {
                onEvent("/infinity/video/bufferUnderrun")
            }
        }

        lastPlayhead = currentPlayhead
    }

    object ThresholdRatios {
        const val BUFFER = 0.5
        const val SEEK = 2.0
    }
}
