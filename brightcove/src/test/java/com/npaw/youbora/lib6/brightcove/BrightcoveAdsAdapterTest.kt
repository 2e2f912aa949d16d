/*
 * Tests BrightcoveAdsAdapter by emitting named events, each with a property map, on a
 * BaseVideoView's event emitter, then checking what a Collector records. The first test plays a
 * three-ad pod whose break offsets come from a VMAP response. The second checks that ads are
 * stopped by completion or by an error even when no progress event arrives.
 */
package com.npaw.youbora.lib6.brightcove

import collector.Collector
import com.brightcove.iab.vast.Linear
import com.brightcove.iab.vmap.AdBreak
import com.brightcove.iab.vmap.VMAP
import com.brightcove.player.view.BaseVideoView
import com.brightcove.ssai.ad.AdPod
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrightcoveAdsAdapterTest {
    private val collector = Collector(false)
    private val view = BaseVideoView()
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host })

    @After
    fun stopCollector() = collector.stop()

    @Test
    fun reportsAnAdPod() {
        // The duration is in milliseconds; 600000 ms is the 600 s that the "end" break resolves
        // to.
        view.duration = 600000
        plugin.adsAdapter = BrightcoveAdsAdapter(view)
        val emitter = view.eventEmitter
        // Break offsets start, 01:05:30.000 and end become 0, 3930 and 600 s, since 3600 + 5·60 +
        // 30 = 3930.
        emitter.emit("adDataReady", mapOf("vmapResponse" to VMAP(listOf(AdBreak("start"), AdBreak("01:05:30.000"), AdBreak("end")))))
        // The pod's three ads are expected as givenAds, and the three VMAP breaks as givenBreaks.
        emitter.emit("adBreakStarted", mapOf("adPod" to AdPod(listOf("ad1", "ad2", "ad3"))))
        for (n in 1..3) {
            emitter.emit("adStarted", mapOf("adTitle" to "Ad $n", "adId" to "ad$n", "vastLinear" to Linear(15000)))
            // Positions grow by 15000 ms per ad (15000, 30000, 45000), yet each ad's adPlayhead is
            // expected as 15.0.
            emitter.emit("adProgress", mapOf("playheadPosition" to 15000 * n))
            emitter.emit("adCompleted", emptyMap())
        }
        emitter.emit("adBreakCompleted", emptyMap())

        val breakStart = collector.waitFor("/adBreakStart").params
        assertEquals(listOf("3", "3", "[0, 3930, 600]"), listOf(breakStart["givenAds"], breakStart["givenBreaks"], breakStart["breaksTime"]))
        for (n in 1..3) {
            val start = collector.waitFor("/adStart", n).params
            assertEquals(listOf("Ad $n", "ad$n", "15.0"), listOf(start["adTitle"], start["adResource"], start["adDuration"]))
            assertEquals("15.0", collector.waitFor("/adStop", n).params["adPlayhead"])
        }
        assertNotNull(collector.waitFor("/adBreakStop"))
    }

    @Test
    fun endsAdsWithoutProgressAndOnError() {
        plugin.adsAdapter = BrightcoveAdsAdapter(view)
        // The maps are empty, so every value is missing. The first ad stops on adCompleted. The
        // second stops on adError, which is reported as a fatal "Unknown error" with no code.
        for (type in listOf("adBreakStarted", "adStarted", "adCompleted", "adStarted", "adError")) {
            view.eventEmitter.emit(type, emptyMap())
        }

        assertNotNull(collector.waitFor("/adStop"))
        val error = collector.waitFor("/adError").params
        assertEquals(listOf(null, "Unknown error", "fatal"), listOf(error["errorCode"], error["msg"], error["errorLevel"]))
        assertNotNull(collector.waitFor("/adStop", 2))
    }
}
