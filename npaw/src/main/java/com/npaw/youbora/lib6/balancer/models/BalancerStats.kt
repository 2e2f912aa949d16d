/*
 * Gson-mapped holder for one balancer stats payload, combining a profile name, CDN loader stats,
 * P2P stats, segment duration and version; every field is optional and defaults to null.
 */
package com.npaw.youbora.lib6.balancer.models

import com.google.gson.annotations.SerializedName

internal open class BalancerStats(
    @SerializedName("profileName")
    var profileName: String? = null,
    @SerializedName("cdnStats")
    var cdnStats: CdnLoaderStats? = null,
    @SerializedName("p2pStats")
    var p2pStats: P2PStats? = null,
    @SerializedName("segmentDuration")
    var segmentDuration: Long? = null,
    @SerializedName("version")
    val version: String? = null
)
