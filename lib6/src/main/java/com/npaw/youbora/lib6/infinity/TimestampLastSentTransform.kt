package com.npaw.youbora.lib6.infinity

import android.content.Context
import com.npaw.youbora.lib6.comm.Request
import com.npaw.youbora.lib6.comm.transform.Transform

/**
 * Records, as each request goes out, the time that Infinity's lastSent reads.
 */
class TimestampLastSentTransform(context: Context) : Transform() {

    private val storage: InfinityStorageContract = InfinitySharedPreferencesManager(context)

    override fun parse(request: Request) {
        storage.saveLastActive()
    }
}
