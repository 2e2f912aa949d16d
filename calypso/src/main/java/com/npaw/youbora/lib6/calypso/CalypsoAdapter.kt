/*
 * Connects a Calypso video view to Youbora analytics: listeners installed on the player turn its
 * prepared, info, completion and error callbacks into start, buffer, join, stop and error events,
 * then pass each callback on to the matching public listener field. Join is reported either when
 * buffering ends or by a timer that polls the playhead after start. Getters report player values
 * in seconds. Unregistering puts the public listeners back on the player and drops the timer.
 */
package com.npaw.youbora.lib6.calypso

import com.humaxdigital.media.calypso.lib.CMediaPlayer
import com.humaxdigital.media.calypso.lib.CVideoView
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter

open class CalypsoAdapter(player: CVideoView) : PlayerAdapter<CVideoView>(player) {

    /**
     * Callbacks set here are called after the adapter's own handling, and unregisterListeners
     * installs them directly on the player.
     */
    var onInfoListener: CMediaPlayer.OnInfoListener? = null
    var onErrorListener: CMediaPlayer.OnErrorListener? = null
    var onPreparedListener: CMediaPlayer.OnPreparedListener? = null
    var onCompletionListener: CMediaPlayer.OnCompletionListener? = null

    /**
     * Playhead in seconds captured in fireStart, the value the join timer must see the playhead
     * pass.
     */
    private var startPlayhead: Double = 0.0
    private var joinTimer: Timer? = null

    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        player?.setOnPreparedListener(object : CMediaPlayer.OnPreparedListener {
            override fun onPrepared() {
                YouboraLog.debug("onPreparedListener")
                fireStart()
                onPreparedListener?.onPrepared()
            }
        })
        player?.setOnInfoListener(object : CMediaPlayer.OnInfoListener {
            override fun onInfo(mediaPlayer: CMediaPlayer?, what: Int) {
                when (what) {
                    // Buffering started
                    101 -> {
                        fireBufferBegin()
                    }
                    // Buffering ended
                    102 -> {
                        fireBufferEnd()
                        // Join is also fired at each buffer end, so either this path or the timer
                        // may report it first.
                        fireJoin()
                    }
                }
                YouboraLog.debug("onInfoListener $what")
                if (onInfoListener != null) {
                    onInfoListener!!.onInfo(mediaPlayer, what)
                }
            }
        })

        player?.setOnCompletionListener(object : CMediaPlayer.OnCompletionListener {
            override fun onCompletion() {
                fireStop()
                YouboraLog.debug("onCompletionListener")
                onCompletionListener?.onCompletion()
            }
        })

        player?.setOnErrorListener(object : CMediaPlayer.OnErrorListener {
            override fun onError(error: String?, message: String?) {
                fireError(error, message)
                YouboraLog.debug("onErrorListener: $error y $message")
                onErrorListener?.onError(error,message)
            }
        })

        // Created with interval 100; on each tick, a null playhead or one not past startPlayhead
        // does nothing, otherwise join fires once and the timer stops itself.
        joinTimer = Timer(
            object : Timer.TimerEventListener {
                override fun onTimerEvent(elapsedTime: Long) {
                    playhead?.takeIf { it > startPlayhead }?.let {
                        fireJoin()
                        YouboraLog.debug("Detected join time at playhead: $it")
                        joinTimer?.stop()
                    }
                }
            },
            100
        )
    }

    override fun unregisterListeners() {
        // A null field leaves the adapter's own listener on the player, since nothing replaces it.
        if (onPreparedListener != null) {
            player?.setOnPreparedListener(onPreparedListener)
        }
        if (onInfoListener != null) {
            player?.setOnInfoListener(onInfoListener)
        }
        if (onCompletionListener != null) {
            player?.setOnCompletionListener(onCompletionListener)
        }
        if (onErrorListener != null) {
            player?.setOnErrorListener(onErrorListener)
        }


        // The timer is stopped and cleared, so a later fireStart starts nothing until
        // registerListeners runs again.
        joinTimer?.stop()
        joinTimer = null
        super.unregisterListeners()
    }


    override fun getRendition(): String? {
        return player?.let {
            YouboraUtil.buildRenditionString(
                it.getWidth(),
                it.getHeight()
            )
        }
    }

    override fun getBitrate(): Long? {
        return player?.getParameter("V_CURRENT_BITRATE")
            ?.toLong()
    }

    override fun getPlayerName(): String? {
        return "Calypso"
    }

    override fun getDuration(): Double? {
        // Player times are in milliseconds, so 90500 becomes 90.5 seconds; getPlayhead converts
        // the same way.
        return player?.getDuration()?.div(1000.0)
    }

    override fun getPlayhead(): Double? {
        return player?.getCurrentPosition()?.div(1000.0)
    }

    override fun getPlayrate(): Double {
        // Falls back to the base adapter's playrate when there is no player.
        return player?.getRate() ?: super.getPlayrate()
    }

    override fun getVersion(): String {
        // With playerName "Calypso" this gives "6.7.8-Calypso".
        return "6.7.8-${playerName}"
    }

    override fun fireStart(params: Map<String, String>) {
        super.fireStart(params)

        // The join timer fires join once the playhead moves past this value
        playhead?.let {
            startPlayhead = it
        }
        // Started only after startPlayhead is set, so the first tick compares against this start
        // position.
        joinTimer?.start()
    }

}
