/*
 * Turns on remote log collection when the server configuration asks for it, and hands the
 * collected text to a RemoteMonitoringListener. Construction registers a BufferLogger and builds a
 * 5-second timer and the request listeners. initRemoteMonitoring then sends a "/configuration"
 * request, whose reply enables monitoring only when enabledLogs is true. Each sending tick drains
 * up to 2000 characters to onSend and then applies any pending stop. A stop requested while the
 * timer runs is only flagged; the next sending tick carries it out, unregisters the logger and
 * discards the rest of the buffer.
 */
package com.npaw.youbora.lib6.monitoring

import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.comm.Request
import com.npaw.youbora.lib6.loggers.BufferLogger
import com.npaw.youbora.lib6.plugin.Plugin
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

open class RemoteMonitoring constructor(val listener : RemoteMonitoringListener,private val plugin : Plugin) {
    private lateinit var remoteMonitoringTimer: Timer
    private lateinit var remoteMonitoringInterceptorRequestSuccessListener: Request.RequestSuccessListener
    private lateinit var remoteMonitoringInterceptorRequestErrorListener: Request.RequestErrorListener
    private var remoteMonitoringEnable: Boolean = false
    private val timeInterval: Long = 5000L
    private var stoppingRemoteMonitoringTimer: Boolean = false
    private var deltaTime: Long = 0
    /**
     * Twelve intervals, or 60000 ms: a buffer at or under minBufferSize is still sent once
     * deltaTime reaches this.
     */
    private val maxTime: Long = timeInterval * 12
    private val minBufferSize :Int = 400
    private var remoteLogger : BufferLogger? = null
    private val maxBufferSize :Int = 2000


    /**
     * Open factory, so a subclass can supply its own Timer; createJSONFromString below does the
     * same for parsing.
     */
    protected open fun createRemoteMonitoringTimer(listener: Timer.TimerEventListener, interval: Long): Timer {
        return Timer(listener, interval)
    }

    @Throws(JSONException::class)
    protected open fun createJSONFromString(string: String): JSONObject {
        return JSONObject(string)
    }

    /**
     * Runs after the property initializers above, so timeInterval and the size limits are already
     * set when the timer is built.
     */
    init {
        createRemoteMonitoring()
    }

    /**
     * Registering here means messages are buffered from construction on, before any configuration
     * has arrived.
     */
    private fun createRemoteMonitoring(){
        registerRemoteLogger()
        remoteMonitoringTimer = createRemoteMonitoringTimer(object :Timer.TimerEventListener{
            override fun onTimerEvent(delta: Long) {
                // Logs are only sent once the buffer is big enough or enough time has passed
                if(remoteLogger!!.size() <= minBufferSize && deltaTime < maxTime){
                    // deltaTime starts at 0, so twelve small-buffer ticks are skipped (0 through
                    // 55000) and the thirteenth sends, about 65 seconds apart.
                    deltaTime += timeInterval
                    return
                }
                onSendMonitoring()
                // A pending stop is only applied here, after a send, so it can wait up to a full
                // sending cycle.
                checkSwitchingOff()
                deltaTime = 0
            }

        },timeInterval)
        remoteMonitoringInterceptorRequestSuccessListener = Request.RequestSuccessListener { connection, responseString, listenerParams, headers ->
            try {
                // A null or empty response returns without stopping, which leaves the current
                // state unchanged.
                if (responseString == null || responseString.isEmpty()) {
                    return@RequestSuccessListener
                }
                val outerJson = createJSONFromString(responseString)
                if (outerJson.has("enabledLogs")) {
                    val remoteDebug = outerJson.getBoolean("enabledLogs")
                    if (remoteDebug) {
                        configRemoteMonitoring(remoteDebug)
                        return@RequestSuccessListener
                    }
                }
            } catch (e: JSONException) {
                YouboraLog.error("Internal Error remote monitoring.... JSONException")
            } catch (e: StringIndexOutOfBoundsException) {
                YouboraLog.error("Internal Error remote monitoring... StringIndexOutOfBoundsException")
            }
            // Reached when enabledLogs is absent or false, or when parsing failed.
            stopRemoteDebuggingTimer()
        }

        // A failed configuration request, or one removed from the queue, switches monitoring off.
        remoteMonitoringInterceptorRequestErrorListener = object :Request.RequestErrorListener{
            override fun onRequestError(connection: HttpURLConnection?) {
                stopRemoteDebuggingTimer()
            }

            override fun onRequestRemovedFromQueue() {
                stopRemoteDebuggingTimer()
            }
        }
    }

    fun initRemoteMonitoring(){
        requestConfiguration()
    }

    private fun requestConfiguration() {
        val params = plugin.requestBuilder
            .buildParams(mutableMapOf(), "/configuration")
        // When the built system param equals "nicetest", no request is sent and monitoring is
        // switched off.
        if ("nicetest" == params["system"]) {
            stopRemoteDebuggingTimer()
            return
        }

        val configRequest = Request(plugin.host, "/configuration")
        // Copies params into a new map.
        configRequest.params = params.toMap()
        configRequest.addOnSuccessListener(remoteMonitoringInterceptorRequestSuccessListener)
        configRequest.addOnErrorListener(remoteMonitoringInterceptorRequestErrorListener)
        configRequest.send()
    }

    private fun configRemoteMonitoring(enable: Boolean) {
        setAvailability(enable)
        if (!remoteMonitoringEnable) {
            stopRemoteDebuggingTimer()
        } else {
            startRemoteMonitoringTimer()
        }
    }

    private fun setAvailability(enable: Boolean) {
        remoteMonitoringEnable = enable
    }

    fun startRemoteMonitoringTimer() {
        if (!remoteMonitoringEnable) {
            return
        }
        // Re-registers the logger in case an earlier stop removed it; the verbose level is set on
        // YouboraLog as a whole.
        registerRemoteLogger()
        YouboraLog.setDebugLevel(YouboraLog.Level.VERBOSE)
        if (!remoteMonitoringTimer.isRunning && remoteMonitoringEnable) {
            remoteMonitoringTimer.start()
            return
        }
        // The timer keeps running, and clearing the flag cancels a pending stop before
        // checkSwitchingOff can act on it.
        if (remoteMonitoringTimer.isRunning && remoteMonitoringEnable && stoppingRemoteMonitoringTimer) {
            stoppingRemoteMonitoringTimer = false
        }
    }

    private fun registerRemoteLogger(){
        if(remoteLogger == null) {
            remoteLogger = BufferLogger()
        }
        if(!YouboraLog.hasLogger(remoteLogger!!)){
            YouboraLog.addLogger(remoteLogger!!)
        }
    }

    private fun unregisterRemoteLogger(){
        if(YouboraLog.hasLogger(remoteLogger!!)){
            YouboraLog.removeLogger(remoteLogger!!)
        }
        // Reading with no limit empties the buffer; the returned text is discarded.
        remoteLogger!!.readBufferLogs()
    }

    private fun checkSwitchingOff(){
        if(stoppingRemoteMonitoringTimer){
            unregisterRemoteLogger()
            remoteMonitoringTimer.stop()
            stoppingRemoteMonitoringTimer = false
        }
    }

    fun stopRemoteDebuggingTimer() {
        // While the timer runs, the stop is only flagged and checkSwitchingOff finishes it after
        // the next send. If the timer is idle and monitoring is enabled, nothing happens.
        if (remoteMonitoringTimer.isRunning) {
            stoppingRemoteMonitoringTimer = true
        }else if (!remoteMonitoringEnable && !stoppingRemoteMonitoringTimer) {
            unregisterRemoteLogger()
        }
    }

    private fun onSendMonitoring() {
        // Text past the limit, cut at a line boundary, stays buffered for a later tick.
        val data = remoteLogger!!.readBufferLogs(maxBufferSize)
        listener.onSend(data)
    }

    fun getRemoteMonitoringEnable(): Boolean {
        return remoteMonitoringEnable
    }

    fun getStoppingRemoteMonitoringTimer(): Boolean {
        return stoppingRemoteMonitoringTimer
    }

    fun getRemoteMonitoringInterceptorRequestSuccessListener(): Request.RequestSuccessListener {
        return remoteMonitoringInterceptorRequestSuccessListener
    }

    fun getRemoteMonitoringInterceptorRequestErrorListener(): Request.RequestErrorListener {
        return remoteMonitoringInterceptorRequestErrorListener
    }

}
