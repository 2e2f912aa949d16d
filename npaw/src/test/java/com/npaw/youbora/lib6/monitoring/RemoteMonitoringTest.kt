/*
 * Runs RemoteMonitoring against a local Collector that answers the configuration request. It
 * checks that output at each log level is sent through the listener only when the collector
 * enables logs. The remote monitoring timer is swapped for a short one so that sends come quickly.
 * Every sent payload is queued for the assertions.
 */
package com.npaw.youbora.lib6.monitoring

import collector.Collector
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteMonitoringTest {

    private var collector: Collector? = null
    private val sent = LinkedBlockingQueue<String>()

    /** Ticks every 100 ms instead of 5 s. */
    private fun monitoring(enabledLogs: Boolean): RemoteMonitoring {
        // The collector is kept in the field so that tearDown can stop it after each test.
        val collector = Collector(enabledLogs).also { collector = it }
        val plugin = Plugin(Options().apply { accountCode = "account"; host = collector.host })
        val listener = object : RemoteMonitoringListener {
            override fun onSend(data: String) { sent.add(data) }
        }
        return object : RemoteMonitoring(listener, plugin) {
            override fun createRemoteMonitoringTimer(listener: Timer.TimerEventListener, interval: Long) =
                Timer(listener, 100)
        }.apply { initRemoteMonitoring() }
    }

    @After
    fun tearDown() = collector!!.stop()

    @Test
    fun enabledLogsAreBufferedAndSent() {
        val monitoring = monitoring(true)
        // The configuration request carries the account code as its system parameter.
        assertEquals("account", collector!!.waitFor("/configuration")!!.params["system"])
        val end = System.currentTimeMillis() + 5000
        // Enabling arrives asynchronously, so the test polls for up to five seconds before it
        // logs.
        while (!monitoring.getRemoteMonitoringEnable() && System.currentTimeMillis() < end) Thread.sleep(10)
        YouboraLog.error("an error")
        YouboraLog.warn("a warning")
        YouboraLog.notice("a notice")
        YouboraLog.debug("a debug line")
        YouboraLog.requestLog("a request")
        val lines = listOf("ERROR: an error", "WARNING: a warning", "NOTICE: a notice", "DEBUG: a debug line",
            "VERBOSE: a request")
        val text = StringBuilder()
        // Payloads are appended until every expected line appears. A five-second wait with nothing
        // sent ends the loop, and the assertion then shows the text received.
        while (lines.any { it !in text }) text.append(sent.poll(5, TimeUnit.SECONDS) ?: break)
        assertTrue(text.toString(), lines.all { it in text })
    }

    @Test
    fun disabledLogsStayOff() {
        val monitoring = monitoring(false)
        collector!!.waitFor("/configuration")
        YouboraLog.error("an error")
        // With logs disabled, nothing should reach the listener within 1.5 seconds.
        assertNull(sent.poll(1500, TimeUnit.MILLISECONDS))
        assertFalse(monitoring.getRemoteMonitoringEnable())
    }
}
