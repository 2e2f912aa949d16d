/*
 * Robolectric tests for XOPlayerAdapter. They drive MediaPlayer callbacks and isPlaying changes
 * and check the requests a local Collector receives. They also check that each listener the app
 * set through the adapter's set*PluginListener methods still hears its callback, in order, while
 * the view is tracked. Each test gets a new player, adapter and Plugin, and tearDown removes the
 * adapter before stopping the collector.
 */
package com.npaw.youbora.plugins.insidesecurexoplayer

import collector.Collector
import com.insidesecure.drmagent.id3.Id3Frame
import com.insidesecure.drmagent.mediaplayer.MediaPlayer
import com.insidesecure.drmagent.mediaplayer.MediaPlayer.OnErrorEventType.MEDIA_ERROR_IO
import com.insidesecure.drmagent.mediaplayer.MediaPlayer.OnErrorEventType.MEDIA_ERROR_UNKNOWN
import com.insidesecure.drmagent.mediaplayer.MediaPlayer.OnInfoEventType.MEDIA_INFO_BANDWIDTH
import com.insidesecure.drmagent.mediaplayer.MediaPlayer.OnInfoEventType.MEDIA_INFO_BUFFERING_END
import com.insidesecure.drmagent.mediaplayer.MediaPlayer.OnInfoEventType.MEDIA_INFO_BUFFERING_START
import com.insidesecure.drmagent.mediaplayer.MediaPlayer.OnInfoEventType.MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE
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
class XOPlayerAdapterTest {
    private val collector = Collector(false)
    private val player = MediaPlayer()
    private val adapter = XOPlayerAdapter(player)
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host }).also { it.adapter = adapter }
    /**
     * Names of the callbacks that reached the app listeners, in arrival order.
     */
    private val heard = mutableListOf<String>()

    @After
    fun tearDown() {
        plugin.removeAdapter()
        collector.stop()
    }

    @Test
    fun tracksAViewAndForwardsTheCallbacks() {
        adapter.setOnPreparePluginListener { heard += "prepared" }
        adapter.setOnInfoPluginListener { _, type, _ -> heard += "$type"; false }
        adapter.setOnErrorPluginListener { _, type, _ -> heard += "$type"; false }
        adapter.setOnBufferingUpdatePluginListener { _, percent -> heard += "buffered $percent" }
        adapter.setOnVideoSizeChangedPluginListener { _, width, height -> heard += "${width}x$height" }
        adapter.setOnSeekCompletePluginListener { heard += "seeked" }
        adapter.setId3MetadataPluginListener { heard += "id3" }
        adapter.setOnCompletionPluginListener { heard += "completed" }
        player.duration = 60000

        player.emitVideoSizeChanged(1280, 720)
        player.emitInfo(MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE, 2000000)
        player.emitInfo(MEDIA_INFO_BANDWIDTH, 5000000)
        player.emitPrepared()
        val start = collector.waitFor("/start").params
        assertEquals(listOf("XOplayer", "6.3.0-XOplayer", "60.0", "2000000", "5000000", "1280x720@2.00Mbps"),
            listOf("player", "pluginVersion", "mediaDuration", "bitrate", "throughput", "rendition").map { start[it] })
        // Join, pause and resume follow the isPlaying changes, and each wait lets the request
        // arrive before the next change.
        player.currentPosition = 1000
        player.isPlaying = true
        assertNotNull(collector.waitFor("/joinTime"))
        player.isPlaying = false
        assertNotNull(collector.waitFor("/pause"))
        player.isPlaying = true
        assertNotNull(collector.waitFor("/resume"))
        player.emitInfo(MEDIA_INFO_BUFFERING_START, null)
        player.emitInfo(MEDIA_INFO_BUFFERING_END, null)
        player.emitBufferingUpdate(50)
        // The playhead monitor sees a seek when the playhead jumps between two of its ticks.
        val end = System.currentTimeMillis() + 5000
        // Moves the playhead 10 s every 100 ms until the adapter flags a seek, for at most 5 s; if
        // no seek is seen, the /seek wait below fails.
        while (!adapter.flags.isSeeking && System.currentTimeMillis() < end) {
            player.currentPosition += 10000
            Thread.sleep(100)
        }
        player.emitSeekComplete()
        player.emitId3Metadata(listOf(Id3Frame()))
        // This unknown error leaves the view running: the stop still comes at completion and
        // carries the 2000000 bitrate.
        player.emitError(MEDIA_ERROR_UNKNOWN, null)
        player.isPlaying = false
        player.emitCompletion()

        listOf("/bufferUnderrun", "/seek").forEach { assertNotNull(it, collector.waitFor(it)) }
        assertEquals("Media Error Unknown", collector.waitFor("/error").params["errorCode"])
        assertEquals("2000000", collector.waitFor("/stop").params["bitrate"])
        // Every callback reached its app listener exactly once and in the order emitted, including
        // the info and error types that the adapter also tracks.
        assertEquals(listOf("1280x720", "$MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE", "$MEDIA_INFO_BANDWIDTH", "prepared",
            "$MEDIA_INFO_BUFFERING_START", "$MEDIA_INFO_BUFFERING_END", "buffered 50", "seeked", "id3",
            "$MEDIA_ERROR_UNKNOWN", "completed"), heard)
    }

    @Test
    fun aFatalErrorEndsTheViewAndStillReachesTheApp() {
        adapter.setOnErrorPluginListener { _, type, _ -> heard += "$type"; false }
        player.emitPrepared()
        // The IO error is reported as fatal and ends the view with a /stop.
        player.emitError(MEDIA_ERROR_IO, null)

        val error = collector.waitFor("/error").params
        assertEquals(listOf("Media Error IO", "fatal"), listOf(error["errorCode"], error["errorLevel"]))
        assertNotNull(collector.waitFor("/stop"))
        // The stop keeps the app's listeners for the next view.
        player.emitError(MEDIA_ERROR_UNKNOWN, null)
        // Both error types reached the app listener, the second one after the view had stopped.
        assertEquals(listOf("$MEDIA_ERROR_IO", "$MEDIA_ERROR_UNKNOWN"), heard)
    }

    @Test
    fun unregisterLetsGoOfThePlayer() {
        // With the adapter removed first, the prepared event and playing state that follow must
        // not start a view; the 300 ms sleep gives a listener still attached time to react.
        plugin.removeAdapter()
        player.emitPrepared()
        player.currentPosition = 1000
        player.isPlaying = true
        Thread.sleep(300)
        assertFalse(adapter.flags.isStarted)
    }
}
