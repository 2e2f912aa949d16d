package com.npaw.youbora.lib6.productAnalytics

import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

/**
 * This class handles user states and fires events of the following kinds:
 *      Content Playback State Switch to Active
 *      Content Playback State Switch to Passive
 *
 * Events are fired anytime a user switches state, or right after the first call, if it corresponds
 * to the active state. Switching to passive is done automatically after a predefined timeout.
 */
class ProductAnalyticsUserState(
    activeStateDimension: Int,  // Dimension available to store state info (e.g 9)
    activeStateTimeout: Long, // In millisecs, time without interactions before the user is considered passive
    fireEventAdapter: (String, Map<String, String>, Map<String, String>, Map<String, Double>) -> Unit,
    private val options: AtomicReference<Options>
) {
    enum class States(val state: String) {
        active("active"),
        passive("passive")
    }

    private val fireEventAdapter: (String, Map<String, String>, Map<String, String>, Map<String, Double>) -> Unit = fireEventAdapter
    private var state: States = States.passive
    /**
     * Field name looked up in Options, e.g. dimension 9 gives "contentCustomDimension9"; a name
     * with no matching field only logs a warning on each store.
     */
    private val dimension: String = "contentCustomDimension$activeStateDimension"
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null
    private val timerInterval: Long = activeStateTimeout

    init {
        // Stored without firing an event, so the first setActive call always fires the Active
        // event.
        storeState(States.passive)
    }

    @Synchronized
    fun dispose() {
        timerStop()
    }

    @Synchronized
    fun setActive(eventName: String) {
        // The event fires only on a change of state, but every call restarts the passive
        // countdown.
        if(state != States.active) {
            // Must come before storeState: fireEvent reads the old state for "stateFromTo", e.g.
            // "passive to active".
            fireEvent(States.active, eventName)
            storeState(States.active)
        }
        timerStart()
    }

    private fun fireEvent(state: States, eventName: String) {
        YouboraLog.notice("User changing from state ${this.state} to $state")
        val dimensions = mutableMapOf(
            "newState" to state.toString(),
            "triggerEvent" to eventName,
            "stateFromTo" to "${this.state} to $state"
        )
        when (state) {
            States.passive -> {
                fireEventAdapter("Content Playback State Switch to Passive", dimensions, mutableMapOf(), mutableMapOf())
            }
            States.active -> {
                fireEventAdapter("Content Playback State Switch to Active", dimensions, mutableMapOf(), mutableMapOf())
            }
        }
    }

    private fun storeState(state: States) {
        this.state = state

        // The state is written into the matching custom dimension field of the options
        try {
            // Only fields declared on the runtime class itself are found, not inherited ones.
            val field = options.get().javaClass.getDeclaredField(dimension)
            field.isAccessible = true
            field[options.get()] = state.toString()
        }
        catch (e: NoSuchFieldException) {
            YouboraLog.warn("Invalid attribute name: $dimension")
        }
        catch (e: IllegalAccessException) {
            YouboraLog.warn("Failed to set value for attribute: $dimension")
        }
    }

    private fun timerStart() {
        val state = States.passive
        timerStop()
        val task = object : TimerTask() {
            // Runs on the Timer's own thread once the interval passes with no further setActive
            // call; a task that setActive has replaced in the meantime does nothing.
            override fun run() {
                synchronized(this@ProductAnalyticsUserState) {
                    if (timerTask !== this) return
                    fireEvent(state, "timer")
                    storeState(state)
                }
            }
        }
        timerTask = task
        timer = Timer()
        timer?.schedule(task, timerInterval)
    }

    private fun timerStop() {
        // Cancelling a task that is already cancelled or has finished does nothing. Cancelling its
        // timer ends the timer's thread.
        timerTask?.cancel()
        timer?.cancel()
    }

}
