/*
 * Drives an AdswizzAdAdapter from AdManager events and errors, then checks what the plugin sends
 * to a Collector, both path by path and parameter by parameter. The adapter is the plugin's ads
 * adapter, and no content adapter is set, so each test covers an ad-only view. Each test emits on
 * the manager, waits for a given request path, then compares the ordered paths with pings removed.
 * The collector is stopped after every test.
 */
package com.npaw.youbora.lib6.adswizz.ad

import collector.Collector
import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adBaseManager.AdEvent.Type.Position
import com.ad.core.adBaseManager.AdEvent.Type.State
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdswizzAdAdapterTest {

    private val collector = Collector(false, 1)
    private val plugin = Plugin(Options().apply { accountCode = "account"; host = collector.host })
    /**
     * Two ads, the second with null width and height; the break start is expected to report
     * givenAds as 2, the size of this list.
     */
    private val manager = AdManager(listOf(AdData("c1", "http://ads/1.mp3", 15.0, 640, 360),
        AdData("c2", "http://ads/2.mp3", 30.0, null, null)))
    /**
     * Setting the adapter on the plugin is what turns the manager's events into requests.
     */
    private val adapter = AdswizzAdAdapter(manager).also { plugin.adsAdapter = it }

    @After
    fun tearDown() = collector.stop()

    /**
     * Pings come from a timer, so they are dropped to keep the compared order the same on every
     * run.
     */
    private fun paths() = collector.requests().map { it.path }.filter { it != "/ping" }

    @Test
    fun adManagerEventsReachTheCollector() {
        // ReadyForPlay with no break open is expected to give /adBreakStart then /adStart, and
        // Position.Start gives /adJoin.
        manager.emitEvent(State.ReadyForPlay)
        manager.emitEvent(Position.Start)
        manager.emitEvent(Position.FirstQuartile)
        manager.emitEvent(Position.Midpoint)
        manager.emitEvent(State.DidPausePlaying)
        manager.emitEvent(State.DidResumePlaying)
        // This buffering pair is expected as the single /adBufferUnderrun between /adResume and
        // the third quartile.
        manager.emitEvent(State.WillStartBuffering)
        manager.emitEvent(State.DidFinishBuffering)
        manager.emitEvent(Position.ThirdQuartile)
        // The time is set before Complete, so the first /adStop carries adPlayhead 15.0.
        manager.currentTime = 15.0
        manager.emitEvent(Position.Complete)
        // A second ReadyForPlay inside the same break starts the next ad, c2, without another
        // /adBreakStart.
        manager.emitEvent(State.ReadyForPlay)
        manager.emitEvent(Position.Complete)
        manager.emitEvent(State.DidFinishPlaying)
        // Waiting for the break stop makes sure the whole sequence has arrived before the paths
        // are compared.
        collector.waitFor("/adBreakStop")
        assertEquals(listOf("/data", "/adBreakStart", "/adStart", "/adJoin", "/adQuartile", "/adQuartile", "/adPause",
            "/adResume", "/adBufferUnderrun", "/adQuartile", "/adStop", "/adStart", "/adStop", "/adBreakStop"), paths())
        val start = collector.waitFor("/adStart")!!.params
        // Width 640 and height 360 are expected as the rendition 640x360. The second ad has no
        // size.
        assertEquals(listOf("c1", "http://ads/1.mp3", "15.0", "640x360", "Adswizz", "6.7.0 - Adswizz", "2"),
            listOf(start["adCreativeId"], start["adResource"], start["adDuration"], start["adRendition"],
                start["adPlayer"], start["adAdapterVersion"], collector.waitFor("/adBreakStart")!!.params["givenAds"]))
        // The second argument of waitFor selects the nth request with that path; here the three
        // quartiles must be numbered 1, 2 and 3.
        assertEquals(listOf("1", "2", "3"), (1..3).map { collector.waitFor("/adQuartile", it)!!.params["quartile"] })
        assertEquals("15.0", collector.waitFor("/adStop")!!.params["adPlayhead"])
        assertEquals("c2", collector.waitFor("/adStart", 2)!!.params["adCreativeId"])
        // with no content adapter, the break stop ends the view and its pings
        val pings = collector.requests().count { it.path == "/ping" }
        // 1.5 s gives the ping timer time to fire if the view were still open.
        Thread.sleep(1500)
        assertEquals(pings, collector.requests().count { it.path == "/ping" })
        // a new break on the same manager starts again from its first ad
        manager.emitEvent(State.ReadyForPlay)
        assertEquals("c1", collector.waitFor("/adStart", 3)!!.params["adCreativeId"])
    }

    @Test
    fun errorEndsTheAdAndEverythingReachesTheAppListener() {
        val received = mutableListOf<Any>()
        // The app's listener set on the adapter must get every event and error, in the order the
        // manager sent them.
        adapter.listener = object : AdManagerListener {
            override fun onEventReceived(adManager: AdManager, event: AdEvent) { received.add(event.type) }
            override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) { received.add(error) }
        }
        manager.emitEvent(State.ReadyForPlay)
        val error = Error("Decoder failed")
        // An error with no ad data while an ad plays is expected as a fatal /adError followed by
        // /adStop, and no /adBreakStop.
        manager.emitError(null, error)
        collector.waitFor("/adStop")
        assertEquals(listOf("/data", "/adBreakStart", "/adStart", "/adError", "/adStop"), paths())
        val params = collector.waitFor("/adError")!!.params
        assertEquals(listOf("Decoder failed", "fatal"), listOf(params["msg"], params["errorLevel"]))
        assertEquals(listOf(State.ReadyForPlay, error), received)
    }
}
