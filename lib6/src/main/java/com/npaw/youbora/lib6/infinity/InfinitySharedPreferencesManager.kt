/*
 * Stores the session context and the last-active time under fixed keys in a private preferences
 * file. Writes use apply, so they reach memory at once and disk later.
 */
package com.npaw.youbora.lib6.infinity

import android.content.Context

/**
 * Keeps the Infinity storage in the app's shared preferences.
 */
class InfinitySharedPreferencesManager(context: Context) : InfinityStorageContract {

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun saveContext(context: String) {
        preferences.edit().putString(CONTEXT, context).apply()
    }

    override fun getContext(): String? = preferences.getString(CONTEXT, null)

    override fun saveLastActive() {
        preferences.edit().putLong(LAST_ACTIVE, System.currentTimeMillis()).apply()
    }

    /**
     * contains tells a missing key from a stored 0, so this is null until saveLastActive first
     * runs.
     */
    override fun getLastActive(): Long? =
        if (preferences.contains(LAST_ACTIVE)) preferences.getLong(LAST_ACTIVE, 0) else null

    private companion object {
        const val PREFERENCES = "youbora_infinity"
        const val CONTEXT = "context"
        const val LAST_ACTIVE = "last_active"
    }
}
