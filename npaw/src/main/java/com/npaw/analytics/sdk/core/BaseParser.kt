/*
 * Base for parsers that fetch a resource and signal completion: subclasses implement parse, build
 * cached requests through createRequest, and call done to fire onDoneListener, which does nothing
 * while unset.
 */
package com.npaw.analytics.sdk.core

import com.npaw.analytics.sdk.communication.Request
import com.npaw.analytics.sdk.communication.RequestOptions

abstract class BaseParser {

    internal var onDoneListener: (() -> Unit)? = null
    internal var realResource: String? = null
    internal var lastManifest: String? = null
    internal var transportFormat: String? = null

    /**
     * Ignores its argument and returns true unless a subclass overrides it.
     */
    internal open fun shouldExecute(lastManifest: String? = null) = true

    internal open fun createRequest(resource: String?): Request {
        val options = RequestOptions().apply {
            cache = true
        }
        return Request(resource, "", mutableMapOf(), options)
    }

    abstract fun parse(resource: String? = null, lastManifest: String? = null, parentResource: String? = null)

    internal open fun done() {
        onDoneListener?.invoke()
    }

}
