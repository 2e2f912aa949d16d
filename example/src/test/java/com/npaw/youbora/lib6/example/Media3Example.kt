package com.npaw.youbora.lib6.example

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import collector.Collector
import com.npaw.youbora.lib6.media3.Media3AdAdapter
import com.npaw.youbora.lib6.media3.Media3Adapter
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's part: a Plugin pointed at the (stand-in) collector, a media3 ExoPlayer for the video and one for
 * its ads, each wrapped in its adapter; then a short video with a pre-roll, a pause and a seek. Prints each
 * request the collector received.
 */
@RunWith(RobolectricTestRunner::class)
class Media3Example {

    @Test
    fun playAVideoWithAPreRoll() {
        val collector = Collector(false, 1)
        val plugin = Plugin(Options().apply { accountCode = "example"; host = collector.host })
        val adPlayer = ExoPlayer()
        val player = ExoPlayer()
        plugin.adsAdapter = Media3AdAdapter(adPlayer)
        plugin.adapter = Media3Adapter(player)

        // A 2 s pre-roll, played to its end
        adPlayer.setMediaItem(MediaItem(Uri.parse("http://ads.example/preroll.mp4"), "Pre-roll"))
        adPlayer.duration = 2000
        adPlayer.play()
        adPlayer.setPlaybackState(Player.STATE_BUFFERING)
        adPlayer.setPlaybackState(Player.STATE_READY)
        for (position in listOf(600L, 1100L, 1600L, 2000L)) {
            adPlayer.currentPosition = position
            Thread.sleep(300)
        }
        adPlayer.setPlaybackState(Player.STATE_ENDED)
        plugin.adsAdapter.fireAdBreakStop()

        // The video: start, pause, resume, seek, end
        player.setMediaItem(MediaItem(Uri.parse("http://cdn.example/video.m3u8"), "Example video"))
        player.duration = 60000
        player.setVideoFormat(Format().apply { bitrate = 2000000; width = 1280; height = 720; codecs = "avc1" })
        player.play()
        player.setPlaybackState(Player.STATE_BUFFERING)
        player.setPlaybackState(Player.STATE_READY)
        player.currentPosition = 5000
        player.pause()
        Thread.sleep(1200)
        player.play()
        player.seekTo(30000)
        player.setPlaybackState(Player.STATE_READY)
        player.currentPosition = 60000
        player.setPlaybackState(Player.STATE_ENDED)

        collector.waitFor("/stop")
        collector.requests().forEach { println(it) }
        collector.stop()
    }
}
