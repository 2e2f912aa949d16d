/*
 * Reports Dailymotion ad playback to the analytics library by taking over the player's event
 * listener. On construction it installs its own listener, which turns ad start, play, pause and
 * end events into tracking calls and then hands every event to the listener it was given.
 * Unregistering puts that given listener back on the player, so nested adapters unwind in reverse
 * order.
 */
package com.npaw.youbora.lib6.dailymotion

import com.dailymotion.android.player.sdk.PlayerWebView
import com.dailymotion.android.player.sdk.events.AdEndEvent
import com.dailymotion.android.player.sdk.events.AdPauseEvent
import com.dailymotion.android.player.sdk.events.AdPlayEvent
import com.dailymotion.android.player.sdk.events.AdStartEvent
import com.dailymotion.android.player.sdk.events.PlayerEvent
import com.npaw.youbora.lib6.adapter.AdAdapter

class DailymotionAdAdapter(player: PlayerWebView?, val listener: PlayerWebView.EventListener) : AdAdapter<PlayerWebView>(player)
{
    // Tracks ad events, then forwards every event to the wrapped listener
    private val myListener = object: PlayerWebView.EventListener
    {
        override fun onEventReceived(event: PlayerEvent)
        {
            when (event)
            {
                is AdStartEvent ->
                {
                    // The content adapter is paused before the ad view starts, so the two views do
                    // not run at once.
                    plugin?.adapter?.firePause()
                    fireStart()
                }
                is AdPlayEvent ->
                {
                    fireResume()
                    fireJoin()
                }
                is AdPauseEvent -> firePause()
                is AdEndEvent -> fireStop()
            }
            // Every event is forwarded after tracking, including types not matched above.
            listener.onEventReceived(event)
        }
    }

    init
    {
        registerListeners()
    }

    override fun registerListeners()
    {
        super.registerListeners()
        // This takes the player's listener slot, so the wrapped listener receives events only
        // through the forwarding in myListener.
        player?.setEventListener(myListener)
    }

    override fun unregisterListeners()
    {
        player?.setEventListener(listener)
        super.unregisterListeners()
    }

    override fun getPlayerName(): String
    {
        return "Dailymotion"
    }

    override fun getVersion(): String
    {
        return "6.7.6-" + playerName
    }
}
