/*
 * Assigning a new bundle immediately makes the subclass refill its options from that bundle.
 */
package com.npaw.analytics.sdk.core

import android.os.Bundle

abstract class Options {

    internal var bundle = Bundle()
        set(value) {
            field = value
            fillOptionsWithBundle()
        }

    internal abstract fun fillOptionsWithBundle()
}
