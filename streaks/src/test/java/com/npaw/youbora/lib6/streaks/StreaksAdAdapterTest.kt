/*
 * Drives a StreaksAdAdapter from the events of an STRPlayBackController and checks the ad requests
 * that a local Collector receives. The tests set isPlayingAd, msDuration and currentMsPosition on
 * the player before the events whose outcome depends on them. Requests are compared by path with
 * /ping dropped, and waitFor(path, n) picks the nth request with that path.
 */
package com.npaw.youbora.lib6.streaks

import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import jp.logiclogic.streaksplayer.imaad.STRAdLoadException
import jp.logiclogic.streaksplayer.player.STRPlayBackController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class StreaksAdAdapterTest {

    private val collector = Collector(false)
    private val plugin = Plugin(Options().apply { accountCode = "account"; host = collector.host })
    private val player = STRPlayBackController()
    private val ads = StreaksAdAdapter(player).also { plugin.adsAdapter = it }

    @After
    fun tearDown() = collector.stop()

    private fun paths() = collector.requests().map { it.path }.filter { it != "/ping" }

    @Test
    fun adViewReportsPlaybackAndQuartiles() {
        player.isPlayingAd = true
        player.msDuration = 1000
        // The states 2, 3 and 4 are the ExoPlayer buffering, ready and ended states. Ready with
        // playWhenReady false gives /adPause, and ready with it true again gives /adResume.
        player.emitPlayerStateChanged(true, 2)
        player.emitPlayerStateChanged(true, 3)
        player.emitPlayerStateChanged(false, 3)
        player.emitPlayerStateChanged(true, 3)
        player.currentMsPosition = 800
        // At 800 of 1000 ms the ad is at 80%, past the 25%, 50% and 75% marks. The third quartile
        // is awaited before any further event, so all three must arrive with no player event after
        // the position change.
        assertNotNull(collector.waitFor("/adQuartile", 3))
        player.emitPlayerStateChanged(true, 4)
        collector.waitFor("/adStop")
        assertEquals(listOf("/data", "/adBreakStart", "/adStart", "/adJoin", "/adPause", "/adResume", "/adQuartile",
            "/adQuartile", "/adQuartile", "/adStop"), paths())
        assertEquals(listOf("1", "2", "3"), (1..3).map { collector.waitFor("/adQuartile", it)!!.params["quartile"] })
        assertEquals("Streaks", collector.waitFor("/adStart")!!.params["adPlayer"])
        // The playhead at the stop is the 800 ms position expressed in seconds.
        assertEquals("0.8", collector.waitFor("/adStop")!!.params["adPlayhead"])
    }

    @Test
    fun adOfTheLastBreakAtTheContentEndIsAPostRoll() {
        player.msDuration = 600000
        player.emitAdStatus(longArrayOf(15000, 15000), booleanArrayOf(false, false), 600)
        player.isPlayingAd = true
        player.emitPlayerStateChanged(true, 3)
        player.emitPlayerStateChanged(true, 4)
        player.isPlayingAd = false
        player.currentMsPosition = 595000
        player.emitAdStatus(longArrayOf(15000, 15000), booleanArrayOf(true, false), 600)
        player.isPlayingAd = true
        player.emitPlayerStateChanged(true, 3)
        // The first ad plays while no break is marked as played, so its position is UNKNOWN. The
        // second plays with the first break marked done and the content at 595000 of 600000 ms,
        // and it is expected as POST.
        assertEquals("UNKNOWN", collector.waitFor("/adStart")!!.params["position"])
        assertEquals("POST", collector.waitFor("/adStart", 2)!!.params["position"])
    }

    @Test
    fun adLoadErrorIsReported() {
        player.emitAdError(STRAdLoadException("VAST timeout", SocketTimeoutException()))
        val error = collector.waitFor("/adError")!!.params
        // The class of the cause becomes the error code and the exception message becomes msg, and
        // an ad load error is reported as fatal.
        assertEquals(listOf("java.net.SocketTimeoutException", "VAST timeout", "fatal"),
            listOf(error["errorCode"], error["msg"], error["errorLevel"]))
    }
}
