/*
 * Drives a VOPlayer through its emit methods and isPlaying flag, with Viaccessorca adapters
 * attached to a Plugin that reports to a local Collector, then waits for each request path and
 * checks its parameters. The 60000 duration and 1500 position set on the player are expected back
 * as 60.0 and 1.5 seconds. tearDown stops the collector after each test.
 */
package com.npaw.youbora.lib6.viaccessorca

import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import com.viaccessorca.voplayer.VOPlayer
import io.streamroot.dna.core.DnaClient
import io.streamroot.dna.core.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViaccessorcaAdapterTest {

    private val collector = Collector(false, 1)
    private val plugin = Plugin(Options().apply {
        accountCode = "a"
        host = collector.host
    })
    private val player = VOPlayer().apply {
        duration = 60000
        currentPosition = 1500
        streamURL = "http://cdn/stream.m3u8"
    }

    @After
    fun tearDown() = collector.stop()

    /**
     * Waits for the nth request on the path; the !! turns a null from waitFor into a
     * NullPointerException that fails the test.
     */
    private fun params(path: String, n: Int = 1) = collector.waitFor(path, n)!!.params

    @Test
    fun contentViewJoinsPausesAndResumesByItsMonitor() {
        plugin.adapter = ViaccessorcaAdapter(player)
        player.emitPrepared()
        player.isPlaying = true
        player.emitBufferingUpdate(100)
        player.isPlaying = false
        // Captured before playback resumes, and checked below for a 1.5 playhead.
        val pause = params("/pause")
        player.isPlaying = true
        params("/resume")
        // The test expects this drop to 40 and return to 100 to produce the /bufferUnderrun
        // awaited below.
        player.emitBufferingUpdate(40)
        player.emitBufferingUpdate(100)
        player.emitError(1, 42)

        assertEquals("http://cdn/stream.m3u8", params("/start")["mediaResource"])
        assertEquals("60.0", params("/joinTime")["mediaDuration"])
        assertEquals("1.5", pause["playhead"])
        params("/bufferUnderrun")
        val error = params("/error")
        // emitError(1, 42) is expected to report its second argument as the code, at fatal level.
        assertEquals(listOf("42", "fatal"), listOf(error["errorCode"], error["errorLevel"]))
        params("/stop")
    }

    @Test
    fun adBreakOnTheSharedPlayerThenContentJoins() {
        plugin.adapter = ViaccessorcaAdapter(player)
        plugin.adsAdapter = ViaccessorcaAdsAdapter(player)
        player.emitPrepared()
        player.emitInfo(11000, 11001)
        player.emitInfo(8000, 8003)
        player.emitInfo(11000, 11002)
        player.isPlaying = true
        player.emitInfo(1000, 1001)
        player.emitCompletion()

        params("/stop")
        // The whole request log must match in this exact order, so an extra or reordered request
        // fails the test.
        assertEquals(listOf("/data", "/start", "/adBreakStart", "/adStart", "/adJoin", "/adStop", "/adBreakStop",
                "/joinTime", "/stop"), collector.requests().map { it.path })
    }

    @Test
    fun p2pAdapterReportsDnaTraffic() {
        val dnaClient = DnaClient().apply { setStats(State.ACTIVE, 700, 300, 50, 3) }
        plugin.adapter = ViaccessorcaP2PAdapter(player, dnaClient)
        player.emitPrepared()

        // The first view pings at the default 5 s, the ping time in force before /data answers.
        val ping = (collector.waitFor("/ping") ?: collector.waitFor("/ping"))!!.params
        // The stats passed as 700, 300 and 50 are expected as cdnTraffic, p2pTraffic and
        // uploadTraffic; the elvis above waits a second time if the first wait gives null.
        assertEquals(listOf("300", "700", "50"), listOf(ping["p2pTraffic"], ping["cdnTraffic"], ping["uploadTraffic"]))
        player.emitCompletion()
    }

    @Test
    fun releasedPlayerStillLetsTheViewStop() {
        plugin.adapter = ViaccessorcaAdapter(player)
        player.emitPrepared()
        player.release()
        plugin.removeAdapter()

        // Even after release and removeAdapter, the stop is expected to carry the 1.5 s position
        // set on the player.
        assertEquals("1.5", params("/stop")["playhead"])
    }
}
