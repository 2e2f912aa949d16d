/*
 * Tracks a user session on Android and reports each step by calling the listener given at
 * construction, always tagged "sessionTracking". begin posts a start event and starts a repeating
 * beat timer, but only when the stored last-use time is more than five minutes old. event and
 * navigate post named events, and end posts a stop, stops the timer and resets the builder. get
 * answers key lookups with values from the client options, the JVM runtime, the locale, the build,
 * connectivity and the screen of the activity field.
 */
package com.npaw.analytics.sdk.session

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import com.npaw.analytics.sdk.ClientOptions
import com.npaw.analytics.sdk.core.BaseTracking
import com.npaw.analytics.sdk.utils.SharedPrefs
import com.npaw.analytics.sdk.utils.Timer
import com.npaw.analytics.sdk.utils.Util
import com.npaw.analytics.sdk.utils.extensions.formatMetrics
import com.npaw.analytics.sdk.utils.extensions.stringify
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/**
 * This class tracks the session of the user
 */
open class SessionTracking (
    private val onEventListener: (String, Map<String, String>, String) -> Unit,
    private val options: ClientOptions,
    private val context: Context
        ) : BaseTracking() {

    /**
     * Builds the params for every request; end resets it so the next session starts fresh.
     */
    internal var builder: SessionRequestBuilder = SessionRequestBuilder(getterCallback)

    /**
     * Default beat period passed to Timer; setBeatTime changes both this field and the running
     * timer.
     */
    internal var beatInterval: Long = 30000
    /**
     * Created with the initial beatInterval, so assigning beatInterval alone does not reach the
     * timer.
     */
    internal var beatTimer = Timer({ sendBeat() }, beatInterval)
    /**
     * Set at construction, so the first beat's diffTime counts from when this object was built,
     * not from begin.
     */
    internal var lastBeat: Long = Util.now
    /**
     * While null, getDeviceResolution finds no metrics and returns null.
     */
    internal var activity: Activity? = null

    /* Keys of the device info JSON */
    object DeviceInfoKeys {
        const val BRAND = "device.brand"
        const val MODEL = "device.model"
        const val OS_VERSION = "device.osVersion"
        const val NAME = "device.name"
        const val OS_NAME = "device.osName"
        const val TYPE = "device.type"
    }

    object ConnectTypeKeys {
        const val WIFI = "Wi-Fi"
        const val CELLULAR = "Cellular"
    }

    /**
     * This method invokes the event listener
     * @param event: The event type
     * @param params: The params to send
     */
    internal fun invokeEventListener(event: String, params: Map<String, String>) {
        onEventListener(event, params, "sessionTracking")
    }

    /**
     * Checks if the session is expired
     */
    internal fun isSessionExpired() : Boolean {
        // A missing key gives 0, so the session counts as expired; a stored value that is not a
        // number makes toLong throw NumberFormatException.
        val lastUse = SharedPrefs.getString("lastUse")?.toLong() ?: 0L
        // The window is 5 * 60 * 1000 = 300000; with lastUse = 1000000 the session is expired once
        // now passes 1300000.
        return (lastUse + 5 * 60 * 1000) < Util.now
    }

    internal open fun setBeatTime (time: Long) {
        beatInterval = time
        beatTimer.setInterval(time)
    }

    internal fun sendBeat() {
        val params = mutableMapOf<String, String>()
        // Elapsed time since the previous beat, for example lastBeat 100000 and now 130000 gives
        // "30000".
        params["diffTime"] = (Util.now - lastBeat).toString()
        invokeEventListener("/infinity/session/beat", builder.buildBeatParams(params))
        // Updated after sending so the next diffTime spans only from this beat.
        lastBeat = Util.now
    }

    /**
     * Begins the session
     */
    open fun begin() {
        // When the session is not expired, nothing is sent and the timer stays stopped; nothing in
        // this class writes "lastUse".
        if (isSessionExpired()) {
            invokeEventListener("/infinity/session/start", builder.buildParams())
            beatTimer.start()
        }
    }

    /**
     * Sends a session event
     *
     * @param name: The event name
     * @param dimensions: The event dimensions, sent only when not empty
     * @param values: The event values, sent only when not empty
     */
    internal open fun event(name: String, dimensions: Map<String, String> = mutableMapOf(), values: Map<String, Double> = mutableMapOf()) {
        val params = mutableMapOf<String, String>()
        params["name"] = name
        // Empty maps are left out, so the request carries only the name.
        if (dimensions.isNotEmpty()) params["dimensions"] = dimensions.stringify()
        if (values.isNotEmpty()) params["values"] = values.stringify()
        invokeEventListener("/infinity/session/event", builder.buildParams(params))
    }

    internal open fun navigate(name: String, dimensions: Map<String, String> = mutableMapOf()) {
        val params = mutableMapOf<String, String>()
        params["name"] = name
        if (dimensions.isNotEmpty()) params["dimensions"] = dimensions.stringify()
        invokeEventListener("/infinity/session/nav", builder.buildParams(params))
    }

    /**
     * This method ends the session
     */
    internal open fun end() {
        // Sent without checking that begin started a session.
        invokeEventListener("/infinity/session/stop", builder.buildParams())
        beatTimer.stop()
        // Reset after the stop request so the stop params still reflect the ending session.
        builder.reset()
    }

    override fun get(key: String): Any? {
        // Unknown keys return null, and the values are of mixed types: Int for threads, JSONObject
        // for deviceInfo, strings or nulls elsewhere; for example a maxMemory of 268435456 bytes
        // gives "256 MB", with integer division truncating.
        return when (key) {
            "maxHeapMemory" -> "${Runtime.getRuntime().maxMemory() / (1024L * 1024L)} MB"
            "timeZone" -> TimeZone.getDefault().id
            "appReleaseVersion" -> options.appReleaseVersion
            "language" -> "${Locale.getDefault().language}-${Locale.getDefault().country}"
            "sessionMetrics" -> options.sessionMetrics.formatMetrics()
            "threads" ->  Runtime.getRuntime().availableProcessors()
            "totalHeapMemory" -> "${Runtime.getRuntime().totalMemory() / (1024L* 1024L)} MB"
            "totalMemory" -> getTotalMemory()
            "appName" -> getAppName()
            "heapMemoryUsed" -> getHeapMemoryUsed()
            "userType" -> options.userType
            "username" -> options.userName
            "ip" -> options.networkIp
            "isp" -> options.networkIsp
            "email" -> options.userEmail
            "obfuscateIp" -> options.userObfuscateIp
            "libVersion" -> "7.0.0-alpha1"
            "deviceInfo" -> getDeviceInfo()
            "packageName" -> context.packageName
            "anonymousUser" -> options.userAnonymousId
            "connectionType" -> getConnectionType()
            "deviceResolution" -> getDeviceResolution()
            "memoryUsed" -> getMemoryUsed()
            else -> null
        }
    }

    private fun getAppName(): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // labelRes 0 means the label has no string resource; a null nonLocalizedLabel then becomes
        // the text "null".
        return if (stringId == 0) {
            "${applicationInfo.nonLocalizedLabel}"
        } else {
            context.getString(stringId)
        }
    }

    @Suppress("DEPRECATION")
    private fun getConnectionType(): String? {
        // API 23 added activeNetwork and NetworkCapabilities, so older devices fall back to the
        // deprecated NetworkInfo type.
        return when {
            // Android SDK < 23
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // No active network yields null.
                val networkInfo = cm.activeNetworkInfo ?: return null
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> ConnectTypeKeys.WIFI
                    ConnectivityManager.TYPE_MOBILE -> ConnectTypeKeys.CELLULAR
                    else -> null
                }
            }
            // Android SDK >= 23
            else -> {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
                when {
                    // Wi-Fi is checked first, so a network reporting both transports counts as
                    // Wi-Fi; any other transport yields null.
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectTypeKeys.WIFI
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectTypeKeys.CELLULAR
                    else -> null
                }
            }
        }
    }

    internal fun getDeviceInfo(): JSONObject {
        val deviceInfo = JSONObject()
        deviceInfo.put(DeviceInfoKeys.BRAND, Build.BRAND)
        deviceInfo.put(DeviceInfoKeys.MODEL, Build.MODEL)
        deviceInfo.put(DeviceInfoKeys.OS_VERSION, Build.VERSION.RELEASE)
        // Optional fields are added only when set in the options.
        options.deviceName?.let { deviceInfo.put(DeviceInfoKeys.NAME, it) }
        options.deviceOSName?.let { deviceInfo.put(DeviceInfoKeys.OS_NAME, it) }
        options.deviceType?.let { deviceInfo.put(DeviceInfoKeys.TYPE, it) }
        return deviceInfo
    }

    @Suppress("DEPRECATION")
    private fun getDeviceResolution(): String? {
        val displayMetrics = DisplayMetrics()
        // API 30 and later read the real metrics from the activity's display; older levels use the
        // default display's getMetrics, which may leave out system decoration areas.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                activity?.display?.getRealMetrics(displayMetrics)
            }
            else -> {
                activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            }
        }
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // A zero dimension means the metrics were never filled, as when activity is null;
        // otherwise the result looks like "1080x2400".
        return if (width != 0 && height != 0) {
            "${width}x$height"
        } else {
            null
        }
    }

    private fun getHeapMemoryUsed(): String {
        val runtime = Runtime.getRuntime()
        // Share of the currently allocated heap in use, not of the maximum; total 64 MB with 16 MB
        // free gives 75.00.
        val value = (runtime.totalMemory() - runtime.freeMemory()) / runtime.totalMemory().toDouble() * 100
        // String.format uses the default locale, so the decimal separator can be a comma.
        return "${String.format("%.2f", value)} %"
    }

    private fun getMemoryUsed(): String {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        // Device-wide RAM in use as a percentage, for example 8 GB total with 2 GB available gives
        // 75.00.
        val value = (memoryInfo.totalMem - memoryInfo.availMem) / memoryInfo.totalMem.toDouble() * 100
        return "${String.format("%.2f", value)} %"
    }

    private fun getTotalMemory(): String {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        // Total RAM in bytes as plain digits with no unit, unlike the heap values.
        return "${memoryInfo.totalMem}"
    }
}
