/*
 * Holds client settings as typed properties and fills them from a Bundle kept by the Options base
 * class. Each secondary constructor only stores its input as bundle. A JSONObject is first
 * converted with toBundle, so both routes feed the same lookup. fillOptionsWithBundle then copies
 * each recognised key into its property, and any key the bundle lacks leaves the property's
 * initial value untouched. The Keys object supplies the string names used for those lookups.
 */
package com.npaw.youbora.lib

import android.os.Bundle
import com.npaw.youbora.lib.core.Options
import com.npaw.youbora.lib.utils.extensions.getBooleanIfContained
import com.npaw.youbora.lib.utils.extensions.toBundle
import org.json.JSONObject

open class ClientOptions() : Options() {
    open var accountCode: String? = null
    var appReleaseVersion: String? = null
    var deviceName: String? = null
    var deviceOSName: String? = null
    var deviceType: String? = null
    /**
     * Used as the host unless the bundle carries a HOST entry.
     */
    var host: String = "collector.example"
    open var isAppHttps = true
    var isEnabled = true
    var isSessionDisabled = false
    var isStorageDisabled = false
    var networkIp: String? = null
    var networkIsp: String? = null
    var sessionMetrics = Bundle()
    var userAnonymousId: String? = null
    var userEmail: String? = null
    var userName: String? = null
    var userObfuscateIp = false
    var userType: String? = null

    /**
     * Every assignment sits behind a null check, so only keys that are present override a value.
     * Booleans go through getBooleanIfContained rather than Bundle.getBoolean, which would return
     * false for a missing key. For example, a bundle holding only enabled=false sets isEnabled to
     * false while isAppHttps stays true.
     */
    override fun fillOptionsWithBundle() {
        bundle.getString(Keys.ACCOUNT_CODE)?.let { accountCode = it }
        bundle.getBooleanIfContained(Keys.APP_HTTPS)?.let { isAppHttps = it }
        bundle.getString(Keys.APP_RELEASE_VERSION)?.let { appReleaseVersion = it }
        bundle.getString(Keys.DEVICE_NAME)?.let { deviceName = it }
        bundle.getString(Keys.DEVICE_OS_NAME)?.let { deviceOSName = it }
        bundle.getString(Keys.DEVICE_TYPE)?.let { deviceType = it }
        bundle.getBooleanIfContained(Keys.ENABLED)?.let { isEnabled = it }
        bundle.getString(Keys.HOST)?.let { host = it }
        bundle.getString(Keys.NETWORK_IP)?.let { networkIp = it }
        bundle.getString(Keys.NETWORK_ISP)?.let { networkIsp = it }
        // A nested bundle under this key replaces sessionMetrics as a whole, and its entries are
        // not merged with the existing ones.
        bundle.getBundle(Keys.SESSION_METRICS)?.let { sessionMetrics = it }
        bundle.getBooleanIfContained(Keys.SESSION_DISABLE)?.let { isSessionDisabled = it }
        bundle.getBooleanIfContained(Keys.STORAGE_DISABLE)?.let { isStorageDisabled = it }
        bundle.getString(Keys.USER_ANONYMOUS_ID)?.let { userAnonymousId = it }
        bundle.getString(Keys.USER_EMAIL)?.let { userEmail = it }
        bundle.getString(Keys.USER_NAME)?.let { userName = it }
        bundle.getBooleanIfContained(Keys.USER_OBFUSCATE_IP)?.let { userObfuscateIp = it }
        bundle.getString(Keys.USER_TYPE)?.let { userType = it }
    }

    constructor(b: Bundle) : this() {
        bundle = b
    }

    constructor(json: JSONObject) : this() {
        bundle = json.toBundle()
    }

    /**
     * Dotted names are single flat keys, so getString(Keys.APP_HTTPS) looks up the literal key
     * app.https.
     */
    object Keys {
        const val ACCOUNT_CODE = "accountCode"
        const val APP_HTTPS = "app.https"
        const val APP_NAME = "app.name"
        const val APP_RELEASE_VERSION = "app.releaseVersion"
        const val DEVICE_BRAND = "device.brand"
        const val DEVICE_MODEL = "device.model"
        const val DEVICE_NAME = "device.name"
        const val DEVICE_OS_NAME = "device.osName"
        const val DEVICE_OS_VERSION = "device.osVersion"
        const val DEVICE_TYPE = "device.type"
        const val ENABLED = "enabled"
        const val HOST = "host"
        const val NETWORK_CONNECTION_TYPE = "network.connectionType"
        const val NETWORK_IP = "network.ip"
        const val NETWORK_ISP = "network.isp"
        const val SESSION_METRICS = "session.metrics"
        const val SESSION_DISABLE = "session.disable"
        const val STORAGE_DISABLE = "storage.disable"
        const val USER_ANONYMOUS_ID = "user.anonymousId"
        const val USER_EMAIL = "user.email"
        const val USER_NAME = "user.name"
        const val USER_OBFUSCATE_IP = "user.obfuscateIp"
        const val USER_TYPE = "user.type"
    }
}
