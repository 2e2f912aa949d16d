/*
 * Tests DailymotionAdapter, which reports both content and ad breaks, by emitting player events on
 * a PlayerWebView. Each test checks the collector's requests and the events heard by the app's
 * listener. Every test uses the adapter as the plugin's content adapter, and the listener collects
 * each event the adapter passes on. The last tests cover a new video after an end, and removing
 * the adapters.
 */
package com.npaw.youbora.lib6.dailymotion

import collector.Collector
import com.dailymotion.android.player.sdk.PlayerWebView
import com.dailymotion.android.player.sdk.events.AdEndEvent
import com.dailymotion.android.player.sdk.events.AdPauseEvent
import com.dailymotion.android.player.sdk.events.AdPlayEvent
import com.dailymotion.android.player.sdk.events.AdStartEvent
import com.dailymotion.android.player.sdk.events.AdTimeUpdateEvent
import com.dailymotion.android.player.sdk.events.EndEvent
import com.dailymotion.android.player.sdk.events.ErrorEvent
import com.dailymotion.android.player.sdk.events.PauseEvent
import com.dailymotion.android.player.sdk.events.PlayEvent
import com.dailymotion.android.player.sdk.events.PlayerEvent
import com.dailymotion.android.player.sdk.events.PlayingEvent
import com.dailymotion.android.player.sdk.events.SeekedEvent
import com.dailymotion.android.player.sdk.events.SeekingEvent
import com.dailymotion.android.player.sdk.events.StartEvent
import com.dailymotion.android.player.sdk.events.VideoStartEvent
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
class DailymotionAdapterTest {
    private val collector = Collector(false)
    private val view = PlayerWebView()
    private val adapter = DailymotionAdapter(view)
    private val plugin = Plugin(Options().apply { accountCode = "a"; host = collector.host }).also { it.adapter = adapter }
    private val heard = mutableListOf<PlayerEvent>()

    init {
        // The listener is set once for every test, and each test compares heard with the events it
        // emitted.
        adapter.listener = PlayerWebView.EventListener { heard += it }
    }

    @After
    fun tearDown() = collector.stop()

    @Test
    fun tracksAContentView() {
        view.title = "Clip"
        view.duration = 60.0
        // The position is in milliseconds, so 12500 becomes playhead 12.5. The duration is already
        // in seconds.
        view.position = 12500
        val events = listOf(VideoStartEvent(), PlayingEvent(), PauseEvent(), PlayEvent(), SeekingEvent(), SeekedEvent(),
            EndEvent(), ErrorEvent())
        events.forEach(view::emit)

        val start = collector.waitFor("/start").params
        assertEquals(listOf("Clip", "60.0", "12.5"), listOf("title", "mediaDuration", "playhead").map { start[it] })
        listOf("/joinTime", "/pause", "/resume", "/seek", "/stop", "/error").forEach { assertNotNull(it, collector.waitFor(it)) }
        assertEquals(events, heard)
    }

    @Test
    fun tracksAPreRollAndAMidRollEachClosedByTheContent() {
        // StartEvent opens no view by itself. The ad events before VideoStartEvent form a
        // pre-roll, and its break stop comes before /start.
        val events = listOf(StartEvent(), AdStartEvent(), AdTimeUpdateEvent(), AdPlayEvent(), AdPauseEvent(), AdPlayEvent(),
            AdEndEvent(), VideoStartEvent(), PlayingEvent(), AdStartEvent(), AdEndEvent(), PlayEvent())
        events.forEach(view::emit)

        collector.waitFor("/resume")
        // The mid-roll pauses the content first. The PlayEvent after it closes the break before
        // /resume. Data and ping requests are left out of the comparison.
        assertEquals(listOf("/adBreakStart", "/adStart", "/adJoin", "/adPause", "/adResume", "/adStop", "/adBreakStop", "/start",
            "/joinTime", "/pause", "/adBreakStart", "/adStart", "/adStop", "/adBreakStop", "/resume"),
            collector.requests().map { it.path }.filter { it != "/data" && it != "/ping" })
        assertEquals(events, heard)
    }

    @Test
    fun aNewVideoHandsThePlayerToItsOwnAdAdapter() {
        // After EndEvent, a second StartEvent must still let the next AdStartEvent reach the
        // collector as /adStart.
        listOf(StartEvent(), VideoStartEvent(), EndEvent(), StartEvent(), AdStartEvent()).forEach(view::emit)
        assertNotNull(collector.waitFor("/adStart"))
    }

    @Test
    fun removingTheContentAdapterFirstLeavesItUnhooked() {
        view.emit(StartEvent())
        // With both adapters removed, VideoStartEvent must not start a view, but the listener
        // still hears both events.
        plugin.removeAdapter()
        plugin.adsAdapter = null
        view.emit(VideoStartEvent())
        assertFalse(adapter.flags.isStarted)
        assertEquals(2, heard.size)
    }
}
