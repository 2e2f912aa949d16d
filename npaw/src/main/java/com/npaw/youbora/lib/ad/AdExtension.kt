/*
 * Adds ad-specific behaviour to Extension: every metadata getter returns null unless a subclass
 * overrides it. Each fire method adds its own keys to a params map, either the caller's or a fresh
 * one. It then passes that map with an /infinity/video/ad* path to invokeFireEventListener. The
 * exception is fireSkip, which sends nothing itself and goes through fireStop.
 */
package com.npaw.youbora.lib.ad

import com.npaw.youbora.lib.extension.Extension

open class AdExtension<PlayerT>(player: PlayerT?): Extension<PlayerT>(player) {
    object ManifestError {
        const val NO_RESPONSE = "No response"
        const val EMPTY_RESPONSE = "Empty response"
        const val WRONG_RESPONSE = "Wrong response"
    }

    /**
     * Each of these defaults to null, so a subclass overrides only the values its ad player can
     * report.
     */
    open val givenAds: Int? get() = null
    open val givenBreaks: Int? get() = null
    open val breaksTime: List<Double>? get() = null
    open val creativeId: String? get() = null
    open val provider: String? get() = null
    open val isFullscreen: Boolean? get() = null
    open val isSkippable: Boolean? get() = null
    open val isAudioEnabled: Boolean? get() = null
    open val volume: Int? get() = null
    open val campaign: String? get() = null


    @JvmOverloads
    open fun fireClick(adUrl: String? = null, params: MutableMap<String, String> = mutableMapOf()) {
        // A null adUrl leaves any url entry already in params untouched.
        if (adUrl != null) params["url"] = adUrl
        invokeFireEventListener("/infinity/video/adClick", params)
    }

    @JvmOverloads
    open fun fireQuartile(quartileNumber: Int, params: MutableMap<String, String> = mutableMapOf()) {
        // The number is sent as a decimal string with no range check, so 3 becomes "3".
        params["quartile"] = quartileNumber.toString()
        invokeFireEventListener("/infinity/video/adQuartile", params)
    }

    @JvmOverloads
    open fun fireManifest(errorType: String? = null, errorMessage: String? = null, params: MutableMap<String, String> = mutableMapOf()) {
        // An absent type or message is left out, not sent as an empty value.
        if (errorType != null) params["errorType"] = errorType
        if (errorMessage != null) params["errorMessage"] = errorMessage
        invokeFireEventListener("/infinity/video/adManifest", params)
    }

    @JvmOverloads
    open fun fireSkip(params: MutableMap<String, String> = mutableMapOf()) {
        // The skip is reported only as a skipped=true flag on the stop event.
        params["skipped"] = "true"
        fireStop(params)
    }

    @JvmOverloads
    open fun fireBreakStart(params: MutableMap<String, String> = mutableMapOf()) {
        invokeFireEventListener("/infinity/video/adBreakStart", params)
    }

    @JvmOverloads
    open fun fireBreakStop(params: MutableMap<String, String> = mutableMapOf()) {
        invokeFireEventListener("/infinity/video/adBreakStop", params)
    }
}
