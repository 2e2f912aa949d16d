/*
 * Bridges a SpotX ad player to the Youbora ad adapter by registering an observer on the player and
 * turning each player callback into the matching fire call. When an ad plays, its title, duration
 * and URL are cached, and every time update caches the playhead; the getters return these cached
 * values. The observer is registered at construction. fireStop clears the cache and quartile flags
 * so the next ad starts fresh.
 */
package com.npaw.youbora.lib6.spotx

import com.npaw.youbora.lib6.adapter.AdAdapter
import com.npaw.youbora.lib6.adapter.AdAdapter.ManifestError
import com.spotxchange.internal.adplayer.SpotXAdPlayerBase
import com.spotxchange.v4.SpotXAdPlayer
import com.spotxchange.v4.SpotXAdPlayer.Observer
import com.spotxchange.v4.SpotXRequest
import com.spotxchange.v4.datamodel.SpotXAd
import com.spotxchange.v4.datamodel.SpotXAdGroup

class SpotXAdapter(player: SpotXAdPlayerBase) : AdAdapter<SpotXAdPlayerBase?>(player) {
    private var lastTitle: String? = null
    private var lastDuration: Double? = null
    private var lastResource: String? = null
    private var lastPlayhead: Double? = null
    private var givenAds: ArrayList<SpotXAd?>? = null
    private var firstQuartileFired = false
    private var secondQuartileFired = false
    private var thirdQuartileFired = false
    /**
     * Each callback maps one SpotX event onto one adapter event; a user close and a skip are both
     * reported as a skip.
     */
    private val observer: Observer = object : Observer {
        override fun onLoadedAds(adPlayer: SpotXAdPlayer?, adGroup: SpotXAdGroup?, exception: Exception?) {
            if (exception != null) {
                fireManifest(ManifestError.NO_RESPONSE, exception.message)
            } else {
                fireManifest()
            }
        }

        override fun requestForPlayer(player: SpotXAdPlayer): SpotXRequest? {
            return null
        }

        override fun onGroupStart(adGroup: SpotXAdGroup?) {
            givenAds = adGroup?.ads
            fireAdBreakStart()
        }

        override fun onPlay(ad: SpotXAd?) {
            lastDuration = ad?.duration
            lastTitle = ad?.title
            lastResource = ad?.url
            fireResume()
            // The resume is fired on every play, but start is fired only while the started flag is
            // unset, so a play after a pause does not report a second start.
            if (!flags.isStarted) fireStart()
        }

        override fun onStart(ad: SpotXAd?) {
            fireJoin()
        }

        override fun onTimeUpdate(ad: SpotXAd?, playhead: Double) {
            lastPlayhead = playhead

            // At most one quartile is reported per time update
            getDuration().let {
                if(it != null) {
                    if (playhead > it * 0.25 && !firstQuartileFired) {
                        fireQuartile(1)
                        firstQuartileFired = true
                    } else if (playhead > it * 0.50 && !secondQuartileFired) {
                        fireQuartile(2)
                        secondQuartileFired = true
                    } else if (playhead > it * 0.75 && !thirdQuartileFired) {
                        fireQuartile(3)
                        thirdQuartileFired = true
                    }
                }
            }
        }

        override fun onPause(ad: SpotXAd?) {
            firePause()
        }

        override fun onComplete(ad: SpotXAd?) {
            fireStop()
        }

        override fun onUserClose(ad: SpotXAd?) {
            fireSkip()
        }

        override fun onClick(ad: SpotXAd?) {
            fireClick(ad?.clickthru)
        }

        override fun onGroupComplete(adGroup: SpotXAdGroup?) {
            fireAdBreakStop()
        }

        override fun onError(ad: SpotXAd?, exception: Exception?) {
            fireError(exception?.message)
        }

        override fun onSkip(ad: SpotXAd?) {
            fireSkip()
        }
    }

    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.registerObserver(observer)
    }

    /**
     * Removes the observer before the base cleanup, which reverses the order used in
     * registerListeners.
     */
    override fun unregisterListeners() {
        player?.unregisterObserver(observer)
        super.unregisterListeners()
    }

    override fun fireStop(params: Map<String, String>) {
        super.fireStop(params)
        // The reset runs after the base stop, so the stop is reported while the cached ad values
        // are still set.
        resetValues()
    }

    private fun resetValues() {
        givenAds = null
        lastTitle = null
        lastDuration = null
        lastPlayhead = null
        lastResource = null
        firstQuartileFired = false
        secondQuartileFired = false
        thirdQuartileFired = false
    }

    override fun getTitle(): String? {
        return lastTitle
    }

    override fun getPlayerName(): String? {
        return "SpotX"
    }

    override fun getGivenAds(): Int? {
        // Null until a group has started, or after a stop; otherwise it counts every entry in the
        // group's list.
        return if (givenAds != null) givenAds!!.size else null
    }

    override fun getPlayhead(): Double? {
        return lastPlayhead
    }

    override fun getDuration(): Double? {
        return lastDuration
    }

    override fun getResource(): String? {
        return lastResource
    }

    override fun getAdProvider(): String? {
        return playerName
    }

    override fun getVersion(): String {
        // The version is built as a fixed prefix plus the player name, giving "6.7.0-SpotX".
        return "6.7.0-" + playerName
    }
}
