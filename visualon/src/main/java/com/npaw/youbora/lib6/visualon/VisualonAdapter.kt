/*
 * Connects a VisualOn VOCommonPlayer to the Youbora PlayerAdapter. It installs its own event
 * listener, turns player callbacks into fire* lifecycle calls and caches stream details (codecs,
 * bitrate, size, manifest and segment URLs), which the getters return before falling back to the
 * base class. A 100 ms join timer starts when the player enters the opening state and fires join
 * once the playhead moves past the position seen then; the playing state fires join directly. An
 * app listener in voCommonPlayerListener still gets the events after the adapter handles them.
 * fireStop clears every cached value for the next view.
 */
package com.npaw.youbora.lib6.visualon

import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import com.visualon.OSMPPlayer.VOCommonPlayer
import com.visualon.OSMPPlayer.VOCommonPlayerListener
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT
import com.visualon.OSMPPlayer.VOOSMPPlaylistData
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_STATE

open class VisualonAdapter(player: VOCommonPlayer) : PlayerAdapter<VOCommonPlayer>(player) {

    /**
     * Recreated on each registerListeners call and set to null on unregister, so every use goes
     * through a null-safe call.
     */
    private var joinTimer: Timer? = null
    /**
     * Playhead captured at the opening state; the join timer reports join only once the position
     * is greater than this value.
     */
    private var startPlayhead = 0.0

    private var videoCodecs: String? = null
    private var audioCodecs: String? = null
    private var instantBitrate: Long? = null
    private var width: Int? = null
    private var height: Int? = null
    private var uri: String? = null
    private var latestSegmentURL: String? = null

    /**
     * Optional app listener. The adapter forwards events to it and puts it back on the player when
     * unregisterListeners runs.
     */
    var voCommonPlayerListener: VOCommonPlayerListener? = null

    private val onPlayerEvent = object : VOCommonPlayerListener {
        override fun onVOEvent(eventID: VO_OSMP_CB_EVENT_ID?, param1: Int, param2: Int, obj: Any?): VO_OSMP_RETURN_CODE {
            when (eventID) {
                VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE -> {
                    if (flags.isJoined) {
                        fireStop()
                    }
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAYSTATE_CHANGED -> {
                    when (param1) {
                        VO_OSMP_STATE.VO_OSMP_STATE_OPENING.value -> {
                            fireStart()
                            // If the playhead is unavailable, the previous start value is kept.
                            startPlayhead = getPlayhead() ?: startPlayhead
                            joinTimer?.start()
                        }
                        VO_OSMP_STATE.VO_OSMP_STATE_PAUSED.value -> {
                            firePause()
                        }
                        VO_OSMP_STATE.VO_OSMP_STATE_PLAYING.value -> {
                            // fireStart is also called here, so a playing state that comes without
                            // an opening state still starts the view before join.
                            fireResume()
                            fireStart()
                            joinAndStopTimer()
                        }
                        VO_OSMP_STATE.VO_OSMP_STATE_SUSPENDED.value,
                        VO_OSMP_STATE.VO_OSMP_STATE_DESTROYED.value,
                        VO_OSMP_STATE.VO_OSMP_STATE_STOPPED.value -> {
                            fireStop()
                        }
                    }
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_ERROR -> {
                    fireError()
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_START_BUFFER,
                VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER -> {
                    // param1 picks a buffer start (1) or a seek start (2); any other value is
                    // ignored.
                    when (param1) {
                        1 -> fireBufferBegin()
                        2 -> fireSeekBegin()
                    }
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_AUDIO_STOP_BUFFER,
                VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER -> {
                    // A buffer stop closes a pending seek first and then the buffer.
                    fireSeekEnd()
                    fireBufferEnd()
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE -> {
                    fireSeekEnd()
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_SEEK_COMPLETE -> {
                    fireSeekEnd()
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR -> {
                    if (param1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.value) {
                        fireFatalError(VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL.name)
                    }
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO -> {
                    if (param1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_PLAYLIST_DOWNLOADOK.value) {
                        // The cast assumes the object for this info event is a VOOSMPPlaylistData;
                        // its URL becomes the resource.
                        uri = (obj as VOOSMPPlaylistData).url
                    } else if (param1 == VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE.value) {
                        // param2 is taken as the bitrate here, but getPlayerInfo overwrites it
                        // with the sum of the track bitrates on the next download start.
                        instantBitrate = param2.toLong()
                    }
                }
                VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD -> {
                    // Each HTTP download start records the URL for getUrlToParse and refreshes the
                    // cached track info.
                    latestSegmentURL = obj.toString()
                    getPlayerInfo()
                }
            }
            // Forwarding happens after the adapter's own handling, and the adapter reports no
            // error whatever the app listener returns.
            voCommonPlayerListener?.onVOEvent(eventID, param1, param2, obj)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE
        }

        override fun onVOSyncEvent(eventID: VO_OSMP_CB_SYNC_EVENT_ID?, param1: Int, param2: Int, obj: Any?): VO_OSMP_RETURN_CODE {
            voCommonPlayerListener?.onVOSyncEvent(eventID, param1, param2, obj)
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE
        }
    }

    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()

        player?.setOnEventListener(onPlayerEvent)

        // The old timer is stopped before it is replaced, so it cannot keep ticking unreferenced.
        joinTimer?.stop()
        joinTimer = createJoinTimer()
    }

    /**
     * Reads the key/value properties of the playing video and audio tracks. A missing or
     * non-numeric bitrate counts as 0, so 2000000 video plus 128000 audio gives 2128000, and audio
     * alone gives its own bitrate. A non-numeric width or height becomes null, which makes
     * getRendition return null.
     */
    private fun getPlayerInfo() {
        var videoBitrate = 0L
        var audioBitrate = 0L
        // get video properties if playing video asset
        player?.playingAsset?.videoIndex?.let { videoIdx ->
            player?.getVideoProperty(videoIdx)?.let { videoProperty ->
                // get width, height, bitrate and codec from video property
                for (i in 0 until videoProperty.propertyCount) {
                    when (videoProperty.getKey(i)) {
                        "height" -> height = videoProperty.getValue(i).toString().toIntOrNull()
                        "bitrate" -> videoBitrate = videoProperty.getValue(i).toString().toLongOrNull() ?: 0
                        "codec" -> videoCodecs = videoProperty.getValue(i).toString()
                        "width" -> width = videoProperty.getValue(i).toString().toIntOrNull()
                    }
                }
            }
        }
        player?.playingAsset?.audioIndex?.let { audioIdx ->
            player?.getAudioProperty(audioIdx)?.let { audioProperty ->
                // get bitrate and codec from audio property
                for (i in 0 until audioProperty.propertyCount) {
                    when (audioProperty.getKey(i)) {
                        "codec" -> audioCodecs = audioProperty.getValue(i).toString()
                        "bitrate" -> audioBitrate = audioProperty.getValue(i).toString().toLongOrNull() ?: 0
                    }
                }
            }
        }
        instantBitrate = audioBitrate + videoBitrate
    }

    override fun fireFatalError(params: Map<String, String>) {
        super.fireFatalError(params)
        // Stopping the timer keeps a later tick from firing join after a fatal error.
        joinTimer?.stop()
    }

    /**
     * Ticks every 100 ms. For live streams the timer is stopped, but the playhead check in that
     * same tick still runs and can still fire join.
     */
    private fun createJoinTimer(): Timer {
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                if (getIsLive()) {
                    joinTimer?.stop()
                }

                getPlayhead()?.takeIf { it > startPlayhead }?.let {
                    joinAndStopTimer()
                }
            }
        }, 100L)
    }

    /**
     * Shared by the playing state and the timer, so join is reported by whichever comes first, and
     * the timer then stops.
     */
    private fun joinAndStopTimer() {
        fireJoin()
        YouboraLog.debug("Detected join time at playhead: ${getPlayhead()}")
        joinTimer?.stop()
    }

    /**
     * The timer is stopped and dropped before the base teardown. After that the app listener, or
     * null if none was set, replaces the adapter's listener on the player.
     */
    override fun unregisterListeners() {
        joinTimer?.stop()
        joinTimer = null
        super.unregisterListeners()

        player?.setOnEventListener(voCommonPlayerListener)
    }

    override fun getVersion(): String {
        return "6.8.0-${getPlayerName()}"
    }

    override fun getPlayerName(): String {
        return "VisualON"
    }

    override fun getIsLive(): Boolean {
        return player?.isLiveStreaming ?: false
    }

    override fun getVideoCodec(): String? {
        // The cached codec is used first; the base value is returned only while nothing has been
        // read.
        return videoCodecs ?: super.getVideoCodec()
    }

    override fun getAudioCodec(): String? {
        return audioCodecs ?: super.getAudioCodec()
    }

    override fun getBitrate(): Long? {
        return instantBitrate ?: super.getBitrate()
    }

    override fun getFramesPerSecond(): Double? {
        return getFps() ?: super.getFramesPerSecond()
    }

    private fun getFps(): Double? {
        // A value of 0.0 is treated as unavailable, so getFramesPerSecond falls back to the base
        // class.
        return player?.analyticsFPS.takeIf { it != 0.0 }
    }

    override fun getUrlToParse(): String? {
        return latestSegmentURL ?: super.getUrlToParse()
    }

    override fun getResource(): String? {
        return uri ?: super.getResource()
    }

    override fun getDuration(): Double? {
        // The player reports milliseconds, so 90000 becomes 90.0 seconds.
        return (player?.duration?.toDouble()?.div(1000)) ?: super.getDuration()
    }

    override fun getPlayerVersion(): String? {
        return player?.osVersion ?: super.getPlayerVersion()
    }

    override fun getPlayhead(): Double? {
        return (player?.position?.toDouble()?.div(1000)) ?: super.getPlayhead()
    }

    override fun getRendition(): String? {
        // A rendition string is built only when bitrate, height and width are all known; otherwise
        // the result is null.
        val bitrate = instantBitrate ?: return null
        val height = height ?: return null
        val width = width ?: return null
        return YouboraUtil.buildRenditionString(width, height, bitrate.toDouble())
    }

    override fun fireStop(params: Map<String, String>) {
        super.fireStop(params)

        // Values are reset after the base stop has been fired.
        resetValues()
    }

    private fun resetValues() {
        // Clears the state gathered during one view so that values from the old stream do not show
        // up in the next one.
        joinTimer?.stop()
        startPlayhead = 0.0
        videoCodecs = null
        audioCodecs = null
        instantBitrate = null
        width = null
        height = null
        uri = null
        latestSegmentURL = null
    }
}
