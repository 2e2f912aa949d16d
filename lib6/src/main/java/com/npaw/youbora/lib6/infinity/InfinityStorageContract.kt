package com.npaw.youbora.lib6.infinity

/**
 * Where Infinity keeps the session context and the time a request last went out.
 */
interface InfinityStorageContract {
    fun saveContext(context: String)

    fun getContext(): String?

    fun saveLastActive()

    /**
     * Milliseconds since the epoch of the last request sent, or null if none was.
     */
    fun getLastActive(): Long?
}
