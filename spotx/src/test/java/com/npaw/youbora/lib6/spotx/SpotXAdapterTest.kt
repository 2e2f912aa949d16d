/*
 * Drives a SpotXAdapter through the observer callbacks of a SpotXAdPlayer and checks the requests
 * that a local Collector receives from the Plugin, both in order and by parameter. paths() reads
 * the requests back in arrival order and drops /ping. waitFor(path, n) is used to pick the nth
 * request with a given path.
 */
package com.npaw.youbora.lib6.spotx

import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import com.spotxchange.v4.SpotXAdPlayer
import com.spotxchange.v4.datamodel.SpotXAd
import com.spotxchange.v4.datamodel.SpotXAdGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpotXAdapterTest {

    private val collector = Collector(false)
    /**
     * Pointing the host at the collector makes every request from the plugin land there.
     */
    private val plugin = Plugin(Options().apply { accountCode = "account"; host = collector.host })
    private val player = SpotXAdPlayer()
    init {
        // Kotlin runs initializers in declaration order, so this block must stay below player,
        // which would still be null above it.
        plugin.adsAdapter = SpotXAdapter(player)
    }
    private val first = SpotXAd("First ad", "http://ads/1.mp4", "http://advertiser", 20.0)
    /**
     * The second ad has no advertiser URL and a 10-second duration, unlike the first.
     */
    private val second = SpotXAd("Second ad", "http://ads/2.mp4", null, 10.0)
    private val group = SpotXAdGroup(listOf(first, second))

    @After
    fun tearDown() = collector.stop()

    private fun paths() = collector.requests().map { it.path }.filter { it != "/ping" }

    @Test
    fun observerCallbacksReachTheCollector() {
        player.emit { it.onLoadedAds(player, group, null) }
        player.emit { it.onGroupStart(group) }
        player.emit { it.onPlay(first) }
        player.emit { it.onStart(first) }
        // On the 20-second first ad the quartile marks fall at 5, 10 and 15. Playheads 6, 11 and
        // 16 each pass one mark, so three /adQuartile requests with quartile 1, 2 and 3 are
        // expected.
        for (t in listOf(6.0, 11.0, 16.0)) player.emit { it.onTimeUpdate(first, t) }
        player.emit { it.onPause(first) }
        player.emit { it.onPlay(first) }
        player.emit { it.onClick(first) }
        player.emit { it.onSkip(first) }
        player.emit { it.onPlay(second) }
        // On the 10-second second ad, 3.0 passes only the 2.5 mark, which gives quartile 1 again.
        player.emit { it.onTimeUpdate(second, 3.0) }
        player.emit { it.onComplete(second) }
        player.emit { it.onGroupComplete(group) }
        // Waiting for the last expected request makes sure the whole sequence has arrived before
        // paths() reads it.
        collector.waitFor("/adBreakStop")
        // onPause followed by onPlay on the same ad gives /adPause then /adResume. The first
        // onPlay together with onStart gives a single /adStart and /adJoin.
        assertEquals(listOf("/data", "/adManifest", "/adBreakStart", "/adStart", "/adJoin", "/adQuartile", "/adQuartile",
            "/adQuartile", "/adPause", "/adResume", "/adClick", "/adStop", "/adStart", "/adQuartile", "/adStop",
            "/adBreakStop"), paths())
        assertEquals("2", collector.waitFor("/adBreakStart")!!.params["givenAds"])
        val start = collector.waitFor("/adStart")!!.params
        assertEquals(listOf("First ad", "http://ads/1.mp4", "20.0", "SpotX", "6.7.0-SpotX"),
            listOf(start["adTitle"], start["adResource"], start["adDuration"], start["adProvider"], start["adAdapterVersion"]))
        // the skip reached the stop override, which cleared the quartiles for the next ad
        assertEquals(listOf("1", "2", "3", "1"), (1..4).map { collector.waitFor("/adQuartile", it)!!.params["quartile"] })
        assertEquals("http://advertiser", collector.waitFor("/adClick")!!.params["adUrl"])
        // The skipped first ad stops at its last playhead of 16 with skipped=true. The completed
        // second ad sends no skipped parameter.
        assertEquals(listOf("16.0", "true"), collector.waitFor("/adStop")!!.params.let { listOf(it["adPlayhead"], it["skipped"]) })
        assertEquals(listOf("3.0", null), collector.waitFor("/adStop", 2)!!.params.let { listOf(it["adPlayhead"], it["skipped"]) })
    }

    @Test
    fun loadAndPlayErrorsAreReported() {
        player.emit { it.onLoadedAds(player, null, Exception("No fill")) }
        player.emit { it.onPlay(first) }
        player.emit { it.onError(first, Exception("Media failed")) }
        collector.waitFor("/adError")
        val manifest = collector.waitFor("/adManifest")!!.params
        // A load failure with no ad group is reported in /adManifest as NO_RESPONSE, carrying the
        // exception's message.
        assertEquals(listOf("NO_RESPONSE", "No fill"), listOf(manifest["errorType"], manifest["errorMessage"]))
        assertEquals("Media failed", collector.waitFor("/adError")!!.params["msg"])
        // a non-fatal error leaves the ad running
        assertEquals(listOf("/data", "/adManifest", "/adBreakStart", "/adStart", "/adError"), paths())
    }
}
