/*
 * Collects descriptive strings about the running Android device and serializes them to a JSON
 * string. A nested Builder seeds model, brand and OS version from android.os.Build, starts the
 * four browser fields as empty strings and leaves the rest null. build() copies the Builder's
 * fields into a DeviceInfo through its private setters. mapToJSONString() then reads those fields
 * to produce the JSON.
 */
package com.npaw.youbora.lib6

import android.os.Build
import org.json.JSONObject

class DeviceInfo {

    var deviceModel: String? = null
        private set

    var deviceBrand: String? = null
        private set

    var deviceType: String? = null
        private set

    var deviceName: String? = null
        private set

    var deviceCode: String? = null
        private set

    var deviceOsName: String? = null
        private set

    var deviceOsVersion: String? = null
        private set

    var deviceBrowserName: String? = null
        private set

    var deviceBrowserVersion: String? = null
        private set

    var deviceBrowserType: String? = null
        private set

    var deviceBrowserEngine: String? = null
        private set

    /**
     * In org.json, putting a null value removes the key, so null model, osVersion or brand are
     * simply absent; the let guards give the same result for deviceType, deviceCode and osName.
     * The browser keys are present whenever the field is non-null, which a Builder-made instance
     * always satisfies. For example, Builder().build().mapToJSONString() yields model, osVersion
     * and brand from Build plus browserName, browserVersion, browserType and browserEngine all as
     * "". deviceName is not written.
     */
    fun mapToJSONString(): String {
        val jsonObject = JSONObject()

        jsonObject.put("model", deviceModel)
        jsonObject.put("osVersion", deviceOsVersion)
        jsonObject.put("brand", deviceBrand)

        deviceType?.let {
            jsonObject.put("deviceType", deviceType)
        }

        deviceCode?.let {
            jsonObject.put("deviceCode", deviceCode)
        }

        deviceOsName?.let {
            jsonObject.put("osName", deviceOsName)
        }

        jsonObject.put("browserName", deviceBrowserName)
        jsonObject.put("browserVersion", deviceBrowserVersion)
        jsonObject.put("browserType", deviceBrowserType)
        jsonObject.put("browserEngine", deviceBrowserEngine)

        return jsonObject.toString()
    }

    /**
     * Builder defaults are taken when the Builder is constructed, so a Builder with no setter
     * calls still describes the current device.
     */
    class Builder {

        private var deviceModel: String? = Build.MODEL

        private var deviceBrand: String? = Build.BRAND

        private var deviceType: String? = null

        private var deviceName: String? = null

        private var deviceCode: String? = null

        private var deviceOsName: String? = null

        private var deviceOsVersion: String? = Build.VERSION.RELEASE

        private var deviceBrowserName: String? = ""
        private var deviceBrowserVersion: String? = ""
        private var deviceBrowserType: String? = ""
        private var deviceBrowserEngine: String? = ""

        /**
         * A null argument is ignored rather than clearing the field; setDeviceModel(null) keeps
         * Build.MODEL (or any earlier value). The same holds for the other nullable setters.
         */
        fun setDeviceModel(deviceModel: String?) = apply { deviceModel?.let { this.deviceModel = it } }

        fun setDeviceBrand(deviceBrand: String?) = apply { deviceBrand?.let { this.deviceBrand = it } }

        fun setDeviceType(deviceType: String?) = apply { deviceType?.let { this.deviceType = it } }

        fun setDeviceName(deviceName: String?) = apply { deviceName?.let { this.deviceName = it } }

        fun setDeviceCode(deviceCode: String?) = apply { deviceCode?.let { this.deviceCode = it } }

        fun setDeviceOsName(deviceOsName: String?) = apply { deviceOsName?.let { this.deviceOsName = it } }

        fun setDeviceOsVersion(deviceOsVersion: String?) = apply { deviceOsVersion?.let { this.deviceOsVersion = it } }

        /**
         * The parameter is non-null, so the browser fields can be replaced but never made null.
         */
        fun setDeviceBrowserName(deviceBrowserName: String) = apply { this.deviceBrowserName = deviceBrowserName }

        fun setDeviceBrowserVersion(deviceBrowserVersion: String) = apply { this.deviceBrowserVersion = deviceBrowserVersion }

        fun setDeviceBrowserType(deviceBrowserType: String) = apply { this.deviceBrowserType = deviceBrowserType }

        fun setDeviceBrowserEngine(deviceBrowserEngine: String) = apply { this.deviceBrowserEngine = deviceBrowserEngine }

        /**
         * Each call returns a new DeviceInfo, so setter calls made afterwards on this Builder do
         * not change instances already built.
         */
        fun build(): DeviceInfo {
            val deviceInfo = DeviceInfo()

            deviceInfo.deviceModel = this.deviceModel
            deviceInfo.deviceBrand = this.deviceBrand
            deviceInfo.deviceType = this.deviceType
            deviceInfo.deviceName = this.deviceName
            deviceInfo.deviceCode = this.deviceCode
            deviceInfo.deviceOsName = this.deviceOsName
            deviceInfo.deviceOsVersion = this.deviceOsVersion
            deviceInfo.deviceBrowserName = this.deviceBrowserName
            deviceInfo.deviceBrowserVersion = this.deviceBrowserVersion
            deviceInfo.deviceBrowserType = this.deviceBrowserType
            deviceInfo.deviceBrowserEngine = this.deviceBrowserEngine

            return deviceInfo
        }
    }
}
