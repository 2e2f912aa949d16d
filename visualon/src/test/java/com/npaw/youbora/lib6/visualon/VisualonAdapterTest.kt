/*
 * Feeds events through the emit helpers into the VisualonAdapter attached in init, and checks what
 * the Collector receives. getPlayerInfo reads the player's asset properties on each segment
 * download, so codec, size and bitrate values are set only once a download event has been emitted.
 */
package com.npaw.youbora.lib6.visualon

import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import com.visualon.OSMPPlayer.VOCommonPlayer
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID
import com.visualon.OSMPPlayer.VOOSMPAssetIndex
import com.visualon.OSMPPlayer.VOOSMPAssetProperty
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisualonAdapterTest {

    private val collector = Collector(false, 1)
    private val player = VOCommonPlayer().apply {
        duration = 60000
        analyticsFPS = 25.0
        playingAsset = VOOSMPAssetIndex(0, 0)
        setVideoProperty(0, VOOSMPAssetProperty("width", 1280, "height", 720, "bitrate", 2000000, "codec", "avc1"))
        setAudioProperty(0, VOOSMPAssetProperty("codec", "mp4a", "bitrate", 128000))
    }

    init {
        Plugin(Options().apply {
            accountCode = "a"
            host = collector.host
        }).adapter = VisualonAdapter(player)
    }

    @After
    fun tearDown() = collector.stop()

    private fun params(path: String, n: Int = 1) = collector.waitFor(path, n)!!.params

    private fun emit(id: VO_OSMP_CB_EVENT_ID, param1: Int = 0, obj: Any? = null) = player.emitEvent(id, param1, 0, obj)

    private fun emitState(state: VO_OSMP_STATE) = emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAYSTATE_CHANGED, state.value)

    @Test
    fun playbackReportsEachEventWithTheTrackProperties() {
        // The download comes before OPENING, so the segment URL, codecs and rendition are already
        // set when /start is sent.
        emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD, obj = "http://cdn/seg1.ts")
        emitState(VO_OSMP_STATE.VO_OSMP_STATE_OPENING)
        // Setting 1000 ms makes the playhead 1.0; the test expects a 100 ms timer tick to report
        // join there.
        player.position = 1000
        val join = params("/joinTime")
        emitState(VO_OSMP_STATE.VO_OSMP_STATE_PAUSED)
        emitState(VO_OSMP_STATE.VO_OSMP_STATE_PLAYING)
        // param1 2 begins a seek, which the stop-buffer event ends through fireSeekEnd;
        // SRC_CB_SEEK_COMPLETE ends the second one, giving the two /seek requests awaited below.
        emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER, 2)
        emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER)
        emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER, 2)
        emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_SEEK_COMPLETE)
        // param1 1 begins a buffer, which is expected as /bufferUnderrun.
        emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER, 1)
        emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER)
        // CB_ERROR goes through fireError, not fireFatalError, and the assertion expects no
        // errorLevel.
        emit(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR)
        // The first view pings at the default 5 s, the ping time in force before /data answers.
        val ping = (collector.waitFor("/ping") ?: collector.waitFor("/ping"))!!.params
        // STOPPED calls fireStop, which also clears the per-view values.
        emitState(VO_OSMP_STATE.VO_OSMP_STATE_STOPPED)

        val start = params("/start")
        assertEquals("1280x720@2.13Mbps", start["rendition"])
        assertEquals(listOf("avc1", "mp4a"), listOf(start["videoCodec"], start["audioCodec"]))
        assertEquals("http://cdn/seg1.ts", start["parsedResource"])
        assertEquals("1.0", join["playhead"])
        assertEquals("2128000", join["bitrate"])
        listOf("/pause", "/resume", "/bufferUnderrun", "/stop").forEach { params(it) }
        params("/seek", 2)
        assertEquals(null, params("/error")["errorLevel"])
        assertEquals("25.0", ping["fps"])
    }

    @Test
    fun joinWaitsForThePlayheadToPassWhereTheViewOpened() {
        // OPENING records 30.0 as startPlayhead; during the 300 ms sleep the playhead does not
        // pass it, so join waits until 31000 moves it to 31.0.
        player.position = 30000
        emitState(VO_OSMP_STATE.VO_OSMP_STATE_OPENING)
        Thread.sleep(300)
        player.position = 31000

        assertEquals("31.0", params("/joinTime")["playhead"])
    }
}
