/*
 * Holds five playback state booleans that callers can read but only code in the same module can
 * write. reset sets all five back to false. isPaused, isBuffering and isSeeking are open, so
 * subclasses may override them.
 */
package com.npaw.analytics.sdk.extension

open class Flags {
    var isStarted: Boolean = false
        internal set
    var isJoined: Boolean = false
        internal set
    open var isPaused: Boolean = false
        internal set
    open var isBuffering: Boolean = false
        internal set
    open var isSeeking: Boolean = false
        internal set

    internal fun reset() {
        isStarted = false
        isJoined = false
        isPaused = false
        isBuffering = false
        isSeeking = false
    }
}
