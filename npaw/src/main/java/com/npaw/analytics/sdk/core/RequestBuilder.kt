/*
 * Builds request parameter maps by asking a getter callback for each named value. Updated
 * parameters are kept only when they differ from the value last recorded in previousParams. Static
 * and ping parameters are added on every build. Calling reset clears that memory, so the next
 * build includes every updated value again.
 */
package com.npaw.analytics.sdk.core

abstract class RequestBuilder(private val getterCallback: (paramName: String) -> Any?) {
    abstract val updatedParams: List<String>
    internal open val staticParams: List<String>
        get() = emptyList()
    internal open val pingParams: List<String>
        get() = emptyList()

    internal var previousParams = mutableMapOf<String, String>()

    internal fun addValues(
        params: List<String>,
        inObject: MutableMap<String, String> = mutableMapOf()
    ): MutableMap<String, String> {

        params.forEach { paramName ->
            val value = getterCallback(paramName)
            // A null from the getter adds no key, so a parameter with no value is left out of the
            // map entirely.
            value?.let {
                inObject[paramName] = it.toString()
            }
        }

        return inObject
    }

    internal fun removeDiff(inObject: MutableMap<String, String>): MutableMap<String, String> {


        val iterator = inObject.iterator()
        while (iterator.hasNext()) {
            val (key, value) = iterator.next()

            // A key seen for the first time reads as null, so it always counts as changed; if
            // bitrate is "500" on two builds in a row, the second build drops it.
            val sameValue = previousParams[key] == value
            if (sameValue) {
                iterator.remove()
            } else {
                previousParams[key] = value
            }
        }

        return inObject
    }

    internal fun buildParams(
        params: MutableMap<String, String> = mutableMapOf(),
        staticParams: List<String> = this.staticParams
    ): MutableMap<String, String> {
        // On a key clash the computed values replace those in params, because the right-hand map
        // wins in Kotlin's map plus.
        return (params +
            addValues(
                staticParams,
                removeDiff(
                    addValues(updatedParams)
                )
            )).toMutableMap()
    }

    internal fun buildPingParams(
        params: MutableMap<String, String> = mutableMapOf()
    ): MutableMap<String, String> {
        return buildParams(params, staticParams + pingParams)
    }

    internal open fun reset() {
        previousParams = mutableMapOf()
    }
}
