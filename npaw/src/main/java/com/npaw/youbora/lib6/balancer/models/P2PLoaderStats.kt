/*
 * Groups peer-to-peer loader statistics in one data class; every field is nullable and defaults to
 * null, so an instance can be built with only the values that are known.
 */
package com.npaw.youbora.lib6.balancer.models

/**
 * Only peerId is read-only; all other fields are var and can be changed after construction, while
 * the generated equals, hashCode and copy cover every constructor field.
 */
data class P2PLoaderStats(
    val peerId: String? = null,
    var activePeers: Int? = null,
    var downloadAvgBw: Long? = null,
    var downloadEnabled: Boolean? = null,
    var downloadedBytes: Long? = null,
    var downloadedSegments: Int? = null,
    var failedRequests: FailedRequest? = null,
    var lastSecondsDownloadTraffic: Long? = null,
    var lastSecondsUploadTraffic: Long? = null,
    var totalPeers: Int? = null,
    var uploadEnabled: Boolean? = null,
    var uploadedBytes: Long? = null,
    var uploadedSegments: Int? = null,
    var downloadMillis: Long? = null,
    var discardedUploadedSegment: Int? = null,
    var discardedUploadedBytes: Long? = null,
    var discardedDownloadedBytes: Long? = null
)
