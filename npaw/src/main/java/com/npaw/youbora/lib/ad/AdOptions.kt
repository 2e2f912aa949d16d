/*
 * Ad options built on GenericOptions. Each constructor only sets bundle, and JSON is first
 * converted with toBundle. fillOptionsWithBundle then copies the campaign, creative id, expected
 * pattern and provider keys from that bundle onto the fields.
 */
package com.npaw.youbora.lib.ad

import android.os.Bundle
import com.npaw.youbora.lib.core.GenericOptions
import com.npaw.youbora.lib.utils.extensions.toBundle
import org.json.JSONObject

class AdOptions: GenericOptions {
    var campaign: String? = null
    var creativeId: String? = null
    /**
     * Starts as an empty Bundle, not null.
     */
    var expectedPattern: Bundle = Bundle()
    var provider: String? = null

    object Keys {
        const val CAMPAIGN = "campaign"
        const val CREATIVE_ID = "creativeId"
        const val EXPECTED_PATTERN = "expectedPattern"
        const val PROVIDER = "provider"
    }

    constructor(): super()

    /**
     * this() runs first, then the given Bundle replaces bundle.
     */
    constructor(b: Bundle): this() {
        bundle = b
    }

    constructor(json: JSONObject): this() {
        bundle = json.toBundle()
    }

    /**
     * The base fields are loaded first. A missing key keeps the field's current value instead of
     * resetting it to null.
     */
    override fun fillOptionsWithBundle() {
        super.fillOptionsWithBundle()
        bundle.getString(Keys.CAMPAIGN)?.let { campaign = it }
        bundle.getString(Keys.CREATIVE_ID)?.let { creativeId = it }
        bundle.getBundle(Keys.EXPECTED_PATTERN)?.let { expectedPattern = it }
        bundle.getString(Keys.PROVIDER)?.let { provider = it }
    }
}
