/*
 * Builds an HTTP request URL from host, service and query parameters, and sends it on
 * Util.requestHandler with a bounded number of attempts. send sets the attempt budget and posts
 * sendRequest. Each attempt opens a connection and reads the body when the status code is in
 * 200..399, then calls success; any other code or exception goes to error. error notifies the
 * error listener and, while attempts remain, sleeps and tries again.
 */
package com.npaw.analytics.sdk.communication

import android.net.Uri
import com.npaw.analytics.sdk.utils.Log
import com.npaw.analytics.sdk.utils.Util
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

open class Request(
        internal var host: String?,
        internal open val service: String = "",
        internal open val params: MutableMap<String, String> = mutableMapOf(),
        val options: RequestOptions = RequestOptions()
) {

    internal open var onSuccessListener: ((HttpURLConnection, String?) -> Unit)? = null
    internal open var onErrorListener: ((HttpURLConnection?) -> Unit)? = null
    internal var timemark: Long = 0L

    private var pendingAttempts: Int = 0
    private lateinit var httpURLConnection: HttpURLConnection

    init {
        // Uncached requests carry a timemark taken when the object is built, not when it is sent.
        if (!options.cache)
        {
            timemark = System.currentTimeMillis()
            params["timemark"] = timemark.toString()
        }
    }

    open fun send() {
        // The first try plus the retries: maxRetries = 3 gives 4 attempts.
        pendingAttempts = options.maxRetries + 1
        Util.requestHandler.post { sendRequest() }
    }

    val url: String
        get() = host + service + query
    /**
     * The params are URL-encoded into a string starting with "?", so {a=1, b=x y} becomes
     * "?a=1&b=x+y"; an empty map adds nothing to the URL.
     */
    internal val query: String get (){
        if (params.isNotEmpty()) {
            Uri.parse("?").buildUpon().run {
                for ((key, value) in params)
                    appendQueryParameter(key, value)

                return toString()
            }
        } else return ""
    }

    private fun sendRequest() {
        pendingAttempts--
        try {

            with (URL(url).also {
                Log.verbose("XHR Req: " + it.toExternalForm())
            }.openConnection() as HttpURLConnection) {
                httpURLConnection = this
                try {
                    requestMethod = options.method

                    options.requestHeaders?.also {
                        setRequestProperty(it.first, it.second)
                    }

                    val responseCode = responseCode

                    Log.debug("Response code for: $service $responseCode")
                    if (responseCode in 200..399) {
                        val response = BufferedReader(InputStreamReader(inputStream)).use { input -> buildString {
                            var inputLine = input.readLine()
                            var isFirst = true
                            while (inputLine != null) {
                                // A newline is added before every line except the first, so the
                                // joined body has no trailing newline.
                                isFirst.also { isFirst = false }.also {
                                    if (it) null else append('\n')
                                }
                                append(inputLine)
                                inputLine = input.readLine()
                            }
                        } }
                        success(response)
                    } else {
                        error()
                    }
                } finally {
                    disconnect()
                }
            }

        } catch (e: Exception) {
            error()
            Log.error(e)
        }
    }

    private fun success(response: String) {
        Util.requestHandler.post { onSuccessListener?.invoke(httpURLConnection, response) }
    }

    private fun error() {
        // The listener runs on every failed attempt, not only the last; it gets null when no
        // connection was opened yet, for example when the URL is malformed.
        Util.requestHandler.post { onErrorListener?.invoke(if (::httpURLConnection.isInitialized) httpURLConnection else null) }
        if (pendingAttempts > 0) {
            // After the first failure with maxRetries = 3, pendingAttempts is 3 and the message
            // reads "Retry 1 of 3".
            Log.warn("Request \"$service\" failed. Retry \""
                    + (options.maxRetries + 1 - pendingAttempts) + "\" of "
                    + options.maxRetries + " in " + options.retryAfter + "ms.")
            // The sleep blocks the handler thread, and the retry runs as a recursive call on that
            // same thread.
            Thread.sleep(options.retryAfter)
            sendRequest()
        }
    }

    object Method {
        const val GET = "GET"
        const val HEAD = "HEAD"
    }
}
