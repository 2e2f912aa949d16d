/*
 * Receives each chunk of buffered log text that RemoteMonitoring drains.
 */
package com.npaw.youbora.lib6.monitoring

interface RemoteMonitoringListener {
    fun onSend(data: String)
}
