/*
 * Connects the video, ad and session trackers and sends what they report. All three share the
 * onEvent callback. It first lets each tracker react to the others' events and then, while
 * options.isEnabled is true, wraps the event in a Request handed to Communication. When
 * Communication completes, it calls onDoneListener, which copies the fastdata timing into the
 * trackers and then processes requests. Creating the client begins a session at once, and setting
 * activity hooks lifecycle callbacks that report background and foreground events.
 */
package com.npaw.youbora.lib

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.npaw.youbora.lib.ad.AdTracking
import com.npaw.youbora.lib.communication.Communication
import com.npaw.youbora.lib.communication.Request
import com.npaw.youbora.lib.communication.Transform
import com.npaw.youbora.lib.session.SessionTracking
import com.npaw.youbora.lib.utils.Log
import com.npaw.youbora.lib.utils.SharedPrefs
import com.npaw.youbora.lib.video.VideoTracking

class YouboraClient(var options: ClientOptions, applicationContext: Context) {

    internal var background = false

    internal val onDoneListener = { fastdataConfig: Transform.FastdataConfig ->
        updateFastdata(fastdataConfig); communication.processRequests(); }

    internal val onEvent = { event: String, params: Map<String, String>, trackingType: String ->
        Log.notice("Sending $trackingType $event")

        when(trackingType) {
            "videoTracking" -> {
                ad.videoEventListener(event, video.flags)
            }
            "sessionTracking" -> {
                video.sessionEventListener(event)
                ad.sessionEventListener(event, params)
            }
            "adTracking" -> {
                video.adEventListener(event)
            }
        }

        if (options.isEnabled) {
            request = Request(null, event, params)
            communication.sendRequest(request)
        }
    }

    internal var communication = Communication(options, onDoneListener)

    /**
     * Stays unset until the first event is sent while enabled, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var request: Request

    var video: VideoTracking = VideoTracking(onEvent)
        internal set

    var ad: AdTracking = AdTracking(onEvent)
        internal set

    var session: SessionTracking = SessionTracking(onEvent, options, applicationContext)
        internal set

    /**
     * Each non-null assignment replaces the lifecycle callback registered on the application.
     * Session receives the value even when it is null.
     */
    var activity: Activity? = null
        set(value) {
            field = value
            if (field != null) {
                registerForActivityCallbacks()
            }
            session.activity = value
        }

    private var activityCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Runs after the property initializers above, so session already exists when begin is called.
     * SharedPrefs is initialised only when storage is not disabled.
     */
    init {
        if (!options.isStorageDisabled) {
            SharedPrefs.init(applicationContext)
        }

        Log.notice("YouboraClient instance created: version 7.0.0-alpha1, " +
                "accountCode: ${options.accountCode}")

        session.begin()
    }

    fun enable() {
        options.isEnabled = true
    }

    fun disable() {
        options.isEnabled = false
    }

    fun fireEvent(name: String, dimensions: Map<String, String> = HashMap(), values: Map<String, Double> = HashMap()) {
        session.event(name, dimensions, values)
    }

    fun fireNav(name: String, dimensions: Map<String, String> = HashMap()) {
        session.navigate(name, dimensions)
    }

    /**
     * The current session ends before options are swapped, and begin runs only after
     * communication.newData.
     */
    fun restartSession(newOptions: ClientOptions? = null) {
        session.end()

        if (newOptions != null) {
            options = newOptions
        }

        Log.notice("Ending session, and starting a new one, with a new fastdata request.")
        communication.newData()
        session.begin()
    }

    /**
     * Fastdata values are multiplied by 1000 before use, so a pingTime of 5 becomes a video
     * pingTime of 5000.
     */
    private fun updateFastdata(fastdataConfig: Transform.FastdataConfig) {
        with(fastdataConfig) {
            video.pingTime = pingTime * 1000L
            session.beatTime = beatTime * 1000L
        }
    }

    /**
     * The previous callback object is removed first, so repeated activity assignments leave a
     * single registration. The new object is stored through also once it is created.
     */
    private fun registerForActivityCallbacks() {
        activityCallbacks?.let { activity?.application?.unregisterActivityLifecycleCallbacks(it) }
        activity?.application?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                // Application callbacks fire for every activity, so each handler acts only for the
                // tracked one. The viewability chrono restarts only if ad viewed periods were
                // recorded.
                if (this@YouboraClient.activity == activity) {
                    ad.chronos.takeIf {
                        it.adViewedPeriods.isNotEmpty()
                    }?.adViewability?.start()

                    // foreground is sent only after a background was recorded, so the first start
                    // sends nothing.
                    if (background) {
                        fireEvent("foreground")
                        background = false
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            // Stopping the tracked activity pauses ad viewability timing, reports background and
            // arms the foreground event for the next start.
            override fun onActivityStopped(activity: Activity) {
                if (this@YouboraClient.activity == activity) {
                    ad.stopAdViewabilityChrono()
                    fireEvent("background")
                    background = true
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // Only the tracked activity is cleared. This goes through the setter, so
                // session.activity is also cleared and no callback is registered.
                if (this@YouboraClient.activity == activity) {
                    this@YouboraClient.activity = null
                    video.extension = null
                }
            }
        }.also { activityCallbacks = it })
    }
}
