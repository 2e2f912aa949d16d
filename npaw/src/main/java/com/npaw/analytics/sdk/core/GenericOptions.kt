/*
 * Holds common media options and fills them from the inherited bundle; fillOptionsWithBundle
 * overwrites a field only when its lookup returns non-null, so values already set are kept when a
 * key is absent.
 */
package com.npaw.analytics.sdk.core

import android.os.Bundle
import com.npaw.analytics.sdk.utils.extensions.getDoubleIfContained
import com.npaw.analytics.sdk.utils.extensions.getLongIfContained

abstract class GenericOptions : Options() {

    var bitrate: Long? = null

    var duration: Double? = null

    /**
     * Starts as an empty Bundle, so metadata is never null even when the bundle lacks that key.
     */
    var metadata: Bundle = Bundle()

    var resource: String? = null

    var title: String? = null

    object Keys {
        const val BITRATE = "bitrate"
        const val DURATION = "duration"
        const val METADATA = "metadata"
        const val RESOURCE = "resource"
        const val TITLE = "title"
    }

    override fun fillOptionsWithBundle() {
        bundle.getLongIfContained(Keys.BITRATE)?.let { bitrate = it }
        bundle.getDoubleIfContained(Keys.DURATION)?.let { duration = it }
        bundle.getBundle(Keys.METADATA)?.let { metadata = it }
        bundle.getString(Keys.RESOURCE)?.let { resource = it }
        bundle.getString(Keys.TITLE)?.let { title = it }
    }
}
