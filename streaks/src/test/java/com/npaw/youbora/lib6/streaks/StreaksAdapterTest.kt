/*
 * Drives a StreaksAdapter from STRPlayBackController events and checks the content requests that a
 * local Collector receives. The tests cover playback with its formats, a seek and a buffer
 * underrun, a player error that ends the view, and ad playback that must leave the content view
 * untouched. The last test also attaches a StreaksAdAdapter on the same player, so one event
 * stream feeds both adapters and each return to content must close the open ad break.
 */
package com.npaw.youbora.lib6.streaks

import collector.Collector
import com.google.android.exoplayer2.StreaksExoPlaybackException
import com.google.android.exoplayer2.StreaksFormat
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import jp.logiclogic.streaksplayer.enums.LifecycleEvent
import jp.logiclogic.streaksplayer.model.STRSource
import jp.logiclogic.streaksplayer.player.STRPlayBackController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreaksAdapterTest {

    private val collector = Collector(false)
    private val options = Options().apply { accountCode = "account"; host = collector.host }
    private val plugin = Plugin(options)
    private val player = STRPlayBackController().apply {
        // The source URL and the 120000 ms duration show up on /start as mediaResource and as
        // mediaDuration 120.0.
        currentSource = STRSource("video.m3u8")
        msDuration = 120000
    }
    private val adapter = StreaksAdapter(player).also { plugin.adapter = it }

    @After
    fun tearDown() = collector.stop()

    private fun paths() = collector.requests().map { it.path }.filter { it != "/ping" }

    @Test
    fun contentViewReportsPlaybackAndFormats() {
        player.emitVideoInputFormatChanged(StreaksFormat(2000000, 25f, "avc1", null))
        player.emitAudioInputFormatChanged(StreaksFormat(128000, 0f, "mp4a", "ja"))
        player.emitVideoSizeChanged(1280, 720)
        player.emitLifecycleEvent(LifecycleEvent.PLAY)
        player.emitPlayerStateChanged(false, 3)
        player.emitPlayerStateChanged(true, 3)
        player.currentMsPosition = 30000
        // Reason 1 is the ExoPlayer seek reason. The position set just before is sent on /seek as
        // playhead 30.0.
        player.emitPositionDiscontinuity(1)
        player.emitPlayerStateChanged(true, 3)
        // Buffering after the seek has finished is expected as /bufferUnderrun rather than a seek.
        // The sleep gives it a length before ready returns.
        player.emitPlayerStateChanged(true, 2)
        Thread.sleep(400)
        player.emitPlayerStateChanged(true, 3)
        player.emitPlayerStateChanged(true, 4)
        collector.waitFor("/stop")
        assertEquals(listOf("/data", "/start", "/joinTime", "/pause", "/resume", "/seek", "/bufferUnderrun", "/stop"), paths())
        val start = collector.waitFor("/start")!!.params
        assertEquals(listOf("2128000", "1280x720@2.00Mbps", "avc1", "mp4a", "ja", "video.m3u8", "120.0", "Streaks"),
            listOf("bitrate", "rendition", "videoCodec", "audioCodec", "contentLanguage", "mediaResource",
                "mediaDuration", "player").map { start[it] })
        // The audio format's language is also written back into the shared options.
        assertEquals("ja", options.contentLanguage)
        assertEquals("30.0", collector.waitFor("/seek")!!.params["playhead"])
    }

    @Test
    fun playerErrorEndsTheView() {
        player.emitLifecycleEvent(LifecycleEvent.PLAY)
        // The error alone must produce /error followed by /stop, with no TERMINATE event. The code
        // is taken from the cause's class, and the level is fatal.
        player.emitPlayerError(StreaksExoPlaybackException("Decoder failed", IllegalStateException()))
        collector.waitFor("/stop")
        assertEquals(listOf("/data", "/start", "/joinTime", "/error", "/stop"), paths())
        val error = collector.waitFor("/error")!!.params
        assertEquals(listOf("java.lang.IllegalStateException", "Decoder failed", "fatal"),
            listOf(error["errorCode"], error["msg"], error["errorLevel"]))
    }

    @Test
    fun adPlaybackNeitherStartsNorPausesTheContent() {
        // While isPlayingAd is true, the PLAY, the discontinuity, the pause and the buffering must
        // all stay out of the content view. Only the PLAY with isPlayingAd false starts it, and
        // TERMINATE stops it.
        player.isPlayingAd = true
        player.emitLifecycleEvent(LifecycleEvent.PLAY)
        player.emitPositionDiscontinuity(3)
        player.isPlayingAd = false
        player.emitLifecycleEvent(LifecycleEvent.PLAY)
        player.isPlayingAd = true
        player.emitPlayerStateChanged(false, 3)
        player.emitPlayerStateChanged(true, 2)
        Thread.sleep(400)
        player.isPlayingAd = false
        player.emitPlayerStateChanged(true, 3)
        player.emitLifecycleEvent(LifecycleEvent.TERMINATE)
        collector.waitFor("/stop")
        assertEquals(listOf("/data", "/start", "/joinTime", "/stop"), paths())
    }

    @Test
    fun contentComingBackClosesEachAdBreak() {
        plugin.adsAdapter = StreaksAdAdapter(player)
        player.isPlayingAd = true
        // A ready state during an ad opens a break with its ad. The content PLAY that follows is
        // expected to close the ad and the break before /start.
        player.emitPlayerStateChanged(true, 3)
        player.isPlayingAd = false
        player.emitLifecycleEvent(LifecycleEvent.PLAY)
        player.isPlayingAd = true
        player.emitPlayerStateChanged(true, 3)
        player.isPlayingAd = false
        // The second break is closed by this discontinuity, which comes once the ad is over and
        // before TERMINATE ends the view.
        player.emitPositionDiscontinuity(3)
        player.emitLifecycleEvent(LifecycleEvent.TERMINATE)
        collector.waitFor("/stop")
        assertEquals(listOf("/data", "/adBreakStart", "/adStart", "/adJoin", "/adStop", "/adBreakStop", "/start",
            "/joinTime", "/adBreakStart", "/adStart", "/adJoin", "/adStop", "/adBreakStop", "/stop"), paths())
    }
}
