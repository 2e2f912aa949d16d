package com.npaw.analytics.sdk.communication

import com.npaw.analytics.sdk.ClientOptions
import com.npaw.analytics.sdk.utils.Log
import com.npaw.analytics.sdk.utils.SharedPrefs
import com.npaw.analytics.sdk.utils.Util
import org.json.JSONObject

open class Transform(private val options: ClientOptions) {

    // region INTERNAL OBJECTS
    internal lateinit var request: Request
    // endregion

    // region INTERNAL PROPERTIES
    internal var fastdataConfig = FastdataConfig()
    internal var viewIndex = System.currentTimeMillis()
    /**
     * Stays true until done() runs. On the cached path done() runs inside init, before a caller
     * can assign onDoneListener, so that listener never fires there.
     */
    internal open var isBusy = true
    // endregion

    // region INTERNAL LISTENERS
    internal open var onDoneListener: ((FastdataConfig) -> Unit)? = null
    // endregion

    // Declared before the init block so it is set when a cached response is parsed there
    private val fastDataErrorMsg = "Wrong fastdata response:"

    /**
     * Populates FastDataConfig from the cached response if it has not expired, otherwise requests it
     */
    init {
        val lastGoodResponse = SharedPrefs.getString("lastResponse")
        val lastRequestTimeMark = SharedPrefs.getString(
            "lastRequestTimemark"
        )
        // The cache is fresh for expirationTime seconds after the last sent request. At
        // construction this is the default 300, so a timemark of 1000 ms stays valid until 301000
        // ms.
        if (lastGoodResponse != null && lastRequestTimeMark != null && System.currentTimeMillis() < lastRequestTimeMark.toLong() + fastdataConfig.expirationTime * 1000L) {
            parseResponseToJSONAndFillFastdataConfig(lastGoodResponse)
        }
        // A cached response that failed to fill the config leaves isBusy true, so it is requested.
        if (isBusy) {
            val accountCode = options.accountCode
            if (accountCode == null)
                Log.error("No accountCode set. Please set on the plugin's options.")
            val params = mutableMapOf<String, String>()
            params["outputformat"] = "json"
            if (accountCode != null) params["system"] = accountCode
            params["pluginVersion"] = "7.0.0-alpha1-Android"
            request = Request(
                Util.getProtocol(options.isAppHttps) + options.host,
                "/data",
                params
            )
            // parse() rewrites the timemark on every outgoing request, so freshness counts from
            // the latest request, not from this response.
            request.onSuccessListener = { _, response ->
                SharedPrefs.remove("lastRequestTimemark")
                response?.let { SharedPrefs.putString("lastResponse", it) }
                parseResponseToJSONAndFillFastdataConfig(response)
            }
            var failedAttempts = 0
            // Fires once per failed attempt; after the last retry the held requests are released.
            request.onErrorListener = {
                Log.error("Fastdata request has failed.")
                if (++failedAttempts > request.options.maxRetries) done()
            }
            Log.notice("Sending data request for: " + params["system"])
            request.send()
        }
    }

    // region CALLBACKS
    /**
     * Parses fastDataConfigResponse in JSON format and fills FastData object accordingly
     * @param fastDataConfigResponse the original fastDataConfig response
     */
    internal fun parseResponseToJSONAndFillFastdataConfig(fastDataConfigResponse: String?): Boolean {
        if (fastDataConfigResponse.isNullOrEmpty()) {
            Log.error("$fastDataErrorMsg Empty response")
            return false
        }

        // Parses & Fills fastDataConfig
        return try {
            val jsonResponse = JSONObject(fastDataConfigResponse)
            fillFastdataConfig(jsonResponse)
            true
        } catch (e: Exception) {
            Log.error("$fastDataErrorMsg Invalid JSON. $e")
            false
        }
    }

    /**
     * Turns the 'isBusy' flag to false and notifies via 'onDoneListener'
     */
    internal fun done() {
        isBusy = false
        onDoneListener?.invoke(fastdataConfig)
    }

    /**
     * Populates FastDataConfig with values extracted from 'outerJson'
     * @param outerJson raw fastdata config as JSON
     */
    internal fun fillFastdataConfig(outerJson: JSONObject) {
        if (!outerJson.has("q")) {
            Log.error("$fastDataErrorMsg  Key q not found.")
            return
        }

        val q = outerJson.getJSONObject("q")

        var host = ""
        var code = ""
        var pingTime = ""
        var beatTime = ""
        var expirationTime = ""

        if (q.has("h")) {
            host = q.getString("h")
        }
        if (q.has("c")) {
            code = q.getString("c")
        }
        if (q.has("pt")) {
            pingTime = q.getString("pt")
        }
        if (q.has("i")) {
            val innerJson = q.getJSONObject("i")
            if (innerJson.has("bt")) {
                beatTime = innerJson.getString("bt")
            }
            if (innerJson.has("exp")) {
                expirationTime = innerJson.getString("exp")
            }
        }

        // Without both h and c the config is left untouched and done() is not called, so isBusy
        // stays true.
        if (host.isEmpty() || code.isEmpty()) {
            Log.error("$fastDataErrorMsg Missing c or/and h keys.")
            return
        }

        // Filling fastdataConfig
        fastdataConfig.code = code
        fastdataConfig.host = Util.getProtocol(options.isAppHttps) + host
        // A non-numeric value throws here. The caller's catch logs it as invalid JSON, code and
        // host are already set by then, and done() is not called.
        if (pingTime.isNotEmpty()) fastdataConfig.pingTime = pingTime.toInt()
        if (beatTime.isNotEmpty()) fastdataConfig.beatTime = beatTime.toInt()
        // Expiration is in seconds; the cache check multiplies it by 1000.
        if (expirationTime.isNotEmpty()) fastdataConfig.expirationTime = expirationTime.toInt()
        Log.notice(String.format("FastData '%s' is ready.", code))

        done()
    }

    /**
     * Adds the fastdata host and params to the request
     *
     * @param request request
     */
    internal open fun parse(request: Request) {
        // A new viewIndex per start keeps later requests in the same view on one code, e.g.
        // "abc_1000", until the next start.
        if (request.service == "/infinity/video/start")
            viewIndex = System.currentTimeMillis()

        //Set host
        fastdataConfig.host?.let { host -> request.host = host }
        //Insert params
        options.accountCode?.let { request.params["system"] = it }
        fastdataConfig.code?.let { request.params["sessionRoot"] = it }
        // Only start and ping carry pingTime, and only start and error carry parentId.
        if (request.service == "/infinity/video/start" || request.service == "/infinity/video/ping")
            request.params["pingTime"] = fastdataConfig.pingTime.toString()
        if (request.service == "/infinity/video/start" || request.service == "/infinity/video/error")
            fastdataConfig.code?.let { request.params["parentId"] = it }
        // Session services get sessionId; all others get the view-scoped code. Neither is set
        // while fastdataConfig.code is null.
        if (request.service.startsWith("/infinity/session/"))
            fastdataConfig.code?.let { request.params["sessionId"] = it }
        else
            fastdataConfig.code?.let { request.params["code"] = "${it}_$viewIndex" }

        //Register timestamp
        SharedPrefs.putString("lastRequestTimemark", System.currentTimeMillis().toString())
    }
    // endregion

    // region UTILS
    class FastdataConfig {
        var host: String? = null
        var code: String? = null
        var pingTime = 5
        var beatTime = 30
        var expirationTime = DefaultValues.DEFAULT_SESSION_TIMEOUT
    }

    /**
     * Useful to define default values
     */
    object DefaultValues {
        const val DEFAULT_SESSION_TIMEOUT = 300
    }
    // endregion
}
