/*
 * Names the parameter keys for session requests and groups them into two lists. updatedParams
 * overrides the inherited list, and beatParams is joined after the inherited staticParams by
 * buildBeatParams for a beat request. The getter callback is passed unchanged to RequestBuilder.
 */
package com.npaw.analytics.sdk.session

import com.npaw.analytics.sdk.core.RequestBuilder

open class SessionRequestBuilder(getterCallback: (String) -> Any?) : RequestBuilder(getterCallback) {

    object Keys {
        const val DEVICE_INFO = "deviceInfo"
        const val OBFUSCATE_IP = "obfuscateIp"
        const val LIB_VERSION = "libVersion"
        const val APP_NAME = "appName"
        const val APP_RELEASE = "appReleaseVersion"
        const val TIME_ZONE = "timeZone"
        const val DEVICE_RESOLUTION = "deviceResolution"
        const val LANGUAGE = "language"
        const val IP = "ip"
        const val ISP = "isp"
        const val CONNECTION_TYPE = "connectionType"
        const val THREADS = "threads"
        const val PACKAGE_NAME = "packageName"
        const val MEMORY_USED = "memoryUsed"
        const val HEAP_MEMORY_USED = "heapMemoryUsed"
        const val TOTAL_HEAP_MEMORY = "totalHeapMemory"
        const val TOTAL_MEMORY = "totalMemory"
        const val MAX_HEAP_MEMORY = "maxHeapMemory"
        const val USERNAME = "username"
        const val EMAIL = "email"
        const val ANONYMOUS_USER = "anonymousUser"
        const val USERTYPE = "userType"
        const val SESSION_METRICS = "sessionMetrics"
    }

    /**
     * Memory figures and session metrics are the keys added on top of staticParams for beats. The
     * getter builds a new list on each access.
     */
    internal val beatParams: List<String>
        get() = listOf(Keys.HEAP_MEMORY_USED, Keys.MEMORY_USED, Keys.SESSION_METRICS)

    /**
     * Holds every key in Keys except HEAP_MEMORY_USED, MEMORY_USED and SESSION_METRICS, which
     * appear only in beatParams.
     */
    override val updatedParams: List<String>
        get() = listOf(
            Keys.ANONYMOUS_USER,
            Keys.APP_NAME,
            Keys.APP_RELEASE,
            Keys.CONNECTION_TYPE,
            Keys.DEVICE_INFO,
            Keys.DEVICE_RESOLUTION,
            Keys.EMAIL,
            Keys.IP,
            Keys.ISP,
            Keys.LANGUAGE,
            Keys.LIB_VERSION,
            Keys.MAX_HEAP_MEMORY,
            Keys.OBFUSCATE_IP,
            Keys.PACKAGE_NAME,
            Keys.THREADS,
            Keys.TIME_ZONE,
            Keys.TOTAL_HEAP_MEMORY,
            Keys.TOTAL_MEMORY,
            Keys.USERNAME,
            Keys.USERTYPE
        )

    /**
     * The caller may pass a map to fill, and the default LinkedHashMap keeps keys in insertion
     * order. The key list is staticParams followed by beatParams.
     */
    internal fun buildBeatParams(params: MutableMap<String, String> = LinkedHashMap()): Map<String, String> {
        return buildParams(params, staticParams + beatParams)
    }
}
