package com.npaw.youbora.lib6.visualon

/**
 * Receives each analytics event as one string packet through onAnalyticsEvent.
 */
interface AnalyticsExportListener {
    /**
     * Callback for an analytics event.
     *
     * @param analyticsExportPacket Analytics event packet.
     */
    fun onAnalyticsEvent(analyticsExportPacket: String)
}
