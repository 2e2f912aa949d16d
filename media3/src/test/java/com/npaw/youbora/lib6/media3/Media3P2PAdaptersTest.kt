/*
 * Checks that each peer-to-peer adapter takes traffic figures from its delivery client and puts
 * them on the ping. Each test feeds stats into the client, then calls ping() to join playback and
 * read the first /ping. The Streamroot test also checks that stats polling ends once the view has
 * stopped.
 */
package com.npaw.youbora.lib6.media3

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import collector.Collector
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import com.system73.polynet.android.sdk.PolyNet
import com.system73.polynet.android.sdk.core.metrics.PolyNetMetrics
import com.teltoo.exoplayer.TeltooExoplayer
import io.streamroot.lumen.delivery.client.core.LumenDeliveryClient
import io.streamroot.lumen.delivery.client.core.LumenStats
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Media3P2PAdaptersTest {

    private val collector = Collector(false, 1)
    private val player = ExoPlayer()
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host })

    @After
    fun stop() = collector.stop()

    /**
     * Playing and then going from buffering to ready joins the view. The first /ping after that is
     * returned.
     */
    private fun ping(): Map<String, String> {
        player.play()
        player.setPlaybackState(Player.STATE_BUFFERING)
        player.setPlaybackState(Player.STATE_READY)
        return collector.waitFor("/ping").params
    }

    @Test
    fun polynetReportsItsTraffic() {
        val polyNet = PolyNet()
        plugin.adapter = Media3PolynetAdapter(player, polyNet)
        // The double values are expected as whole numbers in text, "3000" and "2000".
        polyNet.emitMetrics(PolyNetMetrics(3000.0, 2000.0))

        val ping = ping()
        assertEquals("3000", ping["p2pTraffic"])
        assertEquals("2000", ping["cdnTraffic"])
    }

    @Test
    fun streamrootReportsItsTrafficAndStopsPollingWithTheView() {
        // getStats is overridden only to count calls, so polling can be measured from outside.
        val client = object : LumenDeliveryClient() {
            var polls = 0
            override fun getStats(): LumenStats? = super.getStats().also { polls++ }
        }
        client.setStats(LumenStats(3000, 2000, 1000))
        plugin.adapter = Media3StreamrootAdapter(client, player)

        val ping = ping()
        assertEquals("3000", ping["p2pTraffic"])
        assertEquals("2000", ping["cdnTraffic"])
        assertEquals("1000", ping["uploadTraffic"])
        // Ending playback stops the view, so the poll count taken at that point must be unchanged
        // after 1500 ms.
        player.setPlaybackState(Player.STATE_ENDED)
        val polls = client.polls
        Thread.sleep(1500)
        assertEquals(polls, client.polls)
    }

    @Test
    fun teltooReportsItsTraffic() {
        val factory = TeltooExoplayer.Factory()
        plugin.adapter = Media3TeltooAdapter(factory, player)
        // The expected cdnTraffic of 2000 equals 5000 minus the 3000 p2p figure.
        factory.emitStats(4, 5000, 3000, 0, 0, 0)

        val ping = ping()
        assertEquals("3000", ping["p2pTraffic"])
        assertEquals("2000", ping["cdnTraffic"])
    }
}
