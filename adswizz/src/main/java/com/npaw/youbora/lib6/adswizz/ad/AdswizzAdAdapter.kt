/*
 * Reports ad playback from an Adswizz AdManager to the Youbora ad adapter by putting its own
 * AdManagerListener on the player. Each event becomes fire* calls and is then passed to the
 * optional external listener, while errors become fatal errors. The adPosition index picks the
 * current ad in player.ads, and all ad-level getters read from it. Complete advances the index and
 * the end of a break resets it.
 */
package com.npaw.youbora.lib6.adswizz.ad

import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.AdAdapter

class AdswizzAdAdapter(player: AdManager) : AdAdapter<AdManager>(player) {

    /**
     * The caller's own listener, which gets every event and error after it is reported, and which
     * unregisterListeners puts back on the player.
     */
    var listener: AdManagerListener? = null

    public override fun getGivenAds(): Int? = player?.ads?.size

    public override fun getPlayhead(): Double? = player?.currentTime

    /**
     * Needs both width and height: a 640.0 by 360.0 ad gives buildRenditionString(640, 360), toInt
     * drops any fractions, and a missing dimension falls back to the base rendition.
     */
    public override fun getRendition(): String? =
        ad?.width?.let { width -> ad?.height?.let { height -> YouboraUtil.buildRenditionString(width.toInt(), height.toInt()) } } ?:
        super.getRendition()

    public override fun getDuration(): Double? = ad?.duration

    public override fun getAdCreativeId(): String? = ad?.id

    public override fun getResource(): String? = ad?.mediaUrlString

    public override fun getPlayerName(): String? = "Adswizz"

    public override fun getVersion(): String = "6.7.0 - ${getPlayerName()}"

    /**
     * getOrNull keeps an out-of-range adPosition from throwing: with two ads, after the second
     * Complete the index is 2 and every ad getter returns null.
     */
    private val ad: AdData?
        get() = player?.ads?.getOrNull(adPosition)

    override fun registerListeners() {
        super.registerListeners()
        player?.setListener(npawListener)
    }

    override fun unregisterListeners() {
        listener?.let { player?.setListener(it) }
        super.unregisterListeners()
    }

    private val npawListener = object : AdManagerListener {
        override fun onEventReceived(adManager: AdManager, event: AdEvent) {
            // The outer branches split events by category and the inner ones pick the specific
            // event, so events not listed are only forwarded.
            when(event.type) {
                is AdEvent.Type.State -> {
                    when(event.type) {
                        AdEvent.Type.State.ReadyForPlay -> fireStart()
                        AdEvent.Type.State.DidFinishPlaying -> {
                            fireAdBreakStop()
                            // The next break played by this manager starts from its first ad.
                            adPosition = 0
                        }
                        AdEvent.Type.State.WillStartBuffering -> fireBufferBegin()
                        AdEvent.Type.State.DidFinishBuffering -> fireBufferEnd()
                        AdEvent.Type.State.DidPausePlaying -> firePause()
                        AdEvent.Type.State.DidResumePlaying -> fireResume()
                    }
                }
                is AdEvent.Type.Position -> {
                    when(event.type) {
                        AdEvent.Type.Position.Start -> fireJoin()
                        AdEvent.Type.Position.Midpoint -> fireQuartile(2)
                        AdEvent.Type.Position.FirstQuartile -> fireQuartile(1)
                        AdEvent.Type.Position.ThirdQuartile -> fireQuartile(3)
                        AdEvent.Type.Position.Complete -> {
                            fireStop()
                            // The finished ad's stop is reported before advancing, so the stop
                            // still carries that ad's data. Afterwards the ad-level getters read
                            // the next entry of player.ads, or nothing after the last one.
                            adPosition++
                        }
                    }
                }
            }
            listener?.onEventReceived(adManager, event)
        }

        override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) {
            fireFatalError(error.message)
            listener?.onEventErrorReceived(adManager, ad, error)
        }
    }

    /**
     * Index into player.ads of the ad now playing, starting at the first ad.
     */
    private var adPosition = 0

    // Registered after the listener object exists so the player receives a non-null listener
    init {
        registerListeners()
    }
}
