/*
 * Robolectric tests that attach each ExoPlayer adapter to a Plugin whose host is a local
 * Collector. Each test drives the player, and the PolyNet, Streamroot or Teltoo source where there
 * is one, through its emit calls. It then asserts the params of the requests the Collector
 * received. Every check waits on the Collector rather than on the adapter, so a request that never
 * arrives fails the test at the wait.
 */
package com.npaw.youbora.lib6.exoplayer2

import android.os.Looper
import collector.Collector
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import com.system73.polynet.android.sdk.PolyNet
import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics
import com.teltoo.exoplayer.TeltooExoplayer
import io.streamroot.dna.core.DnaClient
import io.streamroot.dna.core.InformationCallback
import io.streamroot.dna.core.State
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class Exoplayer2AdapterTest {

    private val collector = Collector(false, 1)
    private val player = SimpleExoPlayer().apply {
        duration = 60000
        videoFormat = Format(2000000, 1280, 720, 25f)
    }

    @After
    fun tearDown() = collector.stop()

    /**
     * A Plugin that reports to the collector's host, with the given adapter set on it.
     */
    private fun track(adapter: PlayerAdapter<*>) = Plugin(Options().apply {
        accountCode = "a"
        host = collector.host
    }).also { it.adapter = adapter }

    /**
     * Params of the n-th request to path; a null from the wait fails the test here with a
     * NullPointerException.
     */
    private fun params(path: String, n: Int = 1) = collector.waitFor(path, n)!!.params

    // The first view pings at the default 5 s, the ping time in force before /data answers.
    private fun ping() = (collector.waitFor("/ping") ?: collector.waitFor("/ping"))!!.params

    @Test
    fun playbackReportsEachEventWithThePlayersValues() {
        // The joinTime and pause playhead "1.5" comes from the 1500 ms position set before READY.
        // After the seek to 30000 ms the position stays there, so /seek and /stop both report
        // "30.0". The second BUFFERING and READY pair has no seek before it and is reported as
        // /bufferUnderrun.
        track(Exoplayer2Adapter(player))
        player.emitPlayWhenReady(true)
        player.emitPlaybackState(Player.STATE_BUFFERING)
        player.currentPosition = 1500
        player.emitPlaybackState(Player.STATE_READY)
        player.emitPlayWhenReady(false)
        player.emitPlayWhenReady(true)
        player.emitSeek(30000)
        player.emitPlaybackState(Player.STATE_BUFFERING)
        player.emitPlaybackState(Player.STATE_READY)
        player.emitPlaybackState(Player.STATE_BUFFERING)
        player.emitPlaybackState(Player.STATE_READY)
        player.emitPlaybackState(Player.STATE_ENDED)

        val start = params("/start")
        assertEquals("ExoPlayer2", start["player"])
        assertEquals("60.0", start["mediaDuration"])
        assertEquals("1280x720@2.00Mbps", start["rendition"])
        assertEquals("1.5", params("/joinTime")["playhead"])
        assertEquals("1.5", params("/pause")["playhead"])
        params("/resume")
        assertEquals("30.0", params("/seek")["playhead"])
        params("/bufferUnderrun")
        assertEquals("30.0", params("/stop")["playhead"])
    }

    @Test
    fun playerErrorIsFatal() {
        track(Exoplayer2Adapter(player))
        player.emitPlayWhenReady(true)
        // The asserts expect the cause's class name as errorCode and the exception message as msg,
        // and a /stop must follow the fatal error.
        player.emitPlayerError(PlaybackException("Source error", IOException(), 2001))

        val error = params("/error")
        assertEquals("java.io.IOException", error["errorCode"])
        assertEquals("Source error", error["msg"])
        assertEquals("fatal", error["errorLevel"])
        params("/stop")
    }

    @Test
    fun anotherWindowStopsTheViewAndStartsTheNext() {
        track(Exoplayer2Adapter(player))
        player.emitPlayWhenReady(true)
        // Changing the window index before the seek makes the adapter end the view with playhead
        // "-1" and open a second /start.
        player.currentWindowIndex = 1
        player.emitSeek(0)

        assertEquals("-1", params("/stop")["playhead"])
        params("/start", 2)
    }

    @Test
    fun handlerAdapterReadsThePlayerOnItsLooper() {
        val adapter = Exoplayer2HandlerAdapter(player)
        track(adapter)
        player.currentPosition = 1500
        player.emitPlayWhenReady(true)
        assertEquals(0, collector.requests().count { it.path == "/start" }) // listeners are added on the looper
        // Running the main looper adds the listeners, so the second play below is the one that
        // starts the view.
        shadowOf(Looper.getMainLooper()).idle()

        player.emitPlayWhenReady(true)
        shadowOf(Looper.getMainLooper()).idle()
        player.emitPlaybackState(Player.STATE_READY)

        assertNull(params("/start")["rendition"]) // read before the looper answered
        // The join is fired after the looper ran, so its playhead, duration and rendition are the
        // player's own.
        val join = params("/joinTime")
        assertEquals("1.5", join["playhead"])
        assertEquals("60.0", join["mediaDuration"])
        assertEquals("1280x720@2.00Mbps", join["rendition"])
    }

    @Test
    fun polynetMetricsReachThePings() {
        val polyNet = PolyNet()
        track(Exoplayer2PolynetAdapter(player, polyNet))
        player.emitPlayWhenReady(true)
        // The metrics' 300.0 and 700.0 are truncated to Long and reach the ping as "300" and
        // "700".
        polyNet.emitMetrics(PolyNetMetrics(300.0, 700.0))

        val ping = ping()
        assertEquals("300", ping["p2pTraffic"])
        assertEquals("700", ping["cdnTraffic"])
        player.emitPlaybackState(Player.STATE_ENDED)
    }

    @Test
    fun streamrootStatsReachThePings() {
        // Counts fetchStats calls, so the test can check that polling ends with the view.
        val dnaClient = object : DnaClient() {
            var fetches = 0
            override fun fetchStats(callback: InformationCallback) = super.fetchStats(callback).also { fetches++ }
        }
        // The asserts below map 700 to cdnTraffic, 300 to p2pTraffic and 50 to uploadTraffic.
        dnaClient.setStats(State.ACTIVE, 700, 300, 50, 3)
        track(Exoplayer2StreamrootAdapter(dnaClient, player))
        player.emitPlayWhenReady(true)
        player.emitPlaybackState(Player.STATE_BUFFERING)

        val ping = ping()
        assertEquals("300", ping["p2pTraffic"])
        assertEquals("700", ping["cdnTraffic"])
        assertEquals("50", ping["uploadTraffic"])
        player.emitPlaybackState(Player.STATE_ENDED)
        val fetches = dnaClient.fetches
        // The count is taken after the view has ended, and it must be unchanged 1.5 s later.
        Thread.sleep(1500)
        assertEquals(fetches, dnaClient.fetches) // no polling left after the view
    }

    @Test
    fun teltooStatsReachThePingsAndItsErrorsAreNotFatal() {
        val factory = TeltooExoplayer.Factory()
        track(Exoplayer2TeltooAdapter(factory, player))
        player.emitPlayWhenReady(true)
        factory.emitState(true)
        // The test expects cdnTraffic 700, which is 1000 minus the 300 reported as P2P.
        factory.emitStats(2, 1000, 300, 0, 0, 0)
        factory.emitError("Peer lost")

        val ping = ping()
        assertEquals("300", ping["p2pTraffic"])
        assertEquals("700", ping["cdnTraffic"])
        val error = params("/error")
        assertEquals("Peer lost", error["msg"])
        // This error carries no errorLevel and sends no /stop, unlike the fatal ExoPlayer error in
        // the test above.
        assertNull(error["errorLevel"])
        assertEquals(0, collector.requests().count { it.path == "/stop" })
        player.emitPlaybackState(Player.STATE_ENDED)
    }
}
