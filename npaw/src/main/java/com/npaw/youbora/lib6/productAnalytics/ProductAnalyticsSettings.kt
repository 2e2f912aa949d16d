package com.npaw.youbora.lib6.productAnalytics

/**
 * Defaults: state tracking is off, users turn passive after 30000 ms (30 s) without interaction,
 * and the state goes into custom dimension 9.
 */
class ProductAnalyticsSettings {

    /**
     * Enable tracking of user states, which triggers the
     * "Content Playback State Switch to Active" and "Content Playback State Switch to Passive"
     * events.
     */
    var enableStateTracking = false

    /**
     * Time without interaction, in milliseconds, that must elapse for a user to be considered passive.
     */
    var activeStateTimeout: Long = 30000

    /**
     * Number of the content custom dimension used to store the user state.
     * Every time user state changes, its updated value will be stored here.
     */
    var activeStateDimension = 9

    /**
     * Time in milliseconds before content is highlighted.
     */
    var highlightContentAfter: Long = 1000L

}
