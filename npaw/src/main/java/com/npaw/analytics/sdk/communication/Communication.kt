/*
 * Queues outgoing requests and releases each one to be sent only once the current Transform
 * accepts it. A request that meets a busy Transform stays queued and is tried again the next time
 * processRequests runs. newData clears the stored fast-data time mark and response, then swaps in
 * a fresh Transform that reports to the same completion listener.
 */
package com.npaw.analytics.sdk.communication

import com.npaw.analytics.sdk.ClientOptions
import com.npaw.analytics.sdk.utils.Log
import com.npaw.analytics.sdk.utils.SharedPrefs
import java.util.LinkedList

open class Communication (
        private val options: ClientOptions,
        private val onDoneListener: (Transform.FastdataConfig?) -> Unit,
        internal var transform: Transform = Transform(options)
) {
    private var requests = LinkedList<Request>()

    init {

        transform.onDoneListener = onDoneListener
    }

    open fun newData() {
        Log.notice("Fast data settings reset to create a new session")
        SharedPrefs.remove("lastRequestTimemark")
        SharedPrefs.remove("lastResponse")
        transform = Transform(options).apply {
            onDoneListener = this@Communication.onDoneListener
        }
    }

    open fun sendRequest(request: Request) {
        requests.add(request)
        processRequests()
    }

    internal open fun processRequests() {
        // The queue is swapped out before the loop, so requests re-added during this pass go to
        // the new list and the loop still ends.
        val auxQueue = requests

        requests = LinkedList()

        while (!auxQueue.isEmpty()) {
            val element = auxQueue.poll() ?: continue

            if (transform(element)) {
                element.send()
            } else {
                requests.add(element)
            }
        }
    }

    private fun transform(request: Request): Boolean {
        if (transform.isBusy) return false
        transform.parse(request)
        return true
    }



}
