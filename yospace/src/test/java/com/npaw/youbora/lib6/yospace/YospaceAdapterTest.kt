/*
 * Drives a Session's emit methods with YospaceAdapter as the ads adapter, next to a content
 * adapter whose playhead is the mutable at, and checks the requests the Collector receives. Each
 * test builds its own session, adapters and plugin.
 */
package com.npaw.youbora.lib6.yospace

import collector.Collector
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import com.yospace.admanagement.AdBreak
import com.yospace.admanagement.Advert
import com.yospace.admanagement.AdvertProperty
import com.yospace.admanagement.AnalyticEventObserver
import com.yospace.admanagement.LinearCreative
import com.yospace.admanagement.Session
import com.yospace.admanagement.TrackingErrors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YospaceAdapterTest {
    private val collector = Collector(false)
    private val session = Session()
    /**
     * The content playhead is whatever at holds, starting at 120.0; a test moves it to set the
     * expected ad playhead.
     */
    private val content = object : PlayerAdapter<Any>(Any()) {
        var at = 120.0
        override fun getPlayhead(): Double? = at
    }
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host }).also {
        it.adapter = content
        it.adsAdapter = YospaceAdapter(session)
    }

    @After
    fun tearDown() = collector.stop()

    @Test
    fun tracksABreakOfTwoAdverts() {
        // Duration 15000.0 is expected as adDuration 15.0, the AdTitle property as adTitle, and
        // the creative URL as adResource.
        val first = Advert("id1", "m1", 15000.0, listOf(AdvertProperty("AdTitle", "Spring sale")), LinearCreative("https://ads/1.mp4"))
        // With no properties, the expected title joins the two identifiers as id2_YO_m2.
        val second = Advert("id2", "m2", 10000.0, null, null)
        val preroll = AdBreak("preroll", listOf(first, second))
        // One break of two adverts is expected as givenBreaks 1 and givenAds 2.
        session.setAdBreaks(AdBreak.BreakType.LINEAR, listOf(preroll))

        session.emitAdvertBreakStart(preroll)
        session.emitAdvertStart(first)
        // The three quartile events are expected as /adQuartile 1, 2 and 3 in order, and pause and
        // resume as /adPause and /adResume.
        listOf("firstQuartile", "midpoint", "thirdQuartile", "pause", "resume").forEach(session::emitTrackingEvent)
        // The assertion expects adPlayhead 10.5, the distance the content playhead moves from
        // 120.0 to 130.5.
        content.at = 130.5
        session.emitAdvertEnd()
        session.emitAdvertStart(second)
        // Both errors are emitted during the second advert, and the test checks only that an
        // /adError arrives.
        session.emitTrackingError(TrackingErrors.Error("unreachable"))
        session.emitSessionError(AnalyticEventObserver.SessionError.UNKNOWN)
        session.emitAdvertEnd()
        session.emitAdvertBreakEnd()

        val breakStart = collector.waitFor("/adBreakStart").params
        assertEquals(listOf("PRE", "2", "1"), listOf("position", "givenAds", "givenBreaks").map { breakStart[it] })
        val start = collector.waitFor("/adStart").params
        assertEquals(listOf("Yospace", "Spring sale", "15.0", "https://ads/1.mp4"),
            listOf("adPlayer", "adTitle", "adDuration", "adResource").map { start[it] })
        assertEquals(listOf("1", "2", "3"), (1..3).map { collector.waitFor("/adQuartile", it).params["quartile"] })
        listOf("/adJoin", "/adPause", "/adResume", "/adError", "/adBreakStop").forEach { assertNotNull(it, collector.waitFor(it)) }
        assertEquals("10.5", collector.waitFor("/adStop").params["adPlayhead"])
        assertEquals("id2_YO_m2", collector.waitFor("/adStart", 2).params["adTitle"])
        assertNotNull(collector.waitFor("/adStop", 2))
    }

    @Test
    fun reportsThePositionOfEachBreak() {
        // The break names preroll, midroll, postroll and other are expected as PRE, MID, POST and
        // UNKNOWN, and an empty advert list is enough for each break.
        listOf("preroll", "midroll", "postroll", "other").forEach {
            session.emitAdvertBreakStart(AdBreak(it, listOf()))
            session.emitAdvertBreakEnd()
        }
        assertEquals(listOf("PRE", "MID", "POST", "UNKNOWN"), (1..4).map { collector.waitFor("/adBreakStart", it).params["position"] })
    }
}
