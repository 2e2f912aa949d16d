/*
 * Drives the Triton ads adapter with state and info codes raised on a stub TritonPlayer, and
 * checks which requests the plugin then sends to a local Collector. Each test waits for a path
 * before asserting, so the recorded order is complete. The second test also checks that listeners
 * set on the adapter still receive the player's callbacks.
 */
package com.npaw.youbora.lib6.triton

import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import com.tritondigital.player.MediaPlayer
import com.tritondigital.player.TritonPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TritonStandaloneAdsAdapterTest {

    /**
     * The plugin's host points here, so every request it sends is recorded; tearDown stops it
     * after each test.
     */
    private val collector = Collector(false)
    private val plugin = Plugin(Options().apply { accountCode = "account"; host = collector.host })
    private val player = TritonPlayer("http://ads/stream.mp3", 30000)
    /**
     * Registering the adapter as the plugin's ads adapter is what turns its events into collector
     * requests.
     */
    private val adapter = TritonStandaloneAdsAdapter(player).also { plugin.adsAdapter = it }

    @After
    fun tearDown() = collector.stop()

    /**
     * Dropping /ping keeps the asserted sequence independent of how many pings were sent.
     */
    private fun paths() = collector.requests().map { it.path }.filter { it != "/ping" }

    @Test
    fun playerCallbacksReachTheCollector() {
        player.emitStateChanged(201)
        // the join timer reports the join once the position moves
        player.position = 500
        // Waiting here keeps /adJoin ahead of the later events in the asserted order.
        collector.waitFor("/adJoin")
        player.emitStateChanged(206)
        player.emitStateChanged(201)
        player.emitInfo(275, 0)
        player.emitInfo(276, 0)
        player.position = 12500
        player.emitStateChanged(200)
        player.emitStateChanged(201)
        player.emitStateChanged(205)
        collector.waitFor("/adBreakStop", 2)
        assertEquals(listOf("/data", "/adBreakStart", "/adStart", "/adJoin", "/adPause", "/adResume", "/adBufferUnderrun",
            "/adStop", "/adBreakStop", "/adBreakStart", "/adStart", "/adStop", "/adBreakStop"), paths())
        // Called after the fact, waitFor returns a request already recorded, and !! fails the test
        // if none came.
        val start = collector.waitFor("/adStart")!!.params
        // The duration of 30000 ms is sent in seconds as "30.0", and the resource is the player's
        // streaming URL.
        assertEquals(listOf("http://ads/stream.mp3", "30.0", "Triton", "6.7.5-Triton"),
            listOf(start["adResource"], start["adDuration"], start["adPlayer"], start["adAdapterVersion"]))
        // The position of 12500 ms set before the stop is sent in seconds as "12.5".
        assertEquals("12.5", collector.waitFor("/adStop")!!.params["adPlayhead"])
    }

    @Test
    fun fatalErrorEndsTheAdAndCallbacksReachTheAppListeners() {
        val states = mutableListOf<Int>()
        val infos = mutableListOf<Int>()
        // These listeners are set on the adapter, not the player, so the assertions show the
        // adapter passes each callback on.
        adapter.onStateChangedListener = MediaPlayer.OnStateChangedListener { _, state -> states.add(state) }
        adapter.onInfoListener = MediaPlayer.OnInfoListener { _, code, _ -> infos.add(code) }
        player.emitStateChanged(201)
        // The code is set before the state change, so it is present when the adapter reports
        // /adError.
        player.errorCode = 408
        player.emitStateChanged(202)
        player.emitInfo(275, 0)
        collector.waitFor("/adStop")
        // After the fatal error, /adStop follows directly, with no /adJoin.
        assertEquals(listOf("/data", "/adBreakStart", "/adStart", "/adError", "/adStop"), paths())
        val error = collector.waitFor("/adError")!!.params
        assertEquals(listOf("408", "fatal"), listOf(error["errorCode"], error["errorLevel"]))
        // Every raised state and info code reaches the app listeners in order, including the one
        // that caused the error.
        assertEquals(listOf(201, 202), states)
        assertEquals(listOf(275), infos)
    }
}
