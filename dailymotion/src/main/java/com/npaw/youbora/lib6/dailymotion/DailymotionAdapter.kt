/*
 * Tracks content playback of a Dailymotion PlayerWebView for the analytics library and puts an ad
 * adapter in front of its own event handler. Its listener logs each event except frequent time and
 * progress updates. It then maps lifecycle events to start, join, seek, pause, resume, stop and
 * fatal-error calls, and forwards the event to an optional outside listener. Each StartEvent
 * installs a fresh DailymotionAdAdapter wrapping myListener, so events pass through ad tracking
 * before content tracking.
 */
package com.npaw.youbora.lib6.dailymotion

import com.dailymotion.android.player.sdk.PlayerWebView
import com.dailymotion.android.player.sdk.events.AdTimeUpdateEvent
import com.dailymotion.android.player.sdk.events.EndEvent
import com.dailymotion.android.player.sdk.events.ErrorEvent
import com.dailymotion.android.player.sdk.events.PauseEvent
import com.dailymotion.android.player.sdk.events.PlayEvent
import com.dailymotion.android.player.sdk.events.PlayerEvent
import com.dailymotion.android.player.sdk.events.PlayingEvent
import com.dailymotion.android.player.sdk.events.ProgressEvent
import com.dailymotion.android.player.sdk.events.SeekedEvent
import com.dailymotion.android.player.sdk.events.SeekingEvent
import com.dailymotion.android.player.sdk.events.StartEvent
import com.dailymotion.android.player.sdk.events.TimeUpdateEvent
import com.dailymotion.android.player.sdk.events.VideoStartEvent
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.PlayerAdapter

open class DailymotionAdapter(player: PlayerWebView) : PlayerAdapter<PlayerWebView>(player)
{
    /**
     * This outside listener receives every event after tracking; if it is null at unregister time,
     * the player's listener is not replaced.
     */
    var listener: PlayerWebView.EventListener? = null
    /**
     * Nothing is cached here: each read builds a new DailymotionAdAdapter, whose init takes over
     * the player's listener, so it is read only on StartEvent.
     */
    private val adAdapter: DailymotionAdAdapter
        get() = DailymotionAdAdapter(player, myListener)

    private val myListener = object : PlayerWebView.EventListener
    {
        override fun onEventReceived(event: PlayerEvent)
        {
            // These events fire continuously during playback, so they are kept out of the debug
            // log.
            if (event !is TimeUpdateEvent
                    && event !is ProgressEvent
                    && event !is AdTimeUpdateEvent)
            {
                YouboraLog.debug("PlayerEvent: ${event.name}")
            }

            when (event)
            {
                is StartEvent ->
                {
                    // The previous ad adapter gives the player back before the new one takes it.
                    plugin?.adsAdapter = null
                    plugin?.adsAdapter = adAdapter
                }
                is VideoStartEvent ->
                {
                    // Content has begun, so any open ad break is closed before the content start
                    // is reported.
                    plugin?.adsAdapter?.fireAdBreakStop()
                    fireStart()
                }
                is PlayingEvent ->
                {
                    fireJoin()
                    monitor?.skipNextTick()
                }
                is SeekingEvent -> fireSeekBegin()
                is SeekedEvent ->
                {
                    fireSeekEnd()
                    monitor?.skipNextTick()
                }
                is EndEvent  -> fireStop()
                is PauseEvent -> firePause()
                is PlayEvent ->
                {
                    // A play event also closes an ad break; resume covers a paused view, and start
                    // covers a view not yet started.
                    plugin?.adsAdapter?.fireAdBreakStop()
                    fireResume()
                    fireStart()
                }
                is ErrorEvent -> fireFatalError()
            }
            listener?.onEventReceived(event)
        }
    }

    init
    {
        registerListeners()
    }

    override fun registerListeners()
    {
        super.registerListeners()
        monitorPlayhead(true, false, 800)
        player?.setEventListener(myListener)
    }

    override fun unregisterListeners()
    {
        // The ad adapter goes first, as it gives the player back to myListener.
        plugin?.adsAdapter = null
        // The outside listener is restored only if one was set.
        listener?.let { player?.setEventListener(it) }
        super.unregisterListeners()
    }

    override fun getPlayhead(): Double?
    {
        // Position is in milliseconds; for example, 12500 becomes 12.5 seconds.
        return player?.position?.div(1000.0)
    }

    override fun getTitle(): String?
    {
        return player?.title
    }

    override fun getResource(): String?
    {
        return player?.url
    }

    override fun getPlayerName(): String
    {
        return "Dailymotion"
    }

    override fun getDuration(): Double?
    {
        // Unlike the position, the duration is converted without dividing by 1000.
        return player?.duration?.toDouble()
    }

    override fun getRendition(): String?
    {
        return player?.quality
    }

    override fun getVersion(): String
    {
        return "6.7.6-" + playerName
    }
}
