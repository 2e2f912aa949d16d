/*
 * Groups one Chrono per tracked phase, plus a mutable list of Long ad viewed periods.
 */
package com.npaw.analytics.sdk.extension

import com.npaw.analytics.sdk.utils.Chrono

class Chronos {
    var join = Chrono()
    var pause = Chrono()
    var seek = Chrono()
    var buffer = Chrono()
    var total = Chrono()
    var adViewability = Chrono()
    var adViewedPeriods = mutableListOf<Long>()
}
