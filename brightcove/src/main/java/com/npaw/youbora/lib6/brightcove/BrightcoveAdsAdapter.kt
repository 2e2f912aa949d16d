/*
 * Tracks ad playback on a Brightcove video view by listening to every emitter event and turning
 * ad, buffering and VMAP events into AdAdapter fire calls. Ad title, id, playhead and duration are
 * cached in fields as events arrive and returned by the getter overrides, and fireStop puts them
 * back to the base-class values. A VMAP response fills a map from "pre", "mid" and "post" to break
 * positions in seconds, which feeds the break count and the break-time list. savedPlayhead adds up
 * the playheads of finished ads within a break so a pod-wide playhead becomes a per-ad one, and it
 * is cleared when the break stops.
 */
package com.npaw.youbora.lib6.brightcove

import com.brightcove.iab.vast.Linear
import com.brightcove.iab.vmap.VMAP
import com.brightcove.player.event.EventListener
import com.brightcove.player.view.BaseVideoView
import com.brightcove.ssai.ad.AdPod
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter

/**
 * Adapter to monitor the ad events of the player.
 */
class BrightcoveAdsAdapter(player: BaseVideoView) : AdAdapter<BaseVideoView>(player) {
    /**
     * These four start from the base-class getters, called explicitly through super, and
     * resetValues restores the same values after each stop.
     */
    private var lastReportedAdId: String? = super.getResource()
    private var lastReportedAdTitle: String? = super.getTitle()
    private var lastReportedAdPlayhead: Double? = super.getPlayhead()
    private var lastReportedAdDuration: Double? = super.getDuration()
    /**
     * Replaced by the pod's adBreakList size on adBreakStarted, and becomes null if that event
     * carries no pod.
     */
    private var numberOfAds: Int? = expectedAds
    private var expectedPattern = HashMap<String, MutableList<Int>>()
    /**
     * Ends up as "Brightcove", "BrightcoveLinear", "BrightcoveIMA" or "BrightcoveLinearIMA",
     * depending on which SDK classes can be loaded; it serves as the player name and the version
     * suffix.
     */
    private var adServer = "Brightcove"
    private var savedPlayhead = 0.0
    /**
     * Kept so unregisterListeners can remove exactly this subscription.
     */
    private var listenerToken = 0

    private val linearAvailable = classExists("com.brightcove.iab.vast.Linear")
    private val imaAvailable = classExists("com.google.ads.interactivemedia.v3.api.AdEvent")

    init {
        if (linearAvailable) {
            YouboraLog.debug("Linear ads available")
            adServer += "Linear"
        }

        if (imaAvailable) {
            YouboraLog.debug("IMA ads available")
            adServer += "IMA"
        }

        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()

        // The wildcard subscribes to all event types, and types not matched below do nothing.
        listenerToken = player.eventEmitter.on("*", EventListener {
            when (it.type) {
                "adError" -> {
                    fireFatalError(null, "Unknown error", null)
                }
                "adPaused" -> {
                    firePause()
                }
                "adResumed" -> {
                    fireResume()
                }
                "adBreakStarted" -> {
                    val adPod = it.properties["adPod"] as AdPod?
                    numberOfAds = adPod?.adBreakList?.size
                    fireAdBreakStart()
                }
                "adStarted" -> {
                    lastReportedAdTitle = it.properties["adTitle"] as String?
                    if (linearAvailable) {
                        lastReportedAdId = it.properties["adId"] as String?
                        val vastLinear = it.properties["vastLinear"] as Linear?
                        if (vastLinear != null) {
                            // durationAsPosition is in milliseconds, so 15000 becomes 15.0
                            // seconds.
                            lastReportedAdDuration = vastLinear.durationAsPosition / 1000.0
                        }
                        // On the Linear path a start is reported only inside an ad break, while
                        // the IMA path below starts without that check.
                        if (flags.isAdBreakStarted) {
                            fireStart()
                        }
                    } else if (imaAvailable) {
                        lastReportedAdId = it.properties["adTagUrl"] as String?
                        fireStart()
                    }
                }
                "adCompleted" -> {
                    // The progress playhead counts from the start of the pod. If the first ad ends
                    // at 15 s, savedPlayhead becomes 15, and a later progress of 20000 ms is
                    // reported as 20 - 15 = 5.
                    savedPlayhead += lastReportedAdPlayhead ?: 0.0
                    fireStop()
                }
                "bufferingStarted" -> {
                    fireBufferBegin()
                }
                "bufferingCompleted" -> {
                    fireBufferEnd()
                }
                "adBreakCompleted" -> {
                    fireAdBreakStop()
                }
                "adDataReady" -> {
                    // The cast is non-null, so an event without vmapResponse throws here.
                    val vmap = it.properties["vmapResponse"] as VMAP
                    var offset: String? = ""
                    for (adBreak in vmap.adBreakList) {
                        // Comparing with the previous offset folds neighbouring entries at the
                        // same position into one break; repeats that are not next to each other
                        // are still added again.
                        if (adBreak.timeOffset != offset) {
                            when (adBreak.timeOffset) {
                                "start" -> {
                                    expectedPattern["pre"] = mutableListOf(0)
                                }
                                "end" -> {
                                    // player.duration is in milliseconds, and integer division
                                    // yields whole seconds.
                                    expectedPattern["post"] = mutableListOf(player.duration / 1000)
                                }
                                else -> {
                                    // Mid-roll offsets come as "hh:mm:ss.mmm"
                                    val whereAdIs: MutableList<Int>
                                    val minutes = adBreak.timeOffset.split(":")[1].toInt()
                                    val seconds = adBreak.timeOffset.split(":")[2].split(".")[0].toInt()
                                    // "01:10:30.500" gives 1*3600 + 10*60 + 30 = 4230, with the
                                    // milliseconds dropped.
                                    val adStartPoint = adBreak.timeOffset.split(":")[0].toInt() * 3600 + minutes * 60 + seconds
                                    if (expectedPattern["mid"] != null) {
                                        whereAdIs = expectedPattern["mid"]!!
                                    } else {
                                        whereAdIs = mutableListOf()
                                    }
                                    whereAdIs.add(adStartPoint)
                                    expectedPattern["mid"] = whereAdIs
                                }
                            }
                            offset = adBreak.timeOffset
                        }
                    }
                }
                "adProgress" -> {
                    lastReportedAdPlayhead = it.getIntegerProperty("playheadPosition").toDouble() / 1000 - savedPlayhead
                    fireJoin()
                }
            }
        })
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        player.eventEmitter.off("*", listenerToken)
    }

    private fun classExists(className: String): Boolean {
        var result: Boolean
        try {
            // Passing false loads the class without running its static initialisers, and any
            // Exception thrown counts as not available.
            Class.forName(className, false, javaClass.classLoader)
            result = true
        } catch (e: Exception) {
            result = false
        }
        return result
    }

    private fun resetValues() {
        lastReportedAdId = super.getResource()
        lastReportedAdTitle = super.getTitle()
        lastReportedAdPlayhead = super.getPlayhead()
        lastReportedAdDuration = super.getDuration()
    }

    override fun getTitle(): String? {
        return lastReportedAdTitle
    }

    override fun getResource(): String? {
        return lastReportedAdId
    }

    override fun getPlayhead(): Double? {
        return lastReportedAdPlayhead
    }

    override fun getDuration(): Double? {
        return lastReportedAdDuration
    }

    override fun getGivenAds(): Int? {
        return numberOfAds
    }

    override fun getPlayerName(): String {
        return adServer
    }

    override fun getVersion(): String {
        return "6.5.0-$playerName"
    }

    override fun getGivenBreaks(): Int {
        var givenBreaks = 0
        // Pre-roll and post-roll count one break each, and each mid-roll position counts one.
        if (expectedPattern["pre"] != null) givenBreaks += 1
        if (expectedPattern["post"] != null) givenBreaks += 1
        if (expectedPattern["mid"] != null) givenBreaks += expectedPattern["mid"]!!.size
        return givenBreaks
    }

    override fun fireStop(params: Map<String, String>?) {
        super.fireStop(params)
        // Resetting after the stop keeps the next ad from reporting the previous ad's id, title or
        // timing.
        resetValues()
    }

    override fun fireAdBreakStop(params: Map<String, String>?) {
        super.fireAdBreakStop(params)
        // Cleared per break so the next pod's per-ad playheads begin at zero.
        savedPlayhead = 0.0
    }

    override fun getBreaksTime(): List<Int> {
        var breaks = mutableListOf<Int>()
        expectedPattern["pre"]?.let {
            breaks.add(it[0])
        }
        expectedPattern["mid"]?.let { mid ->
            for (playhead in mid) {
                breaks.add(playhead)
            }
        }
        // Only pre-roll and mid-rolls are sorted, and post-roll is added afterwards so it stays
        // last.
        breaks.sort()
        expectedPattern["post"]?.let {
            breaks.add(it[0])
        }
        return breaks
    }
}
