/*
 * Checks that ProductAnalyticsUserState writes an active or passive value into a numbered content
 * custom dimension and reports each switch through its callback. Repeated interactions give one
 * switch to active, and a timer later gives one switch back to passive. After many interactions
 * and dispose, the count of Timer- threads returns to where it started.
 */
package com.npaw.youbora.lib6.productAnalytics

import com.npaw.youbora.lib6.plugin.Options
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class ProductAnalyticsUserStateTest {

    @Test
    fun activeOnceThenPassiveAfterTheTimeout() {
        val options = Options()
        val events = LinkedBlockingQueue<Pair<String, Map<String, String>>>()
        // Index 9 matches the contentCustomDimension9 field that the assertions read. The 300
        // timeout has to expire well within the 5-second poll below. The callback keeps only the
        // event name and its dimensions.
        val userState = ProductAnalyticsUserState(9, 300, { name, dimensions, _, _ -> events.add(name to dimensions) },
            AtomicReference(options))
        assertEquals("passive", options.contentCustomDimension9)
        userState.setActive("play")
        userState.setActive("seek")
        // The second setActive, made while already active, adds no event. A plain poll() returns
        // null on an empty queue, which would fail this match.
        assertEquals("Content Playback State Switch to Active" to
            mapOf("newState" to "active", "triggerEvent" to "play", "stateFromTo" to "passive to active"), events.poll())
        assertEquals("active", options.contentCustomDimension9)
        assertEquals("Content Playback State Switch to Passive" to
            mapOf("newState" to "passive", "triggerEvent" to "timer", "stateFromTo" to "active to passive"),
            events.poll(5, TimeUnit.SECONDS))
        // the state is stored just after the event, on the timer's thread
        Thread.sleep(100)
        assertEquals("passive", options.contentCustomDimension9)
        // No further event may follow the switch to passive.
        assertNull(events.poll())
        userState.dispose()
    }

    @Test
    fun interactionsDoNotPileUpTimerThreads() {
        // java.util.Timer names its threads Timer- followed by a number by default, so this counts
        // the timer threads that are still alive.
        fun timerThreads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name.startsWith("Timer-") }
        val before = timerThreads()
        // A 60000 timeout keeps every timer pending for the whole test, so only dispose can end
        // them.
        val userState = ProductAnalyticsUserState(9, 60000, { _, _, _, _ -> }, AtomicReference(Options()))
        repeat(20) { userState.setActive("click") }
        userState.dispose()
        // Gives the cancelled timer threads time to exit before they are counted again.
        Thread.sleep(100)
        assertEquals(before, timerThreads())
    }
}
