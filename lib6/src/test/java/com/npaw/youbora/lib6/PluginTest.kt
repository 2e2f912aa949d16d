/*
 * Robolectric tests of the Plugin's view and ad lifecycle, driven through a TestAdapter and a
 * TestAdAdapter that both wrap a Player whose playhead is set by hand. Each test fires adapter
 * events, waits on the Collector for the last expected request, and then compares the recorded
 * paths and params. The content adapter is attached to the plugin when the test instance is built,
 * and tearDown stops the collector after every test.
 */
package com.npaw.youbora.lib6

import collector.Collector
import com.npaw.youbora.lib6.adapter.AdAdapter
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginTest {

    /** A player that only knows its playhead. */
    class Player(var playhead: Double = 0.0)

    /**
     * Fixed duration, title and player name make the /start params predictable; stops records each
     * param map that reaches fireStop(Map).
     */
    class TestAdapter(player: Player) : PlayerAdapter<Player>(player) {
        val stops = mutableListOf<Map<String, String>>()
        override fun getPlayhead(): Double? = player?.playhead
        override fun getDuration(): Double? = 60.0
        override fun getTitle(): String? = "A title"
        override fun getPlayerName(): String? = "TestPlayer"
        /**
         * Records first and then calls super, so the stop is still reported to the plugin.
         */
        override fun fireStop(params: Map<String, String>) {
            stops.add(params)
            super.fireStop(params)
        }
    }

    class TestAdAdapter(player: Player) : AdAdapter<Player>(player) {
        override fun getPlayhead(): Double? = player?.playhead
    }

    private val collector = Collector(false, 1)
    private val options = Options().apply { accountCode = "account"; host = collector.host }
    private val plugin = Plugin(options)
    private val player = Player()
    /**
     * Attached when the test instance is built, so every test starts with a content adapter on the
     * plugin.
     */
    private val adapter = TestAdapter(player).also { plugin.adapter = it }

    @After
    fun tearDown() = collector.stop()

    private fun paths() = collector.requests().map { it.path }

    @Test
    fun viewReachesTheCollectorWithTheAdapterValues() {
        adapter.fireStart()
        adapter.fireJoin()
        // Set before pause and stop, so the /stop request reads a playhead of 3.0, sent as "3.0".
        player.playhead = 3.0
        adapter.firePause()
        adapter.fireResume()
        adapter.fireStop()
        val stop = collector.waitFor("/stop")!!
        assertEquals("account", collector.waitFor("/data")!!.params["system"])
        assertEquals(listOf("/data", "/start", "/joinTime", "/pause", "/resume", "/stop"), paths())
        val start = collector.waitFor("/start")!!.params
        assertEquals("A title", start["title"])
        assertEquals("60.0", start["mediaDuration"])
        assertEquals("TestPlayer", start["player"])
        assertEquals("V1_0", start["code"])
        assertNotNull(collector.waitFor("/joinTime")!!.params["joinDuration"])
        assertNotNull(collector.waitFor("/resume")!!.params["pauseDuration"])
        assertEquals("3.0", stop.params["playhead"])
        assertEquals("V1_0", stop.params["code"])
    }

    @Test
    fun eventsOutOfStateAreIgnored() {
        // Join, pause and stop before any start, a second start, and resume or end events with no
        // matching begin are all expected to send nothing. A buffer begun during a seek produces
        // no buffer request, only /seek.
        adapter.fireJoin()
        adapter.firePause()
        adapter.fireStop()
        adapter.fireStart()
        adapter.fireStart()
        adapter.fireResume()
        adapter.fireSeekEnd()
        adapter.fireBufferEnd()
        adapter.fireJoin()
        adapter.fireJoin()
        adapter.fireSeekBegin()
        adapter.fireBufferBegin()
        adapter.fireSeekEnd()
        adapter.fireStop()
        collector.waitFor("/stop")
        assertEquals(listOf("/data", "/start", "/joinTime", "/seek", "/stop"), paths())
        // the no-argument stops reached the Map override, once each
        assertEquals(2, adapter.stops.size)
        // The final stop must leave the view closed.
        assertFalse(adapter.flags.isStarted)
    }

    @Test
    fun adStartOpensABreakThatOnlyTheBreakStopCloses() {
        val ads = TestAdAdapter(player)
        plugin.adsAdapter = ads
        // Starting an ad with no break open is expected to send /adBreakStart first, with position
        // PRE.
        ads.fireStart()
        ads.fireJoin()
        ads.fireQuartile(1)
        ads.fireStop()
        // An ad stop alone leaves the break open.
        assertTrue(plugin.isAdBreakStarted)
        ads.fireStart()
        // This second ad never joined; closing the break still sends its /adStop before
        // /adBreakStop.
        ads.fireAdBreakStop()
        assertFalse(plugin.isAdBreakStarted)
        collector.waitFor("/adBreakStop")
        assertEquals(listOf("/data", "/adBreakStart", "/adStart", "/adJoin", "/adQuartile", "/adStop", "/adStart",
            "/adStop", "/adBreakStop"), paths())
        assertEquals("PRE", collector.waitFor("/adStart")!!.params["position"])
        assertEquals("1", collector.waitFor("/adQuartile")!!.params["quartile"])
        // the content view that follows keeps the code the ads opened
        adapter.fireStart()
        assertEquals("V1_0", collector.waitFor("/start")!!.params["code"])
    }

    @Test
    fun replacedAdsAdapterNoLongerReports() {
        val first = TestAdAdapter(player)
        plugin.adsAdapter = first
        plugin.adsAdapter = TestAdAdapter(player)
        // Replacing the ads adapter detaches the old one, so its later start sends nothing.
        assertNull(first.plugin)
        first.fireStart()
        adapter.fireStart()
        collector.waitFor("/start")
        assertEquals(listOf("/data", "/start"), paths())
    }

    @Test
    fun pingsWhileTheViewRuns() {
        adapter.fireStart()
        assertEquals("1", collector.waitFor("/ping")!!.params["pingTime"])
        adapter.fireStop()
        collector.waitFor("/stop")
        val pings = paths().count { it == "/ping" }
        // Waiting well past the first ping after stop shows that pinging ends with the view.
        Thread.sleep(1500)
        assertEquals(pings, paths().count { it == "/ping" })
    }

    @Test
    fun errorKeepsTheViewAndFatalErrorEndsIt() {
        adapter.fireStart()
        // A non-fatal error sends /error and keeps the view started.
        adapter.fireError("404", "Not found", "meta")
        assertTrue(adapter.flags.isStarted)
        // A fatal error sends a second /error with errorLevel fatal and then /stop, ending the
        // view.
        adapter.fireFatalError("Player failed")
        assertFalse(adapter.flags.isStarted)
        collector.waitFor("/stop")
        assertEquals(listOf("/data", "/start", "/error", "/error", "/stop"), paths())
        val error = collector.waitFor("/error")!!.params
        assertEquals(listOf("404", "Not found", "meta"), listOf(error["errorCode"], error["msg"], error["errorMetadata"]))
        val fatal = collector.waitFor("/error", 2)!!.params
        assertEquals(listOf("Player failed", "fatal"), listOf(fatal["msg"], fatal["errorLevel"]))
    }
}
