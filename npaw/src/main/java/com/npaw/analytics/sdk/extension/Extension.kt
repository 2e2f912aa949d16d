/*
 * Base adapter that turns player callbacks into named analytics events. Subclasses override the
 * metadata getters and attach listeners in registerListeners. Each fire method forwards an event
 * path and its parameters to onEvent, which does nothing until the owner sets it. enableMonitor
 * likewise only hands its settings to onMonitorEnabled.
 */
package com.npaw.analytics.sdk.extension

import com.npaw.analytics.sdk.utils.Util

abstract class Extension<PlayerT>(player: PlayerT?) {

    var player: PlayerT? = player
        set(value) {
            // Listeners come off the old player before the swap and go onto the new one after it;
            // the constructor's initial value skips this setter, so registerListeners is not
            // called for it here.
            unregisterListeners()
            field = value
            registerListeners()
        }

    internal var onEvent: ((event: String, params: Map<String, String>, convertFromSeek: Boolean) -> Unit)? = null
    internal var onMonitorEnabled: ((bufferEnabled: Boolean, seekEnabled: Boolean, interval: Long) -> Unit)? = null

    /**
     * With the default suffix this evaluates to "7.0.0-alpha1-generic"; because it is a getter, it
     * can read playerVersionSuffix even though that is declared later.
     */
    open val version: String
        get() = "7.0.0-alpha1" + playerVersionSuffix
    internal val playerVersionSuffix = "-generic"
    open val playerName: String? = null
    open val playerVersion: String? = null
    open val duration: Double? = null
    open val bitrate: Long? = null
    open val resource: String? = null
    open val title: String? = null

    open val playhead: Double? = null
    open val playrate: Double = 1.0

    open fun registerListeners() {}
    open fun unregisterListeners() {}

    @JvmOverloads
    fun enableMonitor(bufferEnabled: Boolean, seekEnabled: Boolean, interval: Long = 800) {
        onMonitorEnabled?.invoke(bufferEnabled, seekEnabled, interval)
    }

    internal fun invokeFireEventListener(event: String, params: Map<String, String>, convertFromSeek: Boolean = false) {
        onEvent?.invoke(event, params, convertFromSeek)
    }

    @JvmOverloads
    open fun fireStart(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/start", params)
    }

    @JvmOverloads
    open fun fireJoin(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/joinTime", params)
    }

    @JvmOverloads
    open fun firePause(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/pause", params)
    }

    @JvmOverloads
    open fun fireResume(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/resume", params)
    }

    @JvmOverloads
    open fun fireBufferBegin(convertFromSeek: Boolean = false, params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/bufferBegin", params, convertFromSeek)
    }

    @JvmOverloads
    open fun fireBufferEnd(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/bufferUnderrun", params)
    }

    @JvmOverloads
    open fun fireStop(params: Map<String, String> = HashMap()) {
        invokeFireEventListener("/infinity/video/stop", params)
    }

    @JvmOverloads
    open fun fireError(
        code: String = "Failure",
        msg: String = "Failure",
        metadata: Map<String, String> = HashMap()
    ) {
        // Code, message and metadata are combined into one map by Util.buildErrorParams before the
        // event is sent.
        val params = Util.buildErrorParams(code, msg, metadata)
        invokeFireEventListener("/infinity/video/error", params)
    }

    @JvmOverloads
    open fun fireFatalError(
        code: String = "Failure",
        msg: String = "Failure",
        metadata: Map<String, String> = HashMap()
    ) {
        val params = Util.buildErrorParams(code, msg, metadata)
        // Unlike the other events, this name has no /infinity/video/ prefix.
        invokeFireEventListener("fatalError", params)
    }
}
