/*
 * Drives Media3AdAdapter through scripted ad-player state changes and errors, then checks the
 * requests the collector receives. Each test attaches the adapter to a Plugin whose host is the
 * collector's, so the events the adapter fires arrive there as request parameters. The tests cover
 * quartiles, error details and whether an error is fatal, pre- versus mid-roll position, and the
 * stop playhead.
 */
package com.npaw.youbora.lib6.media3

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ExoTimeoutException
import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Media3AdAdapterTest {

    private val collector = Collector(false)
    private val adPlayer = ExoPlayer()
    /**
     * The plugin sends to collector.host, which links every fired event to the collector that the
     * assertions read from.
     */
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host })

    @After
    fun stop() = collector.stop()

    @Test
    fun reportsAPreRoll() {
        plugin.adsAdapter = Media3AdAdapter(adPlayer)
        adPlayer.setMediaItem(MediaItem(Uri.parse("http://ads.test/preroll.mp4"), "Ad"))
        adPlayer.duration = 4000
        adPlayer.play()
        adPlayer.setPlaybackState(Player.STATE_BUFFERING)
        adPlayer.setPlaybackState(Player.STATE_READY)
        // With a 4000 ms duration the quartile marks fall at 1000, 2000 and 3000 ms, so positions
        // 1100, 2100 and 3100 each pass exactly one more mark. The loop expects quartile n as the
        // n-th /adQuartile request.
        for (quartile in 1..3) {
            adPlayer.currentPosition = quartile * 1000L + 100
            assertEquals("$quartile", collector.waitFor("/adQuartile", quartile).params["quartile"])
        }
        // The 404 is wrapped as the cause of a source error. That is why errorCode names
        // InvalidResponseCodeException rather than ExoPlaybackException, and why errorMetadata
        // carries the response code.
        val notFound = InvalidResponseCodeException(404, "Not Found", DataSpec(Uri.parse("http://ads.test/preroll.mp4")))
        adPlayer.emitPlayerError(ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, notFound, 2004, "ERROR_CODE_IO_BAD_HTTP_STATUS"))
        adPlayer.setPlaybackState(Player.STATE_ENDED)

        assertNotNull(collector.waitFor("/adBreakStart"))
        val start = collector.waitFor("/adStart").params
        assertEquals("Ad", start["adTitle"])
        assertEquals("http://ads.test/preroll.mp4", start["adResource"])
        assertEquals("Media3-1.6.0", start["adPlayerVersion"])
        assertNotNull(collector.waitFor("/adJoin"))
        val error = collector.waitFor("/adError").params
        assertEquals(InvalidResponseCodeException::class.java.name, error["errorCode"])
        // The message is the error code name followed by its numeric code in parentheses.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS (2004)", error["msg"])
        assertEquals(404, JSONObject(error["errorMetadata"]).getInt("responseCode"))
        // With no errorLevel key, the bad HTTP status counts as non-fatal.
        assertFalse(error.containsKey("errorLevel"))
        // The playhead is the last position set, 3100 ms, which is sent in seconds as 3.1.
        assertEquals("3.1", collector.waitFor("/adStop").params["adPlayhead"])
    }

    @Test
    fun anAdIsPreUntilTheContentJoinedAndMidAfter() {
        val player = ExoPlayer()
        plugin.adapter = Media3Adapter(player)
        plugin.adsAdapter = Media3AdAdapter(adPlayer)
        // The first ad ends before the content has joined, so it is PRE. The content then goes
        // from buffering to ready, and the next ad to buffer is expected as MID.
        adPlayer.setPlaybackState(Player.STATE_BUFFERING)
        adPlayer.setPlaybackState(Player.STATE_ENDED)
        plugin.adsAdapter.fireAdBreakStop()
        player.play()
        player.setPlaybackState(Player.STATE_BUFFERING)
        player.setPlaybackState(Player.STATE_READY)
        adPlayer.setPlaybackState(Player.STATE_BUFFERING)
        assertEquals(listOf("PRE", "MID"), (1..2).map { collector.waitFor("/adStart", it).params["position"] })
    }

    @Test
    fun aTimeoutIsFatalAndNamesItsOperation() {
        plugin.adsAdapter = Media3AdAdapter(adPlayer)
        adPlayer.setPlaybackState(Player.STATE_BUFFERING)
        // The value in parentheses is expected to be 1, the number given to ExoTimeoutException,
        // not the 1003 error code. Unlike the 404 case, this error is fatal and is followed by
        // /adStop.
        adPlayer.emitPlayerError(ExoPlaybackException(2, ExoTimeoutException(1), 1003, "ERROR_CODE_TIMEOUT"))

        val error = collector.waitFor("/adError").params
        assertEquals("ERROR_CODE_TIMEOUT (1)", error["msg"])
        assertEquals("fatal", error["errorLevel"])
        assertNotNull(collector.waitFor("/adStop"))
    }
}
