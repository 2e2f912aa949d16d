/*
 * String constants for a CDN cache hit or miss.
 */
package com.npaw.analytics.sdk.video.parser.cdn

object CDNTypes {
    const val HIT = "hit"
    const val MISS = "miss"
}
