/*
 * Holds one snapshot of peer-to-peer transfer statistics, mapped to and from JSON keys by Gson
 * through the SerializedName annotations. subtract builds the difference between this snapshot and
 * an earlier one, and anyNonZero reports whether a snapshot shows any download or upload activity.
 */
package com.npaw.youbora.lib6.balancer.models

import com.google.gson.annotations.SerializedName

/**
 * Several property names differ from their JSON keys: "time" maps to downloadTime, "peers" to
 * totalPeers and "late_uploaded_chunks" to discardedUploadedSegment. Renaming a property keeps its
 * JSON key, but editing a SerializedName string changes the JSON format.
 */
data class P2PStats(
    @SerializedName("name")
    val name: String,

    @SerializedName("provider")
    val provider: String,

    @SerializedName("downloaded_bytes")
    val downloadBytes: Long,

    @SerializedName("downloaded_chunks")
    val downloadChunks: Int,

    @SerializedName("time")
    val downloadTime: Long,

    @SerializedName("uploaded_bytes")
    val uploadBytes: Long,

    @SerializedName("uploaded_chunks")
    val uploadChunks: Int,

    @SerializedName("uploaded_time")
    val uploadTime: Long,

    @SerializedName("errors")
    val errors: Int,

    @SerializedName("missed_downloaded_chunks")
    val missedChunks: Int,

    @SerializedName("timeout_errors")
    val timeoutErrors: Int,

    @SerializedName("other_errors")
    val otherErrors: Int,

    @SerializedName("max_bandwidth")
    val maxBandwidth: Long,

    @SerializedName("min_bandwidth")
    val minBandwidth: Long,

    @SerializedName("banned")
    val banned: Int,

    @SerializedName("unbanned")
    val unbanned: Int,

    @SerializedName("avg_ping_time")
    val avgPingTime: Long,

    @SerializedName("min_ping_time")
    val minPingTime: Long,

    @SerializedName("max_ping_time")
    val maxPingTime: Long,

    @SerializedName("is_banned")
    val isBanned: Boolean,

    @SerializedName("is_active")
    val isActive: Boolean,

    @SerializedName("active_peers")
    val activePeers: Int,

    @SerializedName("peers")
    val totalPeers: Int,

    @SerializedName("late_uploaded_chunks")
    val discardedUploadedSegment: Int,

    @SerializedName("late_uploaded_bytes")
    val discardedUploadedBytes: Long,

    @SerializedName("late_downloaded_bytes")
    val discardedDownloadedBytes: Long
) {
    // Counters are subtracted; bandwidth, ping, state and peer values are kept from this instance.
    fun subtract(other: P2PStats?): P2PStats {
        // With no earlier snapshot, this same instance is returned, so the difference equals the
        // full totals.
        if (other == null) return this

        // Each counter is this value minus other's, with no clamping: downloadBytes 5000 minus
        // 3000 gives 2000, while a larger value in other gives a negative result.
        return P2PStats(
            name = name,
            provider = provider,
            downloadBytes = downloadBytes - other.downloadBytes,
            downloadChunks = downloadChunks - other.downloadChunks,
            downloadTime = downloadTime - other.downloadTime,
            uploadBytes = uploadBytes - other.uploadBytes,
            uploadChunks = uploadChunks - other.uploadChunks,
            uploadTime = uploadTime - other.uploadTime,
            errors = errors - other.errors,
            missedChunks = missedChunks - other.missedChunks,
            timeoutErrors = timeoutErrors - other.timeoutErrors,
            otherErrors = otherErrors - other.otherErrors,
            maxBandwidth = maxBandwidth,
            minBandwidth = minBandwidth,
            banned = banned - other.banned,
            unbanned = unbanned - other.unbanned,
            avgPingTime = avgPingTime,
            minPingTime = minPingTime,
            maxPingTime = maxPingTime,
            isBanned = isBanned,
            isActive = isActive,
            activePeers = activePeers,
            totalPeers = totalPeers,
            discardedUploadedSegment = discardedUploadedSegment - other.discardedUploadedSegment,
            discardedUploadedBytes = discardedUploadedBytes - other.discardedUploadedBytes,
            discardedDownloadedBytes = discardedDownloadedBytes - other.discardedDownloadedBytes
        )
    }

    fun anyNonZero(): Boolean {
        // Only the download and upload bytes, chunks and time are checked, each with a strict
        // greater-than-zero test. A snapshot that changes only errors, bans, peers or late bytes
        // returns false, as does one whose checked values are all zero or negative.
        return downloadBytes > 0
                || downloadChunks > 0
                || downloadTime > 0
                || uploadBytes > 0
                || uploadChunks > 0
                || uploadTime > 0
    }
}
