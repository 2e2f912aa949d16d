/*
 * Tests CalypsoAdapter on a CVideoView whose callbacks the test emits directly. It checks the
 * requests a Collector records and that the app's own player listeners, set on the adapter, still
 * get every callback. The collector holds /data requests before answering. tearDown removes the
 * adapter from the plugin, then stops the collector.
 */
package com.npaw.youbora.lib6.calypso

import collector.Collector
import com.humaxdigital.media.calypso.lib.CMediaPlayer
import com.humaxdigital.media.calypso.lib.CVideoView
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalypsoAdapterTest {
    /** Answers /data after 300 ms. */
    private val collector = object : Collector(false) {
        override fun onReceived(request: Received) {
            if (request.path == "/data") Thread.sleep(300)
        }
    }
    private val view = CVideoView()
    private val adapter = CalypsoAdapter(view)
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host }).also { it.adapter = adapter }

    @After
    fun tearDown() {
        plugin.removeAdapter()
        collector.stop()
    }

    @Test
    fun tracksAViewAndForwardsTheCallbacks() {
        val heard = mutableListOf<String>()
        // These are the app's listeners; each callback emitted below must still reach them, in
        // order.
        adapter.onPreparedListener = CMediaPlayer.OnPreparedListener { heard += "prepared" }
        adapter.onInfoListener = CMediaPlayer.OnInfoListener { _, what -> heard += "info $what" }
        adapter.onErrorListener = CMediaPlayer.OnErrorListener { error, message -> heard += "$error $message" }
        adapter.onCompletionListener = CMediaPlayer.OnCompletionListener { heard += "completion" }
        view.setSize(1280, 720)
        view.duration = 90000
        // The bitrate is read as a string parameter of the view and expected unchanged in /start.
        view.setParameter("V_CURRENT_BITRATE", "1500000")

        view.emitPrepared()
        val start = collector.waitFor("/start").params
        // The 90000 ms duration becomes 90.0 s, and the view size 1280 by 720 becomes the
        // rendition.
        assertEquals(listOf("Calypso", "90.0", "1280x720", "1500000"),
            listOf("player", "mediaDuration", "rendition", "bitrate").map { start[it] })
        // /joinTime is awaited only after the position moves to 500 ms, and it must carry playhead
        // 0.5.
        view.currentPosition = 500
        assertEquals("0.5", collector.waitFor("/joinTime").params["playhead"])
        adapter.firePause()
        adapter.fireResume()
        // Info codes 101 and 102 together are expected to produce the /bufferUnderrun.
        view.emitInfo(101)
        view.emitInfo(102)
        // The two strings become errorCode and msg, and the completion afterwards gives /stop.
        view.emitError("E1", "boom")
        view.emitCompletion()

        listOf("/pause", "/resume", "/bufferUnderrun", "/stop").forEach { assertNotNull(it, collector.waitFor(it)) }
        val error = collector.waitFor("/error").params
        assertEquals(listOf("E1", "boom"), listOf(error["errorCode"], error["msg"]))
        assertEquals(listOf("prepared", "info 101", "info 102", "E1 boom", "completion"), heard)
    }

    @Test
    fun anErrorBeforeTheStartIsAViewOfItsOwnWithTheStartParams() {
        view.duration = 90000
        // The error comes before prepared. Its /error must already carry the account as system and
        // mediaDuration 90.0, and its view code must differ from the one /start gets.
        view.emitError("E1", "boom")
        view.emitPrepared()
        val error = collector.waitFor("/error").params
        assertEquals(listOf("boom", "a", "90.0"), listOf(error["msg"], error["system"], error["mediaDuration"]))
        assertNotEquals(error["code"], collector.waitFor("/start").params["code"])
    }

    @Test
    fun unregisterStopsTheJoinTimer() {
        view.emitPrepared()
        adapter.unregisterListeners()
        // The position moves only after unregistering, so nothing may join: 300 ms later isJoined
        // is still false.
        view.currentPosition = 500
        Thread.sleep(300)
        assertFalse(adapter.flags.isJoined)
    }
}
