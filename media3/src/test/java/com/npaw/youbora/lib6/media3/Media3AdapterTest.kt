/*
 * Checks what Media3Adapter reports for a content player. It covers the start parameters built
 * from the media item, formats, loads and bandwidth, the view events that follow state changes,
 * whether an error is fatal, and how a new media item ends one view and opens another. The player
 * is scripted step by step, and each expected request is read back from the collector the plugin
 * sends to.
 */
package com.npaw.youbora.lib6.media3

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.HttpDataSourceException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BehindLiveWindowException
import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Media3AdapterTest {

    private val collector = Collector(false, 1)
    private val player = ExoPlayer()
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host })

    @After
    fun stop() = collector.stop()

    @Test
    fun reportsAPlayback() {
        plugin.adapter = Media3Adapter(player)
        player.setMediaItem(MediaItem(Uri.parse("http://cdn.test/video.m3u8"), "Title"))
        player.setVideoFormat(Format().apply { bitrate = 2000000; width = 1280; height = 720; codecs = "avc1" })
        player.setAudioFormat(Format().apply { codecs = "mp4a" })
        // The last started load becomes parsedResource. This is separate from the media item's
        // URI, which is kept as mediaResource.
        player.emitLoadStarted(Uri.parse("http://cdn.test/segment1.ts"))
        // The first number comes back as totalBytes at /stop, and the second as throughput at
        // /start.
        player.emitBandwidthEstimate(500000, 3000000)
        player.play()
        player.setPlaybackState(Player.STATE_BUFFERING)
        player.setPlaybackState(Player.STATE_READY)
        // Dropped frames are summed across reports, so 7 and 3 are expected as 10 in the ping.
        player.emitDroppedFrames(7)
        player.emitDroppedFrames(3)
        player.pause()
        player.play()
        // The seek target of 30000 ms is expected as playhead 30.0 seconds. The READY that follows
        // closes the seek, and the later BUFFERING to READY is expected as the buffer underrun.
        player.seekTo(30000)
        player.setPlaybackState(Player.STATE_READY)
        player.setPlaybackState(Player.STATE_BUFFERING)
        player.setPlaybackState(Player.STATE_READY)
        // The behind-live-window error is reported by its cause class and without an errorLevel,
        // so it does not end the view. The /stop only comes with STATE_ENDED.
        player.emitPlayerError(ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, BehindLiveWindowException(), 1002, "ERROR_CODE_BEHIND_LIVE_WINDOW"))

        val start = collector.waitFor("/start").params
        assertEquals("Title", start["title"])
        assertEquals("http://cdn.test/video.m3u8", start["mediaResource"])
        assertEquals("http://cdn.test/segment1.ts", start["parsedResource"])
        assertEquals("avc1", start["videoCodec"])
        assertEquals("mp4a", start["audioCodec"])
        assertEquals("1280x720@2.00Mbps", start["rendition"])
        assertEquals("2000000", start["bitrate"])
        assertEquals("3000000", start["throughput"])
        assertNotNull(collector.waitFor("/joinTime"))
        assertNotNull(collector.waitFor("/pause"))
        assertNotNull(collector.waitFor("/resume"))
        assertEquals("30.0", collector.waitFor("/seek").params["playhead"])
        assertNotNull(collector.waitFor("/bufferUnderrun"))
        val error = collector.waitFor("/error").params
        assertEquals(BehindLiveWindowException::class.java.name, error["errorCode"])
        assertFalse(error.containsKey("errorLevel"))
        assertEquals("10", collector.waitFor("/ping").params["droppedFrames"])

        player.setPlaybackState(Player.STATE_ENDED)
        assertEquals("500000", collector.waitFor("/stop").params["totalBytes"])
    }

    @Test
    fun aFailedOpenIsFatal() {
        plugin.adapter = Media3Adapter(player)
        player.play()
        player.setPlaybackState(Player.STATE_READY)
        // An HttpDataSourceException of type OPEN is expected to give the message "OPEN - refused"
        // and to be fatal. It stops the view without any STATE_ENDED.
        val open = HttpDataSourceException("refused", DataSpec(Uri.parse("http://cdn.test/v.m3u8")), HttpDataSourceException.TYPE_OPEN)
        player.emitPlayerError(ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, open, 2001, "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"))

        val error = collector.waitFor("/error").params
        assertEquals("fatal", error["errorLevel"])
        assertEquals("OPEN - refused", error["msg"])
        assertNotNull(collector.waitFor("/stop"))
    }

    @Test
    fun anotherItemStopsTheViewAndStartsANewOne() {
        val adapter = Media3Adapter(player)
        var newIndex = -1
        // The listener records the new window index, so the test can check that the move to item 1
        // is passed on.
        adapter.windowChangedListener = object : Media3Adapter.ExoplayerWindowChangedListener {
            override fun onExoplayerWindowChanged(newWindowIndex: Int) { newIndex = newWindowIndex }
        }
        plugin.adapter = adapter
        player.setMediaItem(MediaItem(Uri.parse("http://cdn.test/first.m3u8"), "First"))
        player.play()
        player.setPlaybackState(Player.STATE_READY)
        // The replacement item has neither URI nor title, so the second /start must leave out
        // title and mediaResource instead of carrying the earlier values.
        player.setMediaItem(MediaItem(null, null))
        player.seekTo(1, 0)

        // Moving to another window is expected to stop the first view with playhead -1.
        assertEquals("-1", collector.waitFor("/stop").params["playhead"])
        assertEquals(1, newIndex)
        val second = collector.waitFor("/start", 2).params
        assertFalse(second.containsKey("title"))
        assertFalse(second.containsKey("mediaResource"))
    }
}
