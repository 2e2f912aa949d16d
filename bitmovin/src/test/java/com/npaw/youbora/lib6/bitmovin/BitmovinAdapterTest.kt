/*
 * Exercises BitmovinAdapter against a scripted BitmovinPlayer by firing player events and checking
 * the requests a Collector receives. Every test sets a new adapter on the plugin, fires events in
 * order, then waits on request paths, or on the nth request of a path. One test covers a content
 * view from start to stop. The others cover ad breaks, an audio-only stream and errors.
 */
package com.npaw.youbora.lib6.bitmovin

import collector.Collector
import com.bitmovin.player.BitmovinPlayer
import com.bitmovin.player.api.event.data.*
import com.bitmovin.player.config.PlayerConfiguration
import com.bitmovin.player.config.media.DASHSource
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.quality.AudioQuality
import com.bitmovin.player.config.quality.VideoQuality
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmovinAdapterTest {
    private val collector = Collector(false)
    private val player = BitmovinPlayer()
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host })

    @After
    fun stopCollector() = collector.stop()

    @Test
    fun reportsContentPlayback() {
        // The DASH source URL in the configuration is expected back as mediaResource.
        player.config = PlayerConfiguration(SourceItem(DASHSource("http://cdn.example/v.mpd")))
        player.duration = 60.0
        player.audioQuality = AudioQuality(128000)
        player.videoQuality = VideoQuality(2500000, 1280, 720)
        plugin.adapter = BitmovinAdapter(player)

        player.fire(PlayEvent())
        val start = collector.waitFor("/start").params
        assertEquals("http://cdn.example/v.mpd", start["mediaResource"])
        assertEquals("60.0", start["mediaDuration"])
        // The reported bitrate is audio plus video: 128000 + 2500000 = 2628000.
        assertEquals("2628000", start["bitrate"])
        // /joinTime is awaited only after the playhead moves to 0.5, and it must carry that value.
        player.currentTime = 0.5
        assertEquals("0.5", collector.waitFor("/joinTime").params["playhead"])

        // The ads adapter is captured before the pause and resume so that the same instance can be
        // checked afterwards.
        val ads = plugin.adsAdapter
        player.fire(PausedEvent())
        player.fire(PlayEvent())
        assertSame("a resume keeps the ads adapter", ads, plugin.adsAdapter)
        // The first stall pair is expected as /bufferUnderrun. The StallEndedEvent after SeekEvent
        // closes the seek instead.
        player.fire(StallStartedEvent())
        player.fire(StallEndedEvent())
        player.fire(SeekEvent())
        player.fire(StallEndedEvent())
        player.fire(PlaybackFinishedEvent())
        // The path is passed as the assertion message, so a missing request names itself.
        for (path in listOf("/pause", "/resume", "/bufferUnderrun", "/seek", "/stop")) assertNotNull(path, collector.waitFor(path))
    }

    @Test
    fun reportsAds() {
        plugin.adapter = BitmovinAdapter(player)
        player.fire(PlayEvent())
        // Per the assertions below, "pre" maps to position PRE, a time offset to MID and "post" to
        // POST.
        player.fire(AdStartedEvent("pre"))
        player.fire(AdClickedEvent("http://ad.example/click"))
        // A skip stops the ad, and the first /adStop must carry skipped=true.
        player.fire(AdSkippedEvent())
        // The ad error's code and message are expected as errorCode and msg.
        player.fire(AdErrorEvent(1002, "VAST error"))
        player.fire(AdBreakFinishedEvent())
        player.fire(AdStartedEvent("00:00:30"))
        player.fire(AdFinishedEvent())
        player.fire(AdBreakFinishedEvent())
        player.fire(AdStartedEvent("post"))
        player.fire(AdFinishedEvent())
        player.fire(AdBreakFinishedEvent())

        assertEquals("PRE", collector.waitFor("/adStart").params["position"])
        assertNotNull(collector.waitFor("/adJoin"))
        assertEquals("http://ad.example/click", collector.waitFor("/adClick").params["adUrl"])
        assertEquals("true", collector.waitFor("/adStop").params["skipped"])
        val error = collector.waitFor("/adError").params
        assertEquals(listOf("1002", "VAST error"), listOf(error["errorCode"], error["msg"]))
        assertEquals(listOf("MID", "POST"), (2..3).map { collector.waitFor("/adStart", it).params["position"] })
        // The third /adStop comes from a plain AdFinishedEvent and has no skipped parameter.
        assertNull(collector.waitFor("/adStop", 3).params["skipped"])
        assertNotNull(collector.waitFor("/stop"))
        // Each break is closed, and only the post-roll one ends the content view.
        val ends = collector.requests().map { it.path }.filter { it == "/adBreakStop" || it == "/stop" }
        assertEquals(listOf("/adBreakStop", "/adBreakStop", "/adBreakStop", "/stop"), ends)
    }

    @Test
    fun audioOnlyStreamReportsNoBitrate() {
        // Only audio quality is set. With no video quality, no bitrate parameter is sent at all.
        player.audioQuality = AudioQuality(128000)
        plugin.adapter = BitmovinAdapter(player)
        player.fire(PlayEvent())
        assertNull(collector.waitFor("/start").params["bitrate"])
    }

    @Test
    fun errorsSendCodeThenMessage() {
        plugin.adapter = BitmovinAdapter(player)
        player.fire(PlayEvent())
        player.fire(ErrorEvent(1001, "Source not found"))
        // The second error has a null message. Its /error is expected with msg "Unknown error" and
        // no errorCode parameter.
        player.fire(ErrorEvent(1001, null))

        val error = collector.waitFor("/error").params
        assertEquals(listOf("1001", "Source not found"), listOf(error["errorCode"], error["msg"]))
        // The first error is followed by /stop, ending the view before the second error arrives.
        assertNotNull(collector.waitFor("/stop"))
        val unknown = collector.waitFor("/error", 2).params
        assertEquals(listOf(null, "Unknown error"), listOf(unknown["errorCode"], unknown["msg"]))
    }
}
