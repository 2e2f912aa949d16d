/*
 * Exposes key lookups as a lazily built callback that forwards to get.
 */
package com.npaw.analytics.sdk.core

abstract class BaseTracking {

    internal val getterCallback: (key: String) -> Any? by lazy { { key: String -> get(key) } }

    internal abstract fun get(key: String): Any?
}
