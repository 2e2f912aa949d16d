/*
 * Extends RequestBuilder with ad parameter names and passes getterCallback through unchanged. Keys
 * holds the parameter names. The two overrides split those names between RequestBuilder's updated
 * and static groups.
 */
package com.npaw.youbora.lib.ad

import com.npaw.youbora.lib.core.RequestBuilder

open class AdRequestBuilder(getterCallback: (String) -> Any?): RequestBuilder(getterCallback) {

    /**
     * A new key reaches a group only if it is also added to one of the lists returned below.
     */
    object Keys {
        const val BREAK_NUMBER = "breakNumber"
        const val VOLUME = "volume"
        const val FULLSCREEN = "fullscreen"
        const val BREAKS_TIME = "breaksTime"
        const val AD_PLAYER_VERSION = "adPlayerVersion"
        const val AD_PROPERTIES = "adProperties"
        const val AD_TITLE = "adTitle"
        const val AD_RESOURCE = "adResource"
        const val AD_VIEWABILITY = "adViewability"
        const val AD_PLAYHEAD = "adPlayhead"
        const val SKIPPABLE = "skippable"
        const val AD_CREATIVE_ID = "adCreativeId"
        const val AD_NUMBER = "adNumber"
        const val AD_CAMPAIGN = "adCampaign"
        const val AD_PROVIDER = "adProvider"
        const val AD_DURATION = "adDuration"
        const val AD_VIEWED_DURATION = "adViewedDuration"
        const val AUDIO = "audio"
        const val AD_EXTENSION_VERSION = "adExtensionVersion"
        const val EXPECTED_BREAKS = "expectedBreaks"
        const val GIVEN_BREAKS = "givenBreaks"
        const val POSITION = "position"
    }

    /**
     * Of the 22 keys, this returns 21, leaving out only AD_PLAYHEAD, so each key falls in exactly
     * one group. A new list is built on every call.
     */
    override fun getUpdatedParams(): List<String> {
        return listOf(Keys.AD_CREATIVE_ID, Keys.AD_CAMPAIGN, Keys.AD_DURATION, Keys.AD_EXTENSION_VERSION, Keys.AD_NUMBER,
        Keys.AD_PLAYER_VERSION, Keys.AD_PROPERTIES, Keys.AD_PROVIDER, Keys.AD_RESOURCE, Keys.AD_TITLE, Keys.AD_VIEWABILITY,
        Keys.AD_VIEWED_DURATION, Keys.AUDIO, Keys.BREAK_NUMBER, Keys.BREAKS_TIME, Keys.EXPECTED_BREAKS, Keys.FULLSCREEN,
        Keys.GIVEN_BREAKS, Keys.POSITION, Keys.SKIPPABLE, Keys.VOLUME)
    }

    /**
     * AD_PLAYHEAD is the only static key.
     */
    override fun getStaticParams(): List<String> {
        return listOf(Keys.AD_PLAYHEAD)
    }
}
