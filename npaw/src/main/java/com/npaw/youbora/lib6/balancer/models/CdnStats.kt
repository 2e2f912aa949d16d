/*
 * Carries per-CDN download counters plus bandwidth and ping figures, which Gson maps under
 * snake_case keys. subtract gives the difference between this record and another, and anyNonZero
 * checks whether that result shows any download activity.
 */
package com.npaw.youbora.lib6.balancer.models

import com.google.gson.annotations.SerializedName

open class CdnStats(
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
    @SerializedName("errors")
    val errors: Int,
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
) {
    /**
     * Only the counters are subtracted: bytes, chunks, time, errors, banned and unbanned. Name,
     * provider, bandwidth, ping and both flags are copied from this instance unchanged, and a null
     * other returns this same object. For example, 5000 bytes minus 3000 gives 2000; if other is
     * larger the result is negative, since nothing clamps it.
     */
    fun subtract(other: CdnStats?): CdnStats {
        return other?.let {
            CdnStats(
                name = name,
                provider = provider,
                downloadBytes = downloadBytes - it.downloadBytes,
                downloadChunks = downloadChunks - it.downloadChunks,
                downloadTime = downloadTime - it.downloadTime,
                errors = this.errors - it.errors,
                maxBandwidth = this.maxBandwidth,
                minBandwidth = this.minBandwidth,
                banned = this.banned - it.banned,
                unbanned = this.unbanned - it.unbanned,
                avgPingTime = this.avgPingTime,
                minPingTime = this.minPingTime,
                maxPingTime = this.maxPingTime,
                isBanned = this.isBanned,
                isActive = this.isActive,
            )
        } ?: this
    }

    /**
     * Checks only bytes, chunks and time, so a result that differs only in errors or ban counts
     * gives false, as do negative values.
     */
    fun anyNonZero(): Boolean {
        return downloadBytes > 0 || downloadChunks > 0 || downloadTime > 0
    }

}
