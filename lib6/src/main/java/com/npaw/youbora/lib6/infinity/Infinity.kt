/*
 * Tracks one app session at a time: the first begin call builds a Communication with the view and
 * last-sent timestamp transforms, creates storage, saves the application name as context and tells
 * listeners the session started. While started, further begin calls are reported only as
 * navigations. fireEvent and fireNav forward straight to every registered listener. end notifies
 * listeners only while a session is started, after resetting the flags.
 */
package com.npaw.youbora.lib6.infinity

import android.content.Context
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.comm.Communication
import com.npaw.youbora.lib6.comm.transform.ViewTransform
import com.npaw.youbora.lib6.flags.Flags

open class Infinity(
    val context: Context,
    var viewTransform: ViewTransform,
    infinityEventListener: InfinityEventListener
) {

    /**
     * Stays null until the first session starts, so lastSent is null before then.
     */
    private var infinityStorage: InfinityStorageContract? = null
    private var eventListeners: ArrayList<InfinityEventListener> = arrayListOf(infinityEventListener)

    var communication: Communication? = null
        private set
    open val flags: Flags = Flags()
    val lastSent: Long?
        get() = infinityStorage?.getLastActive()
    val navContext: String
        get() = YouboraUtil.getApplicationName(context)

    @JvmOverloads
    fun begin(
        screenName: String?,
        dimensions: Map<String, String?> = HashMap()
    ) {
        // With a session already started, begin("Home") only triggers onNav("Home"), and its
        // dimensions are dropped.
        if (!flags.isStarted) {
            flags.isStarted = true
            // Replaced on each new session start, so callers holding the old instance keep the
            // previous one.
            communication = Communication().apply {
                addTransform(viewTransform)
                addTransform(TimestampLastSentTransform(context))
            }
            fireSessionStart(screenName, dimensions)
        } else {
            fireNav(screenName)
        }
    }

    private fun fireSessionStart(
        screenName: String?,
        dimensions: Map<String, String?>
    ) {
        infinityStorage = InfinitySharedPreferencesManager(context)
        generateNewContext()
        eventListeners.forEach { it.onSessionStart(screenName, dimensions) }
    }

    fun fireNav(screenName: String?) {
        eventListeners.forEach { it.onNav(screenName) }
    }

    @JvmOverloads
    fun fireEvent(
        eventName: String?,
        dimensions: Map<String, String?> = HashMap(),
        values: Map<String, Double> = HashMap(),
        topLevelDimensions: Map<String, String?> = HashMap()
    ) {
        eventListeners.forEach {
            it.onEvent(eventName, dimensions, values, topLevelDimensions)
        }
    }

    private fun fireSessionStop(params: Map<String, String?>) {
        flags.reset()
        eventListeners.forEach { it.onSessionStop(params) }
    }

    @JvmOverloads
    fun end(
        params: Map<String, String?> = HashMap()
    ) {
        // Calling end without a started session does nothing and notifies no listener.
        if (flags.isStarted) {
            fireSessionStop(params)
        }
    }
    
    fun addEventListener(eventListener: InfinityEventListener) {
        // Duplicates are allowed: a listener added twice receives every callback twice.
        eventListeners.add(eventListener)
    }
    
    fun removeEventListener(eventListener: InfinityEventListener): Boolean{
        // Removes only the first matching entry, returning false when the listener is absent.
        return eventListeners.remove(eventListener)
    }

    interface InfinityEventListener {
        fun onSessionStart(
            screenName: String?,
            dimensions: Map<String, String?>
        )

        fun onSessionStop(
            params: Map<String, String?>
        )

        fun onNav(
            screenName: String?
        )

        fun onEvent(
            eventName: String?,
            dimensions: Map<String, String?>,
            values: Map<String, Double>,
            topLevelDimensions: Map<String, String?>
        )
    }

    private fun generateNewContext() {
        // Stores the same application name that navContext reports.
        infinityStorage?.saveContext(YouboraUtil.getApplicationName(context))
    }
}
